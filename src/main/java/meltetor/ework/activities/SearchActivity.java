/*
 * Shows a live search over the session user's assignments, narrowed by typed text and optional
 * priority, status and subject filters. Each keystroke, each filter-dialog action and each return
 * to the screen calls performSearch. It asks the DAO for matches, refills the results list that
 * SearchAdapter reads, and switches between the list and an empty-state message. Filters are held
 * as strings where "all" means no filter, and any turns "all" into an empty string before the
 * query. Tapping a result opens AssignmentDetailActivity with that assignment's id.
 */
package meltetor.ework.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;
import meltetor.ework.utils.ColorUtils;
import meltetor.ework.utils.DateUtils;

public class SearchActivity extends AppCompatActivity {
    private AppDatabase.AssignmentDao dao;
    private Toolbar toolbar;
    private EditText etSearch;
    private ImageButton btnFilter;
    private TextView tvActiveFilters, tvEmptyText;
    private RecyclerView recyclerResults;
    private LinearLayout layoutEmpty;
    private SearchAdapter adapter;

    /**
     * The one list the adapter reads. performSearch clears and refills it in place, so the adapter
     * never needs a new reference.
     */
    private List<AppDatabase.Assignment> results = new ArrayList<>();

    /**
     * All three filters start as "all", meaning unfiltered. Apply stores priority lowercased
     * ("High" becomes "high") and status lowercased with underscores ("In Progress" becomes
     * "in_progress"). Subject keeps the spinner text unchanged.
     */
    private String filterPriority = "all";
    private String filterStatus = "all";
    private String filterSubject = "all";

    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        userId = AppSession.getUserId(this);
        // Without a session user id the screen closes before the DAO or any view is set up.
        if (TextUtils.isEmpty(userId)) { finish(); return; }

        dao = AppDatabase.getInstance(this).assignmentDao();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.search_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        etSearch = findViewById(R.id.etSearch);
        btnFilter = findViewById(R.id.btnFilter);
        tvActiveFilters = findViewById(R.id.tvActiveFilters);
        recyclerResults = findViewById(R.id.recyclerResults);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        tvEmptyText = findViewById(R.id.tvEmptyText);

        adapter = new SearchAdapter();
        recyclerResults.setLayoutManager(new LinearLayoutManager(this));
        recyclerResults.setAdapter(adapter);

        // Only onTextChanged acts. It reruns the full query on the UI thread for every change,
        // with no delay between keystrokes.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                performSearch();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        btnFilter.setOnClickListener(v -> showFilterDialog());

        etSearch.requestFocus();
        // This first run sets the list or the empty-state text before the user types anything.
        performSearch();
    }

    private void performSearch() {
        // Falls back to an empty query if the EditText has no Editable.
        String query = etSearch.getText() != null ? etSearch.getText().toString() : "";

        results.clear();
        // The query text is passed untrimmed, and each filter passes through any so that "all"
        // reaches the DAO as "".
        results.addAll(dao.searchAssignments(userId, query, any(filterSubject), any(filterStatus), any(filterPriority)));
        adapter.notifyDataSetChanged();
        // The label is refreshed here, so it stays in step after both Reset and Apply.
        updateFilterLabel();

        boolean isEmpty = results.isEmpty();
        layoutEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerResults.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (isEmpty) {
            // A blank query shows the typing hint and anything else shows the no-results text. For
            // example, "  " trims to empty and gives the hint.
            tvEmptyText.setText(query.trim().isEmpty() ? getString(R.string.search_type_hint) : getString(R.string.search_no_results));
        }
    }

    /**
     * Builds a label such as "Filters: Priority: high  Status: in_progress" from priority "high",
     * status "in_progress" and subject "all". The final trim drops the trailing spaces, and the
     * label is hidden when all three filters are "all".
     */
    private void updateFilterLabel() {
        StringBuilder sb = new StringBuilder();
        if (!filterPriority.equalsIgnoreCase("all")) sb.append("Priority: ").append(filterPriority).append("  ");
        if (!filterStatus.equalsIgnoreCase("all")) sb.append("Status: ").append(filterStatus).append("  ");
        if (!filterSubject.equalsIgnoreCase("all")) sb.append("Subject: ").append(filterSubject);
        if (sb.length() > 0) {
            tvActiveFilters.setVisibility(View.VISIBLE);
            tvActiveFilters.setText("Filters: " + sb.toString().trim());
        } else tvActiveFilters.setVisibility(View.GONE);
    }

    /**
     * The dialog is inflated fresh on each open, and each spinner is preselected from the current
     * filter values through indexOf.
     */
    private void showFilterDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_filter, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        Spinner spFilterPriority = dialogView.findViewById(R.id.spFilterPriority);
        Spinner spFilterStatus = dialogView.findViewById(R.id.spFilterStatus);
        Spinner spFilterSubject = dialogView.findViewById(R.id.spFilterSubject);

        String[] priorities = {"All", "Low", "Medium", "High"};
        ArrayAdapter<String> priAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, priorities);
        priAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFilterPriority.setAdapter(priAdapter);
        // The match ignores case, so a stored "high" selects the "High" label.
        spFilterPriority.setSelection(indexOf(priorities, filterPriority));

        String[] statuses = {"All", "Pending", "In Progress", "Completed"};
        ArrayAdapter<String> statAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statuses);
        statAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFilterStatus.setAdapter(statAdapter);
        // Stored status uses underscores ("in_progress"); the labels use spaces
        spFilterStatus.setSelection(indexOf(statuses, filterStatus.replace("_", " ")));

        List<String> subjects = new ArrayList<>();
        subjects.add("All");
        // "All" is put first so index 0 means no filter. If the stored subject is missing from the
        // DAO's list, indexOf falls back to 0, which is "All".
        subjects.addAll(dao.getUniqueSubjects(userId));
        ArrayAdapter<String> subAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, subjects);
        subAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFilterSubject.setAdapter(subAdapter);
        spFilterSubject.setSelection(indexOf(subjects.toArray(new String[0]), filterSubject));

        // Reset clears every filter without reading the spinners, then reruns the search.
        dialogView.findViewById(R.id.btnFilterReset).setOnClickListener(v -> {
            filterPriority = "all"; filterStatus = "all"; filterSubject = "all";
            dialog.dismiss();
            performSearch();
        });

        dialogView.findViewById(R.id.btnFilterApply).setOnClickListener(v -> {
            // Choosing "All" stores "all", which any then maps to the empty string.
            filterPriority = spFilterPriority.getSelectedItem().toString().toLowerCase(Locale.ROOT);
            filterStatus = spFilterStatus.getSelectedItem().toString().toLowerCase(Locale.ROOT).replace(" ", "_");
            // The subject is stored as shown so it matches the DAO's subject text. Choosing "All"
            // stores "All", which any still treats as no filter because its comparison ignores
            // case.
            filterSubject = spFilterSubject.getSelectedItem().toString();
            dialog.dismiss();
            performSearch();
        });

        dialog.show();
    }

    /**
     * "all" goes to the query as '', which it treats as any value.
     */
    private String any(String filter) {
        return filter.equalsIgnoreCase("all") ? "" : filter;
    }

    /**
     * Returns the first entry that matches ignoring case. With no match it returns 0, the "All"
     * entry in every array passed here.
     */
    private int indexOf(String[] arr, String value) {
        for (int i = 0; i < arr.length; i++) if (arr[i].equalsIgnoreCase(value)) return i;
        return 0;
    }

    /**
     * Reruns the search on each return to the screen, so edits made in the detail screen show up
     * in the results.
     */
    @Override
    protected void onResume() { super.onResume(); performSearch(); }

    /**
     * Caches the row's views once so binding does not repeat the findViewById lookups.
     */
    static class SearchViewHolder extends RecyclerView.ViewHolder {
        View viewPriorityStrip;
        TextView tvTitle, tvSubject, tvDueDate, tvStatusBadge;
        public SearchViewHolder(@NonNull View itemView) {
            super(itemView);
            viewPriorityStrip = itemView.findViewById(R.id.viewPriorityStrip);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubject = itemView.findViewById(R.id.tvSubject);
            tvDueDate = itemView.findViewById(R.id.tvDueDate);
            tvStatusBadge = itemView.findViewById(R.id.tvStatusBadge);
        }
    }

    /**
     * Reads the activity's results list directly, so notifyDataSetChanged after each refill is
     * what updates it.
     */
    private class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> {
        @NonNull @Override
        public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_search_result, parent, false);
            return new SearchViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
            AppDatabase.Assignment assignment = results.get(position);
            holder.tvTitle.setText(assignment.getTitle());
            holder.tvSubject.setText(assignment.getSubject());
            holder.tvDueDate.setText("📅 " + DateUtils.toDisplayFormat(assignment.getDueDate()));

            // The strike-through is set or cleared explicitly because recycled rows keep the paint
            // flags from their last binding.
            if ("completed".equalsIgnoreCase(assignment.getStatus())) {
                holder.tvTitle.setPaintFlags(holder.tvTitle.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.tvTitle.setPaintFlags(holder.tvTitle.getPaintFlags() & (~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG));
            }

            // A null priority is coloured as "medium".
            String priority = assignment.getPriority() != null ? assignment.getPriority() : "medium";
            holder.viewPriorityStrip.setBackgroundColor(ColorUtils.getPriorityColor(SearchActivity.this, priority));

            // A null status is shown and coloured as "pending".
            String status = assignment.getStatus() != null ? assignment.getStatus() : "pending";
            // For example, "in_progress" becomes "IN PROGRESS".
            holder.tvStatusBadge.setText(status.replace("_", " ").toUpperCase());
            holder.tvStatusBadge.getBackground().setTint(ColorUtils.getStatusColor(SearchActivity.this, status));

            // The listener is replaced on every bind so it captures this row's assignment, not one
            // from an earlier binding of the recycled view.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(SearchActivity.this, AssignmentDetailActivity.class);
                intent.putExtra(AssignmentDetailActivity.EXTRA_ASSIGNMENT_ID, assignment.getId());
                startActivity(intent);
            });
        }

        @Override public int getItemCount() { return results.size(); }
    }
}
