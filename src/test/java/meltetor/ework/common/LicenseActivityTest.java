/*
 * Tests LicenseActivity against a local BackendServer that refuses every licence request, and
 * against a server address where nothing listens. Setup sets ANDROID_ID, inserts a logged-in user
 * whose deviceId matches it and whose createdAt is now, and records the user id in
 * "meltetor_prefs". The first test reaches the screen through Inbox, which redirects without a
 * licence. It then waits for the loading and trial refusal to finish and checks the ids, price,
 * copy button, key checks, the request button, sharing and logout. The second test points
 * ServerConfig at a closed port and checks the offline dialogs and the fallback price.
 */
package meltetor.ework.common;

import static meltetor.ework.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import backend.BackendServer;
import meltetor.ework.R;
import meltetor.ework.activities.InboxActivity;

/** The licence screen against the licence stand-in, which refuses every way in, and with no server. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    private static final String USER = "eWork-482913";
    /**
     * The same value goes into ANDROID_ID and the user's deviceId, so the device the screen reads
     * matches the account.
     */
    private static final String DEVICE = "3f9a1c27d4b85e60";

    private BackendServer backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        context = RuntimeEnvironment.getApplication();
        // Robolectric lets tests write secure settings, so the screen reads this value as the
        // device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        AppDatabase.User user = new AppDatabase.User();
        user.userId = USER;
        user.name = "Lina Licence";
        user.email = "lina@example.com";
        user.password = "secret12";
        user.deviceId = DEVICE;
        user.createdAt = System.currentTimeMillis(); // a new account: the screen asks for the trial
        user.isLoggedIn = true;
        AppDatabase.getInstance(context).userDao().insert(user);
        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE).edit()
                .putString("logged_in_user_id", USER).commit();
    }

    @After
    public void tearDown() {
        backend.stop();
        AppDatabase.closeInstance();
    }

    @Test
    public void inboxWithoutLicenceOpensTheScreenWhereEveryWayInIsRefused() throws Exception {
        // With no licence, Inbox starts LicenseActivity, and the test builds the screen from that
        // recorded intent.
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), opened.getComponent().getClassName());
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, opened).setup().get();

        Button activate = screen.findViewById(R.id.btnActivate);
        Button generate = screen.findViewById(R.id.btnGenerateLicense);
        TextView price = screen.findViewById(R.id.tvPrice);
        // Status "none", then the 5-day trial is refused: the manual-entry state.
        waitFor(() -> generate.getVisibility() == View.VISIBLE && activate.isEnabled()
                && price.getText().toString().startsWith("Rs."));
        // The button keeps the manual-entry label once the trial has been refused.
        assertEquals("Activate License", activate.getText().toString());
        // The status card stays hidden when there is no licence.
        assertEquals(View.GONE, screen.findViewById(R.id.cardLicenseStatus).getVisibility());
        assertEquals(USER, text(screen, R.id.tvUserId));
        assertEquals(DEVICE, text(screen, R.id.tvDeviceId));
        assertEquals("Rs. 150/Month", price.getText().toString());
        assertEquals("0300-0000001", text(screen, R.id.tvJazzCashNumber));
        // Copying puts the device id on the clipboard as the first item of the primary clip.
        screen.findViewById(R.id.btnCopyDeviceId).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DEVICE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TextInputLayout keyLayout = screen.findViewById(R.id.tilLicenseKey);
        EditText key = screen.findViewById(R.id.etLicenseKey);
        // An empty key is rejected on the device before any request.
        activate.performClick();
        assertEquals("License Key Required", keyLayout.getError().toString());
        key.setText("ABCD EFGH 12"); // 10 characters without the spaces
        activate.performClick();
        assertEquals("Invalid License", keyLayout.getError().toString());
        // The 16 characters left after removing spaces pass the device check, so this key goes to
        // the server.
        key.setText("ABCD EFGH 1234 5678");
        activate.performClick();
        // The reply comes in the background, so the test waits for both the error and the button
        // being enabled again.
        waitFor(() -> keyLayout.getError() != null && activate.isEnabled());
        assertEquals("License key not recognised", keyLayout.getError().toString());

        // Requesting a licence first asks for confirmation, and the positive button sends the
        // request.
        generate.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> keyLayout.getError().toString().startsWith("Request failed"));
        assertEquals("Request failed: License requests are not accepted", keyLayout.getError().toString());
        // After the refusal, no payment licence is stored for the user.
        assertEquals("", AppDatabase.getInstance(context).userDao().getPaymentLicense(USER));

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        // Sharing starts a chooser, so the actual send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the body as the message prints it if the check fails.
        assertTrue(body, body.contains("User ID: " + USER) && body.contains("Device ID: " + DEVICE));

        // Logout also asks for confirmation before it clears the session and goes to the login
        // screen.
        screen.findViewById(R.id.btnProfileLogout).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SignUpLoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppSession.getUserId(context));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withTheServerSettingOnAClosedPortTheScreenShowsItsNetworkDialogs() throws Exception {
        // Port 0 makes the system pick a free port. Closing the socket leaves that port with
        // nothing listening, so connections to it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The system property points ServerConfig at the closed port for the screen built next.
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + closedPort);
        // Built directly this time, without going through Inbox.
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();

        // Waits until both the dialog has appeared and the price has fallen back.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && text(screen, R.id.tvPrice).equals("Rs. 100/Month")); // the screen's own fallback
        assertTrue(message().contains("internet is required to activate it"));
        // Kept so the later wait can tell when a new dialog has replaced this one.
        Dialog trialDialog = ShadowDialog.getLatestDialog();
        click(DialogInterface.BUTTON_NEGATIVE); // Enter Key Manually

        ((EditText) screen.findViewById(R.id.etLicenseKey)).setText("ABCDEFGH12345678");
        screen.findViewById(R.id.btnActivate).performClick();
        // A new dialog appears after Activate, because the key cannot be checked without the
        // network.
        waitFor(() -> ShadowDialog.getLatestDialog() != trialDialog);
        assertTrue(message().contains("You need to be online to verify your license."));
    }

    private static String text(LicenseActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the platform message view of the newest dialog.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses a button on the newest AlertDialog and runs the main looper so the click takes
     * effect before the next check.
     */
    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through a message
    }

}
