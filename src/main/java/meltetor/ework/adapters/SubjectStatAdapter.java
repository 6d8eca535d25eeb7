/*
 * Turns each SubjectStat into one row: the subject name, a completed/total count from a string
 * resource, a round dot in the subject's colour and a 0–100 progress bar tinted the same colour.
 * Nothing is cached between binds, so every view of a row is set again on each bind.
 */
package meltetor.ework.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import meltetor.ework.R;

/**
 * Rows of the "by subject" statistics: subject name, completed / total and a progress bar in the
 * subject's colour. The adapter shows the caller's list itself, so the caller changes that list
 * and calls notifyDataSetChanged.
 */
public class SubjectStatAdapter extends RecyclerView.Adapter<SubjectStatAdapter.SubjectStatViewHolder> {

    /**
     * One subject's counts. Color is a packed colour int, used both for the dot fill and for the
     * progress tint.
     */
    public static class SubjectStat {
        public final String subject;
        public final int total;
        public final int completed;
        public final int color;

        public SubjectStat(String subject, int total, int completed, int color) {
            this.subject = subject;
            this.total = total;
            this.completed = completed;
            this.color = color;
        }
    }

    private final Context context;
    private final List<SubjectStat> stats;

    public SubjectStatAdapter(Context context, List<SubjectStat> stats) {
        this.context = context;
        this.stats = stats;
    }

    @NonNull
    @Override
    public SubjectStatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_subject_stat, parent, false);
        return new SubjectStatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubjectStatViewHolder holder, int position) {
        SubjectStat stat = stats.get(position);

        holder.tvName.setText(stat.subject);
        // The resource is formatted with completed first and total second.
        holder.tvCount.setText(context.getString(R.string.subject_stat_count,
                stat.completed, stat.total));

        // A new oval is built on every bind so that each row carries its own colour.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(stat.color);
        holder.viewDot.setBackground(dot);

        // Integer percentage, truncated: 2 of 3 gives 200 / 3 = 66. A total of 0 gives 0 instead
        // of dividing by zero.
        int pct = stat.total > 0 ? (stat.completed * 100) / stat.total : 0;
        holder.progress.setMax(100);
        holder.progress.setProgress(pct);
        holder.progress.setProgressTintList(ColorStateList.valueOf(stat.color));
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return stats != null ? stats.size() : 0;
    }

    static class SubjectStatViewHolder extends RecyclerView.ViewHolder {
        View viewDot;
        TextView tvName, tvCount;
        ProgressBar progress;

        SubjectStatViewHolder(@NonNull View itemView) {
            super(itemView);
            viewDot = itemView.findViewById(R.id.viewSubjectDot);
            tvName = itemView.findViewById(R.id.tvSubjectName);
            tvCount = itemView.findViewById(R.id.tvSubjectCount);
            progress = itemView.findViewById(R.id.progressSubject);
        }
    }
}
