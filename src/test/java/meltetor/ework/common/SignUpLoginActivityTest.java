/*
 * Drives the combined sign-up and login screen against a local BackendServer that is started
 * before each test and stopped after it. It covers online sign-up, a refused or already-registered
 * email, offline sign-up that queues the account, and login from this device or from the server.
 * Helpers type into the screen's fields, click its buttons and idle the main looper. Server
 * replies arrive later, so the tests poll with waitFor on toasts, dialogs or started activities.
 * register posts an account straight to the server, so login can fetch a user this device has
 * never stored.
 */
package meltetor.ework.common;

import static meltetor.ework.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import backend.BackendServer;
import meltetor.ework.R;
import meltetor.ework.activities.HomeActivity;

/** Sign up (online, offline, refused) and log in (local, from the server, refused), as on the screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpLoginActivityTest {

    private BackendServer backend;
    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(context);
    }

    @After
    public void tearDown() {
        backend.stop();
        AppDatabase.closeInstance();
    }

    @Test
    public void signUpOnlineShowsTheIdAndOpensHomeAfterAMistakeIsRefused() throws Exception {
        SignUpLoginActivity screen = Robolectric.buildActivity(SignUpLoginActivity.class).setup().get();

        // An email with no domain is refused before any user row is written.
        signUp(screen, "Amina Khan", "amina@", "secret12");
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.userDao().getUserCount());

        signUp(screen, "Amina Khan", "amina@example.com", "secret12");
        AlertDialog dialog = waitForDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Pulls the first "eWork-" plus six digits out of the dialog text; (?s) lets .* span line
        // breaks. With no match the whole message comes back unchanged, and the next check fails.
        String userId = message.replaceAll("(?s).*(eWork-\\d{6}).*", "$1");
        assertTrue(message, userId.matches("eWork-\\d{6}"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(HomeActivity.class.getName(), next(screen));
        AppDatabase.User user = db.userDao().getByUserId(userId);
        // isSynced is 1 once the server has accepted the account.
        assertEquals(1, user.isSynced);
        assertEquals(userId, AppSession.getUserId(context));
        // The server holds the account under the same id the dialog showed.
        assertEquals("amina@example.com", backend.users.find(userId).getString("email"));
        assertFalse(user.password, user.password.contains("secret12")); // only a hash is kept

        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE).edit().clear().commit(); // logged out
        SignUpLoginActivity again = Robolectric.buildActivity(SignUpLoginActivity.class).setup().get();
        // substring(6) drops the six-character "eWork-" prefix because the login field takes only
        // the digits: "eWork-123456" gives "123456".
        logIn(again, userId.substring(6), "secret12");
        assertEquals(HomeActivity.class.getName(), next(again));
    }

    @Test
    public void signUpWithAnEmailTakenSwitchesToLoginAndOfflineQueuesTheAccount() throws Exception {
        // The email exists only on the server, so the refused sign-up below leaves the local user
        // count at 0.
        register("eWork-111222", "Sara", "sara@example.com", "secret56");
        SignUpLoginActivity screen = Robolectric.buildActivity(SignUpLoginActivity.class).setup().get();
        signUp(screen, "Sara Again", "sara@example.com", "other789");
        // The screen shows the login form once the server reports the email as taken.
        waitFor(() -> screen.findViewById(R.id.loginContainer).getVisibility() == View.VISIBLE);
        assertEquals("This email is already registered. Please login.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.userDao().getUserCount());

        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:1"); // nothing listens there
        SignUpLoginActivity offline = Robolectric.buildActivity(SignUpLoginActivity.class).setup().get();
        signUp(offline, "Bilal Ahmed", "bilal@example.com", "secret34");
        // Offline sign-up still ends in a dialog; the user row is stored unsynced, and a SIGNUP
        // pending operation names it.
        waitForDialog();
        AppDatabase.User user = db.userDao().getByEmail("bilal@example.com");
        assertEquals(0, user.isSynced);
        assertEquals(user.userId, db.pendingOperationDao().getByType("SIGNUP").get(0).userId);
    }

    @Test
    public void loginChecksThisDeviceFirstThenTheServerAndASessionSkipsIt() throws Exception {
        // Stored straight in this device's database and never sent to the server.
        AppDatabase.User local = new AppDatabase.User();
        local.userId = "eWork-123456";
        local.name = "Eva";
        local.email = "eva@example.com";
        local.password = "secret78";
        db.userDao().insert(local);
        // This account exists on the server only.
        register("eWork-654321", "Farid", "farid@example.com", "remote99");
        SignUpLoginActivity screen = Robolectric.buildActivity(SignUpLoginActivity.class).setup().get();

        // Checked right after the main looper idles, with no waitFor, since this id is found on
        // the device.
        logIn(screen, "123456", "wrong12");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // An id unknown on the device goes to the server, so the toast needs a wait.
        logIn(screen, "999999", "whatever");
        waitFor(() -> "User ID not found".equals(ShadowToast.getTextOfLatestToast()));
        logIn(screen, "654321", "wrong12");
        // Also waits for the login button to be enabled again before the next attempt.
        waitFor(() -> "Incorrect password".equals(ShadowToast.getTextOfLatestToast())
                && screen.findViewById(R.id.btnLogin).isEnabled());
        // A refused server login stores no user row and starts no session.
        assertNull(db.userDao().getByUserId("eWork-654321"));
        assertEquals("", AppSession.getUserId(context));

        logIn(screen, "654321", "remote99");
        // peek leaves the intent in place, unlike get, so next() below can still consume it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        AppDatabase.User fetched = db.userDao().getByUserId("eWork-654321");
        assertEquals("Farid", fetched.name);
        // The created_at sent by register is kept as the fetched row's createdAt.
        assertEquals(1700000000000L, fetched.createdAt);
        assertEquals(1, fetched.isSynced);
        assertFalse(fetched.password, fetched.password.contains("remote99"));
        assertEquals("eWork-654321", AppSession.getUserId(context));
        assertEquals(HomeActivity.class.getName(), next(screen));

        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE).edit().clear().commit(); // logged out
        SignUpLoginActivity again = Robolectric.buildActivity(SignUpLoginActivity.class).setup().get();
        // The device-stored account logs in, and both the session and its isLoggedIn flag are set.
        logIn(again, "123456", "secret78");
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("eWork-123456", AppSession.getUserId(context));
        assertTrue(db.userDao().getByUserId("eWork-123456").isLoggedIn);
        assertEquals(HomeActivity.class.getName(), next(again));

        // With a session stored, a new screen goes straight to Home and finishes itself.
        SignUpLoginActivity relaunched = Robolectric.buildActivity(SignUpLoginActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), next(relaunched));
        assertTrue(relaunched.isFinishing());
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Fills all four fields, with a fixed phone number, then clicks and idles; any server reply
     * comes later.
     */
    private void signUp(SignUpLoginActivity screen, String name, String email, String password) {
        type(screen, R.id.etSignUpName, name);
        type(screen, R.id.etSignUpEmail, email);
        type(screen, R.id.etSignUpPhone, "03001234567");
        type(screen, R.id.etSignUpPassword, password);
        screen.findViewById(R.id.btnSignUp).performClick();
        idle();
    }

    /**
     * Clicks the link to the login form first, then enters only the id digits and the password.
     */
    private void logIn(SignUpLoginActivity screen, String sixDigits, String password) {
        screen.findViewById(R.id.tvGoToLogin).performClick();
        type(screen, R.id.etLoginUserId, sixDigits);
        type(screen, R.id.etLoginPassword, password);
        screen.findViewById(R.id.btnLogin).performClick();
        idle();
    }

    /** Registers an account on the server only, as another device would. */
    private void register(String userId, String name, String email, String password) throws Exception {
        // Posts the account as JSON to the server's register endpoint and requires a 200 reply.
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                new java.net.URL(backend.baseUrl() + "/api/register_user.php").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.getOutputStream().write(new JSONObject().put("user_id", userId).put("name", name)
                .put("email", email).put("password", password).put("created_at", 1700000000000L)
                .toString().getBytes("UTF-8"));
        assertEquals(200, conn.getResponseCode());
    }

    /**
     * Consumes the next started intent and returns its class name; if nothing was started the
     * chained call throws NullPointerException.
     */
    private static String next(android.app.Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private AlertDialog waitForDialog() throws Exception {
        // Waits until the latest dialog is a showing android.app.AlertDialog, the platform class
        // imported here.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
