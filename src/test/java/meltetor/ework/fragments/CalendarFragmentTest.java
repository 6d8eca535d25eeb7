/*
 * Tests the calendar screen on a taller screen, so the whole month grid and the day list are laid
 * out. Each test instance logs in a fixed user through Steps.logIn and inserts assignments due in
 * the current month. cell maps a day number to its grid position, dots reads a cell's three dots,
 * and dayList taps a cell and reads the listed titles. press clicks a month button and checks the
 * header. One test shows that a calendar opened before sign-in keeps running once a session
 * appears.
 */
package meltetor.ework.fragments;

import static meltetor.ework.Steps.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.activities.AssignmentDetailActivity;
import meltetor.ework.activities.CalendarActivity;
import meltetor.ework.activities.HomeActivity;
import meltetor.ework.common.AppDatabase;

/** The calendar from the drawer: dots on due days, month buttons, the list of a tapped day. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for the whole grid and the day list
public class CalendarFragmentTest {

    /**
     * Runs before each test method, since JUnit creates a fresh instance for every test.
     */
    private final AppDatabase.AssignmentDao dao = Steps.logIn("u-cal").assignmentDao();
    /**
     * Captured once per instance; every due date and month header here is built from it.
     */
    private final Calendar now = Calendar.getInstance();

    @After
    public void tearDown() {
        AppDatabase.closeInstance();
    }

    private int add(String title, String dayAndTime, String priority) {
        // The due date is this month plus the given day and time: "10 23:59" becomes yyyy-MM-10
        // 23:59 for the current year and month.
        String month = new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(now.getTime());
        return (int) dao.insert(new AppDatabase.Assignment("u-cal", title, "Math", "",
                month + "-" + dayAndTime, priority, ""));
    }

    /** The grid cell of a day of the current month: the grid starts on a Sunday. */
    private View cell(Activity calendar, int day) {
        Calendar first = (Calendar) now.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        RecyclerView grid = calendar.findViewById(R.id.recyclerCalendar);
        // The position is the weekday of the 1st minus 1 (Sunday is 1), plus day minus 1. If the
        // 1st is a Tuesday (3), day 10 sits at 2 + 9 = 11.
        return grid.getLayoutManager().findViewByPosition(first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1);
    }

    /** The day's dots: high, medium, low, each "+" when shown. */
    private String dots(Activity calendar, int day) {
        String dots = "";
        for (int id : new int[]{R.id.dot1, R.id.dot2, R.id.dot3}) {
            // The marks follow the id order dot1, dot2, dot3.
            dots += cell(calendar, day).findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-";
        }
        return dots;
    }

    private List<String> dayList(Activity calendar, int day) {
        // Tapping the cell fills the day list below the grid.
        cell(calendar, day).performClick();
        return titles(calendar.findViewById(R.id.recyclerDayAssignments));
    }

    /** The month header after a button, checked against this month moved by the offset. */
    private void press(Activity calendar, int button, int monthOffset) {
        calendar.findViewById(button).performClick();
        Calendar month = (Calendar) now.clone();
        // The day is set to 1 before months are added, so a 31st cannot roll over into the month
        // after.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, monthOffset);
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()),
                ((TextView) calendar.findViewById(R.id.tvMonthYear)).getText().toString());
    }

    @Test
    public void aCalendarOpenedBeforeSignInResumesAfterIt() {
        SharedPreferences session = RuntimeEnvironment.getApplication()
                .getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE);
        // Cleared so the calendar is built with no session.
        session.edit().clear().commit();
        ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class).setup();
        session.edit().putString("logged_in_user_id", "u-cal").commit(); // signed in meanwhile
        // Pausing and resuming after the session is stored must leave the activity running.
        calendar.pause().resume();
        assertFalse(calendar.get().isFinishing());
    }

    @Test
    public void drawerOpensMonthWithDotsAndATappedDayListsThatDaysAssignments() {
        // Times at both ends of day 10 and the first minute of day 11 test the day boundary.
        add("Midnight", "10 00:00", "high");
        int late = add("Last minute", "10 23:59", "low");
        add("Next day", "11 00:00", "medium");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = Steps.drawer(home, R.id.drawer_calendar);
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, next).setup().get();
        // Day 10 has a high and a low row, so the first and third dots show.
        assertEquals("+-+", dots(calendar, 10));
        assertEquals("-+-", dots(calendar, 11));
        assertEquals("---", dots(calendar, 12));

        // Every time of that day, nothing of the next.
        assertEquals(List.of("Midnight", "Last minute"), dayList(calendar, 10));
        ((RecyclerView) calendar.findViewById(R.id.recyclerDayAssignments)).getChildAt(1).performClick();
        Intent detail = shadowOf(calendar).getNextStartedActivity();
        assertEquals(AssignmentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The second row tapped is "Last minute", and its id is passed as the extra.
        assertEquals(late, detail.getIntExtra("extra_assignment_id", -1));
        assertEquals(List.of("Next day"), dayList(calendar, 11));
        assertEquals(List.of(), dayList(calendar, 12));
        // An empty day shows the empty layout.
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.layoutEmpty).getVisibility());

        // Next, back, back again, then Today: the offsets from this month run 1, 0, -1, 0.
        press(calendar, R.id.btnNextMonth, 1);
        press(calendar, R.id.btnPrevMonth, 0);
        press(calendar, R.id.btnPrevMonth, -1);
        press(calendar, R.id.btnToday, 0);
    }
}
