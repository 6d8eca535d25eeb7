/*
 * Covers the archive round trip for one logged-in user. Two upcoming assignments are stored, one
 * is opened from Home and archived through the detail screen's menu, and Home then shows only the
 * other. The Archive screen, reached from Home's toolbar menu, lists the archived row, and
 * restoring it there empties that screen and puts the row back in Home. Activities are built by
 * hand from the intents each click records, and Home is paused and resumed to make it show the
 * current rows.
 */
package meltetor.ework.activities;

import static meltetor.ework.Steps.row;
import static meltetor.ework.Steps.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.common.AppDatabase;

/** Move to archive from the detail menu, then back from the Archive screen (Home's menu). */
@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

    /**
     * JUnit creates a new instance for each test method, so the user row and the session
     * preference are in place before any activity is built.
     */
    private final AppDatabase db = Steps.logIn("u-arch");

    @After
    public void tearDown() {
        // Runs after each test so the next test does not keep working with this test's database
        // instance.
        AppDatabase.closeInstance();
    }

    @Test
    public void detailMenuArchivesAndArchiveScreenUnarchives() {
        // Both due dates are far in the future, so neither row can count as overdue; their order
        // by due date is the order asserted at the end.
        db.assignmentDao().insert(new AppDatabase.Assignment("u-arch", "Map project", "Art", "", "2099-05-04 10:00", "high", ""));
        db.assignmentDao().insert(new AppDatabase.Assignment("u-arch", "Essay", "Art", "", "2099-05-05 10:00", "high", ""));
        ActivityController<HomeActivity> homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeCtl.get();
        RecyclerView homeList = home.findViewById(R.id.recyclerView);
        row(homeList, "Map project").performClick();
        // The click only records the start request; the detail screen is built from that recorded
        // intent.
        Activity detail = Robolectric.buildActivity(AssignmentDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        // clickMenuItem returns true only if the menu item was found and its click handled.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_archive));
        assertEquals("Moved to archive", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The pause and resume cycle is what brings Home's list up to date; the next assertion
        // relies on it.
        homeCtl.pause().resume();
        assertEquals(List.of("Essay"), titles(homeList));

        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_archive, 0);
        // Picking the toolbar item only records the start, so the Archive screen is built from
        // this intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ArchiveActivity.class.getName(), next.getComponent().getClassName());
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, next).setup().get();
        RecyclerView list = archive.findViewById(R.id.recyclerArchive);
        assertEquals(List.of("Map project"), titles(list));

        // The restore button sits inside the archived row itself; there is no confirmation step.
        row(list, "Map project").findViewById(R.id.btnUnarchive).performClick();
        assertEquals("Restored from archive", ShadowToast.getTextOfLatestToast());
        // With its only row restored, the Archive screen switches to its empty layout.
        assertEquals(View.VISIBLE, archive.findViewById(R.id.layoutEmpty).getVisibility());
        homeCtl.pause().resume();
        // The restored row takes its due-date place again, ahead of Essay.
        assertEquals(List.of("Map project", "Essay"), titles(homeList));
    }
}
