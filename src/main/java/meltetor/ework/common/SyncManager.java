package meltetor.ework.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import meltetor.ework.utils.NetworkUtils;

/**
 * Replays the offline queue (pending_operations) and then refreshes the inbox of the session
 * user through InboxSyncer.
 *
 * syncNow may be called from any thread and with a null listener. Listener callbacks run on the
 * main thread: onSyncStart, any number of onSyncProgress, then exactly one of onSyncComplete or
 * onSyncError. Only one sync runs at a time; a call made meanwhile gets
 * onSyncError("Sync already in progress").
 */
public class SyncManager {

    private static final String TAG = "SyncManager";
    private static final String OP_SIGNUP = "SIGNUP";
    /** How long the sync thread waits for one register reply (the request itself times out sooner). */
    private static final long REPLY_WAIT_SECONDS = 60;

    /**
     * Shared by every call: set only by the compareAndSet in syncNow and cleared only in finish,
     * so at most one run is active in the process.
     */
    private static final AtomicBoolean isSyncing = new AtomicBoolean(false);

    public interface SyncListener {
        void onSyncStart();

        /** syncedCount = pending operations replayed + new inbox items. */
        void onSyncComplete(int syncedCount);

        void onSyncError(String error);

        void onSyncProgress(String message);
    }

    public static void syncNow(Context context, SyncListener listener) {
        // The background thread and the posted callbacks keep only the application context, not
        // the caller's.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // The offline check comes before the guard is taken, so an offline call never has to
        // release it.
        if (!NetworkUtils.isOnline(appContext)) {
            Log.d(TAG, "Offline — sync skipped");
            if (listener != null) mainHandler.post(() -> listener.onSyncError("No internet connection"));
            return;
        }

        // Atomic test-and-set: of two concurrent calls only one gets past; the other is refused
        // and the running sync is left untouched.
        if (!isSyncing.compareAndSet(false, true)) {
            Log.d(TAG, "Sync already in progress");
            if (listener != null) mainHandler.post(() -> listener.onSyncError("Sync already in progress"));
            return;
        }

        if (listener != null) mainHandler.post(listener::onSyncStart);

        // One flag per run, so finish acts only once even if InboxSyncer reports twice or throws
        // after it has already called back.
        final AtomicBoolean finished = new AtomicBoolean(false);

        new Thread(() -> {
            int synced = 0;
            String firstError = null;

            // ── 1. Pending sign-ups ──────────────────────────────────────────────
            try {
                AppDatabase db = AppDatabase.getInstance(appContext);
                AppDatabase.PendingOperationDao opDao = db.pendingOperationDao();
                List<AppDatabase.PendingOperation> ops = opDao.getByType(OP_SIGNUP);

                if (!ops.isEmpty()) {
                    progress(mainHandler, listener, "Syncing " + ops.size() + " pending account(s)...");
                }

                // Operations are replayed one at a time; each waits for its server reply before
                // the next one starts.
                for (AppDatabase.PendingOperation op : ops) {
                    AppDatabase.User user = db.userDao().getByUserId(op.userId);
                    if (user == null) {
                        // The account was removed locally; there is nothing left to send.
                        Log.w(TAG, "SIGNUP for missing local user " + op.userId + " dropped");
                        opDao.deleteById(op.id);
                        continue;
                    }

                    String error = register(user);
                    if (error == null) {
                        // The server now holds the password, so the local row keeps only its hash.
                        user.password = PasswordHasher.hash(user.password);
                        db.userDao().update(user);
                        db.userDao().markUserSynced(user.userId);
                        opDao.deleteById(op.id);
                        synced++;
                        Log.d(TAG, "SIGNUP synced: " + user.userId);
                    } else {
                        // The failed operation stays queued with its attempt count raised, so a
                        // later sync retries it; the loop goes on with the rest.
                        opDao.incrementAttempts(op.id, error);
                        // Only the first error reaches the listener; later ones are only logged.
                        if (firstError == null) firstError = error;
                        Log.e(TAG, "SIGNUP failed for " + user.userId + ": " + error);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Pending operations error: " + e.getMessage(), e);
                // An exception ends step 1 but not the run: the inbox step still runs and
                // operations already replayed stay counted.
                if (firstError == null) {
                    firstError = "Sync failed: "
                            + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }
            }

            // ── 2. Inbox of the session user ─────────────────────────────────────
            String userId = AppSession.getUserId(appContext);
            // With no session user there is no inbox to refresh, so the run ends with the result
            // of step 1.
            if (userId.isEmpty()) {
                finish(finished, mainHandler, listener, synced, firstError);
                return;
            }

            progress(mainHandler, listener, "Refreshing inbox...");
            // Copied into finals for the anonymous listener below.
            final int pendingSynced = synced;
            final String pendingError = firstError;
            try {
                InboxSyncer.syncNow(appContext, new InboxSyncer.SyncListener() {
                    @Override
                    public void onComplete(int newCount) {
                        finish(finished, mainHandler, listener, pendingSynced + newCount, pendingError);
                    }

                    @Override
                    public void onError(String message) {
                        Log.e(TAG, "Inbox sync failed: " + message);
                        // A step-1 error is reported in preference to the inbox message.
                        finish(finished, mainHandler, listener, pendingSynced,
                                pendingError != null ? pendingError : message);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Inbox sync error: " + e.getMessage(), e);
                // A throw from InboxSyncer.syncNow itself ends the run the same way; if a callback
                // already fired, finish ignores this second call.
                finish(finished, mainHandler, listener, pendingSynced,
                        pendingError != null ? pendingError : "Inbox sync failed");
            }
        }, TAG).start();
    }

    /**
     * Registers one user and waits for the reply, which UserApiClient delivers on the main thread.
     * Returns null on success, else the error text.
     */
    private static String register(AppDatabase.User user) throws InterruptedException {
        // Blocks the calling thread until a callback counts down. The reply is posted to the main
        // thread, so this must never run there or it can only end by timing out.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> failure = new AtomicReference<>();

        UserApiClient.registerUser(user, new UserApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                done.countDown();
            }

            @Override
            public void onError(String message) {
                failure.set(message);
                done.countDown();
            }
        });

        // On timeout the operation counts as a failed attempt and is retried on a later sync; a
        // reply that comes afterwards only counts down an abandoned latch.
        if (!done.await(REPLY_WAIT_SECONDS, TimeUnit.SECONDS)) {
            return "Network error: no reply from server";
        }
        // Null when onSuccess fired; otherwise the onError message, which UserApiClient never
        // passes as null.
        return failure.get();
    }

    private static void progress(Handler mainHandler, SyncListener listener, String message) {
        if (listener != null) mainHandler.post(() -> listener.onSyncProgress(message));
    }

    /** Ends the run once: clears the guard, then reports success or the first error. */
    private static void finish(AtomicBoolean finished, Handler mainHandler, SyncListener listener,
                               int syncedCount, String error) {
        if (!finished.compareAndSet(false, true)) return;
        // The guard is cleared before the result is posted, so a listener that calls syncNow from
        // onSyncComplete or onSyncError is not refused.
        isSyncing.set(false);
        Log.d(TAG, "Sync done — synced=" + syncedCount + (error != null ? ", error=" + error : ""));
        if (listener == null) return;
        if (error != null) {
            mainHandler.post(() -> listener.onSyncError(error));
        } else {
            mainHandler.post(() -> listener.onSyncComplete(syncedCount));
        }
    }
}
