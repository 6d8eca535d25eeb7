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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;
import meltetor.ework.reminder.ReminderScheduler;
import meltetor.ework.utils.DateUtils;

/**
 * Edits the assignment given by "extra_assignment_id": the add form filled in, plus its status.
 * Saving updates the row, reschedules its reminders (or only cancels them once completed) and
 * returns RESULT_OK.
 */
public class EditAssignmentActivity extends AppCompatActivity {

    private static final String TAG = "EditAssignmentActivity";
    public static final String EXTRA_ASSIGNMENT_ID = "extra_assignment_id";
    /** Stored status values, in the order of the spinner entries. */
    private static final String[] STATUS_VALUES = {"pending", "in_progress", "completed"};

    private EditText etTitle, etSubject, etTeacher, etDescription;
    private Button btnPickDate, btnSave;
    private Spinner spPriority, spStatus;

    private AppDatabase.AssignmentDao dao;
    private AppDatabase.Assignment assignment;
    private String userId = "";
    private String dueDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_assignment);

        userId = AppSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        dao = AppDatabase.getInstance(this).assignmentDao();
        int assignmentId = getIntent().getIntExtra(EXTRA_ASSIGNMENT_ID, -1);
        assignment = assignmentId == -1 ? null : dao.getById(assignmentId);
        // Same rule as the detail screen: another user's row counts as missing.
        if (assignment == null || !userId.equals(assignment.getUserId())) {
            Toast.makeText(this, "Assignment not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.edit_assignment);
        toolbar.setNavigationOnClickListener(v -> finish());

        etTitle = findViewById(R.id.etTitle);
        etSubject = findViewById(R.id.etSubject);
        etTeacher = findViewById(R.id.etTeacher);
        etDescription = findViewById(R.id.etDescription);
        btnPickDate = findViewById(R.id.btnPickDate);
        spPriority = findViewById(R.id.spPriority);
        spStatus = findViewById(R.id.spStatus);
        btnSave = findViewById(R.id.btnSave);

        spPriority.setAdapter(spinnerAdapter(
                R.string.priority_high, R.string.priority_medium, R.string.priority_low));
        spStatus.setAdapter(spinnerAdapter(
                R.string.status_pending, R.string.status_in_progress, R.string.status_completed));

        bindAssignment();

        btnPickDate.setOnClickListener(v -> pickDueDate());
        btnSave.setOnClickListener(v -> saveChanges());
    }

    private ArrayAdapter<String> spinnerAdapter(int... labels) {
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = getString(labels[i]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void bindAssignment() {
        etTitle.setText(assignment.getTitle());
        etSubject.setText(assignment.getSubject());
        etTeacher.setText(assignment.getTeacherName());
        etDescription.setText(assignment.getDescription());

        dueDate = assignment.getDueDate() != null ? assignment.getDueDate() : "";
        if (!dueDate.isEmpty()) btnPickDate.setText(DateUtils.toDisplayFormat(dueDate));

        // Unknown or null values fall back to medium / pending.
        int priorityIndex = Arrays.asList(AddAssignmentActivity.PRIORITY_VALUES)
                .indexOf(assignment.getPriority() != null ? assignment.getPriority().toLowerCase() : "");
        spPriority.setSelection(priorityIndex >= 0 ? priorityIndex : 1);

        int statusIndex = Arrays.asList(STATUS_VALUES)
                .indexOf(assignment.getStatus() != null ? assignment.getStatus().toLowerCase() : "");
        spStatus.setSelection(statusIndex >= 0 ? statusIndex : 0);
    }

    /**
     * Date picker first, then the time picker, both starting at the current due date when it
     * parses.
     */
    private void pickDueDate() {
        Calendar cal = Calendar.getInstance();
        try {
            Date current = new SimpleDateFormat(AddAssignmentActivity.DUE_DATE_FORMAT, Locale.US).parse(dueDate);
            if (current != null) cal.setTime(current);
        } catch (Exception ignored) {
            // Unparsable or empty: the pickers start at now.
        }
        new DatePickerDialog(this, (view, year, month, day) ->
                new TimePickerDialog(this, (timeView, hour, minute) -> {
                    cal.set(year, month, day, hour, minute, 0);
                    dueDate = new SimpleDateFormat(AddAssignmentActivity.DUE_DATE_FORMAT, Locale.US)
                            .format(cal.getTime());
                    btnPickDate.setText(DateUtils.toDisplayFormat(dueDate));
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(this)).show(),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void saveChanges() {
        String title = etTitle.getText().toString().trim();
        String subject = etSubject.getText().toString().trim();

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

        assignment.setTitle(title);
        assignment.setSubject(subject);
        assignment.setTeacherName(etTeacher.getText().toString().trim());
        assignment.setDescription(etDescription.getText().toString().trim());
        assignment.setDueDate(dueDate);
        assignment.setPriority(AddAssignmentActivity.PRIORITY_VALUES[spPriority.getSelectedItemPosition()]);
        assignment.setStatus(STATUS_VALUES[spStatus.getSelectedItemPosition()]);
        assignment.setUpdatedAt(DateUtils.toDbFormat(new Date()));
        dao.update(assignment);
        Log.d(TAG, "Assignment updated: id=" + assignment.getId());

        // Old alarms are always cancelled first, since the due date may have moved.
        ReminderScheduler.cancelReminders(this, assignment.getId());
        if (!"completed".equals(assignment.getStatus())) {
            ReminderScheduler.scheduleReminders(this, assignment);
        }

        Toast.makeText(this, R.string.updated_success, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
