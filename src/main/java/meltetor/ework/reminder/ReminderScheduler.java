package meltetor.ework.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import meltetor.ework.common.AppDatabase;

/**
 * Schedules the two reminder alarms of an assignment: type 1 one day before the due date and
 * type 2 (urgent) one hour before it. Each alarm broadcasts to ReminderReceiver with the
 * assignment id and the type; its request code is id * 10 + type, so cancelReminders can rebuild
 * the same PendingIntents.
 */
public class ReminderScheduler {

    private static final String TAG = "ReminderScheduler";

    public static final int TYPE_DAY_BEFORE = 1;
    public static final int TYPE_URGENT = 2;

    /**
     * 24 h = 86,400,000 ms before the due time.
     */
    private static final long DAY_BEFORE_OFFSET_MS = 24L * 60 * 60 * 1000;
    /**
     * 1 h = 3,600,000 ms before the due time.
     */
    private static final long URGENT_OFFSET_MS = 60L * 60 * 1000;
    /**
     * Same pattern as DateUtils.DUE_DATE_FORMAT; both read the stored due date.
     */
    private static final String DUE_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private ReminderScheduler() { }

    /**
     * Replaces the assignment's alarms. Nothing is scheduled for a completed assignment, an
     * unparsable due date, or a reminder time already past.
     */
    public static void scheduleReminders(Context context, AppDatabase.Assignment assignment) {
        // Ids of 0 or below are skipped, so request codes are always 11 or more.
        if (context == null || assignment == null || assignment.getId() <= 0) return;

        // Old alarms go first, so a changed due date leaves no stale reminder behind.
        cancelReminders(context, assignment.getId());

        // The cancel above runs first, so completing an assignment also removes its pending
        // reminders.
        if ("completed".equalsIgnoreCase(assignment.getStatus())) return;

        long due = parseDueDate(assignment.getDueDate());
        if (due <= 0) return;

        long now = System.currentTimeMillis();
        long dayBefore = due - DAY_BEFORE_OFFSET_MS;
        long urgent = due - URGENT_OFFSET_MS;
        // Each alarm is checked on its own: with the due time 5 h away only the urgent alarm (due
        // − 1 h) is set.
        if (dayBefore > now) setAlarm(context, assignment.getId(), TYPE_DAY_BEFORE, dayBefore);
        if (urgent > now) setAlarm(context, assignment.getId(), TYPE_URGENT, urgent);
    }

    /** Cancels both alarms of the assignment (a no-op for alarms that were never set). */
    public static void cancelReminders(Context context, int assignmentId) {
        if (context == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Each PendingIntent matches the one set earlier through the same request code and target;
        // for id 7 these are 71 and 72.
        for (int type : new int[]{TYPE_DAY_BEFORE, TYPE_URGENT}) {
            PendingIntent pi = buildPendingIntent(context, assignmentId, type);
            am.cancel(pi);
            // Cancels the PendingIntent as well, since buildPendingIntent creates one when none
            // exists.
            pi.cancel();
        }
    }

    private static void setAlarm(Context context, int assignmentId, int type, long triggerAt) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = buildPendingIntent(context, assignmentId, type);
        // Exact alarms need the user's permission from API 31; without it the alarm is inexact
        // (it may come some minutes late) instead of throwing SecurityException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            // The AllowWhileIdle variants fire even while the device is in Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
        Log.d(TAG, "Reminder " + type + " for assignment " + assignmentId + " at " + new Date(triggerAt));
    }

    private static PendingIntent buildPendingIntent(Context context, int assignmentId, int type) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(ReminderReceiver.EXTRA_ASSIGNMENT_ID, assignmentId);
        intent.putExtra(ReminderReceiver.EXTRA_REMINDER_TYPE, type);
        // FLAG_IMMUTABLE is required from API 31; FLAG_UPDATE_CURRENT refreshes the extras when a
        // matching PendingIntent already exists.
        return PendingIntent.getBroadcast(context, assignmentId * 10 + type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Epoch millis of a "yyyy-MM-dd HH:mm" due date in local time, or 0 when unparsable. */
    private static long parseDueDate(String dueDate) {
        if (dueDate == null || dueDate.isEmpty()) return 0;
        try {
            // Parsed in the device's time zone, so an alarm follows local wall-clock time.
            Date date = new SimpleDateFormat(DUE_DATE_FORMAT, Locale.getDefault()).parse(dueDate);
            return date != null ? date.getTime() : 0;
        } catch (ParseException e) {
            return 0;
        }
    }
}
