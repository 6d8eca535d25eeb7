package meltetor.ework.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import meltetor.ework.R;

/**
 * License info with all data needed for the dashboard view.
 * Calculates days remaining, progress percentage, status, etc.
 */
public class LicenseInfo {

    // Raw license data
    public String startDate;    // yyyyMMdd
    public String endDate;      // yyyyMMdd
    public String userId;
    public String deviceId;

    // Validation state
    public boolean isDecoded;   // Successfully parsed
    public String  errorMessage;

    // Consider "expiring soon" when <= 7 days left
    private static final int EXPIRING_SOON_DAYS = 7;

    /** Parses the pipe-separated decoded string */
    public static LicenseInfo parse(String decoded) {
        LicenseInfo info = new LicenseInfo();
        
        if (decoded == null || decoded.isEmpty()) {
            info.isDecoded = false;
            info.errorMessage = "Empty decoded string";
            return info;
        }

        // The -1 limit keeps trailing empty fields, so "a|b|c|" yields 4 parts and fails on the
        // empty check below instead of the count check.
        String[] parts = decoded.split("\\|", -1);
        if (parts.length != 4) {
            info.isDecoded = false;
            info.errorMessage = "Expected 4 parts, got " + parts.length;
            return info;
        }

        // Order in the string is start, device, user, end, which differs from the field
        // declaration order.
        info.startDate = parts[0].trim();
        info.deviceId  = parts[1].trim();
        info.userId    = parts[2].trim();
        info.endDate   = parts[3].trim();

        // Validate all fields are present
        if (info.startDate.isEmpty() || info.deviceId.isEmpty()
                || info.userId.isEmpty() || info.endDate.isEmpty()) {
            info.isDecoded = false;
            info.errorMessage = "One or more fields are empty";
            return info;
        }

        info.isDecoded = true;
        info.errorMessage = null;
        return info;
    }

    /** Checks if today's date is within Start <= today <= End */
    public boolean isValidNow() {
        if (!isDecoded) return false;
        try {
            // SimpleDateFormat is created per call because it is not thread-safe. It is lenient by
            // default, so a value like "20261340" rolls over into a later date instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date start = sdf.parse(startDate);
            Date end   = sdf.parse(endDate);
            Date today = new Date();
            // Dates parse to midnight local time, so on the end date itself only the first instant
            // is not after end; later that day isValidNow returns false while getDaysRemaining
            // still gives 0.
            return start != null && end != null && !today.before(start) && !today.after(end);
        } catch (ParseException e) {
            return false;
        }
    }

    /** Returns days remaining until end date (negative if expired) */
    public int getDaysRemaining() {
        // -1 on an undecoded or unparsable license makes isExpired() report true.
        if (!isDecoded) return -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date end = sdf.parse(endDate);
            if (end == null) return -1;

            long diffMs = end.getTime() - System.currentTimeMillis();
            // toDays truncates toward zero, so any time within the last day before the end date
            // gives 0, and the first day after it also gives 0, not -1. Example: end minus now of
            // -20 hours gives 0.
            return (int) TimeUnit.MILLISECONDS.toDays(diffMs);
        } catch (ParseException e) {
            return -1;
        }
    }

    /** Returns total license duration in days */
    public int getTotalDays() {
        // Falls back to 1 rather than 0 so callers dividing by the total never divide by zero.
        if (!isDecoded) return 1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);
            if (start == null || end == null) return 1;

            long diffMs = end.getTime() - start.getTime();
            // Example: 20260401 to 20260701 is 91 days; a start equal to or after the end is
            // raised to 1.
            return Math.max((int) TimeUnit.MILLISECONDS.toDays(diffMs), 1);
        } catch (ParseException e) {
            return 1;
        }
    }

    /** Returns elapsed days since start date */
    public int getElapsedDays() {
        if (!isDecoded) return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date start = sdf.parse(startDate);
            if (start == null) return 0;

            long diffMs = System.currentTimeMillis() - start.getTime();
            return Math.max((int) TimeUnit.MILLISECONDS.toDays(diffMs), 0);
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Returns progress percentage (0-100) of the license timeline */
    public int getProgressPercent() {
        int total = getTotalDays();
        int elapsed = getElapsedDays();
        if (total <= 0) return 0;
        // Example: 45 elapsed of 91 total gives 49. Elapsed past the end goes above 100 and is
        // clamped below.
        int percent = (elapsed * 100) / total;
        return Math.max(0, Math.min(100, percent));
    }

    /** Returns true if within the "expiring soon" warning window (&lt;=7 days left) */
    public boolean isExpiringSoon() {
        int days = getDaysRemaining();
        // The lower bound keeps expired licenses (negative days) out of this window; 0 through 7
        // days counts as expiring soon.
        return days >= 0 && days <= EXPIRING_SOON_DAYS;
    }

    /** Returns true if license has expired */
    public boolean isExpired() {
        return getDaysRemaining() < 0;
    }

    /** Returns the display label for the status badge */
    public String getStatusBadgeText() {
        // Expired is checked before expiring soon in every status method; both call
        // getDaysRemaining, which reads the clock each time.
        if (isExpired())        return "❌ EXPIRED";
        if (isExpiringSoon())   return "⚠️ EXPIRING SOON";
        return "✅ ACTIVE";
    }

    /** Returns the descriptive message shown under the badge */
    public String getStatusMessage() {
        if (isExpired()) {
            return "Your license has expired.\nIt was valid from "
                    + getFormattedStartDate() + " to " + getFormattedEndDate() + ".";
        }
        if (isExpiringSoon()) {
            return "Your license is expiring soon!\nValid until "
                    + getFormattedEndDate() + " — renew now to avoid interruption.";
        }
        return "Your license is active.\nValid from "
                + getFormattedStartDate() + " to " + getFormattedEndDate();
    }

    /** Returns human-readable days remaining text */
    public String getDaysRemainingText() {
        int days = getDaysRemaining();
        if (days < 0) return Math.abs(days) + (Math.abs(days) == 1 ? " day ago" : " days ago");
        return days + (days == 1 ? " day left" : " days left");
    }

    /** Returns formatted start date (e.g., "01 Apr 2026") */
    public String getFormattedStartDate() {
        return formatDate(startDate);
    }

    /** Returns formatted end date (e.g., "01 Jul 2026") */
    public String getFormattedEndDate() {
        return formatDate(endDate);
    }

    private String formatDate(String yyyyMMdd) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            Date date = inputFormat.parse(yyyyMMdd);
            // On a parse failure the raw input string is shown instead of a formatted date.
            return date != null ? outputFormat.format(date) : yyyyMMdd;
        } catch (ParseException e) {
            return yyyyMMdd;
        }
    }

    /** Returns color resource ID based on current status */
    public int getStatusColorRes() {
        if (isExpired())      return R.color.danger;
        if (isExpiringSoon()) return R.color.warning;
        return R.color.success;
    }

    /** Returns badge background drawable ID */
    public int getStatusBadgeBgRes() {
        if (isExpired())      return R.drawable.bg_status_badge_danger;
        if (isExpiringSoon()) return R.drawable.bg_status_badge_warning;
        return R.drawable.bg_status_badge_active;
    }

    @Override
    public String toString() {
        return "LicenseInfo{" +
                "startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", userId='" + userId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", isDecoded=" + isDecoded +
                ", daysRemaining=" + getDaysRemaining() +
                '}';
    }
}
