/*
 * Handles two kinds of broadcast about an assignment: a reminder firing, which shows a
 * high-priority notification, and the notification's Mark Complete button, which marks the
 * assignment completed. For a reminder, onReceive reads the assignment id and reminder type from
 * the extras, loads the assignment and skips it if it is already completed. It then builds the
 * text, a title from the time left until the due date, and two PendingIntents: one opens the
 * detail screen, the other comes back to this receiver with ACTION_MARK_COMPLETE. Notification ids
 * and request codes are derived from the assignment id times 10. handleMarkComplete uses the same
 * formula to dismiss the notifications it shows.
 */
package meltetor.ework.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.activities.AssignmentDetailActivity;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.utils.DateUtils;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Key for the assignment id on incoming reminder intents, on the Mark Complete intent, and on
     * the intent that opens AssignmentDetailActivity.
     */
    public static final String EXTRA_ASSIGNMENT_ID = "extra_assignment_id";
    public static final String EXTRA_ASSIGNMENT_TITLE = "extra_title";
    public static final String EXTRA_SUBJECT = "extra_subject";
    public static final String EXTRA_DUE_DATE = "extra_due_date";
    public static final String EXTRA_REMINDER_TYPE = "extra_type";
    /**
     * This action separates a button press from a reminder broadcast, since both are delivered to
     * this same receiver.
     */
    public static final String ACTION_MARK_COMPLETE = "meltetor.ework.ACTION_MARK_COMPLETE";

    private static final String CHANNEL_ID_REMINDERS = "assignment_reminders";
    /**
     * Due dates are stored as text in this pattern, so parseDueDate expects a date, a space and a
     * 24-hour time.
     */
    private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();

        // Handle "Mark Complete" button click
        if (ACTION_MARK_COMPLETE.equals(action)) {
            handleMarkComplete(context, intent);
            return;
        }

        // A missing id gives -1 and stops at the check below; a missing type falls back to the
        // day-before reminder.
        int assignmentId = intent.getIntExtra(EXTRA_ASSIGNMENT_ID, -1);
        int reminderType = intent.getIntExtra(EXTRA_REMINDER_TYPE, ReminderScheduler.TYPE_DAY_BEFORE);

        if (assignmentId <= 0) return;

        AppDatabase db = AppDatabase.getInstance(context);
        // The status is read again when the reminder fires, so an assignment completed after
        // scheduling produces no notification.
        AppDatabase.Assignment assignment = db.assignmentDao().getById(assignmentId);
        if (assignment == null) return;

        // Skip if assignment is already completed
        if ("completed".equalsIgnoreCase(assignment.getStatus())) return;

        showReminderNotification(context, assignment, reminderType);
    }

    /**
     * Shows a reminder notification with assignment details and Mark Complete button.
     */
    private void showReminderNotification(Context context, AppDatabase.Assignment assignment, int reminderType) {
        String dueDateFormatted = DateUtils.toDisplayFormat(assignment.getDueDate());

        // Build dynamic title based on time remaining until due date
        String dynamicTitle = buildDynamicTitle(assignment.getDueDate());

        // Build big text with all details
        StringBuilder bigText = new StringBuilder();
        // A null title or subject shows as empty here, though the short content text joins them
        // directly and would show "null".
        bigText.append(assignment.getTitle() != null ? assignment.getTitle() : "")
                .append("\n")
                .append(assignment.getSubject() != null ? assignment.getSubject() : "")
                .append(" · Due ").append(dueDateFormatted);

        // Description and teacher are added only when they are not blank, and they are trimmed
        // first.
        if (assignment.getDescription() != null && !assignment.getDescription().trim().isEmpty()) {
            bigText.append("\n").append(assignment.getDescription().trim());
        }

        if (assignment.getTeacherName() != null && !assignment.getTeacherName().trim().isEmpty()) {
            bigText.append("\nTeacher: ").append(assignment.getTeacherName().trim());
        }

        // Choose icon based on reminder type (1 = day-before reminder)
        int iconRes;
        // Only TYPE_DAY_BEFORE gets the tomorrow icon; every other type, TYPE_URGENT included,
        // gets the urgent icon.
        if (reminderType == ReminderScheduler.TYPE_DAY_BEFORE) {
            iconRes = R.drawable.ic_notification_tomorrow;
        } else {
            iconRes = R.drawable.ic_notification_urgent;
        }

        // Create notification channel (Android 8.0+)
        createNotificationChannel(context);

        // Tap to open assignment detail
        Intent detailIntent = new Intent(context, AssignmentDetailActivity.class);
        detailIntent.putExtra(EXTRA_ASSIGNMENT_ID, assignment.getId());
        // CLEAR_TOP removes activities above an existing detail screen in the task, so the task
        // does not stack another copy.
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Its request code differs from the Mark Complete one, so the two PendingIntents do not
        // replace each other; FLAG_UPDATE_CURRENT refreshes the extras of a matching existing
        // PendingIntent.
        PendingIntent contentPending = PendingIntent.getActivity(
                context,
                assignment.getId() * 10 + 99,
                detailIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // "Mark Complete" action button
        Intent completeIntent = new Intent(context, ReminderReceiver.class);
        // The explicit action sends this broadcast into handleMarkComplete instead of the reminder
        // path.
        completeIntent.setAction(ACTION_MARK_COMPLETE);
        completeIntent.putExtra(EXTRA_ASSIGNMENT_ID, assignment.getId());

        PendingIntent completePending = PendingIntent.getBroadcast(
                context,
                assignment.getId() * 10 + 100,
                completeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_REMINDERS)
                .setSmallIcon(iconRes)
                .setContentTitle(dynamicTitle)
                .setContentText(assignment.getTitle() + " — " + assignment.getSubject())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText.toString()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(contentPending)
                .addAction(
                        R.drawable.ic_check_circle,
                        "Mark Complete",
                        completePending
                );

        // Assignment 7 with type 1 gets id 71, so each reminder type has its own notification, and
        // a repeat of the same type replaces the earlier one.
        int notifId = assignment.getId() * 10 + reminderType;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        try {
            // On Android 13 and later, posting without the notification permission can throw
            // SecurityException; the reminder is then dropped.
            notificationManager.notify(notifId, builder.build());
        } catch (SecurityException e) {
            // Notification permission missing; silently skip
        }
    }

    /**
     * Builds a dynamic notification title based on remaining time until due date.
     *   >= 1 day → "Assignment Due in 8d 14h 22m"
     *   1-24h    → "Assignment Due in 5h 42m"
     *   < 1 hr   → "Assignment Due in 21 Minutes"
     *   overdue  → "Assignment Overdue"
     */
    private String buildDynamicTitle(String dueDateStr) {
        // parseDueDate returns 0 for a null, empty or unparsable date, which gives the generic
        // title.
        long dueTime = parseDueDate(dueDateStr);
        if (dueTime <= 0) {
            return "Assignment Due Soon";
        }

        long now = System.currentTimeMillis();
        long diffMs = dueTime - now;

        if (diffMs <= 0) {
            return "Assignment Overdue";
        }

        // Seconds are truncated: 8d 14h 22m 30s left gives 12382 minutes, 12382 / 1440 = 8 days,
        // (12382 % 1440) / 60 = 14 hours and 12382 % 60 = 22 minutes.
        long diffMinutes = diffMs / (60 * 1000);
        long diffDays = diffMinutes / (24 * 60);
        long diffHours = (diffMinutes % (24 * 60)) / 60;
        long remainingMinutes = diffMinutes % 60;

        // Under one minute left but not yet due truncates to 0 minutes, giving "Due Now".
        if (diffMinutes <= 0) {
            return "Assignment Due Now";
        } else if (diffDays >= 1) {
            return "Assignment Due in " + diffDays + "d " + diffHours + "h " + remainingMinutes + "m";
        } else if (diffHours >= 1) {
            return "Assignment Due in " + diffHours + "h " + remainingMinutes + "m";
        } else {
            // Singular wording for exactly one minute.
            if (remainingMinutes == 1) {
                return "Assignment Due in 1 Minute";
            }
            return "Assignment Due in " + remainingMinutes + " Minutes";
        }
    }

    /**
     * Parses a due date string (yyyy-MM-dd HH:mm) into epoch millis.
     */
    private long parseDueDate(String dueDateStr) {
        if (dueDateStr == null || dueDateStr.isEmpty()) return 0;

        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe; the text is
            // read in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT, Locale.getDefault());
            Date date = sdf.parse(dueDateStr);
            if (date != null) {
                return date.getTime();
            }
        } catch (ParseException ignored) {
        }

        // 0 signals a missing or unparsable date to buildDynamicTitle.
        return 0;
    }

    /**
     * Handles the "Mark Complete" action from the notification.
     * Updates the assignment status in DB and cancels remaining reminders.
     */
    private void handleMarkComplete(Context context, Intent intent) {
        int assignmentId = intent.getIntExtra(EXTRA_ASSIGNMENT_ID, -1);
        // Without a valid id the press does nothing.
        if (assignmentId <= 0) return;

        try {
            AppDatabase db = AppDatabase.getInstance(context);
            AppDatabase.AssignmentDao dao = db.assignmentDao();
            // A missing assignment is skipped, so its reminders and notifications are left as they
            // are.
            AppDatabase.Assignment a = dao.getById(assignmentId);
            if (a != null) {
                a.setStatus("completed");
                dao.update(a);

                // Cancel all pending reminders for this assignment
                ReminderScheduler.cancelReminders(context, assignmentId);

                // Dismiss both reminder notifications for this assignment
                NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                // Same id formula as in showReminderNotification, so both reminder types are
                // dismissed even if only one is showing.
                int base = assignmentId * 10;
                nm.cancel(base + ReminderScheduler.TYPE_DAY_BEFORE);
                nm.cancel(base + ReminderScheduler.TYPE_URGENT);
            }
        } catch (Exception e) {
            // Failures are only printed, so the broadcast does not crash the app.
            e.printStackTrace();
        }
    }

    private void createNotificationChannel(Context context) {
        // Notification channels exist only on Android 8.0 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // The channel is created only when missing; settings of an existing channel are left as
        // they are.
        if (nm.getNotificationChannel(CHANNEL_ID_REMINDERS) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID_REMINDERS,
                    "Assignment Reminders",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Reminders for upcoming assignment due dates");
            channel.enableLights(true);
            channel.enableVibration(true);
            nm.createNotificationChannel(channel);
        }
    }
}
