/*
 * Robolectric tests of one user sending assignments and another receiving them through a local
 * BackendServer. setUp registers both users on the server and inserts local rows with an empty
 * paymentLicense, so the licence-gated paths in Home and the Inbox refuse. The first test sends
 * from Home, meets the licence prompt, then calls SendApiClient directly. The second test seeds
 * the server, lets Home's resume import the item, then drives the Inbox: listing, read state,
 * badge, attachment viewing and a manual import. The third feeds InboxSyncer a server error and
 * then no network. The post and fetch helpers talk to the server directly, and shown() idles and
 * lays out the latest dialog so its views can be clicked.
 */
package meltetor.ework.common;

import static meltetor.ework.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.activities.HomeActivity;
import meltetor.ework.activities.InboxActivity;

/** A sends assignments from Home (behind the licence check); B receives them: Home's sync, the Inbox. */
@RunWith(RobolectricTestRunner.class)
public class SendInboxTest {

    /**
     * A is the sender and B the recipient in every test.
     */
    private static final String A = "eWork-100001", B = "eWork-200002";

    private BackendServer backend;
    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start();
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(context);
        for (String id : new String[]{A, B}) {
            String name = id.equals(A) ? "Ali Raza" : "Sara Khan";
            // The server-side account carries the name that received items later report as the
            // sender name.
            post("register_user", new JSONObject().put("user_id", id).put("name", name)
                    .put("email", id + "@example.com").put("password", "secret1"));
            AppDatabase.User user = new AppDatabase.User();
            user.userId = id;
            user.email = id + "@example.com";
            // An empty licence makes Home's send and the Inbox's fetch both turn to the licence
            // screen.
            user.paymentLicense = "";
            db.userDao().insert(user);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the server stops and the database closes, because background work started by
        // a test may still be using them.
        Steps.settle();
        backend.stop();
        AppDatabase.closeInstance();
    }

    @Test
    public void sendFromHomeAsksForALicenceAndSendApiClientDeliversBehindIt() throws Exception {
        logIn(A);
        AppDatabase.SavedRecipient recipient = new AppDatabase.SavedRecipient();
        recipient.ownerUserId = A;
        recipient.recipientUserId = B;
        // The saved recipient gives the send picker its single row.
        db.savedRecipientDao().insert(recipient);
        // insert returns the new row id, which links the attachment to this assignment.
        int id = (int) db.assignmentDao().insert(new AppDatabase.Assignment(A, "Essay", "English", "",
                "2030-03-01 09:00", "high", ""));
        File file = new File(context.getFilesDir(), "notes.pdf");
        // A real file on disk, so its bytes can be uploaded and later compared.
        Files.write(file.toPath(), "%PDF notes".getBytes());
        AppDatabase.Attachment attachment = new AppDatabase.Attachment();
        attachment.userId = A;
        attachment.assignmentId = id;
        attachment.filePath = file.getAbsolutePath();
        attachment.fileName = "notes.pdf";
        attachment.fileType = "pdf";
        db.attachmentDao().insert(attachment);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The list fills asynchronously, so the test waits for the row.
        waitFor(() -> list.getChildCount() == 1);
        // A long click selects the row for sending.
        list.getChildAt(0).performLongClick();
        home.findViewById(R.id.fabSend).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog picker = shown();
        ((RecyclerView) picker.findViewById(R.id.recyclerSendList)).getChildAt(0).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The send stops at the licence check because A has no licence.
        waitFor(() -> "License required — please request one".equals(ShadowToast.getTextOfLatestToast()));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // License Required: Open License
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LicenseActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Fetching as B finds nothing queued on the server.
        assertEquals(0, fetch().length()); // nothing went out

        // What doSend runs once a licence passes (none does here): the same call, made directly.
        AtomicReference<String> result = new AtomicReference<>();
        // Home serves as the context, with A as sender, B as the only recipient, and all of A's
        // active assignments as the payload.
        SendApiClient.sendAssignmentsWithAttachments(home, A, Collections.singletonList(B),
                db.assignmentDao().getAllActive(A), new SendApiClient.SendWithAttachmentsCallback() {
                    @Override public void onSuccess(int sent, int to) { result.set(sent + " copies to " + to); }
                    @Override public void onError(String message) { result.set(message); }
                });
        waitFor(() -> result.get() != null);
        // One assignment sent to one recipient.
        assertEquals("1 copies to 1", result.get());
        JSONObject item = fetch().getJSONObject(0);
        assertEquals("Essay", item.getString("title"));
        assertEquals("Ali Raza", item.getString("sender_name"));
        // The attachment URL is served by the backend, and reading it returns the bytes that were
        // uploaded.
        try (InputStream in = new URL(item.getJSONArray("attachments").getJSONObject(0).getString("url")).openStream()) {
            assertEquals("%PDF notes", new String(in.readAllBytes()));
        }
    }

    @Test
    public void homeFetchesAndImportsThenTheInboxListsReadsOpensAndImports() throws Exception {
        // The item waits on the server before B's device syncs.
        sendToB();
        logIn(B);
        Robolectric.buildActivity(HomeActivity.class).setup(); // its resume syncs the inbox
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the single notification that the import posts.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("1 New Assignment Imported",
                shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.title").toString());
        assertImported(0);
        // Polls until the server no longer returns the item to B as unfetched.
        waitFor(() -> fetch().length() == 0); // marked fetched on the server

        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class).setup();
        InboxActivity inbox = controller.get();
        // The Inbox also sends B to the licence screen, yet its list still fills with the already
        // imported item below.
        assertEquals("License required to fetch assignments from server", ShadowToast.getTextOfLatestToast());
        assertEquals(LicenseActivity.class.getName(),
                shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        RecyclerView list = inbox.findViewById(R.id.recyclerInbox);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("From: Ali Raza", text(row, R.id.tvInboxSender));
        assertEquals("Due: 01 Mar 2030, 09:00 AM", text(row, R.id.tvInboxDue));
        // Showing the row marks it read, leaving no unread items for B.
        waitFor(() -> db.incomingAssignmentDao().getUnreadCount(B) == 0);
        controller.pause().resume(); // the badge is recounted on resume
        BottomNavigationView nav = inbox.findViewById(R.id.bottom_navigation);
        // The badge counts as cleared when it is absent or hidden.
        waitFor(() -> nav.getBadge(R.id.nav_inbox) == null || !nav.getBadge(R.id.nav_inbox).isVisible());

        row.performClick();
        AlertDialog detail = shown();
        assertTrue(text(detail.getWindow().getDecorView(), android.R.id.message)
                .startsWith("From: Ali Raza\n\nSubject: English\nDue: 01 Mar 2030, 09:00 AM\nPriority: high"));
        // The neutral button opens the attachment list.
        detail.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shown().getListView().performItemClick(null, 0, 0); // the attachment list: first file
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The attachment opens in a viewer through the server's file URL.
        assertTrue(view.getDataString().startsWith(backend.baseUrl() + "/api/file.php"));

        row.performClick();
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Import
        // Import asks for confirmation before copying the item.
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // confirm
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("✅"));
        assertEquals("✅ Imported to your assignments\n📎 1/1 attachment(s) downloaded",
                ShadowToast.getTextOfLatestToast());
        assertImported(1); // a second copy, by hand
    }

    @Test
    public void offlineAndServerErrorsReachTheSyncListener() throws Exception {
        logIn(B);
        // Replaces the fetch endpoint with one that always answers HTTP 500 with HTML.
        backend.route("/api/fetch_assignments.php",
                exchange -> BackendServer.send(exchange, 500, "text/html", "<h1>oops</h1>".getBytes()));
        assertEquals("error:Server error (HTTP 500). Please try again.", sync());
        // the failure cleared the in-progress guard: the next sync runs instead of being skipped
        assertEquals("error:Server error (HTTP 500). Please try again.", sync());
        // With no active network, the sync reports "No internet".
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("error:No internet", sync());
    }

    private void assertImported(int index) throws Exception {
        // Index 0 is the copy from Home's sync and index 1 the manual import.
        AppDatabase.Assignment imported = db.assignmentDao().getAllActive(B).get(index);
        assertEquals("Essay", imported.getTitle());
        assertEquals("2030-03-01 09:00", imported.getDueDate());
        AppDatabase.Attachment file = db.attachmentDao().getByAssignment(B, imported.getId()).get(0);
        // The attachment's local file holds the bytes that were sent.
        assertEquals("%PDF notes", new String(Files.readAllBytes(new File(file.getFilePath()).toPath())));
    }

    private void logIn(String userId) {
        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE).edit()
                .putString("logged_in_user_id", userId).commit();
    }

    /** A's essay with a file, sent to B as SendApiClient sends it. */
    private void sendToB() throws Exception {
        // File contents travel base64-encoded in the JSON.
        JSONObject file = new JSONObject().put("file_name", "notes.pdf").put("file_type", "pdf")
                .put("data", Base64.getEncoder().encodeToString("%PDF notes".getBytes()));
        JSONObject essay = new JSONObject().put("title", "Essay").put("subject", "English")
                .put("due_date", "2030-03-01 09:00").put("priority", "high").put("attachments", new JSONArray().put(file));
        // Posts straight to the send endpoint, skipping the app's licence check.
        post("send_assignments", new JSONObject().put("sender_id", A)
                .put("recipient_ids", new JSONArray().put(B)).put("assignments", new JSONArray().put(essay)));
    }

    private String sync() throws Exception {
        // An AtomicReference because the listener may be called off the test thread.
        AtomicReference<String> result = new AtomicReference<>();
        InboxSyncer.syncNow(context, new InboxSyncer.SyncListener() {
            @Override public void onComplete(int newCount) { result.set("complete:" + newCount); }
            @Override public void onError(String message) { result.set("error:" + message); }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** B's items the server holds, not yet fetched. */
    private JSONArray fetch() throws Exception {
        return post("fetch_assignments", new JSONObject().put("user_id", B)).getJSONArray("assignments");
    }

    private JSONObject post(String name, JSONObject body) throws Exception {
        // Each call maps a name to the /api/<name>.php endpoint.
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.baseUrl() + "/api/" + name + ".php").openConnection();
        // Enabling output makes the request a POST.
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // getInputStream throws on an HTTP error status, which fails the calling test.
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The latest dialog once shown (buttons wired) and laid out. */
    private static AlertDialog shown() {
        // Idles so the dialog is shown and its buttons are wired.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // Lays the dialog out 1000 px wide and up to 1800 px tall; a RecyclerView inside it, such
        // as the send picker's, has no child views to click until layout runs.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1000, root.getMeasuredHeight());
        return dialog;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }


}
