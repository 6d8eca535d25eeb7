/*
 * Runs Home and the screens it leads to for one logged-in user, with a local backend running for
 * the screens' syncs. Rows are inserted straight into the database through add, with fixed
 * creation and update times, and screens are built by hand from the intents that clicks record.
 * Helpers stand in for user input: touch and swipe feed motion events to a list, pickDue answers
 * the date and time dialogs, and alarms reads the scheduled reminder times in sorted order.
 * openFromHome is the shared way into the detail screen and leaves that row's id in the id field
 * for later lookups.
 */
package meltetor.ework.activities;

import static meltetor.ework.Steps.row;
import static meltetor.ework.Steps.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;
import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.reminder.ReminderScheduler;

/** Home and its shell, then what it leads to: add, tabs, search, list actions, detail, edit, attachments, reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HomeActivityTest {

    private static final String UID = "eWork-310001";
    /**
     * Runs once for each test method, since JUnit builds a new instance per method, before any
     * screen exists.
     */
    private final AppDatabase db = Steps.logIn(UID);
    private final BackendServer backend = new BackendServer(); // the screens' syncs talk to it
    /**
     * Set by openFromHome; later lookups such as getById(id) and getById(id + 1) depend on it.
     */
    private int id; // the assignment openFromHome opens

    /**
     * The backend starts here so it is already listening when the first activity starts syncing;
     * tearDown stops it.
     */
    public HomeActivityTest() throws Exception {
        backend.start();
    }

    @After
    public void tearDown() throws Exception {
        // About one second of sleeping and idling comes before the backend is stopped and the
        // database closed, so late replies still find both available.
        for (int i = 0; i < 20; i++) { // lets the syncs' replies reach the main looper
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        backend.stop();
        AppDatabase.closeInstance();
    }

    /**
     * The event uses down time 0 and meta state 0; letting 16 ms pass between events and then
     * idling the main looper runs whatever each event posted.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        SystemClock.sleep(16);
        ShadowLooper.idleMainLooper();
    }

    /** A finger across the row (1 = right, -1 = left), then the list's settle animation. */
    private static void swipe(RecyclerView list, String title, int dir) {
        // The touch point is the middle of the row's height, starting 10 px in from the edge the
        // finger moves away from.
        View row = row(list, title);
        float y = row.getTop() + row.getHeight() / 2f, x = dir > 0 ? 10 : list.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Twenty moves of width / 25 each travel 80 % of the list width: with a width of 1000, x
        // goes from 10 to 810 for a right swipe, or from 990 to 190 for a left one.
        for (int k = 1; k <= 20; k++) touch(list, MotionEvent.ACTION_MOVE, x += dir * list.getWidth() / 25f, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        // The second of waiting lets the released row finish animating, so the swipe is reported
        // to the screen before this returns.
        SystemClock.sleep(1000);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Subject "Science" and priority "medium" are fixed for every row; the fixed 2099 creation and
     * update times make the detail screen's dates predictable and let an edit be detected by a
     * changed updatedAt. insert returns the row id as a long, narrowed to int here.
     */
    private AppDatabase.Assignment add(String title, String status, String due, String teacher, String description) {
        AppDatabase.Assignment a = new AppDatabase.Assignment(UID, title, "Science", description, due, "medium", teacher);
        a.status = status;
        a.createdAt = a.updatedAt = "2099-01-02 08:00:00";
        a.id = (int) db.assignmentDao().insert(a);
        return a;
    }

    /**
     * Idling first lets writes the screen posted land before the read. Any title not among the
     * active rows reports "trashed", whatever else took it out of that list.
     */
    private String statusOf(String title) {
        ShadowLooper.idleMainLooper();
        for (AppDatabase.Assignment a : db.assignmentDao().getAllActive(UID)) if (a.title.equals(title)) return a.status;
        return "trashed";
    }

    /**
     * Physics is due 2099-03-15 16:45; its reminders are scheduled here directly, giving the two
     * alarms later tests expect at 03-14 16:45 and 03-15 15:45. The detail screen is then opened
     * the way a user would, by clicking the row in Home.
     */
    private AssignmentDetailActivity openFromHome() {
        AppDatabase.Assignment a = add("Physics", "pending", "2099-03-15 16:45", "Mrs Novak", "Pendulum");
        id = a.id;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ReminderScheduler.scheduleReminders(home, a);
        row(home.findViewById(R.id.recyclerView), "Physics").performClick();
        return Robolectric.buildActivity(AssignmentDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Trigger times are formatted in the default time zone as "MM-dd HH:mm"; sorting the strings
     * puts them in time order within one year and makes scheduling order irrelevant.
     */
    private static List<String> alarms(Activity activity) {
        List<String> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            times.add(new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(alarm.getTriggerAtMs())));
        }
        times.sort(null);
        return times;
    }

    /**
     * month is zero-based as DatePickerDialog expects: (2099, 2, 4, 9, 30) saves as "2099-03-04
     * 09:30". getButton(-1) is the positive button, and the idle between the dialogs lets the time
     * dialog appear once the date is confirmed.
     */
    private static void pickDue(Activity form, int year, int month, int day, int hour, int minute) {
        form.findViewById(R.id.btnPickDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // Confirming the date posts the time dialog; without idling, getLatestDialog would still
        // return the date dialog.
        ShadowLooper.idleMainLooper();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
    }

    /**
     * Checks the drawer header, the inbox badge, that every bottom bar and drawer item starts the
     * expected screen, and that a refresh shows a row added after Home loaded.
     */
    @Test
    public void shellShowsUserAndBadgeReachesEveryScreenAndRefreshes() throws Exception {
        AppDatabase.User user = db.userDao().getByUserId(UID);
        user.name = "Ana";
        db.userDao().update(user);
        // A single incoming row for this user is what makes the badge count 1 below.
        AppDatabase.IncomingAssignment unread = new AppDatabase.IncomingAssignment();
        unread.recipientUserId = UID;
        db.incomingAssignmentDao().insert(unread);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        NavigationView drawer = home.findViewById(R.id.nav_view);
        List<String> seen = new ArrayList<>();
        for (int id : new int[]{R.id.navHeaderTitle, R.id.navHeaderSubtitle, R.id.navHeaderUserId}) {
            seen.add(((TextView) drawer.getHeaderView(0).findViewById(id)).getText().toString());
        }
        assertEquals(List.of("Ana", UID + "@example.org", UID), seen);
        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
        // The badge is set asynchronously, so this polls for up to five seconds before the
        // assertion.
        for (long end = System.currentTimeMillis() + 5000; bar.getBadge(R.id.nav_inbox) == null
                && System.currentTimeMillis() < end; ShadowLooper.idleMainLooper()) {
            Thread.sleep(20);
        }
        assertEquals(1, bar.getBadge(R.id.nav_inbox).getNumber());

        // A tap on the placeholder item leaves the bar's selection on Home.
        touch(bar.findViewById(R.id.nav_placeholder), MotionEvent.ACTION_DOWN, 5, 5);
        touch(bar.findViewById(R.id.nav_placeholder), MotionEvent.ACTION_UP, 5, 5);
        assertEquals(R.id.nav_home, bar.getSelectedItemId());
        seen.clear();
        // getNextStartedActivity consumes each recorded start, so each read gives the screen the
        // latest click opened.
        for (int item : new int[]{R.id.nav_inbox, R.id.nav_settings, R.id.nav_profile}) {
            bar.findViewById(item).performClick();
            seen.add(shadowOf(home).getNextStartedActivity().getComponent().getShortClassName());
        }

        home.findViewById(R.id.fabMore).performClick();
        View root = home.getWindow().getDecorView();
        // Half a second passes before the draw, and the draw itself then drives the drawer's
        // opening.
        SystemClock.sleep(500);
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper(); // drawing ran the drawer's slide
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        Menu menu = drawer.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items that start no screen are recorded as "-"; the expected list has three of them.
            Intent next = Steps.drawer(home, menu.getItem(i).getItemId());
            seen.add(next == null ? "-" : next.getComponent().getShortClassName());
        }
        assertEquals(List.of(".activities.InboxActivity", ".common.SettingsActivity", ".common.ProfileActivity", // bar
                "-", ".activities.SearchActivity", ".activities.InboxActivity", ".activities.CalendarActivity",
                ".activities.StatsActivity", ".activities.SendRecipientsActivity", ".activities.ArchiveActivity",
                ".activities.TrashActivity", ".common.SettingsActivity", ".common.ProfileActivity", "-", "-"), seen);

        // The row goes into the database after Home loaded, so Home does not show it until it
        // reloads.
        add("Map", "pending", "2099-02-01 09:00", "", "");
        assertEquals(List.of(), titles(home.findViewById(R.id.recyclerView)));
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh);
        refresh.setRefreshing(true); // a pull: the spinner shows, then its listener is called
        // setRefreshing(true) alone does not call the refresh listener, so it is read from the
        // library's private field and called directly; a rename of that field in the library
        // breaks this line.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(List.of("Map"), titles(home.findViewById(R.id.recyclerView)));
        // The reload triggered by the listener also turns the spinner off.
        assertFalse(refresh.isRefreshing());
    }

    /**
     * Checks that saving without a title is refused and stores nothing, and that a full form is
     * stored for the session user with two reminders and then shows in Home.
     */
    @Test
    public void addFromHomeSavesForTheSessionUserAndShowsInHome() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.fabAdd).performClick();
        Intent add = shadowOf(home.get()).getNextStartedActivity();
        AddAssignmentActivity form = Robolectric.buildActivity(AddAssignmentActivity.class, add).setup().get();
        ((EditText) form.findViewById(R.id.etSubject)).setText("Maths");
        pickDue(form, 2099, 2, 4, 9, 30);
        form.findViewById(R.id.btnSave).performClick();
        // The refused save leaves the error on the title field and writes no row.
        assertEquals("Title is required", ((EditText) form.findViewById(R.id.etTitle)).getError().toString());
        assertTrue(db.assignmentDao().getAllActive(UID).isEmpty());

        ((EditText) form.findViewById(R.id.etTitle)).setText("Algebra");
        ((EditText) form.findViewById(R.id.etTeacher)).setText("Mr Kay");
        ((EditText) form.findViewById(R.id.etDescription)).setText("Exercises");
        ((Spinner) form.findViewById(R.id.spPriority)).setSelection(0);
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        AppDatabase.Assignment a = db.assignmentDao().getAllActive(UID).get(0);
        assertEquals(List.of("Algebra", "Maths", "Mr Kay", "Exercises", "2099-03-04 09:30", "high", "pending"),
                List.of(a.title, a.subject, a.teacherName, a.description, a.dueDate, a.priority, a.status));
        // A far-off due date leaves room for both reminders, so two alarms are scheduled.
        assertEquals(2, shadowOf(form.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // The result is handed back to Home by hand, and pause and resume make Home reload.
        shadowOf(home.get()).receiveResult(add, Activity.RESULT_OK, null);
        home.pause().resume();
        assertEquals(List.of("Algebra"), titles(home.get().findViewById(R.id.recyclerView)));
    }

    /**
     * Checks each tab's empty message, the three counters, which tab each row lands in under the
     * overdue rule, and matching in the search field.
     */
    @Test
    public void countersTabsWithTheOverdueRuleEmptyStatesAndSearch() {
        ActivityController<HomeActivity> ctl = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = ctl.get();
        TabLayout tabs = home.findViewById(R.id.tabFilter);
        List<Object> shown = new ArrayList<>();
        // With no rows, the four tabs show their own empty titles: all, pending, completed and
        // overdue, going by the messages.
        for (int tab = 0; tab < 4; tab++) {
            tabs.getTabAt(tab).select();
            shown.add(text(home, R.id.tvEmptyTitle));
        }
        assertEquals(List.of("No assignments yet", "No pending assignments", "Nothing completed yet",
                "No overdue assignments"), shown);

        add("Essay", "pending", "2099-01-10 09:00", "Ms Lee", "On Hamlet");
        // Lab's date is long past, but a completed row never counts as overdue, so it appears only
        // under completed.
        add("Lab", "completed", "2020-01-10 09:00", "Dr Osei", "");
        // Map is not completed and its date is past, so it appears under overdue and not under
        // pending.
        add("Map", "pending", "2020-02-10 09:00", "", "");
        add("Poster", "in_progress", "next week", "", ""); // an unreadable date is never overdue
        ctl.pause().resume();
        assertEquals(List.of("4", "2", "1"), List.of(text(home, R.id.tvTotalCount),
                text(home, R.id.tvPendingCount), text(home, R.id.tvCompletedCount)));
        RecyclerView list = home.findViewById(R.id.recyclerView);
        shown.clear();
        for (int tab = 0; tab < 4; tab++) {
            tabs.getTabAt(tab).select();
            shown.add(titles(list));
        }
        // The all-tab order matches ascending due date, with the unreadable date last.
        assertEquals(List.of(List.of("Lab", "Map", "Essay", "Poster"), List.of("Essay", "Poster"),
                List.of("Lab"), List.of("Map")), shown);
        // The overdue row also shows its warning line in the list.
        assertEquals(View.VISIBLE, row(list, "Map").findViewById(R.id.layoutOverdueWarning).getVisibility());

        tabs.getTabAt(0).select();
        home.findViewById(R.id.action_search).performClick();
        shown.clear();
        // Each query hits a different field, with case ignored: "ESSAY" the title, "scien" the
        // shared subject so all four match, "hamlet" a description, "osei" a teacher, and "zzz"
        // nothing.
        for (String query : new String[]{"ESSAY", "scien", "hamlet", "osei", "zzz"}) {
            ((EditText) home.findViewById(R.id.etSearch)).setText(query);
            shown.add(titles(list));
        }
        assertEquals(List.of(List.of("Essay"), List.of("Lab", "Map", "Essay", "Poster"),
                List.of("Essay"), List.of("Lab"), List.of()), shown);
        assertEquals("No results found", text(home, R.id.tvEmptyTitle));
    }

    /**
     * Checks toggling completion by tap and by right swipe, that a left swipe asks before
     * trashing, and trashing a multi-row selection.
     */
    @Test
    public void completeReopenSwipeAndTrashSeveral() {
        add("Alpha", "pending", "2099-01-01 09:00", "", "");
        add("Beta", "pending", "2099-01-02 09:00", "", "");
        add("Gamma", "pending", "2099-01-03 09:00", "", "");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabFilter)).getTabAt(0).select();
        RecyclerView list = home.findViewById(R.id.recyclerView);

        // A tap on the status icon completes the row and shows the confetti; a second tap reopens
        // it.
        row(list, "Alpha").findViewById(R.id.ivStatus).performClick();
        assertEquals("completed", statusOf("Alpha"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.confettiContainer).getVisibility());
        row(list, "Alpha").findViewById(R.id.ivStatus).performClick();
        assertEquals("pending", statusOf("Alpha"));
        swipe(list, "Beta", 1);
        assertEquals("completed", statusOf("Beta"));
        swipe(list, "Beta", 1);
        assertEquals("pending", statusOf("Beta"));

        // A left swipe only asks; the status stays unchanged until the dialog's positive button is
        // clicked.
        swipe(list, "Gamma", -1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Move \"Gamma\" to trash?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertEquals("pending", statusOf("Gamma"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("trashed", statusOf("Gamma"));

        // A long click starts selection with Alpha, and the plain click on Beta then adds it
        // instead of opening it.
        row(list, "Alpha").performLongClick();
        row(list, "Beta").performClick();
        assertEquals("2 selected", text(home, R.id.tvSelectionCount));
        home.findViewById(R.id.fabTrash).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(), titles(list));
        // Three are in trash: Gamma from the swipe, Alpha and Beta from the selection.
        assertEquals(3, db.assignmentDao().getTrashCount(UID));
    }

    /**
     * Checks every field the detail screen shows, then completion and its alarms, share,
     * duplicate, edit with rescheduled reminders, and delete with confirmation.
     */
    @Test
    public void detailShowsEveryFieldAndItsActionsWork() {
        AssignmentDetailActivity detail = openFromHome();
        List<String> shown = new ArrayList<>();
        for (int v : new int[]{R.id.tvTitle, R.id.tvSubjectBadge, R.id.tvPriorityBadge, R.id.tvStatusBadge,
                R.id.tvDueDate, R.id.tvTeacher, R.id.tvDescription, R.id.tvCreated, R.id.tvUpdated}) {
            shown.add(text(detail, v));
        }
        // Priority and status are shown upper-cased and dates as "dd MMM yyyy, hh:mm a":
        // 2099-03-15 16:45 becomes "15 Mar 2099, 04:45 PM".
        assertEquals(List.of("Physics", "Science", "MEDIUM", "PENDING", "15 Mar 2099, 04:45 PM", "Mrs Novak",
                "Pendulum", "02 Jan 2099, 08:00 AM", "02 Jan 2099, 08:00 AM"), shown);

        detail.findViewById(R.id.btnToggleComplete).performClick();
        assertEquals("completed", db.assignmentDao().getById(id).status);
        assertEquals("Mark Pending", text(detail, R.id.btnToggleComplete));
        // Completing cancels both reminders; reopening puts back the ones a day and an hour before
        // the due time.
        assertEquals(List.of(), alarms(detail));
        detail.findViewById(R.id.btnToggleComplete).performClick();
        assertEquals("pending", db.assignmentDao().getById(id).status);
        assertEquals(List.of("03-14 16:45", "03-15 15:45"), alarms(detail));

        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_share));
        // The share action starts a chooser, and the actual share intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Teacher: Mrs Novak"));
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_duplicate));
        // The copy is looked up at id + 1, the next row id after Physics.
        assertEquals("Physics (Copy)", db.assignmentDao().getById(id + 1).title);

        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_edit));
        Intent edit = shadowOf(detail).getNextStartedActivity();
        EditAssignmentActivity form = Robolectric.buildActivity(EditAssignmentActivity.class, edit).setup().get();
        assertEquals("Physics", ((EditText) form.findViewById(R.id.etTitle)).getText().toString());
        ((EditText) form.findViewById(R.id.etTitle)).setText("Pendulum lab");
        ((Spinner) form.findViewById(R.id.spPriority)).setSelection(2);
        // Index 2 of the priority spinner is "low"; month 3 is April, so the new due time is
        // 2099-04-02 11:00.
        pickDue(form, 2099, 3, 2, 11, 0);
        form.findViewById(R.id.btnSave).performClick();
        AppDatabase.Assignment edited = db.assignmentDao().getById(id);
        assertEquals(List.of("Pendulum lab", "low", "2099-04-02 11:00"), List.of(edited.title, edited.priority, edited.dueDate));
        // updatedAt no longer carries the fixed 2099 value add set, so saving stamped a new time.
        assertFalse(edited.updatedAt.startsWith("2099"));
        // The reminders move with the due time: a day before is 04-01 11:00 and an hour before is
        // 04-02 10:00.
        assertEquals(List.of("04-01 11:00", "04-02 10:00"), alarms(detail));
        // The edit form's result is handed back by hand so the detail screen reloads its title.
        shadowOf(detail).receiveResult(edit, shadowOf(form).getResultCode(), null);
        assertEquals("Pendulum lab", text(detail, R.id.tvTitle));

        detail.findViewById(R.id.btnDelete).performClick();
        assertNotNull(db.assignmentDao().getById(id)); // it asks first
        // The confirmation dialog has its own btnDelete; only that click removes the row, cancels
        // its alarms and closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertNull(db.assignmentDao().getById(id));
        assertEquals(List.of(), alarms(detail));
        assertTrue(detail.isFinishing());
    }

    /**
     * Checks that picked files are stored with a type taken from their extension, that images and
     * other files open in the viewer, and that deleting removes both the row and the copied file.
     */
    @Test
    public void attachmentsAddWithTheirTypeOpenAndDelete() throws Exception {
        AssignmentDetailActivity detail = openFromHome();
        // The names cover each stored type: png is image, pdf is pdf, txt and PPTX are doc (so
        // case is ignored), ogg is voice, and zip or no extension at all is other.
        for (String name : new String[]{"board.png", "sheet.pdf", "notes.txt", "memo.ogg", "slides.PPTX", "data.zip", "README"}) {
            File picked = new File(detail.getCacheDir(), name);
            try (OutputStream out = new FileOutputStream(picked)) {
                // The png gets real image bytes so the viewer can decode it; every other file is
                // 3000 zero bytes, which the viewer shows as 3000 / 1024 ≈ "2.9 KB".
                if (name.endsWith("png")) Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                else out.write(new byte[3000]);
            }
            detail.findViewById(R.id.btnAddAttachmentDetail).performClick();
            // The gallery option is used for the image and the document option for the rest; the
            // recorded pick request is then answered with a file URI.
            ShadowDialog.getLatestDialog().findViewById(name.endsWith("png") ? R.id.optionGallery : R.id.optionDocument).performClick();
            shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        List<String> stored = new ArrayList<>();
        List<AppDatabase.Attachment> rows = db.attachmentDao().getByAssignment(UID, id);
        for (AppDatabase.Attachment row : rows) stored.add(row.fileName + ":" + row.fileType);
        assertEquals(List.of("board.png:image", "sheet.pdf:pdf", "notes.txt:doc", "memo.ogg:voice", "slides.PPTX:doc",
                "data.zip:other", "README:other"), stored);
        File copy = new File(rows.get(1).filePath);
        // Stored files are copies placed in a folder per type under the app's files directory.
        assertEquals(new File(detail.getFilesDir(), "attachments/pdf"), copy.getParentFile());

        RecyclerView list = detail.findViewById(R.id.recyclerAttachmentsDetail);
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).performClick();
        Activity view = Robolectric.buildActivity(AttachmentViewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ImageView full = view.findViewById(R.id.ivFullImage);
        // The viewer loads the image asynchronously, so this polls for up to five seconds.
        for (long end = System.currentTimeMillis() + 5000; full.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(full.getDrawable());

        list.getChildAt(1).performClick();
        view = Robolectric.buildActivity(AttachmentViewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals(List.of("sheet.pdf", "2.9 KB"), List.of(text(view, R.id.tvFileName), text(view, R.id.tvFileSize)));
        view.findViewById(R.id.btnOpen).performClick();
        // Open also goes through a chooser, and the wrapped intent points at the copy through the
        // app's FileProvider authority.
        Intent open = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://meltetor.ework.fileprovider/files/attachments/pdf/" + copy.getName(), open.getData().toString());

        // Deleting the first row removes board.png after confirmation, which makes sheet.pdf the
        // first stored attachment.
        list.getChildAt(0).findViewById(R.id.btnDeleteAttachment).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertEquals("sheet.pdf", db.attachmentDao().getByAssignment(UID, id).get(0).fileName);
        assertFalse(new File(rows.get(0).filePath).exists());
    }

    /**
     * Checks that a photo taken while the detail screen was recreated is still stored for its
     * assignment, as an image.
     */
    @Test
    public void aCameraPhotoIsAttachedWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        // FileProvider keeps its computed folders in a static cache; clearing it makes them be
        // computed for this test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // an earlier test's folders
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ActivityController<AssignmentDetailActivity> detail =
                Robolectric.buildActivity(AssignmentDetailActivity.class, openFromHome().getIntent()).setup();
        detail.get().findViewById(R.id.btnAddAttachmentDetail).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.optionCamera).performClick();
        ShadowLooper.idleMainLooper();
        Intent camera = shadowOf(detail.get()).getNextStartedActivity();
        detail.recreate(); // the screen went while the camera app was open
        Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The target URI's last segment is the file name under the external attachments folder,
        // where the photo is expected.
        File photo = new File(detail.get().getExternalFilesDir(null), "attachments/" + target.getLastPathSegment());
        Files.write(photo.toPath(), new byte[]{1, 2, 3}); // what the camera app saves
        shadowOf(detail.get()).receiveResult(camera, Activity.RESULT_OK, null);
        List<AppDatabase.Attachment> rows = db.attachmentDao().getByAssignment(UID, id);
        // After recreation, exactly one row is stored, pointing at the photo's absolute path and
        // typed as an image.
        assertEquals(1, rows.size());
        assertEquals(List.of(photo.getAbsolutePath(), "image"), List.of(rows.get(0).filePath, rows.get(0).fileType));
    }

    /**
     * Checks which reminders get scheduled, the notification an alarm shows, completing from its
     * action, and rescheduling after a boot broadcast.
     */
    @Test
    public void remindersNotifyCompleteFromTheNotificationAndReturnAfterBoot() throws Exception {
        AssignmentDetailActivity detail = openFromHome();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long now = System.currentTimeMillis();
        AppDatabase.Assignment soon = add("Soon", "pending", format.format(new Date(now + 5 * 3600_000L)), "", "");
        // Done is completed and gets no alarm; Close is due in 30 minutes, so both its reminder
        // times are already past.
        for (AppDatabase.Assignment a : List.of(soon, add("Done", "completed", "2099-01-01 09:00", "", ""),
                add("Close", "pending", format.format(new Date(now + 1800_000L)), "", ""))) {
            ReminderScheduler.scheduleReminders(detail, a);
        }
        assertEquals(3, alarms(detail).size()); // the detail's two, and Soon's an hour before: the day before is past
        ShadowAlarmManager alarmManager = shadowOf(detail.getSystemService(AlarmManager.class));
        // The notification asserted below is Soon's, so this alarm is Soon's hour-before reminder.
        alarmManager.fireAlarm(alarmManager.getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(detail.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Soon — Science", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Mark Complete", shown.actions[0].title.toString());
        // Sending the action's pending intent marks Soon completed and removes the notification.
        shown.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals("completed", db.assignmentDao().getById(soon.id).status);
        assertEquals(0, shadowOf(detail.getSystemService(NotificationManager.class)).size());

        ShadowAlarmManager.reset(); // a reboot drops every alarm
        detail.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(detail.getPackageName()));
        ShadowLooper.idleMainLooper();
        // Only Physics's two reminders come back: Soon is now completed, and Close's times are
        // still past.
        assertEquals(List.of("03-14 16:45", "03-15 15:45"), alarms(detail));
    }
}
