/*
 * Shows the signed-in user's assignments in a list with filter tabs, live text search, counters
 * and swipe actions, and lets the user pick several assignments to trash together or send to saved
 * recipients. loadAssignments puts the DAO's getAllActive result for the user into allAssignments,
 * and updateStats counts it. applyFilterAndSearch then narrows it by the current tab and query
 * into displayAssignments, which the adapter shows. A long press starts a selection mode: its flag
 * and id set are read live by the adapter through a SelectionProvider, and it blocks swipes and
 * opening details until it ends. Sending goes through a recipient picker, a license sync and
 * verification, and only then the upload. The inner SendSelectionAdapter lists groups before
 * recipients and expands chosen groups into a deduplicated set of user ids.
 */
package meltetor.ework.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import meltetor.ework.R;
import meltetor.ework.activities.AddAssignmentActivity;
import meltetor.ework.activities.ArchiveActivity;
import meltetor.ework.activities.AssignmentDetailActivity;
import meltetor.ework.activities.SendRecipientsActivity;
import meltetor.ework.activities.TrashActivity;
import meltetor.ework.adapters.AssignmentAdapter;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;
import meltetor.ework.common.InboxSyncer;
import meltetor.ework.common.LicenseActivity;
import meltetor.ework.common.LicenseCache;
import meltetor.ework.common.LicenseManager;
import meltetor.ework.common.LicenseSyncHelper;
import meltetor.ework.common.SendApiClient;
import meltetor.ework.utils.ConfettiView;
import meltetor.ework.utils.NetworkUtils;
import meltetor.ework.utils.SwipeCallback;

/**
 * Serves as the row adapter's click listener, so taps, long presses and status toggles coming from
 * list rows arrive in onItemClick, onItemLongClick and onStatusToggle below.
 */
public class HomeFragment extends Fragment implements AssignmentAdapter.OnItemClickListener {

    /**
     * Request codes for the add and detail screens; onActivityResult reloads the list when either
     * one returns, whatever its result code.
     */
    private static final int REQ_ADD    = 100;
    private static final int REQ_DETAIL = 101;

    /**
     * These values equal the tab positions in tabFilter, because onTabSelected stores
     * tab.getPosition() straight into currentFilter; reordering the tabs changes which filter each
     * tab applies.
     */
    private static final int FILTER_ALL       = 0;
    private static final int FILTER_PENDING   = 1;
    private static final int FILTER_COMPLETED = 2;
    private static final int FILTER_OVERDUE   = 3;

    private RecyclerView        recyclerView;
    private AppDatabase.AssignmentDao dao;
    private AssignmentAdapter   adapter;
    private LinearLayout        layoutEmpty, layoutSearchBar;
    private TextView            tvTotal, tvPending, tvCompleted;
    private TextView            tvEmptyTitle, tvEmptySubtitle;
    private FloatingActionButton fabAdd, fabSend, fabTrash;
    private Toolbar             toolbar;
    private EditText            etSearch;
    private ImageView           ivClearSearch, ivEmptyIcon;
    private TabLayout           tabFilter;
    private FrameLayout         confettiContainer;
    private ConfettiView        confettiView;
    private TextView            tvSelectionCount;

    /**
     * allAssignments holds the last list read from the DAO for this user; displayAssignments is
     * the filtered and searched subset given to the adapter, and each filter pass replaces it with
     * a new list instead of editing it.
     */
    private List<AppDatabase.Assignment> allAssignments     = new ArrayList<>();
    private List<AppDatabase.Assignment> displayAssignments = new ArrayList<>();

    /**
     * Starts on the pending tab, which matches the tab that onCreateView selects.
     */
    private int     currentFilter  = FILTER_PENDING;
    private String  currentQuery   = "";
    private boolean isSearchVisible = false;
    private String  userId = "";

    // ── Multi-select ──────────────────────────────────────────────────────────
    private boolean isSelectionMode = false;
    /**
     * Ids of the chosen assignments, meaningful only while isSelectionMode is true; both entering
     * and leaving selection clear it, so a new selection never inherits old ids.
     */
    private final Set<Integer> selectedAssignmentIds = new HashSet<>();

    /**
     * Inflates the layout, binds the views, then wires the buttons, list, swipes, search and back
     * handling before the first load.
     */
    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        userId = AppSession.getUserId(requireContext());
        // Without a user id, the bare layout is returned and nothing below is wired up; later
        // loadAssignments calls stop at their own empty-id check.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(getContext(), "Please login first", Toast.LENGTH_SHORT).show();
            return view;
        }

        toolbar           = view.findViewById(R.id.toolbar);
        layoutSearchBar   = view.findViewById(R.id.layoutSearchBar);
        recyclerView      = view.findViewById(R.id.recyclerView);
        layoutEmpty       = view.findViewById(R.id.layoutEmpty);
        etSearch          = view.findViewById(R.id.etSearch);
        ivClearSearch     = view.findViewById(R.id.ivClearSearch);
        tvTotal           = view.findViewById(R.id.tvTotalCount);
        tvPending         = view.findViewById(R.id.tvPendingCount);
        tvCompleted       = view.findViewById(R.id.tvCompletedCount);
        ivEmptyIcon       = view.findViewById(R.id.ivEmptyIcon);
        tvEmptyTitle      = view.findViewById(R.id.tvEmptyTitle);
        tvEmptySubtitle   = view.findViewById(R.id.tvEmptySubtitle);
        tabFilter         = view.findViewById(R.id.tabFilter);
        confettiContainer = view.findViewById(R.id.confettiContainer);
        fabAdd            = view.findViewById(R.id.fabAdd);
        fabSend           = view.findViewById(R.id.fabSend);
        tvSelectionCount  = view.findViewById(R.id.tvSelectionCount);

        fabTrash = view.findViewById(R.id.fabTrash);
        // The floating buttons are optional in the layout, so each listener is attached only when
        // its view exists.
        if (fabTrash != null) {
            fabTrash.setOnClickListener(v -> handleTrashClick());
        }

        setupToolbar();

        if (fabAdd != null) fabAdd.setOnClickListener(v -> openAddAssignment());
        if (fabSend != null) fabSend.setOnClickListener(v -> handleSendClick());

        // The confetti view fills its container once; showConfetti later shows and hides the
        // container instead of adding or removing this view.
        if (confettiContainer != null) {
            confettiView = new ConfettiView(requireContext());
            confettiContainer.addView(confettiView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        dao = AppDatabase.getInstance(requireContext()).assignmentDao();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with the same list object as displayAssignments, but each later
        // filter pass hands its new list over through updateList.
        adapter = new AssignmentAdapter(requireContext(), displayAssignments, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // With no item animator, rows are redrawn without change animations whenever
        // notifyDataSetChanged runs after a selection change.
        recyclerView.setItemAnimator(null);

        // ── Tell adapter how to check selection state ─────────────────────────
        adapter.setSelectionProvider(new AssignmentAdapter.SelectionProvider() {
            @Override public boolean isSelectionMode() { return isSelectionMode; }
            @Override public boolean isSelected(int id) { return selectedAssignmentIds.contains(id); }
        });

        // The tab listener is registered before the pending tab is selected, so that selection
        // runs through onTabSelected and stores the filter value.
        setupFilterTabs();
        if (tabFilter != null && tabFilter.getTabAt(FILTER_PENDING) != null) {
            tabFilter.getTabAt(FILTER_PENDING).select();
        }

        // A right swipe flips completed and pending, and a left swipe asks before trashing. Both
        // are ignored in selection mode, and both are skipped when the adapter returns no item for
        // the swiped position.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeCallback(requireContext(),
                new SwipeCallback.SwipeListener() {
                    @Override
                    public void onSwipeRight(int position) {
                        if (isSelectionMode) return;
                        AppDatabase.Assignment a = adapter.getItemAt(position);
                        if (a != null) onStatusToggle(a);
                    }
                    @Override
                    public void onSwipeLeft(int position) {
                        if (isSelectionMode) return;
                        AppDatabase.Assignment a = adapter.getItemAt(position);
                        if (a != null) moveToTrash(a);
                    }
                }));
        touchHelper.attachToRecyclerView(recyclerView);

        // loadAssignments runs last because it needs the DAO, the adapter and the filter state,
        // all set up above.
        setupSearch();
        setupBackPress();
        loadAssignments();
        return view;
    }

    /**
     * The callback is bound to the view's lifecycle. In selection mode, back only leaves
     * selection. Otherwise the callback disables itself and dispatches back again, so the
     * activity's own handling runs instead of landing here a second time.
     */
    private void setupBackPress() {
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (isSelectionMode) {
                            exitSelectionMode();
                        } else {
                            setEnabled(false);
                            requireActivity().onBackPressed();
                        }
                    }
                });
    }

    /**
     * The menu opens the search bar, the archive or the trash; returning false leaves any other
     * item to default handling.
     */
    private void setupToolbar() {
        if (toolbar == null) return;
        toolbar.inflateMenu(R.menu.menu_home);
        toolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if      (id == R.id.action_search)  { toggleSearchBar();  return true; }
            else if (id == R.id.action_archive)  { openArchive();      return true; }
            else if (id == R.id.action_trash)    { openTrash();        return true; }
            return false;
        });
    }

    /**
     * Flips the search bar. Showing it focuses the field and asks for the keyboard. Hiding it
     * clears the text and the query, filters again so the whole tab list returns, and hides the
     * keyboard.
     */
    private void toggleSearchBar() {
        isSearchVisible = !isSearchVisible;
        if (isSearchVisible) {
            layoutSearchBar.setVisibility(View.VISIBLE);
            layoutSearchBar.startAnimation(
                    AnimationUtils.loadAnimation(requireContext(), R.anim.fade_in));
            etSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
        } else {
            layoutSearchBar.setVisibility(View.GONE);
            etSearch.setText("");
            currentQuery = "";
            ivClearSearch.setVisibility(View.GONE);
            applyFilterAndSearch();
            InputMethodManager imm = (InputMethodManager)
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    /**
     * Each text change runs the filter at once, so results update on every keystroke; the clear
     * icon is visible only while the query is non-empty.
     */
    private void setupSearch() {
        if (etSearch == null) return;
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentQuery = s.toString();
                applyFilterAndSearch();
                if (ivClearSearch != null)
                    ivClearSearch.setVisibility(currentQuery.isEmpty() ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        if (ivClearSearch != null) {
            // Clearing sets currentQuery and filters again directly, so the list is reset together
            // with the field.
            ivClearSearch.setOnClickListener(v -> {
                etSearch.setText("");
                currentQuery = "";
                ivClearSearch.setVisibility(View.GONE);
                applyFilterAndSearch();
            });
        }

        // The keyboard's search action only hides the keyboard, since results are already current;
        // returning true consumes the action.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager)
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        });
    }

    // ============================================================
    // Navigation helpers
    // ============================================================
    private void openAddAssignment() {
        // Pressing add during selection only leaves selection mode and does not open the add
        // screen.
        if (isSelectionMode) { exitSelectionMode(); return; }
        startActivityForResult(new Intent(getActivity(), AddAssignmentActivity.class), REQ_ADD);
    }

    private void openArchive() {
        startActivity(new Intent(getActivity(), ArchiveActivity.class));
    }

    private void openTrash() {
        startActivity(new Intent(getActivity(), TrashActivity.class));
    }

    // ============================================================
    // Filter tabs
    // ============================================================
    private void setupFilterTabs() {
        // Switching tabs stores the position as the filter and filters again while keeping the
        // current query; reselecting or leaving a tab does nothing.
        if (tabFilter == null) return;
        tabFilter.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                currentFilter = tab.getPosition();
                applyFilterAndSearch();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    // ============================================================
    // Load / reload
    // ============================================================
    @Override
    public void onResume() {
        super.onResume();
        // The user id is read again on every resume, so a session change is picked up before the
        // reload. The reload is skipped during selection mode so the chosen rows stay as they are.
        userId = AppSession.getUserId(requireContext());
        // ── Only reload if not in selection mode ──
        if (!isSelectionMode) {
            loadAssignments();
        }
        // The inbox sync runs on every resume; its callback reloads on the UI thread only when new
        // items arrived and the fragment still has an activity, and errors are ignored.
        InboxSyncer.syncNow(requireContext(), new InboxSyncer.SyncListener() {
            @Override
            public void onComplete(int newCount) {
                if (newCount > 0 && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> loadAssignments());
                }
            }
            @Override public void onError(String message) { }
        });
    }

    /**
     * Selection mode never outlives leaving the screen, so the reload in onResume is not skipped
     * when the user comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Exit selection if user navigates away
        if (isSelectionMode) exitSelectionMode();
    }

    /**
     * Reads the user's active assignments, refreshes the counters and the visible list, then drops
     * any selected ids whose assignment is no longer loaded; if none remain, selection mode ends.
     * Any exception is printed and swallowed.
     */
    public void loadAssignments() {
        try {
            if (TextUtils.isEmpty(userId)) return;

            allAssignments = dao.getAllActive(userId);
            updateStats();
            applyFilterAndSearch();

            // Clean up selection: remove IDs that no longer exist
            if (isSelectionMode) {
                // Example: a selection of {4, 7} where only id 7 is still loaded becomes {7}, the
                // label shows 1 selected, and the rows repaint.
                selectedAssignmentIds.removeIf(id -> {
                    for (AppDatabase.Assignment a : allAssignments) {
                        if (a.getId() == id) return false;
                    }
                    return true;
                });
                if (selectedAssignmentIds.isEmpty()) {
                    exitSelectionMode();
                } else {
                    updateSelectionUI();
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds a new list. The tab filter is applied first. Then, if the trimmed query is non-empty,
     * an item is kept when its title, subject, description or teacher name contains the query,
     * ignoring case; a null field never matches. Example: " Math " becomes "math" and keeps an
     * item whose subject is Mathematics.
     */
    private void applyFilterAndSearch() {
        List<AppDatabase.Assignment> filtered = new ArrayList<>();
        String lowerQuery = currentQuery != null ? currentQuery.toLowerCase().trim() : "";
        boolean hasQuery  = !lowerQuery.isEmpty();

        for (AppDatabase.Assignment a : allAssignments) {
            if (!passesFilter(a)) continue;
            if (!hasQuery) { filtered.add(a); continue; }

            boolean match = (a.getTitle()       != null && a.getTitle().toLowerCase().contains(lowerQuery))
                    || (a.getSubject()     != null && a.getSubject().toLowerCase().contains(lowerQuery))
                    || (a.getDescription() != null && a.getDescription().toLowerCase().contains(lowerQuery))
                    || (a.getTeacherName() != null && a.getTeacherName().toLowerCase().contains(lowerQuery));
            if (match) filtered.add(a);
        }
        // The field is replaced before updateEmptyState reads it, so the empty view matches this
        // pass.
        displayAssignments = filtered;
        adapter.updateList(displayAssignments);
        updateEmptyState();
    }

    /**
     * The buckets do not overlap: pending means neither completed nor overdue, and overdue means
     * not completed but past due. Any status other than completed, in any letter case, counts as
     * not completed. FILTER_ALL and any unknown value fall to the default case and keep
     * everything.
     */
    private boolean passesFilter(AppDatabase.Assignment a) {
        boolean completed = "completed".equalsIgnoreCase(a.getStatus());
        boolean overdue   = isOverdue(a);
        switch (currentFilter) {
            case FILTER_PENDING:   return !completed && !overdue;
            case FILTER_COMPLETED: return completed;
            case FILTER_OVERDUE:   return !completed && overdue;
            default:               return true;
        }
    }

    /**
     * A completed item is never overdue. The due date must parse as year-month-day hour:minute in
     * the default locale; a missing or unparseable value counts as not overdue, so the item lands
     * in pending. Otherwise the item is overdue once that minute is earlier than now.
     */
    private boolean isOverdue(AppDatabase.Assignment a) {
        if ("completed".equalsIgnoreCase(a.getStatus())) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            java.util.Date due   = sdf.parse(a.getDueDate());
            return due != null && due.before(new java.util.Date());
        } catch (Exception e) { return false; }
    }

    /**
     * Counts over all loaded assignments, whatever the tab or search. Overdue items add to the
     * total only, so the total can exceed pending plus completed: 5 items with 2 completed and 1
     * overdue show 5, 2 and 2.
     */
    private void updateStats() {
        int total = allAssignments.size(), pending = 0, completed = 0;
        for (AppDatabase.Assignment a : allAssignments) {
            if ("completed".equalsIgnoreCase(a.getStatus())) completed++;
            else if (!isOverdue(a)) pending++;
        }
        tvTotal.setText(String.valueOf(total));
        tvPending.setText(String.valueOf(pending));
        tvCompleted.setText(String.valueOf(completed));
    }

    /**
     * Shows either the list or the empty layout. The tab decides the message, and only the all tab
     * tells an empty search result apart from having no assignments; the other tabs show their own
     * message even when a query is active.
     */
    private void updateEmptyState() {
        boolean isEmpty = displayAssignments.isEmpty();
        layoutEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (!isEmpty) return;

        switch (currentFilter) {
            case FILTER_PENDING:
                ivEmptyIcon.setImageResource(R.drawable.ic_check_circle);
                ivEmptyIcon.setImageTintList(android.content.res.ColorStateList.valueOf(
                        getResources().getColor(R.color.success, null)));
                tvEmptyTitle.setText("No pending assignments");
                tvEmptySubtitle.setText("You're all caught up! Great work.");
                break;
            case FILTER_COMPLETED:
                ivEmptyIcon.setImageResource(R.drawable.ic_target);
                ivEmptyIcon.setImageTintList(android.content.res.ColorStateList.valueOf(
                        getResources().getColor(R.color.primary, null)));
                tvEmptyTitle.setText("Nothing completed yet");
                tvEmptySubtitle.setText("Mark assignments as done to see them here.");
                break;
            case FILTER_OVERDUE:
                ivEmptyIcon.setImageResource(R.drawable.ic_thumb_up);
                ivEmptyIcon.setImageTintList(android.content.res.ColorStateList.valueOf(
                        getResources().getColor(R.color.success, null)));
                tvEmptyTitle.setText("No overdue assignments");
                tvEmptySubtitle.setText("You're on track! Keep it up.");
                break;
            default:
                if (!currentQuery.isEmpty()) {
                    ivEmptyIcon.setImageResource(R.drawable.ic_search_off);
                    ivEmptyIcon.setImageTintList(android.content.res.ColorStateList.valueOf(
                            getResources().getColor(R.color.primary, null)));
                    tvEmptyTitle.setText("No results found");
                    tvEmptySubtitle.setText("Try different keywords.");
                } else {
                    ivEmptyIcon.setImageResource(R.drawable.ic_empty_assignments);
                    ivEmptyIcon.setImageTintList(android.content.res.ColorStateList.valueOf(
                            getResources().getColor(R.color.primary, null)));
                    tvEmptyTitle.setText(R.string.empty_home_title);
                    tvEmptySubtitle.setText(R.string.empty_home_subtitle);
                }
                break;
        }
        // The fade runs every time a pass ends empty, including each keystroke that still finds
        // nothing.
        layoutEmpty.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fade_in));
    }

    /**
     * Shows the container, starts the animation and hides the container after 3500 ms; the delayed
     * hide checks the field again before using it.
     */
    private void showConfetti() {
        if (confettiView == null) return;
        confettiContainer.setVisibility(View.VISIBLE);
        confettiView.start();
        confettiContainer.postDelayed(() -> {
            if (confettiContainer != null) confettiContainer.setVisibility(View.GONE);
        }, 3500);
    }

    // ============================================================
    // Multi-Select Mode
    // ============================================================
    private void enterSelectionMode(int firstId) {
        // Selection starts with the long-pressed assignment. The send and trash buttons replace
        // the add button, and the toolbar title changes, until exitSelectionMode reverses all of
        // it.
        isSelectionMode = true;
        selectedAssignmentIds.clear();
        selectedAssignmentIds.add(firstId);

        if (fabSend   != null) fabSend.setVisibility(View.VISIBLE);
        if (fabTrash  != null) fabTrash.setVisibility(View.VISIBLE);
        if (fabAdd    != null) fabAdd.setVisibility(View.GONE);

        if (tvSelectionCount != null) {
            tvSelectionCount.setVisibility(View.VISIBLE);
        }

        if (toolbar != null) toolbar.setTitle("Select Assignments");

        updateSelectionUI();
        adapter.notifyDataSetChanged();
    }

    /**
     * Reverses enterSelectionMode; the full repaint clears the checked rows because the provider
     * now reports that selection mode is off.
     */
    private void exitSelectionMode() {
        isSelectionMode = false;
        selectedAssignmentIds.clear();

        if (fabSend   != null) fabSend.setVisibility(View.GONE);
        if (fabTrash  != null) fabTrash.setVisibility(View.GONE);
        if (fabAdd    != null) fabAdd.setVisibility(View.VISIBLE);

        if (tvSelectionCount != null) {
            tvSelectionCount.setVisibility(View.GONE);
        }

        if (toolbar != null) toolbar.setTitle("Assignments");
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation before a bulk move to trash. The count shown is taken before the
     * dialog opens, and the work happens only on the positive button.
     */
    private void handleTrashClick() {
        if (selectedAssignmentIds.isEmpty()) {
            Toast.makeText(getContext(), "No assignments selected", Toast.LENGTH_SHORT).show();
            return;
        }
        int count = selectedAssignmentIds.size();
        new AlertDialog.Builder(requireContext())
                .setTitle("Move to Trash")
                .setMessage("Move " + count + " assignment(s) to trash?\n\nYou can restore them within 30 days.")
                .setPositiveButton("Move to Trash", (d, w) -> performTrash())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Uses one timestamp, as epoch milliseconds and as formatted text, for every item in the
     * batch. The ids are copied into a list first, and each DAO call has its own try so one
     * failure does not stop the rest; the toast counts only successful moves, so 3 chosen with 1
     * failure shows 2.
     */
    private void performTrash() {
        long now = System.currentTimeMillis();
        String nowFormatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()).format(new Date());
        int moved = 0;
        List<Integer> ids = new ArrayList<>(selectedAssignmentIds);
        for (int id : ids) {
            try {
                dao.moveToTrash(id, userId, now, nowFormatted);
                moved++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Selection ends before the reload, so loadAssignments skips its selection cleanup.
        exitSelectionMode();
        Toast.makeText(getContext(), "🗑️ " + moved + " assignment(s) moved to trash",
                Toast.LENGTH_SHORT).show();
        loadAssignments();
    }

    /**
     * Adds or removes one id; removing the last id ends selection mode instead of leaving an empty
     * selection.
     */
    private void toggleSelection(int assignmentId) {
        boolean isSelected = selectedAssignmentIds.contains(assignmentId);
        if (isSelected) {
            selectedAssignmentIds.remove(assignmentId);
        } else {
            selectedAssignmentIds.add(assignmentId);
        }
        if (selectedAssignmentIds.isEmpty()) {
            exitSelectionMode();
            return;
        }
        updateSelectionUI();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the count label changes here; the rows' checked states repaint through the adapter's
     * provider.
     */
    private void updateSelectionUI() {
        if (tvSelectionCount != null) {
            tvSelectionCount.setText(selectedAssignmentIds.size() + " selected");
        }
    }

    // ============================================================
    // Send to Recipients
    // ============================================================
    private void handleSendClick() {
        // An empty selection stops here. Otherwise the recipient count is read off the main
        // thread, and a dialog on the UI thread either asks the user to add recipients when the
        // count is zero or opens the send picker.
        if (selectedAssignmentIds.isEmpty()) {
            Toast.makeText(getContext(), "No assignments selected", Toast.LENGTH_SHORT).show();
            return;
        }
        // ── Query recipient count on a background thread ──────────────────────
        new Thread(() -> {
            AppDatabase db      = AppDatabase.getInstance(requireContext());
            int recipientCount  = db.savedRecipientDao().countForOwner(userId);
            // The UI step is skipped when the fragment has no activity by the time the query
            // finishes.
            if (getActivity() == null) return;
            requireActivity().runOnUiThread(() -> {
                if (recipientCount == 0) {
                    new AlertDialog.Builder(requireContext())
                            .setTitle("No Recipients")
                            .setMessage("You haven't added any recipients yet.\n\nAdd recipients first to send assignments.")
                            .setPositiveButton("Add Recipients", (d, w) -> openRecipientsActivity())
                            .setNegativeButton("Cancel", null)
                            .show();
                } else {
                    openSendDialog();
                }
            });
        }).start();
    }

    private void openRecipientsActivity() {
        startActivity(new Intent(getActivity(), SendRecipientsActivity.class));
    }

    /**
     * Loads the saved recipients and groups off the main thread, then builds a searchable picker
     * dialog on the UI thread. An owner with neither gets a toast and no dialog.
     */
    private void openSendDialog() {
        // ── Load recipients and groups on a background thread ─────────────────
        new Thread(() -> {
            AppDatabase db = AppDatabase.getInstance(requireContext());
            List<AppDatabase.SavedRecipient> allRecipients =
                    db.savedRecipientDao().getAllForOwner(userId);
            List<AppDatabase.RecipientGroup> allGroups =
                    db.recipientGroupDao().getAllGroups(userId);

            if (getActivity() == null) return;
            requireActivity().runOnUiThread(() -> {
                if (allGroups.isEmpty() && allRecipients.isEmpty()) {
                    Toast.makeText(getContext(), "No recipients or groups", Toast.LENGTH_SHORT).show();
                    return;
                }

                View dialogView = LayoutInflater.from(requireContext())
                        .inflate(R.layout.dialog_send_selection, null);

                RecyclerView recyclerSendList = dialogView.findViewById(R.id.recyclerSendList);
                TextView tvDialogHint        = dialogView.findViewById(R.id.tvDialogHint);
                EditText etSearchSend        = dialogView.findViewById(R.id.etSearchSend);
                ImageButton btnClearSearch   = dialogView.findViewById(R.id.btnClearSearch);
                LinearLayout layoutNoResults = dialogView.findViewById(R.id.layoutNoResults);

                tvDialogHint.setText("Send " + selectedAssignmentIds.size()
                        + " assignment(s) — tap to select");

                recyclerSendList.setLayoutManager(new LinearLayoutManager(requireContext()));
                // The picker adapter receives the dialog's no-results view and list, so its filter
                // can switch between them.
                SendSelectionAdapter selAdapter = new SendSelectionAdapter(
                        allGroups, allRecipients, db, layoutNoResults, recyclerSendList);
                recyclerSendList.setAdapter(selAdapter);

                // Typing filters groups and recipients live. Selections are kept by id, so rows
                // hidden by the filter stay selected.
                etSearchSend.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String q = s.toString();
                        selAdapter.filter(q);
                        btnClearSearch.setVisibility(TextUtils.isEmpty(q) ? View.GONE : View.VISIBLE);
                    }
                    @Override public void afterTextChanged(Editable s) {}
                });
                btnClearSearch.setOnClickListener(v -> {
                    etSearchSend.setText("");
                    selAdapter.filter("");
                    btnClearSearch.setVisibility(View.GONE);
                });

                AlertDialog dialog = new AlertDialog.Builder(requireContext())
                        .setTitle("Send Assignments")
                        .setView(dialogView)
                        .setPositiveButton("Send", null)
                        .setNegativeButton("Cancel", null)
                        .create();

                // The Send button's listener is set after the dialog is shown, so tapping it with
                // nothing chosen shows a toast while the dialog stays open; a listener set on the
                // builder would dismiss the dialog first. A long press on Cancel toggles every
                // visible row.
                dialog.setOnShowListener(d -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        List<String> selectedUserIds = selAdapter.getSelectedRecipientIds();
                        if (selectedUserIds.isEmpty()) {
                            Toast.makeText(getContext(), "No recipient selected", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        performSend(selectedUserIds);
                    });
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnLongClickListener(v -> {
                        selAdapter.toggleSelectAll();
                        return true;
                    });
                });
                dialog.show();
                // The size is set after show so it applies to the created window, making the
                // picker fill the screen on a white background.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(
                            android.view.WindowManager.LayoutParams.MATCH_PARENT,
                            android.view.WindowManager.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
                }
            });
        }).start();
    }

    /**
     * Collects the chosen assignments from allAssignments in list order, so a selected id that is
     * no longer loaded is dropped; the upload starts only once the license gate allows it.
     */
    private void performSend(List<String> recipientUserIds) {
        List<AppDatabase.Assignment> toSend = new ArrayList<>();
        for (AppDatabase.Assignment a : allAssignments) {
            if (selectedAssignmentIds.contains(a.getId())) toSend.add(a);
        }
        if (toSend.isEmpty()) {
            Toast.makeText(getContext(), "No assignments to send", Toast.LENGTH_SHORT).show();
            return;
        }
        ensureLicenseBeforeSend(() -> doSend(toSend, recipientUserIds));
    }

    /**
     * Syncs the license with the server first, then sends, or shows the
     * license dialog if no usable license exists.
     */
    private void ensureLicenseBeforeSend(Runnable onAllowed) {
        if (getContext() == null) return;

        // Sending needs a network, so being offline stops everything before any license work.
        if (!NetworkUtils.isOnline(requireContext())) {
            Toast.makeText(getContext(), "Internet required to send", Toast.LENGTH_SHORT).show();
            return;
        }
        AppDatabase db = AppDatabase.getInstance(requireContext());
        AppDatabase.User user = db.userDao().getByUserId(userId);
        if (user == null) return;

        LicenseSyncHelper.resetThrottle();
        // A successful sync passes the active key on to device verification; an empty key means
        // there is no license and brings up the license dialog.
        LicenseSyncHelper.syncFromServer(requireContext(), true, new LicenseSyncHelper.SyncCallback() {
            @Override
            public void onSynced(String activeLicenseKey, String serverStatus, boolean statusChanged) {
                if (TextUtils.isEmpty(activeLicenseKey)) {
                    Toast.makeText(getContext(), "License required — please request one", Toast.LENGTH_LONG).show();
                    showLicenseRequiredDialog();
                    return;
                }
                verifyLicenseThenSend(activeLicenseKey, onAllowed);
            }

            @Override
            public void onError(String reason) {
                // When the sync fails, the key stored on the user record is checked against the
                // local license cache. A usable cached license lets the send continue; otherwise
                // the failure reason is shown along with the license dialog.
                Log.e("HomeFragment", "License sync failed: " + reason);
                String cachedKeyStr = user.paymentLicense != null ? user.paymentLicense : "";
                if (!TextUtils.isEmpty(cachedKeyStr)) {
                    LicenseCache.CachedLicense cache =
                            LicenseCache.load(requireContext(), cachedKeyStr);
                    if (cache != null && cache.isUsable()) { onAllowed.run(); return; }
                }
                Toast.makeText(getContext(), "License check failed: " + reason, Toast.LENGTH_LONG).show();
                showLicenseRequiredDialog();
            }
        });
    }

    /**
     * Verifies the synced key for this user and device. The device id comes from the user record,
     * or from the system ANDROID_ID when the record's value is empty.
     */
    private void verifyLicenseThenSend(String licenseKeyStr, Runnable onAllowed) {
        AppDatabase db = AppDatabase.getInstance(requireContext());
        AppDatabase.User user = db.userDao().getByUserId(userId);
        if (user == null) return;

        String deviceId = !TextUtils.isEmpty(user.deviceId)
                ? user.deviceId
                : Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        LicenseManager.verify(requireContext(), licenseKeyStr, user.userId, deviceId,
                new LicenseManager.LicenseCallback() {
                    @Override
                    public void onValid(LicenseCache.CachedLicense lic, boolean fromCache) {
                        onAllowed.run();
                    }

                    @Override
                    public void onInvalid(String errorCode, String message) {
                        // A network error during verification falls back to the local cache for
                        // this key, just like the sync-error path; any other error code, or a
                        // cache that is not usable, blocks the send.
                        if ("network_error".equals(errorCode)) {
                            LicenseCache.CachedLicense cache =
                                    LicenseCache.load(requireContext(), licenseKeyStr);
                            if (cache != null && cache.isUsable()) { onAllowed.run(); return; }
                        }
                        Toast.makeText(getContext(), "License required: " + message, Toast.LENGTH_LONG).show();
                        showLicenseRequiredDialog();
                    }
                });
    }

    /**
     * No dialog is shown once the fragment has no activity; the positive button opens the license
     * screen.
     */
    private void showLicenseRequiredDialog() {
        if (getActivity() == null) return;
        new AlertDialog.Builder(requireContext())
                .setTitle("License Required")
                .setMessage("You need an active license to send assignments.\n\nGenerate a new license or activate an existing one.")
                .setPositiveButton("Open License", (d, w) ->
                        startActivity(new Intent(getActivity(), LicenseActivity.class)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows a progress dialog that cannot be cancelled while the upload runs, and dismisses it on
     * both outcomes before checking that the fragment is still attached. Success reports the
     * returned counts and ends selection when acknowledged. Failure offers Retry, which runs
     * performSend again with the same recipients and so goes through the license gate again.
     */
    private void doSend(List<AppDatabase.Assignment> toSend, List<String> recipientUserIds) {
        ProgressDialog progress = new ProgressDialog(requireContext());
        progress.setMessage("Sending " + toSend.size() + " assignment(s) to "
                + recipientUserIds.size() + " recipient(s)...");
        progress.setCancelable(false);
        progress.show();

        SendApiClient.sendAssignmentsWithAttachments(requireContext(), userId,
                recipientUserIds, toSend, new SendApiClient.SendWithAttachmentsCallback() {
                    @Override
                    public void onSuccess(int assignmentsSent, int recipientsTargeted) {
                        if (progress.isShowing()) progress.dismiss();
                        if (getActivity() == null) return;
                        new AlertDialog.Builder(requireContext())
                                .setTitle("✅ Sent Successfully")
                                .setMessage("Sent " + assignmentsSent + " copies to "
                                        + recipientsTargeted + " recipient(s).")
                                .setPositiveButton("OK", (d, w) -> exitSelectionMode())
                                .show();
                    }
                    @Override
                    public void onError(String error) {
                        if (progress.isShowing()) progress.dismiss();
                        if (getActivity() == null) return;
                        new AlertDialog.Builder(requireContext())
                                .setTitle("❌ Send Failed")
                                .setMessage(error)
                                .setPositiveButton("Retry", (d, w) -> performSend(recipientUserIds))
                                .setNegativeButton("Cancel", null)
                                .show();
                    }
                });
    }

    // ── Item click callbacks ──────────────────────────────────────────────────
    @Override public void onItemClick(AppDatabase.Assignment assignment) {
        // In selection mode a tap toggles the row; otherwise it opens the detail screen with the
        // assignment id, and the result triggers a reload.
        if (isSelectionMode) { toggleSelection(assignment.getId()); return; }
        Intent intent = new Intent(getActivity(), AssignmentDetailActivity.class);
        intent.putExtra(AssignmentDetailActivity.EXTRA_ASSIGNMENT_ID, assignment.getId());
        startActivityForResult(intent, REQ_DETAIL);
    }

    @Override public void onItemLongClick(AppDatabase.Assignment assignment) {
        // A long press starts selection with this row, or toggles the row when selection is
        // already on.
        if (isSelectionMode) { toggleSelection(assignment.getId()); return; }
        enterSelectionMode(assignment.getId());
    }

    /**
     * Flips between completed and pending; any status that is not completed, in any case, becomes
     * completed. The change is stamped with the current time and saved, confetti shows when
     * completing, and the reload moves the item to its new tab.
     */
    @Override public void onStatusToggle(AppDatabase.Assignment assignment) {
        if (isSelectionMode) return;
        String newStatus = "completed".equalsIgnoreCase(assignment.getStatus())
                ? "pending" : "completed";
        assignment.setStatus(newStatus);
        assignment.setUpdatedAt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        dao.update(assignment);
        if ("completed".equalsIgnoreCase(newStatus)) {
            showConfetti();
            Toast.makeText(getContext(), getString(R.string.task_completed_msg), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "Marked as pending", Toast.LENGTH_SHORT).show();
        }
        loadAssignments();
    }

    /**
     * Asks before trashing a single swiped item. The dialog can only be closed with its buttons.
     * Cancelling repaints the list so the swiped row returns to place, and confirming trashes the
     * item with the current time and reloads.
     */
    private void moveToTrash(AppDatabase.Assignment assignment) {
        if (isSelectionMode) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menu_move_to_trash)
                .setMessage("Move \"" + assignment.getTitle() + "\" to trash?")
                .setPositiveButton(R.string.menu_move_to_trash, (d, w) -> {
                    dao.moveToTrash(assignment.getId(), userId, System.currentTimeMillis(),
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                    .format(new Date()));
                    Toast.makeText(getContext(), R.string.trashed_success, Toast.LENGTH_SHORT).show();
                    loadAssignments();
                })
                .setNegativeButton(R.string.no_cancel, (d, w) -> adapter.notifyDataSetChanged())
                .setCancelable(false)
                .show();
    }

    /**
     * Builds up to two uppercase letters from the first and last words of the trimmed name: "red
     * green blue" gives RB, "bob" gives B, null or empty gives ?, and a name of only spaces gives
     * an empty string, because splitting an empty string yields one empty part.
     */
    private String getInitials(String name) {
        if (TextUtils.isEmpty(name)) return "?";
        name = name.trim();
        String[] parts = name.split("\\s+");
        StringBuilder initials = new StringBuilder();
        if (parts.length >= 2) {
            initials.append(Character.toUpperCase(parts[0].charAt(0)));
            initials.append(Character.toUpperCase(parts[parts.length - 1].charAt(0)));
        } else if (parts[0].length() > 0) {
            initials.append(Character.toUpperCase(parts[0].charAt(0)));
        }
        return initials.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after either launched screen returns, whatever the result code, so any change
        // made there shows up.
        if (requestCode == REQ_ADD || requestCode == REQ_DETAIL) {
            loadAssignments();
        }
    }

    // ============================================================
    // Send Selection Adapter — with search / filter support
    // ============================================================
    private class SendSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Rows are all filtered groups first, then all filtered recipients; the view type depends
         * only on the position compared with the filtered group count.
         */
        private static final int TYPE_GROUP     = 0;
        private static final int TYPE_RECIPIENT = 1;

        /**
         * The full lists are copied once and then left unchanged; filter rebuilds the filtered
         * lists in place, and positions index into those.
         */
        private final List<AppDatabase.RecipientGroup>  allGroups;
        private final List<AppDatabase.SavedRecipient>  allRecipients;
        private List<AppDatabase.RecipientGroup>  filteredGroups;
        private List<AppDatabase.SavedRecipient>  filteredRecipients;

        /**
         * Groups are selected by group id and recipients by recipient user id, so a selection
         * survives filtering and rebinding.
         */
        private final Set<Integer> selectedGroupIds     = new HashSet<>();
        private final Set<String>  selectedRecipientIds = new HashSet<>();
        private final AppDatabase  db;
        private final LinearLayout layoutNoResults;
        private final RecyclerView recycler;

        public SendSelectionAdapter(List<AppDatabase.RecipientGroup>  groups,
                                    List<AppDatabase.SavedRecipient>  recipients,
                                    AppDatabase db,
                                    LinearLayout layoutNoResults,
                                    RecyclerView recycler) {
            allGroups           = new ArrayList<>(groups);
            allRecipients       = new ArrayList<>(recipients);
            filteredGroups      = new ArrayList<>(groups);
            filteredRecipients  = new ArrayList<>(recipients);
            this.db             = db;
            this.layoutNoResults = layoutNoResults;
            this.recycler        = recycler;
        }

        /**
         * A null or blank query restores everything. Otherwise groups match on their name, and
         * recipients on display name, custom name, original name or user id, each as a substring
         * of the trimmed query, ignoring case; then the list repaints and the no-results view is
         * updated.
         */
        public void filter(String query) {
            filteredGroups.clear();
            filteredRecipients.clear();
            if (query == null || query.trim().isEmpty()) {
                filteredGroups.addAll(allGroups);
                filteredRecipients.addAll(allRecipients);
            } else {
                String q = query.toLowerCase().trim();
                for (AppDatabase.RecipientGroup g : allGroups) {
                    if (g.groupName != null && g.groupName.toLowerCase().contains(q))
                        filteredGroups.add(g);
                }
                for (AppDatabase.SavedRecipient r : allRecipients) {
                    boolean match = (r.getDisplayName() != null && r.getDisplayName().toLowerCase().contains(q))
                            || (r.customName     != null && r.customName.toLowerCase().contains(q))
                            || (r.recipientName  != null && r.recipientName.toLowerCase().contains(q))
                            || (r.recipientUserId != null && r.recipientUserId.toLowerCase().contains(q));
                    if (match) filteredRecipients.add(r);
                }
            }
            notifyDataSetChanged();
            updateEmptyState();
        }

        /**
         * The no-results layout shows only when both filtered lists are empty.
         */
        private void updateEmptyState() {
            if (layoutNoResults == null || recycler == null) return;
            boolean isEmpty = filteredGroups.isEmpty() && filteredRecipients.isEmpty();
            layoutNoResults.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            recycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 2 groups and 3 recipients, positions 0 and 1 are groups and positions
            // 2 to 4 are recipients.
            return position < filteredGroups.size() ? TYPE_GROUP : TYPE_RECIPIENT;
        }

        @Override
        public int getItemCount() {
            return filteredGroups.size() + filteredRecipients.size();
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(requireContext());
            if (viewType == TYPE_GROUP) {
                return new GroupViewHolder(inflater.inflate(R.layout.item_send_group, parent, false));
            } else {
                return new RecipientViewHolder(inflater.inflate(R.layout.item_send_recipient, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof GroupViewHolder) {
                bindGroup((GroupViewHolder) holder, position);
            } else {
                // Recipient rows are offset by the group count: position 3 with 2 groups binds
                // recipient index 1.
                int recipientIndex = position - filteredGroups.size();
                bindRecipient((RecipientViewHolder) holder, recipientIndex);
            }
        }

        /**
         * Sets the name at once and fetches the member count on a background thread, posting the
         * text back on the UI thread only while the fragment still has an activity.
         */
        private void bindGroup(GroupViewHolder holder, int pos) {
            AppDatabase.RecipientGroup group = filteredGroups.get(pos);
            holder.tvGroupName.setText(group.groupName);
            new Thread(() -> {
                int count = db.recipientGroupDao().getMemberCount(group.id);
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() ->
                        holder.tvGroupCount.setText(count + " recipient(s)"));
            }).start();
            holder.cbSelect.setChecked(selectedGroupIds.contains(group.id));
            // The row and its checkbox share one toggle, so either tap flips the group's
            // membership in selectedGroupIds and repaints the row.
            View.OnClickListener toggle = v -> {
                if (selectedGroupIds.contains(group.id)) selectedGroupIds.remove(group.id);
                else                                     selectedGroupIds.add(group.id);
                notifyItemChanged(pos);
            };
            holder.itemView.setOnClickListener(toggle);
            holder.cbSelect.setOnClickListener(toggle);
        }

        /**
         * Shows the display name, the user id and the initials taken from the display name.
         */
        private void bindRecipient(RecipientViewHolder holder, int pos) {
            AppDatabase.SavedRecipient recipient = filteredRecipients.get(pos);
            String displayName = recipient.getDisplayName();
            holder.tvDisplayName.setText(displayName);
            holder.tvUserId.setText(recipient.recipientUserId);
            holder.tvInitials.setText(getInitials(displayName));
            // The original-name line appears only when both a custom name and an original name
            // exist and the two differ.
            if (!TextUtils.isEmpty(recipient.customName)
                    && !TextUtils.isEmpty(recipient.recipientName)
                    && !recipient.customName.equals(recipient.recipientName)) {
                holder.tvOriginalName.setVisibility(View.VISIBLE);
                holder.tvOriginalName.setText("Original: " + recipient.recipientName);
            } else {
                holder.tvOriginalName.setVisibility(View.GONE);
            }
            // The checked state and the toggle are keyed by recipient user id; the repaint
            // position adds the group count back onto the recipient index.
            holder.cbSelect.setChecked(selectedRecipientIds.contains(recipient.recipientUserId));
            View.OnClickListener toggle = v -> {
                if (selectedRecipientIds.contains(recipient.recipientUserId))
                    selectedRecipientIds.remove(recipient.recipientUserId);
                else
                    selectedRecipientIds.add(recipient.recipientUserId);
                notifyItemChanged(filteredGroups.size() + pos);
            };
            holder.itemView.setOnClickListener(toggle);
            holder.cbSelect.setOnClickListener(toggle);
        }

        /**
         * Merges the directly chosen user ids with the members of each chosen group in a set, so
         * someone picked both directly and through a group, or through two groups, appears once,
         * and order is not kept. Group members are queried from the database during this call.
         */
        public List<String> getSelectedRecipientIds() {
            Set<String> allIds = new HashSet<>();
            allIds.addAll(selectedRecipientIds);
            for (int groupId : selectedGroupIds) {
                List<AppDatabase.RecipientGroupMember> members = db.recipientGroupDao().getMembers(groupId);
                for (AppDatabase.RecipientGroupMember m : members) allIds.add(m.recipientUserId);
            }
            return new ArrayList<>(allIds);
        }

        /**
         * Acts only on visible rows: if every visible group and recipient is already selected,
         * they are deselected; otherwise they are all selected. Rows hidden by the filter keep
         * their state. With nothing visible, both checks pass on empty lists and nothing changes.
         */
        public void toggleSelectAll() {
            boolean allSelected = selectedGroupIds.containsAll(getFilteredGroupIds())
                    && selectedRecipientIds.containsAll(getFilteredRecipientIds());
            if (allSelected) {
                for (AppDatabase.RecipientGroup g : filteredGroups)   selectedGroupIds.remove(g.id);
                for (AppDatabase.SavedRecipient r : filteredRecipients) selectedRecipientIds.remove(r.recipientUserId);
            } else {
                for (AppDatabase.RecipientGroup g : filteredGroups)   selectedGroupIds.add(g.id);
                for (AppDatabase.SavedRecipient r : filteredRecipients) selectedRecipientIds.add(r.recipientUserId);
            }
            notifyDataSetChanged();
        }

        /**
         * Id list for the all-selected check in toggleSelectAll.
         */
        private List<Integer> getFilteredGroupIds() {
            List<Integer> ids = new ArrayList<>();
            for (AppDatabase.RecipientGroup g : filteredGroups) ids.add(g.id);
            return ids;
        }

        private List<String> getFilteredRecipientIds() {
            List<String> ids = new ArrayList<>();
            for (AppDatabase.SavedRecipient r : filteredRecipients) ids.add(r.recipientUserId);
            return ids;
        }

        /**
         * Keeps the views of one group row, looked up once when the row is created.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder {
            CheckBox  cbSelect;
            ImageView ivGroupIcon;
            TextView  tvGroupName, tvGroupCount;
            public GroupViewHolder(View v) {
                super(v);
                cbSelect     = v.findViewById(R.id.cbSelect);
                ivGroupIcon  = v.findViewById(R.id.ivGroupIcon);
                tvGroupName  = v.findViewById(R.id.tvGroupName);
                tvGroupCount = v.findViewById(R.id.tvGroupCount);
            }
        }

        /**
         * Keeps the views of one recipient row, looked up once when the row is created.
         */
        class RecipientViewHolder extends RecyclerView.ViewHolder {
            CheckBox cbSelect;
            TextView tvInitials, tvDisplayName, tvUserId, tvOriginalName;
            public RecipientViewHolder(View v) {
                super(v);
                cbSelect       = v.findViewById(R.id.cbSelect);
                tvInitials     = v.findViewById(R.id.tvInitials);
                tvDisplayName  = v.findViewById(R.id.tvDisplayName);
                tvUserId       = v.findViewById(R.id.tvUserId);
                tvOriginalName = v.findViewById(R.id.tvOriginalName);
            }
        }
    }
}
