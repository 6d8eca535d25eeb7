/*
 * Renders Assignment records as RecyclerView rows, styling each row from its status, due date,
 * priority and the current selection state. Selection state is not stored here: the optional
 * SelectionProvider is queried on every bind, so a row shows a change of mode or selection only
 * after it is re-bound, for example through updateList or a notify call. Row taps, long presses,
 * checkbox taps and status-icon taps all go to one OnItemClickListener. In selection mode, a plain
 * tap and a checkbox tap both arrive as onItemLongClick, the same callback a long press fires. A
 * slide-up entry animation plays once per position until updateList resets the counter.
 */
package meltetor.ework.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase.Assignment;
import meltetor.ework.utils.ColorUtils;
import meltetor.ework.utils.DateUtils;

public class AssignmentAdapter extends RecyclerView.Adapter<AssignmentAdapter.AssignmentViewHolder> {

    /**
     * Not final because updateList swaps in a new list reference.
     */
    private List<Assignment> assignmentList;
    private final Context context;
    private final OnItemClickListener listener;
    /**
     * Highest position that has already played the entry animation. -1 means none yet, so position
     * 0 animates first.
     */
    private int lastPosition = -1;
    /**
     * Optional. While it is null, every row is bound as not in selection mode and not selected.
     */
    private SelectionProvider selectionProvider;

    public interface OnItemClickListener {
        void onItemClick(Assignment assignment);
        void onItemLongClick(Assignment assignment);
        void onStatusToggle(Assignment assignment);
    }

    /**
     * Selection is looked up by assignment id rather than by adapter position, so it follows the
     * record wherever its row is.
     */
    public interface SelectionProvider {
        boolean isSelectionMode();
        boolean isSelected(int id);
    }

    public AssignmentAdapter(Context context, List<Assignment> assignmentList, OnItemClickListener listener) {
        this.context = context;
        this.assignmentList = assignmentList;
        this.listener = listener;
    }

    /**
     * Takes effect only for rows bound after this call.
     */
    public void setSelectionProvider(SelectionProvider provider) {
        this.selectionProvider = provider;
    }

    @NonNull
    @Override
    public AssignmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_assignment, parent, false);
        return new AssignmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AssignmentViewHolder holder, int position) {
        Assignment assignment = assignmentList.get(position);
        
        // Both flags are computed once per bind and captured by the click lambdas below. A
        // listener therefore acts on the mode that held at bind time until the row is re-bound.
        boolean isSelectionMode = selectionProvider != null && selectionProvider.isSelectionMode();
        boolean isSelected = selectionProvider != null && selectionProvider.isSelected(assignment.getId());

        // cbSelect is null when the inflated layout has no R.id.cbSelect view, so each use is
        // null-checked. When it is hidden its checked state is left as is and set again the next
        // time selection mode shows it.
        if (holder.cbSelect != null) {
            if (isSelectionMode) {
                holder.cbSelect.setVisibility(View.VISIBLE);
                holder.cbSelect.setChecked(isSelected);
            } else {
                holder.cbSelect.setVisibility(View.GONE);
            }
        }

        // Background highlight for selected items
        if (isSelected) {
            // Both branches set a color because a recycled holder still carries the previous row's
            // background.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_light));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.background));
        }

        holder.tvTitle.setText(assignment.getTitle());
        
        // The literal is the receiver, so a null status is simply not completed. Any casing, such
        // as "COMPLETED", counts.
        boolean isCompleted = "completed".equalsIgnoreCase(assignment.getStatus());
        
        // Done Logic: Strikethrough if completed
        if (isCompleted) {
            // OR adds only the strike-through bit, and the AND with its complement below clears
            // only that bit. Other paint flags are kept, and a recycled row never keeps a stale
            // strike.
            holder.tvTitle.setPaintFlags(holder.tvTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.text_hint));
        } else {
            holder.tvTitle.setPaintFlags(holder.tvTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        }
        
        holder.tvSubject.setText(assignment.getSubject());

        // A description that is only whitespace is hidden, the same as a null one.
        if (assignment.getDescription() != null && !assignment.getDescription().trim().isEmpty()) {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(assignment.getDescription());
        } else {
            holder.tvDescription.setVisibility(View.GONE);
        }

        // Due Date logic
        boolean isOverdue = !isCompleted && DateUtils.isOverdue(assignment.getDueDate());
        // isOverdue is false for completed assignments because isCompleted short-circuits before
        // DateUtils.isOverdue is called. A done task never shows the warning icon, the red date or
        // the warning box.
        if (isOverdue) {
            holder.ivDueDateIcon.setImageResource(R.drawable.ic_warning);
            holder.ivDueDateIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.priority_high)));
            // Both branches show the same formatted date; only the icon and its colors differ.
            holder.tvDueDate.setText(DateUtils.toDisplayFormat(assignment.getDueDate()));
            holder.tvDueDate.setTextColor(ContextCompat.getColor(context, R.color.priority_high));
        } else {
            holder.ivDueDateIcon.setImageResource(R.drawable.ic_event);
            holder.ivDueDateIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.text_secondary)));
            holder.tvDueDate.setText(DateUtils.toDisplayFormat(assignment.getDueDate()));
            holder.tvDueDate.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        }

        // Priority Pill
        String priority = assignment.getPriority() != null ? assignment.getPriority() : "medium";
        // Label is the priority upper-cased, e.g. "high" becomes "HIGH". A null priority falls
        // back to "medium" for the label, the pill background and the strip.
        holder.tvPriority.setText(priority.toUpperCase());
        holder.tvPriority.setBackgroundResource(ColorUtils.getPriorityBg(priority));
        
        // Priority Side Strip
        int priorityColor = ColorUtils.getPriorityColor(context, priority);
        holder.viewPriorityStrip.setBackgroundColor(priorityColor);

        // Status Logic
        if (isCompleted) {
            holder.ivStatus.setImageResource(R.drawable.ic_check_circle);
            holder.ivStatus.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.priority_low)));
            // Alpha is set in both branches so a recycled icon does not keep the other state's
            // transparency.
            holder.ivStatus.setAlpha(1.0f);
        } else {
            holder.ivStatus.setImageResource(R.drawable.ic_radio_unchecked);
            holder.ivStatus.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.text_secondary)));
            holder.ivStatus.setAlpha(0.6f);
        }

        // Overdue Warning Box
        if (holder.layoutOverdueWarning != null) {
            // The warning box is optional in the layout and follows the same isOverdue flag as the
            // date styling.
            if (isOverdue) {
                holder.layoutOverdueWarning.setVisibility(View.VISIBLE);
            } else {
                holder.layoutOverdueWarning.setVisibility(View.GONE);
            }
        }

        // Interactions
        holder.itemView.setOnClickListener(v -> {
            // In selection mode a tap is reported as onItemLongClick instead of onItemClick. The
            // host receives the same callback it gets from a long press.
            if (isSelectionMode && selectionProvider != null) {
                if (listener != null) listener.onItemLongClick(assignment);
            } else if (listener != null) {
                listener.onItemClick(assignment);
            }
        });

        // Returning true consumes the long press so no click is delivered after it.
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onItemLongClick(assignment);
            return true;
        });

        holder.ivStatus.setOnClickListener(v -> {
            // Status toggling is ignored in selection mode. Otherwise the bounce starts on the
            // icon before the listener is told.
            if (!isSelectionMode) {
                Animation bounce = AnimationUtils.loadAnimation(context, R.anim.bounce);
                v.startAnimation(bounce);
                if (listener != null) listener.onStatusToggle(assignment);
            }
        });

        // The checkbox routes through the same callback as a long press. Its checked state is
        // reset from isSelected on the next bind.
        if (holder.cbSelect != null) {
            holder.cbSelect.setOnClickListener(v -> {
                if (listener != null) listener.onItemLongClick(assignment);
            });
        }

        // Skipped in selection mode so rows re-bound for selection changes do not slide in again.
        if (!isSelectionMode) {
            setAnimation(holder.itemView, position);
        }
    }

    /**
     * Only positions beyond lastPosition animate, so scrolling back does not replay it. E.g. after
     * positions 0 to 5 are bound, lastPosition is 5: rebinding 3 does nothing, while binding 6
     * animates and sets lastPosition to 6.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of an exception.
        return assignmentList != null ? assignmentList.size() : 0;
    }

    /**
     * Resetting lastPosition lets the new list's rows animate again from position 0.
     * notifyDataSetChanged then re-binds every visible row.
     */
    public void updateList(List<Assignment> newList) {
        this.assignmentList = newList;
        this.lastPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions, such as -1 for RecyclerView.NO_POSITION, return null rather than
     * throwing.
     */
    public Assignment getItemAt(int position) {
        if (position >= 0 && position < assignmentList.size()) {
            return assignmentList.get(position);
        }
        return null;
    }

    /**
     * Looks up each child view once per inflated row so binds reuse the references.
     */
    static class AssignmentViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSubject, tvDescription, tvDueDate, tvPriority;
        ImageView ivStatus, ivDueDateIcon;
        CheckBox cbSelect;
        View viewPriorityStrip;
        LinearLayout layoutOverdueWarning;

        public AssignmentViewHolder(@NonNull View itemView) {
            super(itemView);
            viewPriorityStrip = itemView.findViewById(R.id.viewPriorityStrip);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubject = itemView.findViewById(R.id.tvSubject);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDueDate = itemView.findViewById(R.id.tvDueDate);
            tvPriority = itemView.findViewById(R.id.tvPriority);
            layoutOverdueWarning = itemView.findViewById(R.id.layoutOverdueWarning);
            ivStatus = itemView.findViewById(R.id.ivStatus);
            ivDueDateIcon = itemView.findViewById(R.id.ivDueDateIcon);
            cbSelect = itemView.findViewById(R.id.cbSelect);
        }
    }
}
