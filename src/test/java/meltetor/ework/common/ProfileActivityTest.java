/*
 * Robolectric tests of ProfileActivity (editing, password change, switching and adding accounts)
 * and of logging out from the Home drawer, the profile screen and the licence screen. They run
 * against a local BackendServer and the app database. setUp pins ANDROID_ID to DEVICE, inserts two
 * users with plain stored passwords, and writes the session preference for the second user. The
 * helpers drive dialogs: confirm idles the main looper, presses the positive button of the latest
 * dialog, then idles again so the click's handlers run. tearDown stops the server and closes the
 * database instance, so each test starts from a fresh one.
 */
package meltetor.ework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;
import meltetor.ework.R;
import meltetor.ework.activities.HomeActivity;

/** The profile: edit, change password, switch or add an account, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Written both to ANDROID_ID and to each user's deviceId, so the inserted accounts match this
     * device.
     */
    private static final String DEVICE = "a1b2c3d4e5f60708";

    private BackendServer backend;
    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        context = RuntimeEnvironment.getApplication();
        // Set before any screen reads the device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        db = AppDatabase.getInstance(context);
        addUser("eWork-111111", "Gul Noor", "gul@example.com", "secret11");
        addUser("eWork-222222", "Hana Ito", "hana@example.com", "secret22");
        // The second account becomes the session user that the profile screen shows.
        logInAgain();
    }

    @After
    public void tearDown() {
        backend.stop();
        AppDatabase.closeInstance();
    }

    @Test
    public void showsTheUserSavesEditsAndChangesThePasswordOnceTheCurrentOneIsRight() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("eWork-222222", ((TextView) profile.findViewById(R.id.tvProfileUserIdRow)).getText().toString());
        assertEquals("hana@example.com", ((TextView) profile.findViewById(R.id.etProfileEmail)).getText().toString());

        type(profile, R.id.etProfileName, "Hana Sato");
        type(profile, R.id.etProfileEmail, "hana.sato@example.com");
        type(profile, R.id.etProfilePhone, "03219876543");
        // The save writes straight to the database, so the fields are checked by reading the row
        // back.
        profile.findViewById(R.id.btnProfileSave).performClick();

        AppDatabase.User user = db.userDao().getByUserId("eWork-222222");
        assertEquals("Hana Sato", user.name);
        assertEquals("hana.sato@example.com", user.email);
        assertEquals("03219876543", user.phone);
        assertEquals("✅ Profile updated successfully!", ShadowToast.getTextOfLatestToast());

        // A fresh activity, so the password form starts empty.
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        type(profile, R.id.etCurrentPassword, "wrong1");
        type(profile, R.id.etNewPassword, "newsecret22");
        type(profile, R.id.etConfirmPassword, "newsecret22");
        profile.findViewById(R.id.btnUpdatePassword).performClick();
        assertEquals("Current password is incorrect",
                ((TextInputLayout) profile.findViewById(R.id.tilCurrentPassword)).getError().toString());
        // A wrong current password leaves the stored password unchanged.
        assertEquals("secret22", db.userDao().getByUserId("eWork-222222").password);

        // The new and confirm fields still hold their text; only the current password is
        // corrected.
        type(profile, R.id.etCurrentPassword, "secret22");
        profile.findViewById(R.id.btnUpdatePassword).performClick();
        // The password change asks for confirmation before it takes effect.
        confirm();
        String stored = db.userDao().getByUserId("eWork-222222").password;
        assertFalse(stored, stored.contains("newsecret22")); // only a hash is kept
        assertTrue(PasswordHasher.matches("newsecret22", stored));
    }

    @Test
    public void switchAccountAsksThatAccountsPasswordAndAddAccountLogsOut() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Position 0 is the other account, because the list leaves out the current one; the
        // two-entry list later in this test shows that layout.
        switchTo(profile, 0, "secret22"); // the current account's password, not Gul's
        assertEquals("❌ Incorrect password", ShadowToast.getTextOfLatestToast());
        // A failed switch leaves the session on the current account.
        assertEquals("eWork-222222", AppSession.getUserId(context));

        // With the right password, the session, both users' isLoggedIn flags and the started Home
        // screen all move to the chosen account.
        switchTo(profile, 0, "secret11");
        assertEquals("eWork-111111", AppSession.getUserId(context));
        assertTrue(db.userDao().getByUserId("eWork-111111").isLoggedIn);
        assertFalse(db.userDao().getByUserId("eWork-222222").isLoggedIn);
        assertEquals(HomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // A new activity, so the list is built for the account that is now current.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        again.findViewById(R.id.btnProfileSwitchAccount).performClick();
        ListView accounts = latestDialog().getListView();
        assertEquals(2, accounts.getCount()); // Hana, then "Add New Account"
        // The last entry adds an account; once confirmed, it clears the session and opens the
        // login screen.
        shadowOf(accounts).performItemClick(1);
        confirm();
        assertEquals("", AppSession.getUserId(context));
        assertEquals(SignUpLoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutFromTheDrawerProfileAndLicenceScreenEndsTheSession() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_logout, 0);
        // Advances the main looper's clock by 200 ms so that work the menu action posts with a
        // delay runs, and its dialog exists before confirm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        confirm();
        assertLoggedOut(home);

        // Logging out cleared the session preference, so it is written again before the next
        // screen.
        logInAgain();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.btnProfileLogout).performClick();
        confirm();
        assertLoggedOut(profile);

        logInAgain();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // The licence screen reuses the btnProfileLogout id for its logout button.
        licence.findViewById(R.id.btnProfileLogout).performClick();
        confirm();
        assertLoggedOut(licence);
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void addUser(String userId, String name, String email, String password) {
        AppDatabase.User user = new AppDatabase.User();
        user.userId = userId;
        user.name = name;
        user.email = email;
        user.phone = "03001234567";
        // Stored as plain text; the wrong-password check and the later "secret22" assertion rely
        // on this value.
        user.password = password;
        user.deviceId = DEVICE;
        user.isSynced = 1;
        db.userDao().insert(user);
    }

    private void logInAgain() {
        // AppSession.getUserId reads this preference, as the session assertions in the tests show.
        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE).edit()
                .putString("logged_in_user_id", "eWork-222222").commit();
    }

    private void assertLoggedOut(Activity from) {
        assertEquals("", AppSession.getUserId(context));
        // No user row may remain flagged as logged in.
        assertNull(db.userDao().getLoggedInUser());
        Intent next = null;
        // Drains every started activity and keeps the last one, because the screen may start
        // others before the login screen.
        for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; ) next = started;
        // If nothing was started, next is null and this line throws, which fails the test.
        assertEquals(SignUpLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Switch Account -> the account at position -> its password -> Switch. */
    private void switchTo(ProfileActivity profile, int position, String password) {
        profile.findViewById(R.id.btnProfileSwitchAccount).performClick();
        // Picking an account opens its password dialog.
        shadowOf(latestDialog().getListView()).performItemClick(position);
        // Idles the looper so that password dialog is shown before the field is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup custom = latestDialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(password);
        confirm();
    }

    private static void confirm() {
        // Idles first so the latest dialog is shown and its buttons are wired.
        shadowOf(Looper.getMainLooper()).idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so the handlers it posts run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // The cast fails if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
