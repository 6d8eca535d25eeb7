/*
 * Runs one incoming-assignment sync for the signed-in user and reports the outcome through a
 * SyncListener. After checking login and network, it fetches items from the server newer than a
 * per-user timestamp kept in shared preferences. On a worker thread it inserts the items not
 * already stored, tells the server which ids it received and advances the timestamp. It then waits
 * for auto-import before posting the result and a summary notification to the main thread. A
 * static in-progress flag turns overlapping calls into no-ops until the current run clears it on
 * one of its exit paths.
 */
package meltetor.ework.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meltetor.ework.R;
import meltetor.ework.activities.HomeActivity;
import meltetor.ework.utils.NetworkUtils;

/**
 * Fetches and stores incoming assignments locally.
 * ⭐ Fetches from server, saves to Room DB, then auto-imports new items
 * ⭐ Async handling with callbacks
 */
public class InboxSyncer {

    private static final String TAG = "InboxSyncer";
    private static final String PREF = "inbox_sync_prefs";
    /**
     * Only a prefix: "_" plus the user id is appended, so each user on the device keeps a separate
     * last-fetch timestamp in the same preferences file.
     */
    private static final String KEY_LAST_FETCH = "last_fetch_time";

    /**
     * Shared by every call in the process. syncNow sets it, but it is cleared from fetch, worker
     * and auto-import callbacks on other threads, so it is volatile rather than guarded only by
     * the method lock.
     */
    private static volatile boolean isSyncing = false;

    /**
     * Sync incoming assignments from server and save locally.
     * 🔥 Fetches assignments since the last fetch time
     * 🔥 Saves to Room DB
     * 🔥 Auto-imports new items
     * 🔥 Waits for auto-import to finish before calling the listener
     */
    public static synchronized void syncNow(final Context context, final SyncListener listener) {
        // The method is synchronized, so the check below and the later write of the flag happen
        // for one caller at a time; a skipped call still reports success with a count of zero
        // rather than an error.
        if (isSyncing) {
            Log.d(TAG, "Sync already in progress — skipping");
            if (listener != null) listener.onComplete(0);
            return;
        }

        // These checks run before the flag is set, so their early returns leave it untouched and
        // the next call can try again.
        String userId = AppSession.getUserId(context);
        if (userId == null || userId.isEmpty()) {
            Log.e(TAG, "No user ID");
            if (listener != null) listener.onError("Not logged in");
            return;
        }

        if (!NetworkUtils.isOnline(context)) {
            Log.e(TAG, "No internet");
            if (listener != null) listener.onError("No internet");
            return;
        }

        // Set only once every check has passed. From here on, each exit path must clear it, or
        // every later call is skipped and reports zero.
        isSyncing = true;
        final String deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        // ANDROID_ID can come back null, so a fixed fallback is sent so the request always has a
        // device value.
        final String finalDeviceId = deviceId != null ? deviceId : "unknown";
        // Returns 0 when nothing is stored for this user, so a first sync asks for everything
        // since time zero.
        long lastFetch = getLastFetchTime(context, userId);

        Log.d(TAG, "════════ SYNC START ════════");
        Log.d(TAG, "userId=" + userId);
        Log.d(TAG, "deviceId=" + finalDeviceId);
        Log.d(TAG, "lastFetch=" + lastFetch);

        // Step 1: Fetch from server
        InboxApiClient.fetchAssignments(userId, finalDeviceId, lastFetch,
                new InboxApiClient.FetchCallback() {
                    @Override
                    public void onSuccess(List<AppDatabase.IncomingAssignment> fetchedItems) {
                        Log.d(TAG, "Fetch onSuccess — items=" + (fetchedItems == null ? 0 : fetchedItems.size()));

                        // 🔥 Return early if no items
                        if (fetchedItems == null || fetchedItems.isEmpty()) {
                            // This path and the fetch-error path call the listener directly on the
                            // callback's thread. The worker paths below post to the main looper
                            // instead.
                            Log.d(TAG, "No new assignments from server");
                            isSyncing = false;
                            if (listener != null) listener.onComplete(0);
                            return;
                        }

                        // 🔥 Process items in background thread
                        new Thread(() -> {
                            // Database work is moved off the callback thread onto a new thread,
                            // since Room rejects queries on the main thread by default.
                            try {
                                // Step 2: Save to local Room DB
                                AppDatabase.IncomingAssignmentDao dao =
                                        AppDatabase.getInstance(context).incomingAssignmentDao();

                                // Server ids are collected for new rows and for rows already
                                // present. For example, three fetched items, one of them stored
                                // earlier, give newCount 2 and three ids sent back.
                                List<Integer> fetchedIds = new ArrayList<>();
                                int newCount = 0;

                                for (AppDatabase.IncomingAssignment a : fetchedItems) {
                                    AppDatabase.IncomingAssignment localAssignment =
                                            dao.getByServerId(a.serverId, userId);

                                    if (localAssignment == null) {
                                        // Only a positive row id counts as inserted. Any other
                                        // result leaves the item out of both the count and the
                                        // list sent to the server.
                                        long id = dao.insert(a);
                                        if (id > 0) {
                                            newCount++;
                                            fetchedIds.add(a.serverId);
                                            Log.d(TAG, "Inserted: " + a.serverId);
                                        }
                                    } else {
                                        Log.d(TAG, "Already exists: " + a.serverId);
                                        fetchedIds.add(a.serverId);
                                    }
                                }

                                Log.d(TAG, "Saved " + newCount + " new items locally");

                                // Step 3: Mark as fetched on server
                                if (!fetchedIds.isEmpty()) {
                                    // markFetched runs asynchronously and is not awaited; its
                                    // outcome is only logged. The fetch time is saved right after,
                                    // whether or not the server accepted the ids, and only when at
                                    // least one id was collected.
                                    InboxApiClient.markFetched(userId, fetchedIds,
                                            new InboxApiClient.SimpleCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    Log.d(TAG, "Marked fetched: " + fetchedIds.size());
                                                }

                                                @Override
                                                public void onError(String error) {
                                                    Log.e(TAG, "Mark fetched failed: " + error);
                                                }
                                            });

                                    // Update fetch time
                                    saveLastFetchTime(context, userId, System.currentTimeMillis());
                                }

                                // 🔥 Step 4: Auto-import new items
                                final int finalNewCount = newCount;
                                // Auto-import runs only when at least one row was inserted. The
                                // listener always receives this inserted count, not the number the
                                // helper reports as imported.
                                if (finalNewCount > 0) {
                                    Log.d(TAG, "Triggering auto-import for " + finalNewCount + " new items");

                                    AutoImportHelper.autoImportAll(context, userId,
                                            new AutoImportHelper.AutoImportListener() {
                                                @Override
                                                public void onComplete(int importedCount, List<String> importedTitles) {
                                                    // importedCount and importedTitles come from the
                                                    // helper and feed only the notification, so the
                                                    // title count may differ from the count given to the
                                                    // listener.
                                                    Log.d(TAG, "Auto-import complete: " + importedCount + " items");

                                                    // 🔥 Reset flag and call callback AFTER auto-import completes
                                                    isSyncing = false;
                                                    if (listener != null) {
                                                        new Handler(Looper.getMainLooper())
                                                                .post(() -> {
                                                                    // Show notification for imported items
                                                                    showDetailedNotification(context, importedCount, importedTitles);
                                                                    // Call UI callback with new count
                                                                    listener.onComplete(finalNewCount);
                                                                });
                                                    }
                                                }

                                                @Override
                                                public void onError(String error) {
                                                    Log.e(TAG, "Auto-import error: " + error);
                                                    // An import failure still completes the sync with
                                                    // the inserted count, and no notification is shown.
                                                    isSyncing = false;
                                                    // Still call callback even on error
                                                    if (listener != null) {
                                                        new Handler(Looper.getMainLooper())
                                                                .post(() -> listener.onComplete(finalNewCount));
                                                    }
                                                }
                                            });
                                } else {
                                    // 🔥 No new items to import
                                    isSyncing = false;
                                    // Reached when every fetched item already existed or no insert
                                    // returned a positive id.
                                    if (listener != null) {
                                        new Handler(Looper.getMainLooper())
                                                .post(() -> listener.onComplete(0));
                                    }
                                }

                            } catch (Exception e) {
                                // Any exception thrown while saving clears the flag and posts the
                                // message, prefixed with "Save failed: ", to the main thread.
                                Log.e(TAG, "Save error: " + e.getMessage(), e);
                                isSyncing = false;
                                if (listener != null) {
                                    new Handler(Looper.getMainLooper())
                                            .post(() -> listener.onError("Save failed: " + e.getMessage()));
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onError(String error) {
                        // A fetch failure hands the client's error text to the listener unchanged.
                        Log.e(TAG, "Fetch onError — " + error);
                        isSyncing = false;
                        if (listener != null) listener.onError(error);
                    }
                }
        );
    }

    /**
     * Show detailed notification for auto-imported assignments
     */
    private static void showDetailedNotification(Context context, int importedCount, List<String> titles) {
        // A zero or negative count posts nothing.
        if (importedCount <= 0) return;

        try {
            // One import gives "1 New Assignment Imported"; three give "3 New Assignments
            // Imported".
            String title = importedCount + (importedCount == 1 ? " New Assignment" : " New Assignments") + " Imported";

            StringBuilder bigText = new StringBuilder();
            // At most five titles are listed, one per line. With seven titles the text shows five
            // bullets and then "• ... and 2 more". A null list throws inside the try and is only
            // logged.
            int maxTitles = Math.min(titles.size(), 5);
            for (int i = 0; i < maxTitles; i++) {
                bigText.append("• ").append(titles.get(i));
                if (i < maxTitles - 1) bigText.append("\n");
            }
            if (titles.size() > maxTitles) {
                bigText.append("\n• ... and ").append(titles.size() - maxTitles).append(" more");
            }

            String channelId = "assignment_import_channel";
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels are required from API 26. Creating one whose id already exists does not
            // reset the importance or other settings the user chose for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId, "Assignment Imports", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Notifications when assignments are auto-imported");
                manager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(context, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Android 12 and later require a PendingIntent to declare whether it is mutable;
            // UPDATE_CURRENT refreshes the extras of an existing intent with the same request
            // code.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(importedCount + " assignment(s) automatically imported")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText.toString()))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);

            // The id is fixed, so a newer import notification replaces one that is still showing.
            manager.notify(1001, builder.build());
            Log.d(TAG, "Notification shown: " + title);

        } catch (Exception e) {
            // Failures here are only logged and never reach the listener.
            Log.e(TAG, "Notification error: " + e.getMessage());
        }
    }

    private static long getLastFetchTime(Context context, String userId) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_FETCH + "_" + userId, 0);
    }

    private static void saveLastFetchTime(Context context, String userId, long time) {
        // apply() writes in the background, so a read made right after returns the new value from
        // memory while the write to disk is still pending.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_FETCH + "_" + userId, time)
                .apply();
    }

    public interface SyncListener {
        /**
         * The number of rows newly inserted in this run. It is also 0 for a skipped run, an empty
         * fetch, or a fetch with nothing new.
         */
        void onComplete(int newCount);
        /**
         * Receives "Not logged in", "No internet", the fetch client's error text, or a "Save
         * failed: " message.
         */
        void onError(String message);
    }
}
