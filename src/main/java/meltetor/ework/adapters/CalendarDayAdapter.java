/*
 * Renders one cell per Date in a calendar grid and marks today, the selected day, and up to three
 * dots for the priorities of assignments due that day. Dots come from scanning all of
 * monthAssignments on every bind and matching each due-date string to the cell by year and day of
 * year. One selectedPosition is shared by the bind, the click handler and setSelectedDate. Moving
 * it notifies both the old and the new cell, so only those two re-bind.
 */
package meltetor.ework.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase.Assignment;

public class CalendarDayAdapter extends RecyclerView.Adapter<CalendarDayAdapter.DayViewHolder> {

    private final List<Date> days;
    private final Context context;
    private final OnDayClickListener listener;
    private final List<Assignment> monthAssignments;
    /**
     * Adapter position of the selected cell. NO_POSITION means no day is selected yet.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Captured once when the adapter is created and used as the reference day for the today
     * highlight.
     */
    private final Calendar today = Calendar.getInstance();

    public interface OnDayClickListener {
        void onDayClick(Date date);
    }

    public CalendarDayAdapter(Context context, List<Date> days, List<Assignment> monthAssignments, OnDayClickListener listener) {
        this.context = context;
        this.days = days;
        this.monthAssignments = monthAssignments;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_calendar_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        Date date = days.get(position);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        holder.tvDayNumber.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        
        boolean isToday = isSameDay(cal, today);
        
        // Selection is checked first, so a cell that is both selected and today uses the selected
        // style.
        if (position == selectedPosition) {
            holder.tvDayNumber.setBackgroundResource(R.drawable.bg_calendar_day_selected);
            holder.tvDayNumber.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else if (isToday) {
            holder.tvDayNumber.setBackgroundResource(R.drawable.bg_calendar_day_today);
            holder.tvDayNumber.setTextColor(ContextCompat.getColor(context, R.color.primary));
        } else {
            holder.tvDayNumber.setBackgroundResource(R.drawable.bg_calendar_day_circle);
            holder.tvDayNumber.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        }

        // Colored Dots Logic: Get priorities for assignments on this day
        int highCount = 0;
        int mediumCount = 0;
        int lowCount = 0;

        // Each bind walks the whole month list and parses every due date, so bind cost grows with
        // the number of assignments. Priority is lower-cased with Locale.ROOT, so "HIGH" counts as
        // high. Null, or any value other than high or low such as "urgent", counts as medium.
        for (Assignment a : monthAssignments) {
            if (isSameDayFromString(a.getDueDate(), cal)) {
                String priority = a.getPriority() != null ? a.getPriority().toLowerCase(Locale.ROOT) : "medium";
                if (priority.equals("high")) highCount++;
                else if (priority.equals("low")) lowCount++;
                else mediumCount++;
            }
        }

        // Show dots
        holder.dotHigh.setVisibility(highCount > 0 ? View.VISIBLE : View.GONE);
        // Dots mark presence, not count. E.g. two high and one low assignment show the high and
        // low dots but not the medium one.
        holder.dotMedium.setVisibility(mediumCount > 0 ? View.VISIBLE : View.GONE);
        holder.dotLow.setVisibility(lowCount > 0 ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> {
            int old = selectedPosition;
            // Uses the holder's position at click time instead of the bind-time position. Both the
            // old and new cells are notified so the previous highlight is cleared.
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(old);
            notifyItemChanged(selectedPosition);
            // The captured Date is passed along, i.e. the day this cell was bound with.
            if (listener != null) listener.onDayClick(date);
        });
    }

    @Override
    public int getItemCount() {
        return days != null ? days.size() : 0;
    }

    /**
     * Matches by calendar day, so any time of day on the wanted date finds its cell. The first
     * match wins. A date not in days leaves the selection unchanged and notifies nothing.
     */
    public void setSelectedDate(Date date) {
        for (int i = 0; i < days.size(); i++) {
            Calendar c1 = Calendar.getInstance();
            c1.setTime(days.get(i));
            Calendar c2 = Calendar.getInstance();
            c2.setTime(date);
            if (isSameDay(c1, c2)) {
                int old = selectedPosition;
                selectedPosition = i;
                notifyItemChanged(old);
                notifyItemChanged(selectedPosition);
                break;
            }
        }
    }

    /**
     * Compares year and day of year, ignoring the time of day. Both are read from each Calendar's
     * own fields in the default time zone.
     */
    private boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
               c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Due dates are parsed as "yyyy-MM-dd HH:mm". Any exception, including unparseable or missing
     * text, yields false, so such an assignment adds no dot to any cell.
     */
    private boolean isSameDayFromString(String dateStr, Calendar cal) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date d = sdf.parse(dateStr);
            if (d == null) return false;
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            return isSameDay(c, cal);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * dot1, dot2 and dot3 are bound as the high, medium and low markers respectively.
     */
    static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView tvDayNumber;
        LinearLayout layoutDots;
        View dotHigh, dotMedium, dotLow;

        public DayViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDayNumber = itemView.findViewById(R.id.tvDayNumber);
            layoutDots = itemView.findViewById(R.id.layoutDots);
            dotHigh = itemView.findViewById(R.id.dot1);
            dotMedium = itemView.findViewById(R.id.dot2);
            dotLow = itemView.findViewById(R.id.dot3);
        }
    }
}
