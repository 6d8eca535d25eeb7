package meltetor.ework.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import meltetor.ework.common.AppDatabase;

/**
 * Per-assignment checks used by the statistics screen.
 */
public class StatisticsHelper {

    private StatisticsHelper() { }

    /** Not completed and due before now (see DateUtils.isOverdue). */
    public static boolean isOverdue(AppDatabase.Assignment a) {
        // A completed assignment is never overdue, whatever its date. The status is compared
        // ignoring case, and a null assignment is not overdue.
        if (a == null || "completed".equalsIgnoreCase(a.getStatus())) return false;
        return DateUtils.isOverdue(a.getDueDate());
    }

    /**
     * Weekday of the due date, 0 = Monday … 6 = Sunday; -1 when the date is missing or does not
     * start with "yyyy-MM-dd".
     */
    public static int getDayOfWeekIndex(AppDatabase.Assignment a) {
        if (a == null || a.getDueDate() == null) return -1;
        try {
            // Only the date part is read, so "yyyy-MM-dd HH:mm" and "yyyy-MM-dd" both work.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(a.getDueDate());
            if (date == null) return -1;
            // Calendar.getInstance and the parser both use the default time zone, so the parsed
            // midnight stays on the same calendar day.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.DAY_OF_WEEK is 1 = Sunday … 7 = Saturday.
            return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        } catch (ParseException e) {
            return -1;
        }
    }
}
