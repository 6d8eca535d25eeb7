/*
 * Drives the search screen under Robolectric, from Home's drawer to the result list. The test
 * seeds four assignments for one logged-in user, follows the drawer's search entry to the intent
 * it starts, and builds SearchActivity from that intent. The search helper types a query and reads
 * the visible titles. The filter helper opens the filter dialog, sets spinners by label and
 * applies them. The assertions show that filter picks carry over between dialog openings until set
 * back to "All", and that they still hold when the text query changes afterwards.
 */
package meltetor.ework.activities;

import static meltetor.ework.Steps.titles;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.common.AppDatabase;

/** Search, opened from the drawer: text over title, description and teacher; the filter dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for every result row
public class SearchActivityTest {

    /**
     * Runs as a field initialiser, so the user is logged in and the DAO is ready before the test
     * body seeds rows.
     */
    private final AppDatabase.AssignmentDao dao = Steps.logIn("u-find").assignmentDao();

    @After
    public void tearDown() {
        // Releases the database instance that logIn opened.
        AppDatabase.closeInstance();
    }

    /** Due dates follow the order of adding, so results come in that order. */
    private void add(String title, String subject, String description, String priority,
                    String status, String teacher) {
        // The day digit is the count of active rows plus one, so the first add is due 2099-05-01
        // and the fourth 2099-05-04. A single digit only stays a valid date for up to nine adds.
        AppDatabase.Assignment a = new AppDatabase.Assignment("u-find", title, subject, description,
                "2099-05-0" + (dao.getActiveCount("u-find") + 1) + " 10:00", priority, teacher);
        // Status is set after construction because the constructor takes no status.
        a.setStatus(status);
        dao.insert(a);
    }

    /**
     * The assertions read titles right after setText, so they rely on the text listener refreshing
     * the list without any idling.
     */
    private static List<String> search(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.etSearch)).setText(text);
        return titles(search.findViewById(R.id.recyclerResults));
    }

    /** Picks the given labels in the filter dialog (null leaves one) and applies them. */
    private static List<String> filter(SearchActivity search, String... labels) {
        // Clicking opens a new dialog, and getLatestDialog returns that one.
        search.findViewById(R.id.btnFilter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The order priority, status, subject matches the order of the labels, so callers must
        // pass at least three labels.
        int[] spinners = {R.id.spFilterPriority, R.id.spFilterStatus, R.id.spFilterSubject};
        for (int s = 0; s < 3; s++) {
            Spinner spinner = dialog.findViewById(spinners[s]);
            // A null label skips the loop, so that spinner keeps whatever it held from the last
            // apply. A label that matches no item also leaves the spinner unchanged.
            for (int i = 0; labels[s] != null && i < spinner.getCount(); i++) {
                if (labels[s].equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
            }
        }
        dialog.findViewById(R.id.btnFilterApply).performClick();
        return titles(search.findViewById(R.id.recyclerResults));
    }

    @Test
    public void drawerOpensSearchThatFindsByTextAndNarrowsByTheFilterDialog() {
        // Two Geography items share a teacher and two items are in_progress, so each filter step
        // below narrows to a different pair.
        add("River essay", "Geography", "Write about basins", "high", "pending", "Ms Rao");
        add("Algebra sheet", "Math", "Quadratic equations", "low", "in_progress", "Mr Khan");
        add("Map project", "Geography", "Draw a map", "medium", "completed", "Ms Rao");
        add("Poem recital", "English", "Learn it", "high", "in_progress", "Mr Khan");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = Steps.drawer(home, R.id.drawer_search);
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();

        // Title, description or teacher, any case.
        assertEquals(List.of("River essay", "Map project"), search(search, "rao"));
        // The upper-case query matches "Quadratic" in a description, so matching ignores case and
        // covers description text as well as titles.
        assertEquals(List.of("Algebra sheet"), search(search, "QUADRATIC"));
        assertEquals(List.of(), search(search, "chemistry"));
        // With no matches, the empty-state text shows the search_no_results string.
        assertEquals(search.getString(R.string.search_no_results),
                ((TextView) search.findViewById(R.id.tvEmptyText)).getText().toString());
        // Clearing the query brings back all four seeded rows before the filters are tried.
        assertEquals(4, search(search, "").size());

        // Only the two rows saved with priority "high" pass.
        assertEquals(List.of("River essay", "Poem recital"), filter(search, "High", null, null));
        // Priority High is still set from the last apply, so In Progress narrows the two to Poem
        // recital.
        assertEquals(List.of("Poem recital"), filter(search, null, "In Progress", null));
        // The summary uses the stored values ("high", "in_progress"), not the spinner labels.
        assertEquals("Filters: Priority: high  Status: in_progress",
                ((TextView) search.findViewById(R.id.tvActiveFilters)).getText().toString());
        // Priority goes back to All while In Progress stays, giving the two in_progress rows in
        // order of adding.
        assertEquals(List.of("Algebra sheet", "Poem recital"), filter(search, "All", null, null));
        assertEquals(List.of("River essay", "Map project"), filter(search, null, "All", "Geography"));
        // Geography carries over from the last apply, and Completed leaves only Map project.
        assertEquals(List.of("Map project"), filter(search, null, "Completed", null));
        // The text query now combines with Completed and Geography, so River essay (pending) drops
        // out.
        assertEquals(List.of("Map project"), search(search, "rao"));
    }
}
