/*
 * Lists the assignments of a single day as compact rows with title, subject, time of day and a
 * one-letter priority badge. Completed assignments get a struck-through, hint-colored title.
 * Priority sets both the side strip color and the badge background through ColorUtils. Taps go to
 * an optional OnAssignmentClickListener, and the list is held as given and not changed here.
 */
package meltetor.ework.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase.Assignment;
import meltetor.ework.utils.ColorUtils;

public class DayAssignmentsAdapter extends RecyclerView.Adapter<DayAssignmentsAdapter.DayAssignmentViewHolder> {

    /**
     * This is the caller's list reference. Later edits to it show only after a notify call on this
     * adapter.
     */
    private final List<Assignment> assignments;
    private final Context context;
    private final OnAssignmentClickListener listener;

    public interface OnAssignmentClickListener {
        void onAssignmentClick(Assignment assignment);
    }

    public DayAssignmentsAdapter(Context context, List<Assignment> assignments, OnAssignmentClickListener listener) {
        this.context = context;
        this.assignments = assignments;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DayAssignmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_day_assignment, parent, false);
        return new DayAssignmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayAssignmentViewHolder holder, int position) {
        Assignment assignment = assignments.get(position);
        
        holder.tvTitle.setText(assignment.getTitle());
        
        // Handle completion status styling
        boolean isCompleted = "completed".equalsIgnoreCase(assignment.getStatus());
        // The strike-through bit is set or cleared in both branches and other paint flags are
        // kept, so recycled rows never carry the previous row's styling.
        if (isCompleted) {
            holder.tvTitle.setPaintFlags(holder.tvTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.text_hint));
        } else {
            holder.tvTitle.setPaintFlags(holder.tvTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        }
        
        holder.tvSubject.setText(assignment.getSubject());
        // Only the time part of the due date is shown; extractTime turns it into a 12-hour clock
        // string.
        holder.tvTime.setText(extractTime(assignment.getDueDate()));

        // Time icon tint
        if (holder.ivTimeIcon != null) {
            // ivTimeIcon may be absent from the layout, hence the null check. The icon and tint
            // are set on every bind.
            holder.ivTimeIcon.setImageResource(R.drawable.ic_schedule);
            holder.ivTimeIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.text_secondary)));
        }

        // Priority Indicator
        String priority = assignment.getPriority() != null ? assignment.getPriority() : "medium";
        // A null priority falls back to "medium" for the strip color, the badge letter and the
        // badge background.
        int priorityColor = ColorUtils.getPriorityColor(context, priority);
        holder.viewPriorityStrip.setBackgroundColor(priorityColor);

        // Badge is the first character upper-cased, e.g. "high" becomes "H" and "medium" becomes
        // "M".
        holder.tvPriority.setText(priority.substring(0, 1).toUpperCase(Locale.ROOT));
        holder.tvPriority.setBackgroundResource(ColorUtils.getPriorityBg(priority));

        // The click lambda captures this row's Assignment, and a null listener makes taps do
        // nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAssignmentClick(assignment);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return assignments != null ? assignments.size() : 0;
    }

    /**
     * Parses the stored "yyyy-MM-dd HH:mm" text and reformats only the time. For example, a 14:05
     * time becomes "02:05" followed by the locale's PM marker. A ParseException returns an empty
     * string, so the time view is just blank.
     */
    private String extractTime(String dueDate) {
        try {
            // Due dates are stored as yyyy-MM-dd HH:mm
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(dueDate);
            if (date == null) return "";
            // hh gives a zero-padded hour from 01 to 12, and "a" appends the AM/PM marker of the
            // default locale.
            SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            return outputFormat.format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Caches the row's views once per inflated layout. ivTimeIcon may be null when the layout
     * lacks that id.
     */
    static class DayAssignmentViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSubject, tvTime, tvPriority;
        ImageView ivTimeIcon;
        View viewPriorityStrip;

        public DayAssignmentViewHolder(@NonNull View itemView) {
            super(itemView);
            viewPriorityStrip = itemView.findViewById(R.id.viewPriorityStrip);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubject = itemView.findViewById(R.id.tvSubject);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvPriority = itemView.findViewById(R.id.tvPriority);
            ivTimeIcon = itemView.findViewById(R.id.ivTimeIcon);
        }
    }
}
