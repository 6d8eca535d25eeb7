/*
 * Displays one stored attachment, given its path, type and name as intent extras. An "image" type
 * loads straight into a full-screen ImageView with Glide. Any other type shows the name, size and
 * an icon, with a button that opens the file in another app through a FileProvider content URI and
 * a read grant. A missing path or a file no longer on disk closes the screen with an error toast.
 */
package meltetor.ework.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import java.io.File;

import meltetor.ework.R;
import meltetor.ework.utils.FileUtils;

public class AttachmentViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys that AssignmentDetailActivity.onAttachmentClick fills in.
     */
    public static final String EXTRA_FILE_PATH = "extra_file_path";
    public static final String EXTRA_FILE_TYPE = "extra_file_type";
    public static final String EXTRA_FILE_NAME = "extra_file_name";

    private Toolbar toolbar;
    private ImageView ivFullImage, ivFileIcon;
    private TextView tvFileName, tvFileSize;
    private Button btnOpen;
    private LinearLayout layoutInfo;

    private String filePath, fileType, fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_view);

        filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        fileType = getIntent().getStringExtra(EXTRA_FILE_TYPE);
        fileName = getIntent().getStringExtra(EXTRA_FILE_NAME);

        // Only the path is required. A null type or name falls back to defaults below.
        if (filePath == null) {
            Toast.makeText(this, R.string.error_loading_file, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The toolbar title is the file name, or "Attachment" when no name was passed.
            getSupportActionBar().setTitle(fileName != null ? fileName : "Attachment");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        ivFullImage  = findViewById(R.id.ivFullImage);
        ivFileIcon   = findViewById(R.id.ivFileIcon);
        layoutInfo   = findViewById(R.id.layoutInfo);
        tvFileName   = findViewById(R.id.tvFileName);
        tvFileSize   = findViewById(R.id.tvFileSize);
        btnOpen      = findViewById(R.id.btnOpen);

        File file = new File(filePath);
        // A row can point at a file that no longer exists on disk; in that case the screen closes
        // instead of showing an empty view.
        if (!file.exists()) {
            Toast.makeText(this, R.string.error_loading_file, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Show image directly
        if ("image".equals(fileType)) {
            // Only the exact type "image" takes this branch; every other type, including null,
            // shows the file info panel instead.
            ivFullImage.setVisibility(View.VISIBLE);
            layoutInfo.setVisibility(View.GONE);
            Glide.with(this)
                    .load(file)
                    .into(ivFullImage);
        } else {
            ivFullImage.setVisibility(View.GONE);
            layoutInfo.setVisibility(View.VISIBLE);

            tvFileName.setText(fileName != null ? fileName : "File");
            tvFileSize.setText(FileUtils.getFileSize(file));

            // "pdf" and "voice" get their own icons, and any other type gets the generic attach
            // icon.
            if ("pdf".equals(fileType)) {
                ivFileIcon.setImageResource(R.drawable.ic_pdf);
            } else if ("voice".equals(fileType)) {
                ivFileIcon.setImageResource(R.drawable.ic_mic);
            } else {
                ivFileIcon.setImageResource(R.drawable.ic_attach);
            }

            // The open button gets its click handler only for non-image files, since images are
            // shown in place.
            btnOpen.setOnClickListener(v -> openWithExternalApp(file));
        }
    }

    private void openWithExternalApp(File file) {
        try {
            // The file is shared as a content URI under the package's ".fileprovider" authority.
            // Any exception from building the URI or starting the chooser shows a toast instead.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", file);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, getMimeType(fileType));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Open with"));
        } catch (Exception e) {
            Toast.makeText(this, "No app to open this file", Toast.LENGTH_SHORT).show();
        }
    }

    private String getMimeType(String type) {
        if (type == null) return "*/*";
        switch (type) {
            case "pdf":   return "application/pdf";
            case "image": return "image/*";
            case "voice": return "audio/*";
            case "doc":   return "application/*";
            default: return "*/*";
        }
    }
}
