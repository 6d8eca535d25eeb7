package meltetor.ework.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;
import meltetor.ework.reminder.ReminderScheduler;
import meltetor.ework.utils.DateUtils;

/**
 * Form for a new assignment of the session user. It saves the row as "pending", schedules its
 * reminders and returns RESULT_OK.
 */
public class AddAssignmentActivity extends AppCompatActivity {

    private static final String TAG = "AddAssignmentActivity";
    /** Due dates are stored in this format; reminders and lists parse the same one. */
    static final String DUE_DATE_FORMAT = "yyyy-MM-dd HH:mm";
    /** Stored priority values, in the order of the spinner entries. */
    static final String[] PRIORITY_VALUES = {"high", "medium", "low"};

    protected EditText etTitle, etSubject, etTeacher, etDescription;
    protected Button btnPickDate, btnSave;
    protected Spinner spPriority;

    /**
     * Stays empty when nobody is logged in; the edit screen checks it after super.onCreate returns
     * to learn that this activity is already finishing.
     */
    protected String userId = "";
    // Stays empty until both pickers have been confirmed.
    protected String dueDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutId and titleId are overridden by the edit screen, so its layout must carry every
        // view id looked up below.
        setContentView(layoutId());

        userId = AppSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(titleId());
        toolbar.setNavigationOnClickListener(v -> finish());

        etTitle = findViewById(R.id.etTitle);
        etSubject = findViewById(R.id.etSubject);
        etTeacher = findViewById(R.id.etTeacher);
        etDescription = findViewById(R.id.etDescription);
        btnPickDate = findViewById(R.id.btnPickDate);
        spPriority = findViewById(R.id.spPriority);
        btnSave = findViewById(R.id.btnSave);

        // Entry order must match PRIORITY_VALUES, because saving indexes that array by the
        // selected position.
        spPriority.setAdapter(spinnerAdapter(
                R.string.priority_high, R.string.priority_medium, R.string.priority_low));
        // Medium by default.
        spPriority.setSelection(1);

        btnPickDate.setOnClickListener(v -> pickDueDate());
        btnSave.setOnClickListener(v -> saveAssignment());
    }

    protected int layoutId() {
        return R.layout.activity_add_assignment;
    }

    protected int titleId() {
        return R.string.add_assignment;
    }

    /**
     * labels are string resource ids; entries appear in the order given.
     */
    protected ArrayAdapter<String> spinnerAdapter(int... labels) {
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = getString(labels[i]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Date picker first, then the time picker, both starting at the current due date when it
     * parses; the due date is set only when both are confirmed.
     */
    private void pickDueDate() {
        // The same Calendar is captured by both dialog callbacks, so the time callback writes the
        // day picked in the first dialog together with the hour and minute, with seconds set to 0.
        Calendar cal = Calendar.getInstance();
        try {
            // Locale.US keeps the digits ASCII so the stored text parses the same way whatever the
            // device locale.
            Date current = new SimpleDateFormat(DUE_DATE_FORMAT, Locale.US).parse(dueDate);
            if (current != null) cal.setTime(current);
        } catch (Exception ignored) {
            // Unparsable or empty: the pickers start at now.
        }
        // Cancelling either dialog leaves dueDate and the button text unchanged.
        new DatePickerDialog(this, (view, year, month, day) ->
                new TimePickerDialog(this, (timeView, hour, minute) -> {
                    // month is zero-based, the same convention DatePickerDialog reports and
                    // Calendar expects.
                    cal.set(year, month, day, hour, minute, 0);
                    dueDate = new SimpleDateFormat(DUE_DATE_FORMAT, Locale.US).format(cal.getTime());
                    btnPickDate.setText(DateUtils.toDisplayFormat(dueDate));
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(this)).show(),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Flags the first missing one of title, subject and due date; true when none is missing. */
    protected boolean isFormValid() {
        if (text(etTitle).isEmpty()) {
            etTitle.setError(getString(R.string.title_required));
            etTitle.requestFocus();
            return false;
        }
        if (text(etSubject).isEmpty()) {
            etSubject.setError(getString(R.string.subject_required));
            etSubject.requestFocus();
            return false;
        }
        if (dueDate.isEmpty()) {
            Toast.makeText(this, R.string.date_required, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Trimmed, so a field holding only spaces counts as empty.
     */
    protected static String text(EditText field) {
        return field.getText().toString().trim();
    }

    protected void saveAssignment() {
        if (!isFormValid()) return;

        String priority = PRIORITY_VALUES[spPriority.getSelectedItemPosition()];
        AppDatabase.Assignment assignment = new AppDatabase.Assignment(userId, text(etTitle),
                text(etSubject), text(etDescription), dueDate, priority, text(etTeacher));
        String now = DateUtils.toDbFormat(new Date());
        assignment.setStatus("pending");
        assignment.setCreatedAt(now);
        assignment.setUpdatedAt(now);

        // insert returns the generated row id.
        long id = AppDatabase.getInstance(this).assignmentDao().insert(assignment);
        // The scheduler keys its alarms by id, so the generated id is set before scheduling.
        assignment.setId((int) id);
        Log.d(TAG, "Assignment saved: id=" + id);

        ReminderScheduler.scheduleReminders(this, assignment);

        Toast.makeText(this, R.string.saved_success, Toast.LENGTH_SHORT).show();
        // RESULT_OK lets the caller know a row was added and reload its list.
        setResult(RESULT_OK);
        finish();
    }
}
