/*
 * Checks SyncManager against a local BackendServer. It covers a SIGNUP queued offline being
 * replayed, a failed replay being counted, incoming assignments being fetched, and syncs starting
 * from the splash, from Home, from the drawer and on a connectivity broadcast. queueSignUp writes
 * the unsynced user row and its pending SIGNUP row directly. Each test then triggers a sync and
 * waits for the queue to empty or for an expected toast. sync() calls SyncManager.syncNow and
 * retries while the reply is "Sync already in progress", so a sync still running from an earlier
 * step ends before the next step starts.
 */
package meltetor.ework.common;

import static meltetor.ework.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import meltetor.ework.R;
import meltetor.ework.activities.HomeActivity;

/** Replaying sign-ups queued offline, refreshing the inbox, and what starts a sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private BackendServer backend;
    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(context);
        sync(); // waits out a sync another test may have left running
    }

    @After
    public void tearDown() {
        backend.stop();
        AppDatabase.closeInstance();
    }

    @Test
    public void drawerSyncRetriesAFailedReplayThenFetchesTheInbox() throws Exception {
        queueSignUp("eWork-100002", "bea@example.com");
        logIn("eWork-100002");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:1"); // nothing listens there
        drawerSync(home, "❌ Sync failed: Network error: connection refused");
        AppDatabase.PendingOperation op = db.pendingOperationDao().getByType("SIGNUP").get(0);
        // The failed replay stays queued, with attempts raised to 1 and the error text kept.
        assertEquals(1, op.attempts);
        assertEquals("Network error: connection refused", op.lastError);
        assertEquals(0, db.userDao().getByUserId("eWork-100002").isSynced);

        // Points back at the live server for the retry.
        System.setProperty(ServerConfig.PROPERTY, backend.baseUrl());
        // The retried SIGNUP counts as one synced item.
        drawerSync(home, "✅ Synced 1 item(s)");
        assertEquals(1, db.userDao().getByUserId("eWork-100002").isSynced);
        String stored = db.userDao().getByUserId("eWork-100002").password;
        // The stored password is now a hash that matches the plain text queueSignUp wrote.
        assertTrue(stored, !stored.contains("secret12") && PasswordHasher.matches("secret12", stored));
        assertEquals(0, db.pendingOperationDao().getCount());
        assertEquals("bea@example.com", backend.users.find("eWork-100002").getString("email"));

        sendToInbox("eWork-100002");
        // This time the one synced item is the inbox assignment sent above.
        drawerSync(home, "✅ Synced 1 item(s)");
        assertEquals(1, db.incomingAssignmentDao().getTotalCount("eWork-100002"));
        // With nothing queued and the inbox already fetched, the sync reports that all data is
        // synced.
        drawerSync(home, "✅ All data synced");
    }

    @Test
    public void syncRunsAfterStartOnShellScreensAndWhenConnectivityReturns() throws Exception {
        queueSignUp("eWork-100003", "cem@example.com");
        // Only building the splash is done here; the queue emptying shows that a sync ran.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> db.pendingOperationDao().getCount() == 0);
        // Waits out that sync before the next case queues its row.
        sync();

        queueSignUp("eWork-100004", "dia@example.com");
        logIn("eWork-100004");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Runs main-looper tasks due in the next 1600 ms, so Home's delayed start-up work fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        waitFor(() -> db.pendingOperationDao().getCount() == 0);
        sync();

        queueSignUp("eWork-100005", "eda@example.com");
        // A connectivity broadcast alone starts the third sync.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> db.pendingOperationDao().getCount() == 0);
        assertNotNull(backend.users.find("eWork-100005"));
        sync(); // lets that sync finish: its replies come through the main looper
    }

    /** An account made offline: the user row with is_synced=0 and its SIGNUP row. */
    private void queueSignUp(String userId, String email) {
        AppDatabase.User user = new AppDatabase.User();
        user.userId = userId;
        user.name = "User " + userId;
        user.email = email;
        // A plain password; after replay the stored value is a hash of it.
        user.password = "secret12";
        db.userDao().insert(user);
        AppDatabase.PendingOperation op = new AppDatabase.PendingOperation();
        op.operationType = "SIGNUP";
        op.userId = userId;
        db.pendingOperationDao().insert(op);
    }

    private static void drawerSync(HomeActivity home, String toast) throws Exception {
        // Clears recorded toasts so an earlier toast with the same text cannot end the wait.
        ShadowToast.reset();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_sync, 0);
        // Lets the drawer's delayed tasks run before polling for the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void logIn(String userId) {
        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE).edit()
                .putString("logged_in_user_id", userId).commit();
    }

    /** Another user sends one assignment to userId through the server. */
    private void sendToInbox(String userId) throws Exception {
        String body = "{\"sender_id\":\"eWork-999000\",\"recipient_ids\":[\"" + userId + "\"],"
                + "\"assignments\":[{\"title\":\"Essay\",\"subject\":\"English\",\"due_date\":\"2030-03-01 09:00\"}]}";
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                new java.net.URL(backend.baseUrl() + "/api/send_assignments.php").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, conn.getResponseCode());
    }

    /** Runs one sync once none is running; returns "complete:N" or "error:message". */
    private String sync() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        long deadline = System.currentTimeMillis() + 20000;
        do {
            // Cleared each round so waitFor waits for this call's own reply.
            result.set(null);
            SyncManager.syncNow(context, new SyncManager.SyncListener() {
                @Override public void onSyncStart() {}
                @Override public void onSyncComplete(int syncedCount) { result.set("complete:" + syncedCount); }
                @Override public void onSyncError(String error) { result.set("error:" + error); }
                @Override public void onSyncProgress(String message) {}
            });
            waitFor(() -> result.get() != null);
        } while (result.get().equals("error:Sync already in progress") && System.currentTimeMillis() < deadline);
        return result.get();
    }

}
