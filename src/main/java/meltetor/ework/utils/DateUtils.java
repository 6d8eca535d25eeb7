package meltetor.ework.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the two stored formats: due dates "yyyy-MM-dd HH:mm" and timestamps
 * (created_at / updated_at) "yyyy-MM-dd HH:mm:ss". All times are device-local.
 */
public class DateUtils {

    public static final String DUE_DATE_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String DB_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DISPLAY_FORMAT = "dd MMM yyyy, hh:mm a";

    private DateUtils() { }

    /**
     * "2024-05-01 09:30" (or "2024-05-01 09:30:15") → "01 May 2024, 09:30 AM". Never throws:
     * null gives "", anything unparsable is returned unchanged.
     */
    public static String toDisplayFormat(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return "";
        // The full-length check in parse means a string can match at most one of the two patterns.
        Date date = parse(trimmed, DB_TIMESTAMP_FORMAT);
        if (date == null) date = parse(trimmed, DUE_DATE_FORMAT);
        // The original, untrimmed value is returned.
        if (date == null) return value;
        return new SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault()).format(date);
    }

    /** Formats a date the way updated_at / created_at are stored: "yyyy-MM-dd HH:mm:ss". */
    public static String toDbFormat(Date date) {
        return new SimpleDateFormat(DB_TIMESTAMP_FORMAT, Locale.getDefault())
                .format(date != null ? date : new Date());
    }

    /**
     * True when the due date ("yyyy-MM-dd HH:mm") is before now, to the minute; the same rule as
     * HomeFragment's filter. Null or unparsable dates are not overdue. Status is not looked at.
     */
    public static boolean isOverdue(String dueDate) {
        if (dueDate == null) return false;
        try {
            // A lenient parse that ignores trailing text, so "2024-05-01 09:30:15" is read as
            // 09:30.
            Date due = new SimpleDateFormat(DUE_DATE_FORMAT, Locale.getDefault()).parse(dueDate);
            return due != null && due.before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /** Strict parse of the whole string; null when it does not match. */
    private static Date parse(String value, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        // Non-lenient: "2024-13-01 10:00" is rejected instead of rolling over into the next year.
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = sdf.parse(value, pos);
        // The index check rejects trailing text; against the due-date pattern, "2024-05-01
        // 09:30:15" stops after 16 characters.
        if (date == null || pos.getIndex() != value.length()) return null;
        return date;
    }
}
