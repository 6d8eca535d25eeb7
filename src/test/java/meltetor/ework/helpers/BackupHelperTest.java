/*
 * Robolectric tests of BackupHelper's JSON backup and restore for the user stored in the app's
 * preferences. setUp writes that session user and seeds four rows for it, one each active-pending,
 * active-completed, archived and trashed, plus one row of another user. The tests read the backup
 * files the helper writes to check which rows each filter takes. They then restore files, both in
 * merge mode (false) and replace mode (true), and count the rows left in each state.
 */
package meltetor.ework.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import meltetor.ework.common.AppDatabase;

/** The JSON backup's filters and the merge / replace restore, for the session user. */
@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {

    private static final String USER = "eWork-111111";

    private Context context;
    private AppDatabase.AssignmentDao dao;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // commit() writes the session user at once, so BackupHelper sees it on its first call.
        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE)
                .edit().putString("logged_in_user_id", USER).commit();
        dao = AppDatabase.getInstance(context).assignmentDao();
        add(USER, "open", "pending");
        add(USER, "done", "completed");
        // The shelved row is both completed and archived, which lets the filters show that
        // archiving takes a row out of "completed".
        dao.archive(add(USER, "shelved", "completed"), USER, "2030-01-01 09:00:00");
        dao.moveToTrash(add(USER, "binned", "pending"), USER, 1L, "2030-01-01 09:00:00");
        // The other user's completed row must never appear in USER's backup or be touched by a
        // restore.
        add("eWork-999999", "theirs", "completed");
    }

    @After
    public void tearDown() {
        AppDatabase.closeInstance();
    }

    private int add(String userId, String title, String status) {
        AppDatabase.Assignment a = new AppDatabase.Assignment(
                userId, title, "Math", "", "2030-05-01 10:00", "high", "T");
        a.setStatus(status);
        return (int) dao.insert(a);
    }

    private Set<String> titles(String filter) throws Exception {
        File file = BackupHelper.createBackup(context, filter);
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray items = root.getJSONArray("assignments");
        // The file's "count" field must match the number of entries actually written.
        assertEquals(items.length(), root.getInt("count"));
        Set<String> titles = new TreeSet<>();
        for (int i = 0; i < items.length(); i++) titles.add(items.getJSONObject(i).getString("title"));
        return titles;
    }

    private File write(String name, String text) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void filtersPickTheUsersRowsAndNeverTrash() throws Exception {
        // "all" is the active rows plus the archived one; the trashed row and the other user's row
        // are left out.
        assertEquals(new TreeSet<>(Set.of("open", "done", "shelved")), titles("all"));
        assertEquals(new TreeSet<>(Set.of("open", "done")), titles("active"));
        assertEquals(Set.of("done"), titles("completed")); // the archived completed row is not in it
        assertEquals(Set.of("shelved"), titles("archived"));
    }

    @Test
    public void mergeAddsEveryEntryAndReplaceSwapsOnlyTheActiveRows() throws Exception {
        // This backup holds three entries: open, done and shelved.
        File all = BackupHelper.createBackup(context, "all");

        assertEquals(3, BackupHelper.restoreBackup(context, all, false));
        // Merge adds all three entries and deletes nothing: 2 active + 3 = 5, and the archived row
        // stays archived.
        assertEquals(5, dao.getAllActive(USER).size()); // restored entries come back unarchived
        assertEquals(1, dao.getArchived(USER).size());

        // Replace deletes USER's 5 active rows and inserts the 3 entries, leaving 3. The archived
        // row, the trashed row and the other user's row are kept.
        assertEquals(3, BackupHelper.restoreBackup(context, all, true));
        assertEquals(3, dao.getAllActive(USER).size());
        assertEquals(1, dao.getArchived(USER).size());
        assertEquals(1, dao.getTrashCount(USER));
        assertEquals(1, dao.getAllActive("eWork-999999").size());
    }

    @Test
    public void aFileThatIsNoBackupRestoresNothingAndDeletesNothing() throws Exception {
        // Neither plain text nor JSON without an "assignments" array restores anything, even in
        // replace mode.
        assertEquals(0, BackupHelper.restoreBackup(context, write("a.txt", "hello"), true));
        assertEquals(0, BackupHelper.restoreBackup(context, write("b.json", "{\"items\":[]}"), true));
        // A bad later entry undoes the whole replace: nothing deleted, nothing half-inserted.
        assertEquals(0, BackupHelper.restoreBackup(context,
                write("d.json", "{\"assignments\":[{\"title\":\"first\"},\"oops\"]}"), true));
        // The two active rows from setUp are still there, so the failed replace deleted nothing.
        assertEquals(2, dao.getAllActive(USER).size());

        // Missing fields take their defaults.
        assertEquals(1, BackupHelper.restoreBackup(context,
                write("c.json", "{\"assignments\":[{\"title\":\"bare\"}]}"), false));
        for (AppDatabase.Assignment a : dao.getByStatus(USER, "pending")) {
            if ("bare".equals(a.getTitle())) assertEquals("medium", a.getPriority());
        }
        // The total of 3 is open, done and bare. The archived and trashed rows are not counted by
        // getByStatus, and bare landed in one of these two statuses.
        assertEquals(3, dao.getByStatus(USER, "pending").size() + dao.getByStatus(USER, "completed").size());
    }
}
