/*
 * Shows a month grid of days for the signed-in user, lists the selected day's assignments below
 * it, and opens an assignment's detail screen when one is tapped. onCreateView binds the views and
 * adapters once. After that, each month change, the Today button and each resume go through
 * refreshCalendar, which rebuilds the 42-day grid, reloads the month's assignments and then the
 * selected day's list. currentMonth and selectedDate are the shared state: the arrows move only
 * the month, so the selected day can lie outside the shown month, while a day tap changes only the
 * selection.
 */
package meltetor.ework.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.activities.AssignmentDetailActivity;
import meltetor.ework.adapters.CalendarDayAdapter;
import meltetor.ework.adapters.DayAssignmentsAdapter;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;

public class CalendarFragment extends Fragment
        implements CalendarDayAdapter.OnDayClickListener, DayAssignmentsAdapter.OnAssignmentClickListener {

    private TextView tvMonthYear, tvSelectedDate, tvSelectedDateLabel;
    private ImageButton btnPrevMonth, btnNextMonth;
    private Button btnToday;
    private RecyclerView recyclerCalendar, recyclerDayAssignments;
    private LinearLayout layoutEmpty;

    private CalendarDayAdapter calendarAdapter;
    private DayAssignmentsAdapter dayAdapter;

    private AppDatabase.AssignmentDao dao;

    /**
     * Only the year and month of this value are used, because buildCalendarGrid works on a clone
     * set to day 1 and the header formats only month and year.
     */
    private Calendar currentMonth = Calendar.getInstance();
    private Date selectedDate = new Date();

    /**
     * refreshCalendar clears and refills these lists rather than reassigning them, so they stay
     * the same list objects that were handed to the adapters in onCreateView.
     */
    private List<Date> daysInMonth = new ArrayList<>();
    private List<AppDatabase.Assignment> monthAssignments = new ArrayList<>();
    private List<AppDatabase.Assignment> dayAssignments = new ArrayList<>();

    /**
     * Empty means no signed-in user, and refreshCalendar and loadDayAssignments then do nothing.
     */
    private String userId = "";

    public CalendarFragment() { }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        userId = AppSession.getUserId(requireContext());
        if (TextUtils.isEmpty(userId)) {
            // With no user, the view is returned before any view, DAO or adapter field is bound,
            // so all of them stay null.
            return view;
        }

        tvMonthYear = view.findViewById(R.id.tvMonthYear);
        tvSelectedDate = view.findViewById(R.id.tvSelectedDate);
        tvSelectedDateLabel = view.findViewById(R.id.tvSelectedDateLabel);
        btnPrevMonth = view.findViewById(R.id.btnPrevMonth);
        btnNextMonth = view.findViewById(R.id.btnNextMonth);
        btnToday = view.findViewById(R.id.btnToday);
        recyclerCalendar = view.findViewById(R.id.recyclerCalendar);
        recyclerDayAssignments = view.findViewById(R.id.recyclerDayAssignments);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);

        dao = AppDatabase.getInstance(requireContext()).assignmentDao();

        calendarAdapter = new CalendarDayAdapter(requireContext(), daysInMonth, monthAssignments, this);
        // Seven columns, so the 42 days from buildCalendarGrid fill six rows, one week per row.
        recyclerCalendar.setLayoutManager(new GridLayoutManager(requireContext(), 7));
        recyclerCalendar.setAdapter(calendarAdapter);

        dayAdapter = new DayAssignmentsAdapter(requireContext(), dayAssignments, this);
        recyclerDayAssignments.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerDayAssignments.setAdapter(dayAdapter);

        btnPrevMonth.setOnClickListener(v -> {
            // Calendar.add carries into the year, so stepping back from January shows December of
            // the previous year.
            currentMonth.add(Calendar.MONTH, -1);
            refreshCalendar();
        });

        btnNextMonth.setOnClickListener(v -> {
            currentMonth.add(Calendar.MONTH, 1);
            refreshCalendar();
        });

        btnToday.setOnClickListener(v -> {
            // Resets both the month and the selection to now, so the grid jumps to the current
            // month with today selected.
            currentMonth = Calendar.getInstance();
            selectedDate = new Date();
            refreshCalendar();
        });

        refreshCalendar();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a sign-in or sign-out made elsewhere takes effect here, and
        // the month and day data are reloaded from the database each time.
        userId = AppSession.getUserId(requireContext());
        refreshCalendar();
    }

    private void refreshCalendar() {
        // Guards against using the unbound views and DAO left null by the early return in
        // onCreateView, also once a user has signed in since.
        if (TextUtils.isEmpty(userId) || dao == null) return;

        SimpleDateFormat monthFmt = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        tvMonthYear.setText(monthFmt.format(currentMonth.getTime()));

        daysInMonth.clear();
        daysInMonth.addAll(buildCalendarGrid(currentMonth));

        SimpleDateFormat yyyyMMFmt = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        // The month key is a four-digit year, a hyphen and a two-digit month, and it is passed to
        // getByMonth to fetch the shown month's assignments.
        String yearMonth = yyyyMMFmt.format(currentMonth.getTime());

        monthAssignments.clear();
        monthAssignments.addAll(dao.getByMonth(userId, yearMonth));

        calendarAdapter.notifyDataSetChanged();
        calendarAdapter.setSelectedDate(selectedDate);
        // The day list is loaded for selectedDate even when that day is outside the shown month,
        // because the arrows leave the selection unchanged.
        loadDayAssignments();
        SimpleDateFormat dateFmt = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
        tvSelectedDate.setText(dateFmt.format(selectedDate));
    }

    // Six weeks of days, starting on the Sunday on or before the first of the month.
    private List<Date> buildCalendarGrid(Calendar month) {
        List<Date> days = new ArrayList<>();

        Calendar cal = (Calendar) month.clone();
        cal.set(Calendar.DAY_OF_MONTH, 1);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so daysBefore counts leading days
        // from the previous month: a month starting on a Wednesday (4) gets 3 leading days, and
        // one starting on a Sunday gets none.
        int firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int daysBefore = firstDayOfWeek - 1;

        cal.add(Calendar.DAY_OF_MONTH, -daysBefore);

        // 42 cells always cover the whole month, since at most 6 leading days plus 31 days need 37
        // cells; the remaining cells are days of the next month.
        for (int i = 0; i < 42; i++) {
            days.add(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return days;
    }

    private void loadDayAssignments() {
        if (TextUtils.isEmpty(userId)) return;

        // The day as a prefix of the stored "yyyy-MM-dd HH:mm" due dates; the locale default can
        // affect digits in some locales.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = fmt.format(selectedDate);

        dayAssignments.clear();
        // Reuses the month query, but with the longer day key of year, month and day joined by
        // hyphens.
        dayAssignments.addAll(dao.getByMonth(userId, date));
        dayAdapter.notifyDataSetChanged();

        SimpleDateFormat displayFmt = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        String header = "Assignments on " + displayFmt.format(selectedDate);
        // The count is always appended, so a day with no assignments reads "(0)".
        tvSelectedDateLabel.setText(header + " (" + dayAssignments.size() + ")");

        if (dayAssignments.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            recyclerDayAssignments.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            recyclerDayAssignments.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDayClick(Date date) {
        // Only the selection changes here; the grid and the month's assignments are not reloaded.
        selectedDate = date;

        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
        tvSelectedDate.setText(fmt.format(selectedDate));

        loadDayAssignments();
    }

    @Override
    public void onAssignmentClick(AppDatabase.Assignment assignment) {
        Intent intent = new Intent(getActivity(), AssignmentDetailActivity.class);
        // Only the id is passed, under the detail screen's own extra key.
        intent.putExtra(AssignmentDetailActivity.EXTRA_ASSIGNMENT_ID, assignment.getId());
        startActivity(intent);
    }
}
