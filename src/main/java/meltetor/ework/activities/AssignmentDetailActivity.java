/*
 * Shows one assignment that belongs to the logged-in user. From this screen the user can mark it
 * complete or pending, edit, share, duplicate, archive or delete it, and add or remove file
 * attachments. onCreate checks the session and the intent extra, wires the views, then
 * loadAssignment and loadAttachments read from the database DAOs. bindAssignment repaints the
 * views from the assignment field whenever it changes. Attachments come from a camera, gallery or
 * document picker, each started with its own request code; onActivityResult turns the returned
 * file into a row through saveAttachment. Changes to the assignment itself call
 * setResult(RESULT_OK) so the calling screen can refresh.
 */
package meltetor.ework.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.adapters.AttachmentAdapter;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;
import meltetor.ework.reminder.ReminderScheduler;
import meltetor.ework.utils.ColorUtils;
import meltetor.ework.utils.ConfettiView;
import meltetor.ework.utils.DateUtils;
import meltetor.ework.utils.FileUtils;

/**
 * Implements the adapter's listener, so taps and delete requests on attachment rows come back to
 * onAttachmentClick and onAttachmentDelete.
 */
public class AssignmentDetailActivity extends AppCompatActivity
        implements AttachmentAdapter.OnAttachmentListener {

    /**
     * Intent extra key for the assignment id. It is read in onCreate and passed again under the
     * same key when opening the edit screen.
     */
    public static final String EXTRA_ASSIGNMENT_ID = "extra_assignment_id";
    /**
     * Request codes that onActivityResult uses to tell results apart, so each value must be
     * different from the others.
     */
    private static final int REQ_EDIT          = 200;
    private static final int REQ_PICK_IMAGE    = 211;
    private static final int REQ_PICK_DOC      = 212;
    private static final int REQ_CAMERA        = 213;
    /**
     * Bundle keys for the camera target file path and URI. onSaveInstanceState writes them and
     * onCreate reads them back.
     */
    private static final String STATE_CAMERA_FILE = "camera_image_file";
    private static final String STATE_CAMERA_URI  = "camera_image_uri";

    private Toolbar toolbar;
    private View viewPriorityStrip, cardTeacher, cardDescription, cardAttachments;
    private TextView tvTitle, tvSubjectBadge, tvPriorityBadge, tvStatusBadge,
            tvDueDate, tvTeacher, tvDescription, tvCreated, tvUpdated;
    private Button btnToggleComplete, btnDelete, btnAddAttachmentDetail;
    private RecyclerView recyclerAttachments;
    private View tvNoAttachments;
    private FrameLayout confettiContainerDetail;
    private ConfettiView confettiView;

    private AppDatabase.AssignmentDao dao;
    private AppDatabase.AttachmentDao attachmentDao;
    private AppDatabase.Assignment assignment;
    private AttachmentAdapter attachmentAdapter;
    /**
     * loadAttachments refills this same list object in place and then notifies the adapter that
     * was built with it, so the adapter is never replaced.
     */
    private List<AppDatabase.Attachment> attachmentList = new ArrayList<>();
    /**
     * openCamera sets both fields before the camera starts, and the REQ_CAMERA branch reads them.
     * They stay null until a capture is first started.
     */
    private Uri cameraImageUri;
    private File cameraImageFile;

    private int assignmentId;
    /**
     * An empty value means no one is logged in. It also scopes the attachment queries and the
     * ownership check to this user.
     */
    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignment_detail);

        // The session check runs before any database access; with no user the screen closes at
        // once.
        userId = AppSession.getUserId(this);
        if (userId.isEmpty()) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Confetti overlay
        confettiContainerDetail = new FrameLayout(this);
        // A full-screen overlay that stays GONE, so it is neither drawn nor receives touches until
        // showConfetti makes it visible.
        confettiContainerDetail.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        confettiContainerDetail.setVisibility(View.GONE);
        confettiView = new ConfettiView(this);
        confettiContainerDetail.addView(confettiView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // android.R.id.content is the activity's content frame. Adding the overlay after
        // setContentView stacks it above the inflated layout.
        ViewGroup rootDetail = findViewById(android.R.id.content);
        if (rootDetail != null) rootDetail.addView(confettiContainerDetail);

        AppDatabase db = AppDatabase.getInstance(this);
        dao = db.assignmentDao();
        attachmentDao = db.attachmentDao();
        // A default of -1 marks a missing extra, so the screen closes instead of querying a
        // nonexistent id.
        assignmentId = getIntent().getIntExtra(EXTRA_ASSIGNMENT_ID, -1);
        if (assignmentId == -1) {
            Toast.makeText(this, "Invalid assignment", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A screen recreated while the camera app was open gets back the photo's target.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_CAMERA_FILE) != null) {
            cameraImageFile = new File(savedInstanceState.getString(STATE_CAMERA_FILE));
            cameraImageUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.assignment_detail);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation icon closes the screen, just as the home menu item does in
        // onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(v -> finish());

        viewPriorityStrip    = findViewById(R.id.viewPriorityStrip);
        tvTitle              = findViewById(R.id.tvTitle);
        tvSubjectBadge       = findViewById(R.id.tvSubjectBadge);
        tvPriorityBadge      = findViewById(R.id.tvPriorityBadge);
        tvStatusBadge        = findViewById(R.id.tvStatusBadge);
        tvDueDate            = findViewById(R.id.tvDueDate);
        tvTeacher            = findViewById(R.id.tvTeacher);
        tvDescription        = findViewById(R.id.tvDescription);
        tvCreated            = findViewById(R.id.tvCreated);
        tvUpdated            = findViewById(R.id.tvUpdated);
        cardTeacher          = findViewById(R.id.cardTeacher);
        cardDescription      = findViewById(R.id.cardDescription);
        cardAttachments      = findViewById(R.id.cardAttachments);
        btnToggleComplete    = findViewById(R.id.btnToggleComplete);
        btnDelete            = findViewById(R.id.btnDelete);
        btnAddAttachmentDetail = findViewById(R.id.btnAddAttachmentDetail);
        recyclerAttachments  = findViewById(R.id.recyclerAttachmentsDetail);
        tvNoAttachments      = findViewById(R.id.tvNoAttachments);

        // Setup RecyclerView
        attachmentAdapter = new AttachmentAdapter(this, attachmentList, this);
        recyclerAttachments.setLayoutManager(new LinearLayoutManager(this));
        recyclerAttachments.setAdapter(attachmentAdapter);
        recyclerAttachments.setHasFixedSize(false);
        // With no item animator, a full refresh replaces the rows without animating them.
        recyclerAttachments.setItemAnimator(null);

        btnToggleComplete.setOnClickListener(v -> toggleComplete());
        btnDelete.setOnClickListener(v -> showDeleteDialog());
        btnAddAttachmentDetail.setOnClickListener(v -> showAttachmentOptions());

        // The assignment must be loaded before any button is pressed, because toggleComplete,
        // share and duplicate all read the assignment field.
        loadAssignment();
        loadAttachments();
    }

    private void loadAssignment() {
        // An id that exists but belongs to another user is treated the same as a missing one, so
        // other users' assignments are never shown.
        assignment = dao.getById(assignmentId);
        if (assignment == null || !userId.equals(assignment.getUserId())) {
            Toast.makeText(this, "Assignment not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bindAssignment();
    }

    /**
     * Copies every field of the loaded assignment into the views. A null priority shows as medium
     * and a null status as pending.
     */
    private void bindAssignment() {
        tvTitle.setText(assignment.getTitle());
        tvSubjectBadge.setText(assignment.getSubject());

        String priority = assignment.getPriority() != null ?
                assignment.getPriority() : "medium";
        tvPriorityBadge.setText(priority.toUpperCase());
        tvPriorityBadge.setBackgroundResource(ColorUtils.getPriorityBg(priority));
        viewPriorityStrip.setBackgroundColor(ColorUtils.getPriorityColor(this, priority));

        String status = assignment.getStatus() != null ?
                assignment.getStatus() : "pending";
        // Underscores become spaces before upper-casing; for example, "in_progress" is shown as
        // "IN PROGRESS".
        tvStatusBadge.setText(status.replace("_", " ").toUpperCase());
        // This tints the background drawable the layout already gave the badge, so the badge must
        // have one.
        tvStatusBadge.getBackground().setTint(ColorUtils.getStatusColor(this, status));

        tvDueDate.setText(DateUtils.toDisplayFormat(assignment.getDueDate()));

        // The teacher card is hidden when the name is null or only whitespace; for example, "  "
        // hides it.
        if (assignment.getTeacherName() != null && !assignment.getTeacherName().trim().isEmpty()) {
            cardTeacher.setVisibility(View.VISIBLE);
            tvTeacher.setText(assignment.getTeacherName());
        } else {
            cardTeacher.setVisibility(View.GONE);
        }

        if (assignment.getDescription() != null && !assignment.getDescription().trim().isEmpty()) {
            cardDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(assignment.getDescription());
        } else {
            cardDescription.setVisibility(View.GONE);
        }

        tvCreated.setText(assignment.getCreatedAt() != null ? DateUtils.toDisplayFormat(assignment.getCreatedAt()) : "-");
        tvUpdated.setText(assignment.getUpdatedAt() != null ? DateUtils.toDisplayFormat(assignment.getUpdatedAt()) : "-");

        // The check ignores case, so "Completed" also switches the button to the mark-pending
        // style.
        boolean completed = "completed".equalsIgnoreCase(status);
        if (completed) {
            btnToggleComplete.setText(R.string.action_mark_pending);
            btnToggleComplete.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.priority_medium));
            btnToggleComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_undo, 0, 0, 0);
        } else {
            btnToggleComplete.setText(R.string.action_mark_complete);
            btnToggleComplete.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.priority_low));
            btnToggleComplete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle, 0, 0, 0);
        }
    }

    // ── Attachments ──────────────────────────────────────────
    private void loadAttachments() {
        // The list reloads fully from the database each time, filtered by user and assignment, so
        // a deleted or added row is reflected at once.
        attachmentList.clear();
        attachmentList.addAll(attachmentDao.getByAssignment(userId, assignmentId));
        attachmentAdapter.notifyDataSetChanged();
        // The empty-state label and the list swap visibility, so exactly one of them shows.
        if (attachmentList.isEmpty()) {
            tvNoAttachments.setVisibility(View.VISIBLE);
            recyclerAttachments.setVisibility(View.GONE);
        } else {
            tvNoAttachments.setVisibility(View.GONE);
            recyclerAttachments.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each option closes the dialog before launching its picker. The voice option only shows a
     * toast.
     */
    private void showAttachmentOptions() {
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_attachment_options, null);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(sheetView).create();
        sheetView.findViewById(R.id.optionCamera).setOnClickListener(v -> { dialog.dismiss(); openCamera(); });
        sheetView.findViewById(R.id.optionGallery).setOnClickListener(v -> { dialog.dismiss(); openGallery(); });
        sheetView.findViewById(R.id.optionDocument).setOnClickListener(v -> { dialog.dismiss(); openDocumentPicker(); });
        sheetView.findViewById(R.id.optionVoice).setOnClickListener(v -> {
            dialog.dismiss();
            Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    /**
     * State is saved only once a capture has started. onCreate restores it so the result can still
     * find the photo after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraImageFile != null) {
            outState.putString(STATE_CAMERA_FILE, cameraImageFile.getAbsolutePath());
            outState.putParcelable(STATE_CAMERA_URI, cameraImageUri);
        }
    }

    private void openCamera() {
        try {
            // Photos go to an "attachments" folder in the app's external files directory, which is
            // created on first use.
            File dir = new File(getExternalFilesDir(null), "attachments");
            if (!dir.exists()) dir.mkdirs();
            // The name is built from the current time in yyyyMMdd_HHmmss form plus an IMG_ prefix
            // and a .jpg suffix.
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File f = new File(dir, "IMG_" + ts + ".jpg");
            // The authority is the package name plus ".fileprovider". If the file lies outside the
            // provider's configured paths, getUriForFile throws, and the catch below shows "Camera
            // error". Both fields are set only after the URI is built.
            cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            cameraImageFile = f;
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // The write grant lets the camera app write the photo into the content URI given as
            // EXTRA_OUTPUT.
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, REQ_CAMERA);
        } catch (Exception e) { Toast.makeText(this, "Camera error", Toast.LENGTH_SHORT).show(); }
    }

    private void openGallery() {
        // ACTION_PICK limited to image types opens an image picker.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, REQ_PICK_IMAGE);
    }

    private void openDocumentPicker() {
        // Any MIME type is accepted. CATEGORY_OPENABLE restricts the picker to content that can be
        // opened as a stream, which the copy step needs.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(i, REQ_PICK_DOC);
    }

    @Override
    protected void onActivityResult(int req, int res, @Nullable Intent data) {
        super.onActivityResult(req, res, data);
        // An edit result reloads the assignment, tells the caller its list changed, and never
        // touches attachments. The early return keeps a REQ_EDIT result from falling into the
        // attachment branches.
        if (req == REQ_EDIT && res == RESULT_OK) { loadAssignment(); setResult(RESULT_OK); return; }
        // Cancelled or failed results from any of the picker requests end here without saving
        // anything.
        if (res != RESULT_OK) return;
        try {
            // A picked image is copied into internal storage tagged "img" and stored with its
            // display name. If the copy returns null, no row is written.
            if (req == REQ_PICK_IMAGE && data != null && data.getData() != null) {
                Uri uri = data.getData();
                String name = FileUtils.getFileName(this, uri);
                File file = FileUtils.copyUriToInternal(this, uri, "img");
                if (file != null) saveAttachment(file, "image", name);
            } else if (req == REQ_PICK_DOC && data != null && data.getData() != null) {
                Uri uri = data.getData();
                String name = FileUtils.getFileName(this, uri);
                // The detected type serves both as the copy tag and as the file type stored on the
                // row, which the viewer later uses to pick an icon and a MIME type.
                String type = FileUtils.detectType(this, uri);
                File file = FileUtils.copyUriToInternal(this, uri, type);
                if (file != null) saveAttachment(file, type, name);
            } else if (req == REQ_CAMERA && cameraImageUri != null && cameraImageFile != null) {
                // The content URI path is not a file system path; use the file the camera wrote to
                // The stored name comes from the current time, not from the file the camera wrote,
                // so the two timestamps can differ.
                saveAttachment(cameraImageFile, "image", "IMG_" + System.currentTimeMillis() + ".jpg");
            }
        } catch (Exception e) {
            // Any exception from copying or inserting is shown as a toast with its message instead
            // of escaping the callback.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds and inserts one attachment row. A null display name falls back to the file's own
     * name. Only an insert id above zero shows the toast and reloads the list.
     */
    private void saveAttachment(File file, String type, String name) {
        AppDatabase.Attachment a = new AppDatabase.Attachment();
        a.setUserId(userId);
        a.setAssignmentId(assignmentId);
        a.setFilePath(file.getAbsolutePath());
        a.setFileType(type);
        a.setFileName(name != null ? name : file.getName());
        if (attachmentDao.insert(a) > 0) {
            Toast.makeText(this, R.string.attachment_added, Toast.LENGTH_SHORT).show();
            loadAttachments();
        }
    }

    @Override
    public void onAttachmentClick(AppDatabase.Attachment attachment) {
        Intent i = new Intent(this, AttachmentViewActivity.class);
        i.putExtra(AttachmentViewActivity.EXTRA_FILE_PATH, attachment.getFilePath());
        i.putExtra(AttachmentViewActivity.EXTRA_FILE_TYPE, attachment.getFileType());
        i.putExtra(AttachmentViewActivity.EXTRA_FILE_NAME, attachment.getFileName());
        startActivity(i);
    }

    @Override
    public void onAttachmentDelete(AppDatabase.Attachment attachment) {
        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_delete, null);
        androidx.appcompat.app.AlertDialog d = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(dv).create();
        dv.findViewById(R.id.btnCancel).setOnClickListener(v -> d.dismiss());
        dv.findViewById(R.id.btnDelete).setOnClickListener(v -> {
            FileUtils.deleteFile(attachment.getFilePath());
            attachmentDao.deleteById(attachment.getId());
            loadAttachments();
            Toast.makeText(this, R.string.attachment_deleted, Toast.LENGTH_SHORT).show();
            d.dismiss();
        });
        d.show();
    }

    // ── Actions ───────────────────────────────────────────────
    private void toggleComplete() {
        // Only "completed", in any case, flips to "pending". Every other status, including null
        // and in-progress, becomes "completed". The whole assignment is then written back with
        // update.
        String newStatus = "completed".equalsIgnoreCase(assignment.getStatus()) ?
                "pending" : "completed";
        assignment.setStatus(newStatus);
        dao.update(assignment);

        boolean nowCompleted = "completed".equalsIgnoreCase(newStatus);
        // Completing cancels the reminders and plays confetti; returning to pending schedules them
        // again from the updated assignment.
        if (nowCompleted) {
            // Cancel reminders — task is done
            ReminderScheduler.cancelReminders(this, assignment.getId());
            showConfetti();
            Toast.makeText(this, getString(R.string.task_completed_msg), Toast.LENGTH_SHORT).show();
        } else {
            // Reschedule reminders — task back to pending
            ReminderScheduler.scheduleReminders(this, assignment);
            Toast.makeText(this, "Marked as pending", Toast.LENGTH_SHORT).show();
        }
        // Rebinding after the update keeps the status badge and button in step with the stored
        // status.
        bindAssignment();
        setResult(RESULT_OK);
    }

    /**
     * On confirm the steps run in order: cancel reminders, delete the files, delete the attachment
     * rows, delete the assignment, then close with RESULT_OK.
     */
    private void showDeleteDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_delete, null);
        androidx.appcompat.app.AlertDialog d = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(v).create();
        v.findViewById(R.id.btnCancel).setOnClickListener(vv -> d.dismiss());
        v.findViewById(R.id.btnDelete).setOnClickListener(vv -> {
            // Cancel scheduled reminders before deleting
            ReminderScheduler.cancelReminders(this, assignmentId);
            // Delete attachments files
            List<AppDatabase.Attachment> atts = attachmentDao.getByAssignment(userId, assignmentId);
            for (AppDatabase.Attachment a : atts) FileUtils.deleteFile(a.getFilePath());
            attachmentDao.deleteByAssignment(userId, assignmentId);
            dao.deleteById(assignmentId);
            Toast.makeText(this, R.string.deleted_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            d.dismiss();
            finish();
        });
        d.show();
    }

    /**
     * Builds a plain-text summary with the title between asterisks. Teacher and description are
     * added only when they are non-null and non-empty. The text is sent through a share chooser.
     */
    private void shareAssignment() {
        String text =
                "*" + assignment.getTitle() + "*\n\n" +
                        "Subject: " + assignment.getSubject() + "\n" +
                        "Due: " + DateUtils.toDisplayFormat(assignment.getDueDate()) + "\n" +
                        "Priority: " + (assignment.getPriority() != null ? assignment.getPriority().toUpperCase() : "MEDIUM") + "\n" +
                        "Status: " + (assignment.getStatus() != null ? assignment.getStatus().toUpperCase() : "PENDING") +
                        (assignment.getTeacherName() != null && !assignment.getTeacherName().isEmpty() ? "\nTeacher: " + assignment.getTeacherName() : "") +
                        (assignment.getDescription() != null && !assignment.getDescription().isEmpty() ? "\n\n" + assignment.getDescription() : "") +
                        "\n\n— Shared via E-Assignments App";
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, assignment.getTitle());
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, getString(R.string.share_via)));
    }

    /**
     * Inserts a new assignment for this user with the same title plus " (Copy)", subject,
     * description, due date, priority and teacher. No attachments are copied, and the screen stays
     * on the original assignment.
     */
    private void duplicateAssignment() {
        AppDatabase.Assignment copy = new AppDatabase.Assignment(
                userId,
                assignment.getTitle() + " (Copy)",
                assignment.getSubject(),
                assignment.getDescription(),
                assignment.getDueDate(),
                assignment.getPriority(),
                assignment.getTeacherName()
        );
        if (dao.insert(copy) > 0) {
            Toast.makeText(this, R.string.duplicated_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
        }
    }

    /**
     * REQ_EDIT makes onActivityResult reload the assignment when the edit screen returns
     * RESULT_OK.
     */
    private void openEdit() {
        Intent i = new Intent(this, EditAssignmentActivity.class);
        i.putExtra(EXTRA_ASSIGNMENT_ID, assignmentId);
        startActivityForResult(i, REQ_EDIT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is handled here as well, closing the screen.
        if (id == android.R.id.home)          { finish(); return true; }
        if (id == R.id.action_edit)           { openEdit(); return true; }
        if (id == R.id.action_share)          { shareAssignment(); return true; }
        if (id == R.id.action_duplicate)      { duplicateAssignment(); return true; }
        if (id == R.id.action_delete)         { showDeleteDialog(); return true; }
        if (id == R.id.action_archive) {
            // Archives the assignment for this user, stamped with the current time in database
            // format, then closes with RESULT_OK.
            dao.archive(assignmentId, userId, DateUtils.toDbFormat(new Date()));
            Toast.makeText(this, R.string.archived_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showConfetti() {
        // Returns early if the overlay was never built, for example when onCreate closed the
        // screen before creating it.
        if (confettiView == null || confettiContainerDetail == null) return;
        confettiContainerDetail.setVisibility(View.VISIBLE);
        confettiView.start();
        // The overlay hides again 3500 ms after it appears. The posted task checks the field again
        // before hiding.
        confettiContainerDetail.postDelayed(() -> {
            if (confettiContainerDetail != null)
                confettiContainerDetail.setVisibility(View.GONE);
        }, 3500);
    }
}
