/*
 * Drives the Settings screen under Robolectric as a logged-in user and checks the theme picker,
 * JSON backup and restore, whole-database backup and restore, and the CSV and text exports. setUp
 * seeds one user, a session preference naming that user, and three assignments: one pending, one
 * completed, and one archived pending. It then starts the activity. Each test clicks a row and
 * reads back dialogs, toasts, written files or the database. File work finishes off the main
 * thread, so waitForToast idles the main looper with short sleeps until a new toast appears, and
 * savedFile turns that toast's path into a File.
 */
package meltetor.ework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import backend.BackendServer;
import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.activities.HomeActivity;

/** The Settings tab's rows, each from the screen as the logged-in user opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The user id shared by the seeded user row, the session preference and every seeded
     * assignment; every DAO query in these tests filters by it.
     */
    private static final String USER = "eWork-424242";

    private Context context;
    private AppDatabase.AssignmentDao dao;
    /**
     * Built and taken through setup at the end of setUp; tests reach the live activity through
     * get().
     */
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.getInstance(context);
        AppDatabase.User user = new AppDatabase.User();
        user.userId = USER;
        user.name = "Tess";
        user.email = "tess@example.org";
        user.password = "secret1";
        user.isLoggedIn = true;
        db.userDao().insert(user);
        // commit writes synchronously, unlike apply, so the session is stored before the activity
        // is built below.
        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE)
                .edit().putString("logged_in_user_id", USER).commit();
        dao = db.assignmentDao();
        // The seed rows give the backup filters and exports something to tell apart: two active
        // rows (pending and completed) and one archived row.
        add("Essay", "pending", false);
        add("Lab report", "completed", false);
        add("Old reading", "pending", true);
        // setup() runs create, start, resume and makes the activity visible, so its rows can be
        // clicked at once.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Night mode is process-wide static state in AppCompatDelegate; without this reset the
        // dark choice from the theme test would carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppDatabase.closeInstance();
    }

    /**
     * Inserts through the DAO to get the new row id, which archive needs; archived rows all get
     * the same fixed archive time.
     */
    private void add(String title, String status, boolean archived) {
        AppDatabase.Assignment a = new AppDatabase.Assignment(
                USER, title, "English", "Read it", "2030-05-01 10:00", "medium", "Ms. Park");
        a.setStatus(status);
        // insert returns the row id as a long; it is narrowed to int for archive.
        int id = (int) dao.insert(a);
        if (archived) dao.archive(id, USER, "2030-01-01 09:00:00");
    }

    /** The file work runs on a thread and its toast is posted back. */
    private String waitForToast(int shownBefore) throws InterruptedException {
        // Allows the background file work up to 20 seconds; each pass first runs queued
        // main-looper tasks, where the toast is posted, then checks the count.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Compared with the count taken before the action, so an older toast cannot end the
            // wait.
            if (ShadowToast.shownToastCount() > shownBefore) return ShadowToast.getTextOfLatestToast();
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so the null return below is never reached.
        fail("no toast");
        return null;
    }

    /** The file a "Saved to PATH" message names. */
    private File savedFile(String toast) {
        // Formatting the resource with an empty argument leaves its fixed text; everything after
        // that text in the toast is taken as the path. For a prefix P and a toast "P/a/b.json", at
        // is 0 and the file is /a/b.json.
        String prefix = context.getString(R.string.file_saved_at, "");
        int at = toast.indexOf(prefix);
        assertTrue(toast, at >= 0);
        File file = new File(toast.substring(at + prefix.length()));
        // Requires an existing regular file, so a wrong or missing path fails here with the whole
        // toast as the message.
        assertTrue(toast, file.isFile());
        return file;
    }

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void themeChoiceIsAppliedShownAndKeptOverLogoutForTheNextStart() {
        controller.get().findViewById(R.id.rowTheme).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getCheckedItemPosition()); // system by default
        // Clicks position 1 of the theme list, which the next assertions expect to be the dark
        // choice.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Runs the click handler's posted work before the mode and label are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        SettingsActivity shown = controller.get();
        assertEquals("Dark", ((TextView) shown.findViewById(R.id.tvThemeValue)).getText().toString());

        // Log out from the drawer: the session goes, the theme stays.
        ((NavigationView) shown.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.drawer_logout, 0);
        // Advances the main looper 250 ms so delayed tasks from the drawer action run and the
        // logout confirmation is the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty string, not null, marks that no session is stored.
        assertEquals("", AppSession.getUserId(context));

        // Reset first, so the check below proves that the application's onCreate restored dark
        // mode instead of finding it left over.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ((MyApplication) context).onCreate(); // the next start
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backupWritesTheFilteredJsonAndSaysWhere() throws Exception {
        controller.get().findViewById(R.id.rowBackup).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.optionArchived)).setChecked(true);
        // The toast count before the click, so waitForToast only accepts a toast raised by this
        // backup.
        int shown = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File file = savedFile(waitForToast(shown));
        // The name is ework_backup_, then 8 digits, an underscore, 6 digits and .json.
        assertTrue(file.getName(), file.getName().matches("ework_backup_\\d{8}_\\d{6}\\.json"));
        JSONObject root = new JSONObject(read(file));
        // The filter picked in the dialog is written into the file, and only the one archived seed
        // row passes the archived filter.
        assertEquals("archived", root.getString("filter"));
        JSONArray items = root.getJSONArray("assignments");
        assertEquals(1, items.length());
        assertEquals("Old reading", items.getJSONObject(0).getString("title"));
    }

    /**
     * Clicks Restore, checks that a content picker was requested, and answers it with a file Uri
     * as if the user had picked that file. It then presses the given button in the dialog that
     * follows and returns the resulting toast.
     */
    private String restore(File file, int button) throws Exception {
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.rowRestore).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Lets the result be delivered and the merge/replace dialog be shown before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = ShadowToast.shownToastCount();
        // button is a view id inside that dialog, such as the merge or replace button.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return waitForToast(shown);
    }

    @Test
    public void restoreMergesOrReplacesAndRefusesAFileThatIsNoBackup() throws Exception {
        // A backup with the active filter holds the two non-archived seed rows.
        File backup = meltetor.ework.helpers.BackupHelper.createBackup(context, "active");

        // Merge adds the two restored rows to the two active rows already present: 2 + 2 = 4.
        assertEquals("Restored 2 assignment(s)", restore(backup, R.id.btnRestoreMerge));
        assertEquals(4, dao.getAllActive(USER).size());
        // Replace leaves only the two restored active rows, so the count drops from 4 to 2.
        assertEquals("Restored 2 assignment(s)", restore(backup, R.id.btnRestoreReplace));
        assertEquals(2, dao.getAllActive(USER).size());

        File notes = new File(context.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a backup".getBytes(StandardCharsets.UTF_8));
        // A plain text file gets the invalid-backup message instead of a restore count.
        assertEquals(context.getString(R.string.invalid_backup_file), restore(notes, R.id.btnRestoreReplace));
        // The refused file changed nothing, and the archived row survived both restores of an
        // active-only backup.
        assertEquals(2, dao.getAllActive(USER).size());
        assertEquals(1, dao.getArchived(USER).size());
    }

    /** Each database file operation ends on a fresh Home on a cleared task; it is returned started. */
    private HomeActivity reopenedHome(SettingsActivity settings) {
        // getNextStartedActivity consumes the recorded intent, so each call checks the next launch
        // in order.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // The flags are compared exactly: new task plus clear task and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(settings.isFinishing());
        // Builds Home from that same intent, as the system would launch it.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    @Test
    public void databaseBackupIsListedAndRestoringItBringsTheDataBackToAFreshHome() throws Exception {
        BackendServer backend = new BackendServer(); // Home's inbox sync talks to it
        backend.start();
        SettingsActivity settings = controller.get();
        int shown = ShadowToast.shownToastCount();
        settings.findViewById(R.id.rowBackupData).performClick();
        File copy = savedFile(waitForToast(shown));
        // Only the name prefix and a non-empty file are checked.
        assertTrue(copy.getName().startsWith("meltetor_backup_") && copy.length() > 0);
        reopenedHome(settings);

        // A fresh getInstance after the database file operation; the DAO taken in setUp is not
        // reused here.
        AppDatabase.AssignmentDao reopened = AppDatabase.getInstance(context).assignmentDao();
        // Deletes every active row so the restore has something to bring back; the archived row
        // stays.
        for (AppDatabase.Assignment a : reopened.getAllActive(USER)) reopened.deleteById(a.getId());

        // A new Settings screen, since the previous one finished.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rowRestoreData).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The copy made above is the first entry in the list.
        assertEquals(copy.getName(), list.getAdapter().getItem(0));
        // Picking an entry opens a confirmation dialog, and its positive button starts the
        // restore.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shown = ShadowToast.shownToastCount();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("Restore successful (1 user(s))", waitForToast(shown));
        HomeActivity home = reopenedHome(settings);
        RecyclerView rows = home.findViewById(R.id.recyclerView);
        // Only Essay shows because the other restored active row is completed.
        assertEquals(List.of("Essay"), Steps.titles(rows)); // the Pending tab
        Steps.row(rows, "Essay").findViewById(R.id.ivStatus).performClick(); // pending to completed

        AppDatabase.AssignmentDao restored = AppDatabase.getInstance(context).assignmentDao();
        // Every active row is completed now: Lab report was restored that way, and Essay changed
        // with the tap.
        for (AppDatabase.Assignment a : restored.getAllActive(USER)) assertEquals("completed", a.getStatus());
        // The restore brought back both deleted active rows and kept the archived one.
        assertEquals(2, restored.getAllActive(USER).size());
        assertEquals(1, restored.getArchived(USER).size());
        Steps.settle();
        backend.stop();
    }

    @Test
    public void exportsWriteTheActiveAssignmentsAndSayWhere() throws Exception {
        // rows and names are matched by index; the PDF row's file carries a .txt name.
        int[] rows = {R.id.rowExportCsv, R.id.rowExportPdf};
        String[] names = {"ework_export.csv", "ework_export.txt"};
        for (int i = 0; i < rows.length; i++) {
            int shown = ShadowToast.shownToastCount();
            controller.get().findViewById(rows[i]).performClick();
            File file = savedFile(waitForToast(shown));
            assertEquals(names[i], file.getName());
            String text = read(file);
            // Only active rows are exported: both active titles are present and the archived title
            // is absent.
            assertTrue(text, text.contains("Essay") && text.contains("Lab report"));
            assertFalse(text, text.contains("Old reading"));
        }
    }
}
