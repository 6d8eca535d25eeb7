/*
 * Shows the session user's archived assignments and lets each one be moved back. onCreate checks
 * the login, gets the DAO, sets up the toolbar and the RecyclerView, then calls loadArchive.
 * loadArchive refills archiveList from dao.getArchived and switches between the list and the empty
 * view. ArchiveAdapter reads archiveList directly, so the list is refilled before
 * notifyDataSetChanged. The unarchive button writes through the DAO and then calls loadArchive
 * again.
 */
package meltetor.ework.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;
import meltetor.ework.common.BaseActivity;
import meltetor.ework.utils.DateUtils;

/**
 * Lists the user's archived assignments; each row can be moved back to the active list.
 */
public class ArchiveActivity extends BaseActivity {

    /**
     * Stays null when onCreate stops early because nobody is logged in, which is why
     * onRefreshContent checks it.
     */
    private AppDatabase.AssignmentDao dao;
    private RecyclerView recyclerArchive;
    private View layoutEmpty;
    private ArchiveAdapter adapter;

    /**
     * Shared with ArchiveAdapter, which reads it by position; it is cleared and refilled in place
     * and never replaced, so the adapter always sees the current rows.
     */
    private final List<AppDatabase.Assignment> archiveList = new ArrayList<>();
    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        userId = AppSession.getUserId(this);
        // Returns before any view is looked up, so dao, adapter and the views all stay null for
        // this instance.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        dao = AppDatabase.getInstance(this).assignmentDao();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.archive_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        recyclerArchive = findViewById(R.id.recyclerArchive);
        layoutEmpty = findViewById(R.id.layoutEmpty);

        adapter = new ArchiveAdapter();
        recyclerArchive.setLayoutManager(new LinearLayoutManager(this));
        recyclerArchive.setAdapter(adapter);

        loadArchive();
    }

    @Override
    protected void onRefreshContent() {
        // Skips the reload when onCreate ended early, but still stops the refresh either way.
        if (dao != null) loadArchive();
        stopRefreshing();
    }

    @Override
    protected void highlightCurrentTab() {
        // ArchiveActivity is a sub-screen, not a main tab.
    }

    /**
     * Replaces the whole list and redraws every row, rather than changing single rows.
     */
    private void loadArchive() {
        archiveList.clear();
        archiveList.addAll(dao.getArchived(userId));
        adapter.notifyDataSetChanged();

        // Exactly one of the empty view and the list is visible: no archived rows shows
        // layoutEmpty and hides the list.
        boolean isEmpty = archiveList.isEmpty();
        layoutEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerArchive.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Holds the title, subject, due date and unarchive button views of one item_archived row.
     */
    static class ArchiveViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSubject, tvDueDate;
        Button btnUnarchive;

        ArchiveViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubject = itemView.findViewById(R.id.tvSubject);
            tvDueDate = itemView.findViewById(R.id.tvDueDate);
            btnUnarchive = itemView.findViewById(R.id.btnUnarchive);
        }
    }

    private class ArchiveAdapter extends RecyclerView.Adapter<ArchiveViewHolder> {
        @NonNull
        @Override
        public ArchiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ArchiveActivity.this)
                    .inflate(R.layout.item_archived, parent, false);
            return new ArchiveViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ArchiveViewHolder holder, int position) {
            // Position indexes archiveList directly, so the list must not change between
            // notifyDataSetChanged and the bind.
            AppDatabase.Assignment assignment = archiveList.get(position);
            holder.tvTitle.setText(assignment.getTitle());
            holder.tvSubject.setText(assignment.getSubject());
            holder.tvDueDate.setText(DateUtils.toDisplayFormat(assignment.getDueDate()));

            // The listener is set again on every bind and captures this row's assignment. It
            // passes the row id, the session user id and the current time in DateUtils.toDbFormat,
            // then reloads from the DAO so the list shows the stored state.
            holder.btnUnarchive.setOnClickListener(v -> {
                dao.unarchive(assignment.getId(), userId, DateUtils.toDbFormat(new Date()));
                Toast.makeText(ArchiveActivity.this, R.string.unarchived_success, Toast.LENGTH_SHORT).show();
                loadArchive();
            });
        }

        @Override
        public int getItemCount() {
            return archiveList.size();
        }
    }
}
