package meltetor.ework.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import meltetor.ework.R;

/**
 * Maps priority ("high", "medium", "low") and status ("pending", "in_progress", "completed")
 * values to their badge drawables and colours. Matching ignores case; null or unknown values get
 * the medium priority and the pending status.
 */
public class ColorUtils {

    private ColorUtils() { }

    /** Badge background drawable resource for a priority. */
    public static int getPriorityBg(String priority) {
        // normalize makes " High " and "HIGH" both match "high".
        switch (normalize(priority)) {
            case "high": return R.drawable.bg_priority_high;
            case "low":  return R.drawable.bg_priority_low;
            default:     return R.drawable.bg_priority_medium;
        }
    }

    /** Resolved colour (ARGB) for a priority. */
    public static int getPriorityColor(Context context, String priority) {
        int res;
        switch (normalize(priority)) {
            case "high": res = R.color.priority_high; break;
            case "low":  res = R.color.priority_low; break;
            default:     res = R.color.priority_medium; break;
        }
        // Resolved through the context, so night-mode colour resources apply.
        return ContextCompat.getColor(context, res);
    }

    /** Resolved colour (ARGB) for a status. */
    public static int getStatusColor(Context context, String status) {
        int res;
        switch (normalize(status)) {
            case "completed":   res = R.color.status_completed; break;
            case "in_progress": res = R.color.status_in_progress; break;
            default:            res = R.color.status_pending; break;
        }
        return ContextCompat.getColor(context, res);
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps matching independent of the device language; under a Turkish locale
        // "HIGH" would lower to a dotless ı and miss "high".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
