/*
 * Computes and shows a summary of the signed-in user's active assignments: the completion
 * percentage, counts by status and by priority, per-subject totals and a seven-slot day breakdown.
 * loadStats does all the work in one pass over the list from getAllActive, tallying counters, a
 * subject map and an array of day counts. It then writes every figure to the views bound in
 * onCreateView. It runs when the view is created and again on every resume after re-reading the
 * user id, and it does nothing while no user is signed in.
 */
package meltetor.ework.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import meltetor.ework.R;
import meltetor.ework.adapters.SubjectStatAdapter;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;
import meltetor.ework.utils.StatisticsHelper;

public class StatsFragment extends Fragment {

    private TextView tvCompletionPercent, tvCompletionInfo;
    private TextView tvStatTotal, tvStatPending, tvStatCompleted, tvStatOverdue;
    private TextView tvPriorityHigh, tvPriorityMedium, tvPriorityLow;
    private ProgressBar progressCircular, progressHigh, progressMedium, progressLow;
    private RecyclerView recyclerSubjects;
    private TextView tvNoSubjects;
    private TextView tvDay1Label, tvDay2Label, tvDay3Label, tvDay4Label;
    private TextView tvDay5Label, tvDay6Label, tvDay7Label;
    private TextView tvDay1Count, tvDay2Count, tvDay3Count, tvDay4Count;
    private TextView tvDay5Count, tvDay6Count, tvDay7Count;
    private SubjectStatAdapter subjectAdapter;
    /**
     * loadStats clears and refills this list but never reassigns it, so it stays the list object
     * given to subjectAdapter.
     */
    private List<SubjectStatAdapter.SubjectStat> subjectStats = new ArrayList<>();
    private AppDatabase.AssignmentDao dao;
    private String userId = "";

    public StatsFragment() { }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stats, container, false);

        userId = AppSession.getUserId(requireContext());
        // The DAO is fetched even when there is no user, because loadStats guards on userId
        // instead.
        dao = AppDatabase.getInstance(requireContext()).assignmentDao();

        tvCompletionPercent = view.findViewById(R.id.tvCompletionPercent);
        tvCompletionInfo = view.findViewById(R.id.tvCompletionInfo);
        progressCircular = view.findViewById(R.id.progressCircular);
        tvStatTotal = view.findViewById(R.id.tvStatTotal);
        tvStatPending = view.findViewById(R.id.tvStatPending);
        tvStatCompleted = view.findViewById(R.id.tvStatCompleted);
        tvStatOverdue = view.findViewById(R.id.tvStatOverdue);
        tvPriorityHigh = view.findViewById(R.id.tvPriorityHigh);
        tvPriorityMedium = view.findViewById(R.id.tvPriorityMedium);
        tvPriorityLow = view.findViewById(R.id.tvPriorityLow);
        progressHigh = view.findViewById(R.id.progressHigh);
        progressMedium = view.findViewById(R.id.progressMedium);
        progressLow = view.findViewById(R.id.progressLow);
        recyclerSubjects = view.findViewById(R.id.recyclerSubjects);
        tvNoSubjects = view.findViewById(R.id.tvNoSubjects);

        recyclerSubjects.setLayoutManager(new LinearLayoutManager(getContext()));
        subjectAdapter = new SubjectStatAdapter(requireContext(), subjectStats);
        recyclerSubjects.setAdapter(subjectAdapter);

        tvDay1Label = view.findViewById(R.id.tvDay1Label);
        tvDay2Label = view.findViewById(R.id.tvDay2Label);
        tvDay3Label = view.findViewById(R.id.tvDay3Label);
        tvDay4Label = view.findViewById(R.id.tvDay4Label);
        tvDay5Label = view.findViewById(R.id.tvDay5Label);
        tvDay6Label = view.findViewById(R.id.tvDay6Label);
        tvDay7Label = view.findViewById(R.id.tvDay7Label);

        tvDay1Count = view.findViewById(R.id.tvDay1Count);
        tvDay2Count = view.findViewById(R.id.tvDay2Count);
        tvDay3Count = view.findViewById(R.id.tvDay3Count);
        tvDay4Count = view.findViewById(R.id.tvDay4Count);
        tvDay5Count = view.findViewById(R.id.tvDay5Count);
        tvDay6Count = view.findViewById(R.id.tvDay6Count);
        tvDay7Count = view.findViewById(R.id.tvDay7Count);

        loadStats();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        userId = AppSession.getUserId(requireContext());
        loadStats();
    }

    private void loadStats() {
        if (TextUtils.isEmpty(userId)) return;

        List<AppDatabase.Assignment> all = dao.getAllActive(userId);

        // Every percentage below uses this count of active assignments as its base.
        int total = all.size();
        int pending = 0, completed = 0, overdue = 0;
        int high = 0, medium = 0, low = 0;
        // Per subject: {total, completed}
        Map<String, int[]> subjectMap = new HashMap<>();

        int[] dayCounts = new int[7];
        String[] dayLabels = getWeeklyLabels();

        for (AppDatabase.Assignment a : all) {
            // The comparison ignores case, and any other status, including null, counts as
            // pending, so pending plus completed always equals total.
            if ("completed".equalsIgnoreCase(a.getStatus())) {
                completed++;
            } else {
                pending++;
                // Overdue is checked only for assignments that are not completed, so overdue is
                // never larger than pending.
                if (StatisticsHelper.isOverdue(a)) overdue++;
            }

            // A missing priority counts as medium, and any value other than high or low also falls
            // into medium, so the three counts add up to total; Locale.ROOT keeps the lower-casing
            // independent of the device language.
            String pri = a.getPriority() != null
                    ? a.getPriority().toLowerCase(Locale.ROOT) : "medium";
            if (pri.equals("high")) high++;
            else if (pri.equals("low")) low++;
            else medium++;

            // A null subject is grouped under "Other", and names are exact, case-sensitive keys,
            // so "Math" and "math" become separate rows.
            String subj = a.getSubject() != null
                    ? a.getSubject() : "Other";
            // Each slot is created as {0, 0} the first time a subject is seen; index 0 then counts
            // all of that subject's assignments and index 1 only its completed ones.
            if (!subjectMap.containsKey(subj)) {
                subjectMap.put(subj, new int[]{0, 0});
            }
            subjectMap.get(subj)[0]++;
            if ("completed".equalsIgnoreCase(a.getStatus())) {
                subjectMap.get(subj)[1]++;
            }

            int dayIdx = StatisticsHelper.getDayOfWeekIndex(a);
            // An index outside 0 to 6 is dropped, so the seven day counts can add up to less than
            // total.
            if (dayIdx >= 0 && dayIdx < 7) {
                dayCounts[dayIdx]++;
            }
        }

        // Integer division truncates, so 2 of 3 completed shows 66, and zero assignments shows 0
        // instead of dividing by zero.
        int pct = total > 0 ? (completed * 100) / total : 0;
        tvCompletionPercent.setText(pct + "%");
        progressCircular.setProgress(pct);
        tvCompletionInfo.setText(completed + " of " + total + " assignments");

        tvStatTotal.setText(String.valueOf(total));
        tvStatPending.setText(String.valueOf(pending));
        tvStatCompleted.setText(String.valueOf(completed));
        tvStatOverdue.setText(String.valueOf(overdue));

        tvPriorityHigh.setText(String.valueOf(high));
        tvPriorityMedium.setText(String.valueOf(medium));
        tvPriorityLow.setText(String.valueOf(low));

        // Each share is truncated separately, so the three bars can add up to less than 100: one
        // assignment of each priority gives 33 each, 99 in all.
        int highPct = total > 0 ? (high * 100) / total : 0;
        int medPct = total > 0 ? (medium * 100) / total : 0;
        int lowPct = total > 0 ? (low * 100) / total : 0;
        progressHigh.setProgress(highPct);
        progressMedium.setProgress(medPct);
        progressLow.setProgress(lowPct);

        subjectStats.clear();
        int[] subjectColors = {
                Color.parseColor("#3F51B5"),
                Color.parseColor("#F44336"),
                Color.parseColor("#4CAF50"),
                Color.parseColor("#FF9800"),
                Color.parseColor("#9C27B0"),
                Color.parseColor("#00BCD4"),
                Color.parseColor("#795548"),
                Color.parseColor("#607D8B")
        };
        int colorIdx = 0;
        for (Map.Entry<String, int[]> entry : subjectMap.entrySet()) {
            // Colours are handed out in HashMap iteration order before the sort, so a subject's
            // colour does not follow its rank; the ninth subject wraps back to the first colour.
            int color = subjectColors[colorIdx % subjectColors.length];
            subjectStats.add(new SubjectStatAdapter.SubjectStat(
                    entry.getKey(), entry.getValue()[0], entry.getValue()[1], color));
            colorIdx++;
        }
        // Sorted by total, largest first; List.sort is stable, so subjects with equal totals keep
        // the map's iteration order.
        subjectStats.sort((a, b) -> Integer.compare(b.total, a.total));
        subjectAdapter.notifyDataSetChanged();

        // This is empty only when there are no active assignments, since every assignment adds to
        // some subject entry, "Other" included.
        if (subjectStats.isEmpty()) {
            tvNoSubjects.setVisibility(View.VISIBLE);
            recyclerSubjects.setVisibility(View.GONE);
        } else {
            tvNoSubjects.setVisibility(View.GONE);
            recyclerSubjects.setVisibility(View.VISIBLE);
        }

        // The labels are in Monday-first order, so dayCounts[0] appears under M and dayCounts[6]
        // under the final S.
        tvDay1Label.setText(dayLabels[0]);
        tvDay2Label.setText(dayLabels[1]);
        tvDay3Label.setText(dayLabels[2]);
        tvDay4Label.setText(dayLabels[3]);
        tvDay5Label.setText(dayLabels[4]);
        tvDay6Label.setText(dayLabels[5]);
        tvDay7Label.setText(dayLabels[6]);

        tvDay1Count.setText(String.valueOf(dayCounts[0]));
        tvDay2Count.setText(String.valueOf(dayCounts[1]));
        tvDay3Count.setText(String.valueOf(dayCounts[2]));
        tvDay4Count.setText(String.valueOf(dayCounts[3]));
        tvDay5Count.setText(String.valueOf(dayCounts[4]));
        tvDay6Count.setText(String.valueOf(dayCounts[5]));
        tvDay7Count.setText(String.valueOf(dayCounts[6]));
    }

    private String[] getWeeklyLabels() {
        // Fixed single letters, not localized; T and S each appear twice, so a slot's position,
        // not its letter, tells which day it is.
        return new String[]{"M", "T", "W", "T", "F", "S", "S"};
    }
}
