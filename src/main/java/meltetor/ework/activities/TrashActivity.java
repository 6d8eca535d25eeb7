/*
 * Lists the session user's trashed assignments and offers restore, per-item permanent delete, and
 * empty-all. On creation it first purges items trashed more than 30 days ago, then builds the
 * list. loadTrash refills the trashList read by TrashAdapter and updates the empty state, button
 * and info text. It runs on create, on resume and after each action. Each delete path here calls
 * deleteAttachments before the DAO deletes the assignment rows.
 */
package meltetor.ework.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;
import meltetor.ework.utils.DateUtils;
import meltetor.ework.utils.FileUtils;

public class TrashActivity extends AppCompatActivity {
    private AppDatabase.AssignmentDao dao;
    private AppDatabase.AttachmentDao attachmentDao;
    private Toolbar toolbar;
    private RecyclerView recyclerTrash;
    private LinearLayout layoutEmpty;
    private MaterialButton btnEmptyTrash;
    private TextView tvTrashInfo;
    private TrashAdapter adapter;

    /**
     * The shared list that the adapter reads and the empty-trash dialog iterates over, refilled in
     * place by loadTrash.
     */
    private List<AppDatabase.Assignment> trashList = new ArrayList<>();
    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);

        userId = AppSession.getUserId(this);
        // With no session user id the screen warns the user and closes before any database work.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        AppDatabase db = AppDatabase.getInstance(this);
        dao = db.assignmentDao();
        attachmentDao = db.attachmentDao();

        // Auto-delete items trashed more than 30 days ago
        long thirtyDays = 30L * 24 * 60 * 60 * 1000;
        // Thirty days is 2,592,000,000 ms. An item trashed 31 days ago has trashedAt below cutoff
        // and is purged.
        long cutoff = System.currentTimeMillis() - thirtyDays;
        // Purged before the first load, so expired items never appear. Their attachment files
        // and rows go first, as with Delete forever.
        for (AppDatabase.Assignment old : dao.getTrashed(userId)) {
            // A trashedAt of 0 or less is skipped, so only items with a recorded trash time older
            // than the cutoff get their attachments removed here.
            if (old.getTrashedAt() > 0 && old.getTrashedAt() < cutoff) deleteAttachments(old.getId());
        }
        // The DAO deletes the assignment rows by its own cutoff query after this loop has cleaned
        // up their attachments.
        dao.autoDeleteOldTrash(userId, cutoff);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.trash_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        recyclerTrash = findViewById(R.id.recyclerTrash);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        btnEmptyTrash = findViewById(R.id.btnEmptyTrash);
        tvTrashInfo = findViewById(R.id.tvTrashInfo);

        adapter = new TrashAdapter();
        recyclerTrash.setLayoutManager(new LinearLayoutManager(this));
        recyclerTrash.setAdapter(adapter);

        // Fixed size and no item animations
        recyclerTrash.setHasFixedSize(true);
        recyclerTrash.setItemAnimator(null);

        btnEmptyTrash.setOnClickListener(v -> showEmptyTrashDialog());

        loadTrash();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTrash();
    }

    private void loadTrash() {
        trashList.clear();
        trashList.addAll(dao.getTrashed(userId));
        adapter.notifyDataSetChanged();

        boolean isEmpty = trashList.isEmpty();
        layoutEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerTrash.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        // When the trash is empty the Empty button is disabled and dimmed to 0.4 alpha.
        btnEmptyTrash.setEnabled(!isEmpty);
        btnEmptyTrash.setAlpha(isEmpty ? 0.4f : 1.0f);

        if (isEmpty) {
            tvTrashInfo.setText(R.string.trash_empty);
        } else {
            // For example, three items show "3 items • Auto-delete after 30 days".
            tvTrashInfo.setText(trashList.size() + " items • Auto-delete after 30 days");
        }
    }

    /**
     * The file paths come from the attachment rows, so the files must be deleted before the rows.
     * Deleting the rows first would lose the paths.
     */
    private void deleteAttachments(int assignmentId) {
        for (AppDatabase.Attachment att : attachmentDao.getByAssignment(userId, assignmentId)) {
            FileUtils.deleteFile(att.getFilePath());
        }
        attachmentDao.deleteByAssignment(userId, assignmentId);
    }

    private void showEmptyTrashDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.empty_trash)
                .setMessage(R.string.empty_trash_confirm)
                .setPositiveButton(R.string.delete_forever, (dialogInterface, which) -> {
                    // Walks the list as last loaded, which is the items on screen, and clears
                    // their attachments before emptyTrash removes the assignment rows.
                    for (AppDatabase.Assignment assignment : trashList) {
                        deleteAttachments(assignment.getId());
                    }
                    dao.emptyTrash(userId);
                    Toast.makeText(this, R.string.emptied_success, Toast.LENGTH_SHORT).show();
                    loadTrash();
                })
                .setNegativeButton(R.string.no_cancel, null)
                .show();
    }

    static class TrashViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvInfo, tvDaysLeft;
        Button btnRestore, btnDeleteForever;

        public TrashViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvInfo = itemView.findViewById(R.id.tvInfo);
            tvDaysLeft = itemView.findViewById(R.id.tvDaysLeft);
            btnRestore = itemView.findViewById(R.id.btnRestore);
            btnDeleteForever = itemView.findViewById(R.id.btnDeleteForever);
        }
    }

    private class TrashAdapter extends RecyclerView.Adapter<TrashViewHolder> {
        @Override
        public TrashViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(TrashActivity.this).inflate(R.layout.item_trashed, parent, false);
            return new TrashViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TrashViewHolder holder, int position) {
            AppDatabase.Assignment assignment = trashList.get(position);
            holder.tvTitle.setText(assignment.getTitle());
            holder.tvInfo.setText(assignment.getSubject() + " • " + DateUtils.toDisplayFormat(assignment.getDueDate()));

            long thirtyDays = 30L * 24 * 60 * 60 * 1000;
            long elapsed = System.currentTimeMillis() - assignment.getTrashedAt();

            // Integer division truncates toward zero, and negatives are clamped to 0. After 10.2
            // days in trash, 19.8 days remain and it shows 19. A trashedAt of 0 makes elapsed
            // huge, so it shows 0.
            int daysLeft = (int) ((thirtyDays - elapsed) / (24 * 60 * 60 * 1000));
            if (daysLeft < 0) daysLeft = 0;
            holder.tvDaysLeft.setText(daysLeft + " days left before auto-delete");

            holder.btnRestore.setOnClickListener(v -> {
                // Restores the item with the current time in database format, then reloads so the
                // row leaves the list.
                dao.restoreFromTrash(assignment.getId(), userId, DateUtils.toDbFormat(new Date()));
                Toast.makeText(TrashActivity.this, R.string.restored_success, Toast.LENGTH_SHORT).show();
                loadTrash();
            });

            holder.btnDeleteForever.setOnClickListener(v -> {
                // Attachments go first, then the assignment row, the same order as the purge and
                // empty-all paths.
                deleteAttachments(assignment.getId());
                dao.deleteById(assignment.getId());
                Toast.makeText(TrashActivity.this, R.string.deleted_success, Toast.LENGTH_SHORT).show();
                loadTrash();
            });
        }

        @Override
        public int getItemCount() {
            return trashList.size();
        }
    }
}
