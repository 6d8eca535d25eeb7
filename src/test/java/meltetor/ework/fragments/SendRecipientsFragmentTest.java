/*
 * Robolectric tests of the Send Recipients screen, run against a local HTTP backend and the app
 * database of the logged-in user A. setUp registers users B and C with the backend, logs A in and
 * builds the activity; the tests then work its dialogs and lists as a user would. Saving a
 * recipient, verifying it and loading lists finish after the click returns, so each check polls
 * with Steps.waitFor until the UI or the database shows the result. The helpers add, open, row and
 * text hold the common steps: submitting the single-id form, showing and laying out the newest
 * dialog, and finding a list row by its user id.
 */
package meltetor.ework.fragments;

import static meltetor.ework.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.BackendServer;
import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.activities.SendRecipientsActivity;
import meltetor.ework.common.AppDatabase;

/** Saved recipients (checked against the server) and groups, on the Send Recipients screen. */
@RunWith(RobolectricTestRunner.class)
public class SendRecipientsFragmentTest {

    /**
     * Only B and C are registered with the backend in setUp. A is only the local session owner
     * whose saved recipients and groups the tests check.
     */
    private static final String A = "eWork-100001", B = "eWork-200002", C = "eWork-300003";

    /**
     * A new backend is built for each test, so registrations and route overrides from one test
     * never reach the next.
     */
    private BackendServer backend;
    private AppDatabase db;
    private SendRecipientsActivity screen;

    @Before
    public void setUp() throws Exception {
        // start() also sets the ServerConfig system property to this server's base URL, which is
        // how the app's calls reach it.
        backend = new BackendServer();
        backend.start();
        for (String id : new String[]{B, C}) {
            // Each user is registered with a POST of a JSON body holding its id, name, email and
            // password. B and C get different names, which the toasts and saved rows later show.
            HttpURLConnection conn = (HttpURLConnection) new URL(backend.baseUrl() + "/api/register_user.php").openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write(new JSONObject().put("user_id", id).put("name", id.equals(B) ? "Sara Khan" : "Omar Ali")
                    .put("email", id + "@example.com").put("password", "secret1").toString().getBytes("UTF-8"));
            // A missing route makes the server answer 404, so a non-200 code here stops setUp
            // before the activity is built.
            assertEquals(200, conn.getResponseCode());
        }
        // Steps.logIn returns the database handle the tests use to check A's saved recipients and
        // groups. It runs before the activity is built, so the screen opens with A as the session
        // user.
        db = Steps.logIn(A);
        screen = Robolectric.buildActivity(SendRecipientsActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Steps.settle runs before the backend stops, and the database instance is closed last so
        // the next test opens its own.
        Steps.settle();
        backend.stop();
        AppDatabase.closeInstance();
    }

    @Test
    public void addOneAndSeveralByIdRefuseAnUnknownOneThenRenameAndRemove() throws Exception {
        // The input "999999" has six digits, so it is checked as eWork-999999, as the toast text
        // shows.
        AlertDialog unknown = add("999999");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("❌ User not found: eWork-999999", ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isShowing()); // left open to correct the id
        unknown.dismiss();
        // substring(6) drops the six-character "eWork-" and leaves "200002".
        AlertDialog single = add(B.substring(6)); // six digits get the "eWork-" prefix
        // A successful add closes the dialog, so waiting for it to close also waits for the
        // verification call.
        waitFor(() -> !single.isShowing());
        assertEquals("✅ Added: Sara Khan", ShadowToast.getTextOfLatestToast());

        // Tab 1 of the Add dialog switches it to the field that takes several ids.
        AlertDialog bulk = open(screen.findViewById(R.id.fabAddRecipients));
        ((TabLayout) bulk.findViewById(R.id.tabAddMode)).getTabAt(1).select();
        ((EditText) bulk.findViewById(R.id.etMultipleIds)).setText(C + ", 999998");
        // "eWork-300003, 999998" holds two ids: C is found, and 999998 gets the prefix and is not
        // found.
        bulk.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result is shown in a new dialog, so the test waits until the latest dialog is no
        // longer the bulk one.
        waitFor(() -> ShadowDialog.getLatestDialog() != bulk);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message gives the added count, the not-found count, a blank line, then one bullet
        // for each id that was not found.
        assertEquals("✅ Added: 1\n❌ Not found: 1\n\n• eWork-999998", text(result.getWindow().getDecorView(), android.R.id.message));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView rows = screen.findViewById(R.id.recyclerRecipients);
        // Two rows, B from the single add and C from the bulk add; the unknown ids added none.
        waitFor(() -> rows.getChildCount() == 2);

        // Clicking a recipient row opens its edit dialog with a custom-name field.
        AlertDialog edit = open(row(C));
        ((EditText) edit.findViewById(R.id.etCustomName)).setText("Omar (rep)");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // row(C) is looked up again on each poll because the list may rebind its row views after
        // the rename.
        waitFor(() -> text(row(C), R.id.tvRecipientName).equals("Omar (rep)"));

        // Deleting asks first; the positive button of the confirm dialog removes the row.
        row(B).findViewById(R.id.btnDeleteRecipient).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getChildCount() == 1);
        assertNull(db.savedRecipientDao().getOne(A, B));
        // The rename does not overwrite recipientName, which keeps the name the server returned
        // for C.
        assertEquals("Omar Ali", db.savedRecipientDao().getOne(A, C).recipientName);
    }

    @Test
    public void groupIsCreatedEditedAndDeleted() throws Exception {
        // The dialog is dismissed at once, yet the add still completes. Waiting for B's row before
        // adding C makes the two saves run one after the other instead of overlapping.
        add(B).dismiss();
        waitFor(() -> db.savedRecipientDao().countForOwner(A) == 1);
        add(C).dismiss();
        RecyclerView rows = screen.findViewById(R.id.recyclerRecipients);
        waitFor(() -> rows.getChildCount() == 2);
        ((TabLayout) screen.findViewById(R.id.tabRecipients)).getTabAt(1).select();
        // On the groups tab the same add button opens the create-group dialog.
        AlertDialog create = open(screen.findViewById(R.id.fabAddRecipients));
        ((EditText) create.findViewById(R.id.etGroupName)).setText("Study group");
        ((RecyclerView) create.findViewById(R.id.recyclerRecipientsSelect)).getChildAt(0).performClick(); // Omar
        // The group is saved with one member, the row clicked above.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView groups = screen.findViewById(R.id.recyclerGroups);
        waitFor(() -> groups.getChildCount() == 1);
        // The group's id is kept so its member rows can still be counted after the group is
        // deleted.
        AppDatabase.RecipientGroup group = db.recipientGroupDao().getAllGroups(A).get(0);
        assertEquals(C, db.recipientGroupDao().getMembers(group.id).get(0).recipientUserId);

        // Clicking a group row opens its edit dialog. open(null) below only shows and lays out
        // that dialog, because the click has already been made.
        groups.getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != create);
        AlertDialog edit = open(null);
        ((EditText) edit.findViewById(R.id.etGroupName)).setText("Physics");
        ((RecyclerView) edit.findViewById(R.id.recyclerAllRecipients)).getChildAt(0).performClick(); // + Sara
        // Clicking the first row of the all-recipients list adds B, so the group then has two
        // members.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "✅ Group updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Physics", db.recipientGroupDao().getAllGroups(A).get(0).groupName);
        assertEquals(2, db.recipientGroupDao().getMemberCount(group.id));

        groups.getChildAt(0).findViewById(R.id.btnGroupDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> db.recipientGroupDao().getAllGroups(A).isEmpty());
        // Deleting the group also removes its member rows, so the count for the old id drops to 0.
        assertEquals(0, db.recipientGroupDao().getMemberCount(group.id));
    }

    @Test
    public void serverErrorAndOfflineAddNothing() throws Exception {
        // route() replaces the verify handler for this test only; the server answers with HTML and
        // status 500 instead of JSON.
        backend.route("/api/verify_recipients.php",
                exchange -> BackendServer.send(exchange, 500, "text/html", "<h1>down</h1>".getBytes()));
        add(B).dismiss();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast quotes the HTTP status, so the app reports the failed call and does not treat
        // it as "not found".
        assertEquals("Verification failed: Server error (HTTP 500). Please try again.",
                ShadowToast.getTextOfLatestToast());
        // With no active network the screen refuses before calling the server, so the toast
        // checked next is already set without waiting.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        add(B).dismiss();
        assertEquals("Internet required", ShadowToast.getTextOfLatestToast());
        // Neither the failed verification nor the offline attempt saved a recipient.
        assertEquals(0, db.savedRecipientDao().countForOwner(A));
    }

    /** The Add dialog's single-id form, filled in and submitted. */
    private AlertDialog add(String id) throws Exception {
        // The dialog opens on the single-id form, so no tab has to be selected. The dialog is
        // returned while the verification may still be running.
        AlertDialog dialog = open(screen.findViewById(R.id.fabAddRecipients));
        ((EditText) dialog.findViewById(R.id.etSingleUserId)).setText(id);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Clicks view (if any); the latest dialog once shown (buttons wired) and laid out. */
    private static AlertDialog open(View view) {
        // Idling the main looper lets the click's posted work run, so the dialog is shown and
        // getButton returns its buttons.
        if (view != null) view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // The dialog is measured 1000 px wide and at most 1800 px high, then laid out. Without
        // this layout pass the RecyclerViews inside it would have no child views for getChildAt.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1000, root.getMeasuredHeight());
        return dialog;
    }

    /**
     * Only rows that are currently laid out are searched, matched on their user-id text.
     */
    private View row(String userId) {
        RecyclerView rows = screen.findViewById(R.id.recyclerRecipients);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (userId.equals(text(rows.getChildAt(i), R.id.tvRecipientUserId))) return rows.getChildAt(i);
        }
        throw new AssertionError("no row for " + userId);
    }

    /**
     * A view without that id, or one that is not a TextView, makes this throw.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}
