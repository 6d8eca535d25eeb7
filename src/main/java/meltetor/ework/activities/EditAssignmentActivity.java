package meltetor.ework.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.reminder.ReminderScheduler;
import meltetor.ework.utils.DateUtils;

/**
 * Edits the assignment given by "extra_assignment_id": the add form filled in, plus its status.
 * Saving updates the row, reschedules its reminders (or only cancels them once completed) and
 * returns RESULT_OK.
 */
public class EditAssignmentActivity extends AddAssignmentActivity {

    private static final String TAG = "EditAssignmentActivity";
    public static final String EXTRA_ASSIGNMENT_ID = "extra_assignment_id";
    /** Stored status values, in the order of the spinner entries. */
    private static final String[] STATUS_VALUES = {"pending", "in_progress", "completed"};

    private Spinner spStatus;

    private AppDatabase.AssignmentDao dao;
    private AppDatabase.Assignment assignment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate reads the session, binds the shared form views and calls the overridden
        // layoutId, so the edit layout needs every add-form id plus spStatus.
        super.onCreate(savedInstanceState);
        // The add form has already said "Please login first".
        if (TextUtils.isEmpty(userId)) return;

        dao = AppDatabase.getInstance(this).assignmentDao();
        // -1 means the extra is absent.
        int assignmentId = getIntent().getIntExtra(EXTRA_ASSIGNMENT_ID, -1);
        assignment = assignmentId == -1 ? null : dao.getById(assignmentId);
        // Same rule as the detail screen: another user's row counts as missing.
        if (assignment == null || !userId.equals(assignment.getUserId())) {
            Toast.makeText(this, "Assignment not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        spStatus = findViewById(R.id.spStatus);
        // Entry order must match STATUS_VALUES, which saving indexes by position.
        spStatus.setAdapter(spinnerAdapter(
                R.string.status_pending, R.string.status_in_progress, R.string.status_completed));

        // Runs after super has set priority to medium, so the stored values override that default.
        bindAssignment();
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_edit_assignment;
    }

    @Override
    protected int titleId() {
        return R.string.edit_assignment;
    }

    private void bindAssignment() {
        etTitle.setText(assignment.getTitle());
        etSubject.setText(assignment.getSubject());
        etTeacher.setText(assignment.getTeacherName());
        etDescription.setText(assignment.getDescription());

        // A null due date becomes "", which makes isFormValid require a new pick.
        dueDate = assignment.getDueDate() != null ? assignment.getDueDate() : "";
        if (!dueDate.isEmpty()) btnPickDate.setText(DateUtils.toDisplayFormat(dueDate));

        // Unknown or null values fall back to medium / pending.
        int priorityIndex = Arrays.asList(PRIORITY_VALUES)
                .indexOf(assignment.getPriority() != null ? assignment.getPriority().toLowerCase() : "");
        spPriority.setSelection(priorityIndex >= 0 ? priorityIndex : 1);

        int statusIndex = Arrays.asList(STATUS_VALUES)
                .indexOf(assignment.getStatus() != null ? assignment.getStatus().toLowerCase() : "");
        spStatus.setSelection(statusIndex >= 0 ? statusIndex : 0);
    }

    @Override
    protected void saveAssignment() {
        if (!isFormValid()) return;

        // Edits the loaded object in place, so id, userId and createdAt keep their stored values.
        assignment.setTitle(text(etTitle));
        assignment.setSubject(text(etSubject));
        assignment.setTeacherName(text(etTeacher));
        assignment.setDescription(text(etDescription));
        assignment.setDueDate(dueDate);
        assignment.setPriority(PRIORITY_VALUES[spPriority.getSelectedItemPosition()]);
        assignment.setStatus(STATUS_VALUES[spStatus.getSelectedItemPosition()]);
        assignment.setUpdatedAt(DateUtils.toDbFormat(new Date()));
        dao.update(assignment);
        Log.d(TAG, "Assignment updated: id=" + assignment.getId());

        // Old alarms are always cancelled first, since the due date may have moved.
        ReminderScheduler.cancelReminders(this, assignment.getId());
        // "completed" is STATUS_VALUES[2]; only that status skips rescheduling.
        if (!"completed".equals(assignment.getStatus())) {
            ReminderScheduler.scheduleReminders(this, assignment);
        }

        Toast.makeText(this, R.string.updated_success, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
