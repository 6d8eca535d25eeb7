/*
 * Checks the Trash screen reached from Home's toolbar menu. Four assignments are trashed at set
 * ages around the 30-day mark, and two of them get real files as attachments. Opening the screen
 * must purge the item past the cutoff, its file and its attachment rows. The test then checks the
 * count and days-left labels and the per-row delete-forever and restore buttons. Empty Trash must
 * do nothing until the confirm dialog's positive button is pressed.
 */
package meltetor.ework.activities;

import static meltetor.ework.Steps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.common.AppDatabase;

/** Trash, opened from Home's menu: the 30-day purge, days left, restore, delete forever, empty. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for every row
public class TrashActivityTest {

    /**
     * Milliseconds per hour and per day; DAY is 86,400,000.
     */
    private static final long HOUR = 60L * 60 * 1000, DAY = 24 * HOUR;
    private final AppDatabase db = Steps.logIn("u-trash");

    @After
    public void tearDown() {
        AppDatabase.closeInstance();
    }

    /**
     * Inserts an active assignment and then trashes it for "u-trash" at the given time. The cast
     * turns the insert's long row id into the int id the DAO methods take.
     */
    private int trashed(String title, long trashedAt) {
        int id = (int) db.assignmentDao().insert(
                new AppDatabase.Assignment("u-trash", title, "Math", "", "2099-06-01 10:00", "low", ""));
        db.assignmentDao().moveToTrash(id, "u-trash", trashedAt, "2030-01-01 00:00:00");
        return id;
    }

    /**
     * Writes one byte so the file really exists, and stores its absolute path on the attachment
     * row. The test can then check deletion with File.exists().
     */
    private File attach(Context context, int assignmentId, String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(1); }
        AppDatabase.Attachment att = new AppDatabase.Attachment();
        att.setUserId("u-trash");
        att.setAssignmentId(assignmentId);
        att.setFilePath(file.getAbsolutePath());
        db.attachmentDao().insert(att);
        return file;
    }

    /**
     * Reads the days-left label from the row whose title matches.
     */
    private static String daysLeft(RecyclerView list, String title) {
        return ((TextView) row(list, title).findViewById(R.id.tvDaysLeft)).getText().toString();
    }

    @Test
    public void homeMenuOpensTrashThatPurgesRestoresDeletesForeverAndEmpties() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This time is taken before the screen opens, so the screen's clock runs a little later.
        // The one-hour margins keep each item on its side of the cutoff despite that gap.
        long now = System.currentTimeMillis();
        // Thirty days and one hour ago is past the 30-day limit, so this item is purged on
        // opening.
        int expired = trashed("Expired", now - 30 * DAY - HOUR);
        // Just under 30 days ago leaves under an hour, which the label shows as 0 days.
        trashed("Last day", now - 30 * DAY + HOUR);
        // Two days ago leaves a little under 28 days once the screen's clock has moved on, which
        // the label rounds down to 27.
        int quiz = trashed("Old quiz", now - 2 * DAY);
        int draft = trashed("Draft", now - 5 * DAY);
        File file = attach(context, draft, "draft.txt");
        // The expired item also gets a file, so the purge can be checked to delete files and not
        // only rows.
        File expiredFile = attach(context, expired, "expired.txt");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_trash, 0);
        // Robolectric records the started intent instead of launching it, so the test builds
        // TrashActivity from it.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TrashActivity.class.getName(), next.getComponent().getClassName());
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class, next).setup().get();
        RecyclerView list = trash.findViewById(R.id.recyclerTrash);
        // Opening purged the item trashed more than 30 days ago.
        assertNull(db.assignmentDao().getById(expired));
        assertFalse(expiredFile.exists()); // its attachment went with it
        assertTrue(db.attachmentDao().getByAssignment("u-trash", expired).isEmpty());
        // Four were seeded and one was purged, leaving three.
        assertEquals("3 items • Auto-delete after 30 days", ((TextView) trash.findViewById(R.id.tvTrashInfo)).getText().toString());
        assertEquals("0 days left before auto-delete", daysLeft(list, "Last day"));
        assertEquals("27 days left before auto-delete", daysLeft(list, "Old quiz"));

        // Delete forever acts at once with no dialog: the toast, the missing file and the missing
        // row are all checked right after the click.
        row(list, "Draft").findViewById(R.id.btnDeleteForever).performClick();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertNull(db.assignmentDao().getById(draft));

        row(list, "Old quiz").findViewById(R.id.btnRestore).performClick();
        assertEquals("Restored", ShadowToast.getTextOfLatestToast());
        // The restored quiz is the user's only active assignment, so it is the first in the list.
        assertEquals(quiz, db.assignmentDao().getAllActive("u-trash").get(0).getId());

        trash.findViewById(R.id.btnEmptyTrash).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Only "Last day" is left, since Draft was deleted and Old quiz was restored.
        assertEquals(1, db.assignmentDao().getTrashCount("u-trash")); // nothing gone before the answer
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the positive click posted, before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trash emptied", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.assignmentDao().getTrashCount("u-trash"));
        // With nothing left, the empty-state layout is shown.
        assertEquals(View.VISIBLE, trash.findViewById(R.id.layoutEmpty).getVisibility());
    }
}
