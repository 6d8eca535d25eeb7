/*
 * Responds to the device boot broadcasts by scheduling reminders again for each of the session
 * user's active assignments whose status is not completed. onReceive filters on the action, then
 * rescheduleAllReminders reads the user from the session, loads the active assignments through the
 * DAO and hands each remaining one to ReminderScheduler.
 */
package meltetor.ework.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;

/**
 * Reschedules all assignment reminder notifications after device boot
 * (BOOT_COMPLETED or QUICKBOOT_POWERON).
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (action == null) return;

        // QUICKBOOT_POWERON is matched by its literal action string because Intent defines no
        // constant for it.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            rescheduleAllReminders(context);
        }
    }

    private void rescheduleAllReminders(Context context) {
        try {
            String userId = AppSession.getUserId(context);
            // Without a logged-in user nothing is scheduled.
            if (TextUtils.isEmpty(userId)) {
                return;
            }

            AppDatabase db = AppDatabase.getInstance(context);
            List<AppDatabase.Assignment> assignments =
                    db.assignmentDao().getAllActive(userId);

            int count = 0;
            for (AppDatabase.Assignment a : assignments) {
                // The case-insensitive check skips "Completed" as well as "completed".
                if (!"completed".equalsIgnoreCase(a.getStatus())) {
                    ReminderScheduler.scheduleReminders(context, a);
                    count++;
                }
            }

            // count is the number of assignments passed to the scheduler, not the number of alarms
            // it set.
            Log.d(TAG, "Boot: rescheduled " + count + " reminders for " + userId);
        } catch (Exception e) {
            // Any failure is only logged, so the broadcast never ends in an exception.
            Log.e(TAG, "Boot reschedule error: " + e.getMessage(), e);
        }
    }
}
