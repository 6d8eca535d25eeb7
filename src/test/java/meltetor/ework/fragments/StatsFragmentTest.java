/*
 * A Robolectric test of the statistics screen, reached from the home screen's drawer. It inserts
 * seven assignments straight through the DAO and archives one, leaving six to count. It then opens
 * HomeActivity, takes the Intent that Steps.drawer returns for the stats item and starts
 * StatsActivity with it. Finally it compares the texts of the completion, total, priority, subject
 * and weekday views with values traced from those rows.
 */
package meltetor.ework.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.activities.HomeActivity;
import meltetor.ework.activities.StatsActivity;
import meltetor.ework.common.AppDatabase;

/** Statistics from the drawer: completion, totals, overdue, priorities, subjects, weekdays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for every subject row
public class StatsFragmentTest {

    /**
     * JUnit builds a new instance for each test, so this login and its DAO are set up again before
     * every test method.
     */
    private final AppDatabase.AssignmentDao dao = Steps.logIn("u-stat").assignmentDao();

    @After
    public void tearDown() {
        AppDatabase.closeInstance();
    }

    /**
     * Returns the new row id as an int, which is what the archive call takes.
     */
    private int add(String subject, String dueDate, String priority, String status) {
        AppDatabase.Assignment a = new AppDatabase.Assignment("u-stat", "t", subject, "", dueDate, priority, "");
        a.setStatus(status);
        return (int) dao.insert(a);
    }

    /** The texts of the views, one after another, each followed by a space. */
    private static String texts(View root, int... ids) {
        // The trailing space after the last text is part of each expected string.
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(((TextView) root.findViewById(id)).getText()).append(' ');
        return sb.toString();
    }

    @Test
    public void drawerOpensStatisticsOfTheActiveAssignments() {
        add("Art", "2099-06-01 10:00", "high", "completed");       // Monday
        add("Art", "2099-06-02 23:59", "low", "COMPLETED");        // Tuesday; any case is done
        add("Art", "2020-03-04 10:00", "medium", "pending");       // Wednesday, overdue
        add("History", "2099-06-07 00:00", "high", "in_progress"); // Sunday
        add("History", "2099-06-08 12:00", "high", "pending");     // Monday
        add("Music", "next week", "high", "pending");              // no weekday
        // The archived Music row is left out of every count below; its 2099-06-03 date would
        // otherwise add to Wednesday.
        dao.archive(add("Music", "2099-06-03 08:00", "low", "pending"), "u-stat", "x");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Steps.drawer gives back the Intent the drawer item started, which is checked and then
        // used to launch the stats screen.
        Intent next = Steps.drawer(home, R.id.drawer_stats);
        assertEquals(StatsActivity.class.getName(), next.getComponent().getClassName());
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, next).setup().get();
        View screen = stats.getWindow().getDecorView();

        // Two of the six active rows have status "completed" in some letter case, and 2 / 6 shows
        // as 33%.
        assertEquals("33% 2 of 6 assignments ", texts(screen, R.id.tvCompletionPercent, R.id.tvCompletionInfo));
        assertEquals(33, ((ProgressBar) stats.findViewById(R.id.progressCircular)).getProgress());
        // Total 6, pending 4 (the in_progress row counts as pending), completed 2, and overdue 1:
        // only the pending 2020 row. The "next week" row has no date that can be compared.
        assertEquals("6 4 2 1 ", texts(screen, R.id.tvStatTotal, R.id.tvStatPending, R.id.tvStatCompleted,
                R.id.tvStatOverdue));
        // High covers the two Art-free History rows, the Music row and the first Art row (4);
        // medium is 1 and low is the COMPLETED Art row (1).
        assertEquals("4 1 1 ", texts(screen, R.id.tvPriorityHigh, R.id.tvPriorityMedium, R.id.tvPriorityLow));
        RecyclerView subjects = stats.findViewById(R.id.recyclerSubjects);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < subjects.getChildCount(); i++) {
            rows.add(texts(subjects.getChildAt(i), R.id.tvSubjectName, R.id.tvSubjectCount));
        }
        // Art has 2 of 3 done, History has none of 2, and Music counts 1 because its archived row
        // is excluded.
        assertEquals(List.of("Art 2 / 3 done ", "History 0 / 2 done ", "Music 0 / 1 done "), rows);
        // Days run Monday first. Monday counts 2 (06-01 and 06-08), then 1 each for Tuesday,
        // Wednesday (the 2020 row) and Sunday, and the "next week" row counts nowhere.
        assertEquals("M T W T F S S 2 1 1 0 0 0 1 ", texts(screen, R.id.tvDay1Label, R.id.tvDay2Label,
                R.id.tvDay3Label, R.id.tvDay4Label, R.id.tvDay5Label, R.id.tvDay6Label, R.id.tvDay7Label,
                R.id.tvDay1Count, R.id.tvDay2Count, R.id.tvDay3Count, R.id.tvDay4Count, R.id.tvDay5Count,
                R.id.tvDay6Count, R.id.tvDay7Count));
    }
}
