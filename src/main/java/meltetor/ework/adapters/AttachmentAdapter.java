/*
 * Shows Attachment records as rows with a name, a size read from the file on disk and an icon
 * chosen by file type. Row taps and delete-button taps are passed to an optional
 * OnAttachmentListener. The adapter never removes items itself, so whoever owns the list has to
 * change it and notify the adapter for a delete to show.
 */
package meltetor.ework.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase.Attachment;
import meltetor.ework.utils.FileUtils;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    /**
     * This is the caller's list reference, so edits made to it appear only after a notify call on
     * this adapter.
     */
    private final List<Attachment> attachments;
    private final Context context;
    private final OnAttachmentListener listener;

    public interface OnAttachmentListener {
        void onAttachmentClick(Attachment attachment);
        void onAttachmentDelete(Attachment attachment);
    }

    public AttachmentAdapter(Context context, List<Attachment> attachments, OnAttachmentListener listener) {
        this.context = context;
        this.attachments = attachments;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_attachment, parent, false);
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
        Attachment attachment = attachments.get(position);
        
        // A null file name is shown as "File".
        holder.tvName.setText(attachment.getFileName() != null ? attachment.getFileName() : "File");
        
        // Size text comes from FileUtils.getFileSize on the file at the stored path at bind time.
        // It reflects the file as it is then, not a stored value.
        File file = new File(attachment.getFilePath());
        holder.tvSize.setText(FileUtils.getFileSize(file));

        // Icon based on type
        int iconRes = getIconForType(attachment.getFileType());
        holder.ivIcon.setImageResource(iconRes);

        // Both listeners are null-checked, so a null listener just makes taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onAttachmentClick(attachment);
        });

        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) listener.onAttachmentDelete(attachment);
        });
    }

    @Override
    public int getItemCount() {
        return attachments != null ? attachments.size() : 0;
    }

    /**
     * Matches type strings exactly and case-sensitively. A null type or an unlisted one, such as
     * "PDF" or "zip", gets the generic attach icon.
     */
    private int getIconForType(String type) {
        if (type == null) return R.drawable.ic_attach;
        switch (type) {
            case "pdf": return R.drawable.ic_pdf;
            case "doc": return R.drawable.ic_pdf; // doc files share the pdf icon
            case "image": return R.drawable.ic_image;
            case "voice": return R.drawable.ic_mic;
            default: return R.drawable.ic_attach;
        }
    }

    /**
     * Caches the icon, name, size and delete-button views once per inflated row.
     */
    static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName, tvSize;
        ImageButton btnDelete;

        public AttachmentViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivAttachmentIcon);
            tvName = itemView.findViewById(R.id.tvAttachmentName);
            tvSize = itemView.findViewById(R.id.tvAttachmentSize);
            btnDelete = itemView.findViewById(R.id.btnDeleteAttachment);
        }
    }
}
