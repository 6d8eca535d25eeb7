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

    private EditText etTitle, etSubject, etTeacher, etDescription;
    private Button btnPickDate, btnSave;
    private Spinner spPriority;

    private String userId = "";
    // Stays empty until both pickers have been confirmed.
    private String dueDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_assignment);

        userId = AppSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.add_assignment);
        toolbar.setNavigationOnClickListener(v -> finish());

        etTitle = findViewById(R.id.etTitle);
        etSubject = findViewById(R.id.etSubject);
        etTeacher = findViewById(R.id.etTeacher);
        etDescription = findViewById(R.id.etDescription);
        btnPickDate = findViewById(R.id.btnPickDate);
        spPriority = findViewById(R.id.spPriority);
        btnSave = findViewById(R.id.btnSave);

        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{
                        getString(R.string.priority_high),
                        getString(R.string.priority_medium),
                        getString(R.string.priority_low)});
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPriority.setAdapter(priorityAdapter);
        // Medium by default.
        spPriority.setSelection(1);

        btnPickDate.setOnClickListener(v -> pickDueDate());
        btnSave.setOnClickListener(v -> saveAssignment());
    }

    /**
     * Date picker first, then the time picker; the due date is set only when both are confirmed.
     */
    private void pickDueDate() {
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) ->
                new TimePickerDialog(this, (timeView, hour, minute) -> {
                    cal.set(year, month, day, hour, minute, 0);
                    dueDate = new SimpleDateFormat(DUE_DATE_FORMAT, Locale.US).format(cal.getTime());
                    btnPickDate.setText(DateUtils.toDisplayFormat(dueDate));
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(this)).show(),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void saveAssignment() {
        String title = etTitle.getText().toString().trim();
        String subject = etSubject.getText().toString().trim();
        String teacher = etTeacher.getText().toString().trim();
        String description = etDescription.getText().toString().trim();

        if (title.isEmpty()) {
            etTitle.setError(getString(R.string.title_required));
            etTitle.requestFocus();
            return;
        }
        if (subject.isEmpty()) {
            etSubject.setError(getString(R.string.subject_required));
            etSubject.requestFocus();
            return;
        }
        if (dueDate.isEmpty()) {
            Toast.makeText(this, R.string.date_required, Toast.LENGTH_SHORT).show();
            return;
        }

        String priority = PRIORITY_VALUES[spPriority.getSelectedItemPosition()];
        AppDatabase.Assignment assignment = new AppDatabase.Assignment(
                userId, title, subject, description, dueDate, priority, teacher);
        String now = DateUtils.toDbFormat(new Date());
        assignment.setStatus("pending");
        assignment.setCreatedAt(now);
        assignment.setUpdatedAt(now);

        long id = AppDatabase.getInstance(this).assignmentDao().insert(assignment);
        // The scheduler keys its alarms by id, so the generated id is set before scheduling.
        assignment.setId((int) id);
        Log.d(TAG, "Assignment saved: id=" + id);

        ReminderScheduler.scheduleReminders(this, assignment);

        Toast.makeText(this, R.string.saved_success, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
