/*
 * Tests AssignmentDao rules straight on the database that getInstance opens for the application,
 * with no screens involved. One test walks trash, purge by cutoff and restore with set millisecond
 * times. The other checks that the active, month and archived lists hold only the given user's
 * rows and leave out archived ones.
 */
package meltetor.ework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The database rules many jobs rest on, through AppDatabase as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private AppDatabase.AssignmentDao dao;

    @Before
    public void setUp() {
        // A fresh DAO is taken before each test, and tearDown closes the instance after it.
        dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).assignmentDao();
    }

    @After
    public void tearDown() {
        AppDatabase.closeInstance();
    }

    /**
     * Every row shares subject and priority, so only user, title and due date vary between cases.
     */
    private int add(String userId, String title, String dueDate) {
        return (int) dao.insert(new AppDatabase.Assignment(userId, title, "Math", "", dueDate, "high", "T"));
    }

    @Test
    public void trashRestoreAndPurgeFollowTheCutoff() {
        int old = add("u1", "old", "2026-01-10 09:00");
        int recent = add("u1", "recent", "2026-01-11 09:00");
        // The trash times 1,000 and 5,000 sit on either side of the 2,000 cutoff used below.
        dao.moveToTrash(old, "u1", 1_000L, "now");
        dao.moveToTrash(recent, "u1", 5_000L, "now");
        dao.moveToTrash(recent, "u2", 5_000L, "now"); // another user's id: no-op
        assertEquals(2, dao.getTrashCount("u1"));
        assertTrue(dao.getAllActive("u1").isEmpty());

        // With a cutoff of 2,000, the row trashed at 1,000 is removed and the one at 5,000 stays.
        dao.autoDeleteOldTrash("u1", 2_000L);
        assertEquals(1, dao.getTrashCount("u1"));

        dao.restoreFromTrash(recent, "u1", "later");
        assertEquals(0, dao.getTrashCount("u1"));
        // Restoring sets trashedAt back to 0.
        assertEquals(0L, dao.getById(recent).trashedAt);
        assertEquals("recent", dao.getAllActive("u1").get(0).title);
    }

    @Test
    public void listsAreScopedToTheUserAndTheMonth() {
        add("u1", "a", "2026-03-02 10:00");
        add("u1", "b", "2026-04-01 10:00");
        add("u2", "c", "2026-03-05 10:00");
        int archived = add("u1", "d", "2026-03-09 10:00");
        // The archived row drops out of the active list, so u1 has two active rows (a and b).
        dao.archive(archived, "u1", "now");

        assertEquals(2, dao.getAllActive("u1").size());
        // The month is matched against the due date. Row b is in April, c belongs to u2 and d is
        // archived, so only a is left.
        List<AppDatabase.Assignment> march = dao.getByMonth("u1", "2026-03");
        assertEquals(1, march.size());
        assertEquals("a", march.get(0).title);
        assertEquals(1, dao.getArchived("u1").size());
    }
}
