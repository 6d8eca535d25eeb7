/*
 * Shows the signed-in user's inbox of incoming assignments from the local database, refreshes it
 * from the server after a license check, and lets the user view details, open attachment links, or
 * import an assignment with its attachments into their own assignment list. onCreate checks the
 * session user, then initInbox wires the views and adapter, loads local rows and starts a
 * license-guarded sync whose success reloads the list. Database and network work runs on new
 * background threads and posts results back with runOnUiThread. The shared list field is changed
 * only on the UI thread, inside loadInbox, and the adapter reads it. Tapping a row leads through a
 * detail dialog to the import flow or the attachments list.
 */
package meltetor.ework.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import meltetor.ework.R;
import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;
import meltetor.ework.common.BaseActivity;
import meltetor.ework.common.InboxSyncer;
import meltetor.ework.common.LicenseActivity;
import meltetor.ework.common.LicenseCache;
import meltetor.ework.common.LicenseManager;
import meltetor.ework.utils.DateUtils;

/**
 * Screen for the inbox tab; the base activity calls highlightCurrentTab and onRefreshContent to
 * plug it into shared navigation and swipe-to-refresh.
 */
public class InboxActivity extends BaseActivity {

    private static final String TAG = "InboxActivity";

    private Toolbar toolbar;
    private RecyclerView recyclerInbox;
    private LinearLayout layoutEmpty;

    /**
     * Backing data for the adapter; loadInbox replaces its contents in place so the adapter keeps
     * the same list object.
     */
    private List<AppDatabase.IncomingAssignment> list = new ArrayList<>();
    private InboxAdapter adapter;
    /**
     * Set in initInbox and used from background threads in loadInbox and in the row click handler.
     */
    private AppDatabase.IncomingAssignmentDao dao;
    /**
     * Filled from the session in onCreate; loadInbox and performImport use it to scope reads and
     * to own new rows.
     */
    private String userId = "";

    @Override
    protected void highlightCurrentTab() {
        // Tells the base activity which bottom navigation item to mark as selected.
        setSelectedNavItem(R.id.nav_inbox);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        userId = AppSession.getUserId(this);

        // Without a session user the screen closes before initInbox, so the dao, adapter and views
        // are never set up.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Log.d(TAG, "onCreate — userId=" + userId);
        initInbox();
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // INITIALIZATION
    // ─────────────────────────────────────────────────────────────────────────────

    private void initInbox() {
        // Must be assigned before loadInbox below, whose background thread reads it.
        dao = AppDatabase.getInstance(this).incomingAssignmentDao();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Inbox");
        }
        // The toolbar's navigation icon closes the screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        recyclerInbox = findViewById(R.id.recyclerInbox);
        layoutEmpty = findViewById(R.id.layoutEmpty);

        adapter = new InboxAdapter();
        recyclerInbox.setLayoutManager(new LinearLayoutManager(this));
        recyclerInbox.setAdapter(adapter);

        // Shows the rows already stored locally right away, before the sync finishes.
        loadInbox();

        // Initial sync with license guard
        performSyncWithLicenseGuard(false);
    }

    /**
     * Sync inbox with license validation.
     *
     * @param fromPullToRefresh true if triggered by swipe refresh
     */
    private void performSyncWithLicenseGuard(boolean fromPullToRefresh) {
        // Reads the user row synchronously; with no row the sync is skipped silently, apart from
        // stopping the refresh spinner on a pull.
        AppDatabase.User user = AppDatabase.getInstance(this).userDao().getByUserId(userId);
        if (user == null) {
            if (fromPullToRefresh) {
                stopRefreshing();
            }
            return;
        }

        String key = user.paymentLicense;
        // With no stored license the user is sent to the license screen and no server fetch
        // happens.
        if (TextUtils.isEmpty(key)) {
            if (fromPullToRefresh) {
                stopRefreshing();
            }
            Toast.makeText(this, "License required to fetch assignments from server", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LicenseActivity.class));
            return;
        }

        // Prefers the device id stored on the user row and falls back to the platform ANDROID_ID.
        String effectiveDeviceId = !TextUtils.isEmpty(user.deviceId)
                ? user.deviceId
                : Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Verification is asynchronous; onValid syncs whether the result came from the cache or
        // the server.
        LicenseManager.verify(this, key, user.userId, effectiveDeviceId,
                new LicenseManager.LicenseCallback() {
                    @Override
                    public void onValid(LicenseCache.CachedLicense result, boolean fromCache) {
                        performSync(fromPullToRefresh);
                    }

                    @Override
                    public void onInvalid(String code, String message) {
                        // On network failure, fall back to a usable cached license
                        if ("network_error".equals(code)) {
                            // Only a network error may fall back to a cached license for this key,
                            // and only when isUsable says so; any other code, or a missing or
                            // unusable cache, ends in a toast and the license screen.
                            LicenseCache.CachedLicense cached = LicenseCache.load(InboxActivity.this, key);
                            if (cached != null && cached.isUsable()) {
                                performSync(fromPullToRefresh);
                                return;
                            }
                        }
                        if (fromPullToRefresh) {
                            stopRefreshing();
                        }
                        Toast.makeText(InboxActivity.this,
                                "License required: " + message,
                                Toast.LENGTH_LONG).show();
                        startActivity(new Intent(InboxActivity.this, LicenseActivity.class));
                    }
                });
    }

    /**
     * Perform the actual sync.
     */
    private void performSync(boolean fromPullToRefresh) {
        Log.d(TAG, "performSync — start (fromRefresh=" + fromPullToRefresh + ")");
        // Listener callbacks wrap their UI work in runOnUiThread so it runs on the main thread
        // whatever thread delivers them.
        InboxSyncer.syncNow(InboxActivity.this, new InboxSyncer.SyncListener() {
            @Override
            public void onComplete(int newCount) {
                Log.d(TAG, "Sync complete — newCount=" + newCount);
                runOnUiThread(() -> {
                    if (fromPullToRefresh) {
                        stopRefreshing();
                    }
                    // A toast appears only when the sync reports new rows, but the list is
                    // reloaded after every completed sync.
                    if (newCount > 0) {
                        Toast.makeText(InboxActivity.this,
                                "📥 " + newCount + " new assignment(s)",
                                Toast.LENGTH_SHORT).show();
                    }
                    loadInbox();
                });
            }

            @Override
            public void onError(String msg) {
                Log.e(TAG, "Sync error — " + msg);
                // Errors from the automatic sync at startup are only logged; the user sees a toast
                // only for a pull-to-refresh.
                runOnUiThread(() -> {
                    if (fromPullToRefresh) {
                        stopRefreshing();
                        Toast.makeText(InboxActivity.this,
                                "Sync failed: " + msg,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // BASEACTIVITY OVERRIDES
    // ─────────────────────────────────────────────────────────────────────────────

    @Override
    protected void onRefreshContent() {
        // Called when user swipes down
        performSyncWithLicenseGuard(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because onResume also follows onCreate, every row is marked read on the first showing as
        // well as on each return to the screen.
        markAllAsRead();
    }

    private void markAllAsRead() {
        // Reads the session again rather than the field, and does nothing when there is no user.
        String userId = AppSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) return;

        new Thread(() -> {
            try {
                // A failure is logged and the reload below still runs, so the list reflects
                // whatever state the database holds.
                AppDatabase.getInstance(this).incomingAssignmentDao().markAllRead(userId);
            } catch (Exception e) {
                Log.e(TAG, "Mark read error: " + e.getMessage());
            }
            runOnUiThread(this::loadInbox);
        }).start();
    }

    private void loadInbox() {
        new Thread(() -> {
            // Runs on the background thread; only the UI thread touches list and the views below.
            List<AppDatabase.IncomingAssignment> data = dao.getAllForUser(userId);
            Log.d(TAG, "Loaded " + data.size() + " from local DB");
            runOnUiThread(() -> {
                // Clearing and refilling, then notifyDataSetChanged, redraws every row from the
                // fresh query result.
                list.clear();
                list.addAll(data);
                adapter.notifyDataSetChanged();
                // Switches between the empty-state layout and the list so only one is visible.
                if (list.isEmpty()) {
                    layoutEmpty.setVisibility(View.VISIBLE);
                    recyclerInbox.setVisibility(View.GONE);
                } else {
                    layoutEmpty.setVisibility(View.GONE);
                    recyclerInbox.setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // IMPORT TO LOCAL
    // ─────────────────────────────────────────────────────────────────────────────

    private void importToLocal(AppDatabase.IncomingAssignment ia) {
        // Confirmation step; the message adds the attachment count when there is at least one.
        new AlertDialog.Builder(this)
                .setTitle("Import Assignment")
                .setMessage("Add \"" + ia.title + "\" to your assignments?"
                        + (ia.getAttachmentCount() > 0
                        ? "\n\n📎 " + ia.getAttachmentCount() + " attachment(s) will be downloaded." : ""))
                .setPositiveButton("Import", (d, w) -> performImport(ia))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void performImport(AppDatabase.IncomingAssignment ia) {
        // Non-cancelable, so it stays up until one of the three outcomes below (insert failure,
        // success, exception) dismisses it.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Importing assignment...");
        progress.setCancelable(false);
        progress.show();

        new Thread(() -> {
            try {
                AppDatabase db = AppDatabase.getInstance(this);

                AppDatabase.Assignment local = new AppDatabase.Assignment();
                local.userId = userId;
                local.title = ia.title;
                local.subject = ia.subject;
                local.description = ia.description;
                local.dueDate = ia.dueDate;
                local.priority = ia.priority;
                // Imported copies always start as pending regardless of the incoming row's state.
                local.status = "pending";
                local.teacherName = ia.teacherName;
                local.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                // An id of zero or less is treated as a failed insert, and then nothing else is
                // written and the incoming row is not marked imported.
                long localId = db.assignmentDao().insert(local);

                if (localId <= 0) {
                    runOnUiThread(() -> {
                        progress.dismiss();
                        Toast.makeText(this, "Failed to import assignment", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                int attachCount = ia.getAttachmentCount();
                // Counts only attachments both downloaded and stored; it is compared with
                // attachCount in the final message.
                int imported = 0;

                if (attachCount > 0) {
                    JSONArray attachments = ia.getAttachments();
                    // Entries that are not objects, have an empty url, or fail to download are
                    // skipped but still count in attachCount; with three entries, one without a
                    // url and one failed download, the toast reads 1/3.
                    for (int i = 0; i < attachments.length(); i++) {
                        JSONObject att = attachments.optJSONObject(i);
                        if (att == null) continue;

                        String fileUrl = att.optString("url", "");
                        String fileName = att.optString("file_name", "file");
                        String fileType = att.optString("file_type", "other");

                        if (fileUrl.isEmpty()) continue;

                        // Index is shown 1-based and the total includes entries that end up
                        // skipped.
                        final int idx = i + 1;
                        final int total = attachments.length();
                        runOnUiThread(() ->
                                progress.setMessage("Downloading attachment " + idx + "/" + total + "...")
                        );

                        File downloadedFile = downloadAttachment(fileUrl, fileName, fileType);
                        if (downloadedFile == null || !downloadedFile.exists()) continue;

                        AppDatabase.Attachment attachment = new AppDatabase.Attachment();
                        attachment.userId = userId;
                        // The new assignment's row id links each stored attachment to it.
                        attachment.assignmentId = (int) localId;
                        attachment.filePath = downloadedFile.getAbsolutePath();
                        attachment.fileType = fileType;
                        attachment.fileName = fileName;
                        attachment.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault()).format(new Date());

                        if (db.attachmentDao().insert(attachment) > 0) imported++;
                    }
                }

                // Runs after the attachment loop even when some attachments failed; an exception
                // earlier leaves the assignment row inserted but the incoming row unmarked.
                db.incomingAssignmentDao().markImported(ia.id);

                // Effectively final copy so the lambda can capture the count.
                int finalImported = imported;
                runOnUiThread(() -> {
                    progress.dismiss();
                    String msg = "✅ Imported to your assignments";
                    if (attachCount > 0) {
                        msg += "\n📎 " + finalImported + "/" + attachCount + " attachment(s) downloaded";
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    loadInbox();
                });

            } catch (Exception e) {
                // Any exception, including from the database calls, dismisses the dialog and shows
                // its message.
                Log.e(TAG, "Import error: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    progress.dismiss();
                    Toast.makeText(this, "Import failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Returns the saved file, or null when anything throws; performImport skips a null result.
     */
    private File downloadAttachment(String fileUrl, String fileName, String fileType) {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and each read give up after 15 seconds.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.connect();

            // Files go to a subfolder of the app's private files directory, created on first use.
            File dir = new File(getFilesDir(), "imported_attachments");
            if (!dir.exists()) dir.mkdirs();

            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "my report (1).pdf" becomes "my_report__1_.pdf"; longer names keep
            // their last 100 characters so the extension survives.
            String safeName = fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
            if (safeName.length() > 100) {
                safeName = safeName.substring(safeName.length() - 100);
            }
            // The millisecond timestamp prefix keeps two files with the same name from overwriting
            // each other.
            File outFile = new File(dir, System.currentTimeMillis() + "_" + safeName);

            // Both streams close automatically and the finally disconnects, whether the copy
            // succeeds or throws.
            try (InputStream input = conn.getInputStream();
                 FileOutputStream output = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];
                int len;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((len = input.read(buffer)) > 0) {
                    output.write(buffer, 0, len);
                }
            } finally {
                conn.disconnect();
            }

            return outFile;
        } catch (Exception e) {
            Log.e(TAG, "Download failed: " + e.getMessage());
            return null;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ADAPTER
    // ─────────────────────────────────────────────────────────────────────────────

    private class InboxAdapter extends RecyclerView.Adapter<InboxViewHolder> {

        @NonNull
        @Override
        public InboxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent for layout parameters but not attached, as RecyclerView
            // attaches it itself.
            View v = LayoutInflater.from(InboxActivity.this)
                    .inflate(R.layout.item_inbox, parent, false);
            return new InboxViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull InboxViewHolder holder, int position) {
            AppDatabase.IncomingAssignment ia = list.get(position);

            // Falls back to the sender's user id when no display name is stored.
            String displaySender = !TextUtils.isEmpty(ia.senderName)
                    ? ia.senderName : ia.senderUserId;

            holder.tvSenderInitials.setText(getInitials(displaySender));
            holder.tvTitle.setText(ia.title);
            holder.tvSubject.setText(ia.subject);
            holder.tvSender.setText("From: " + displaySender);
            holder.tvDue.setText("Due: " + DateUtils.toDisplayFormat(ia.dueDate));

            // An isRead of 0 means unread, shown by the dot and an accent-colored strip; any other
            // value hides the dot and uses the divider color.
            if (ia.isRead == 0) {
                holder.unreadDot.setVisibility(View.VISIBLE);
                holder.unreadStrip.setBackgroundColor(
                        ContextCompat.getColor(InboxActivity.this, R.color.accent));
            } else {
                holder.unreadDot.setVisibility(View.GONE);
                holder.unreadStrip.setBackgroundColor(
                        ContextCompat.getColor(InboxActivity.this, R.color.divider));
            }

            // The imported label shows only when isImported is exactly 1.
            holder.tvImported.setVisibility(ia.isImported == 1 ? View.VISIBLE : View.GONE);

            int attCount = ia.getAttachmentCount();
            // findViewById gives null when the item layout has no such view, so the badge is
            // updated only when it exists.
            if (holder.tvAttachments != null) {
                if (attCount > 0) {
                    holder.tvAttachments.setVisibility(View.VISIBLE);
                    holder.tvAttachments.setText(String.valueOf(attCount));
                } else {
                    holder.tvAttachments.setVisibility(View.GONE);
                }
            }

            // Marks the row read on a background thread and opens the dialog at once; the list is
            // not reloaded, so the row keeps its unread look until the next load.
            holder.itemView.setOnClickListener(v -> {
                new Thread(() -> dao.markRead(ia.id)).start();
                showDetailDialog(ia);
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Looks up each row's views once so binding does not search the view tree again.
     */
    static class InboxViewHolder extends RecyclerView.ViewHolder {
        TextView tvSenderInitials;
        TextView tvTitle;
        TextView tvSubject;
        TextView tvSender;
        TextView tvDue;
        TextView tvImported;
        TextView tvAttachments;
        View unreadDot;
        View unreadStrip;

        public InboxViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSenderInitials = itemView.findViewById(R.id.tvSenderInitials);
            tvTitle = itemView.findViewById(R.id.tvInboxTitle);
            tvSubject = itemView.findViewById(R.id.tvInboxSubject);
            tvSender = itemView.findViewById(R.id.tvInboxSender);
            tvDue = itemView.findViewById(R.id.tvInboxDue);
            tvImported = itemView.findViewById(R.id.tvInboxImported);
            tvAttachments = itemView.findViewById(R.id.tvInboxAttachments);
            unreadDot = itemView.findViewById(R.id.unreadDot);
            unreadStrip = itemView.findViewById(R.id.unreadStrip);
        }
    }

    /**
     * Takes the first letters of the first and last whitespace-separated words, so "ada  byron
     * king" gives "AK" and "bob" gives "B"; null or empty gives "?", while a string of only spaces
     * gives an empty result.
     */
    private String getInitials(String name) {
        if (TextUtils.isEmpty(name)) return "?";
        String[] parts = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        if (parts.length >= 2) {
            initials.append(Character.toUpperCase(parts[0].charAt(0)));
            initials.append(Character.toUpperCase(parts[parts.length - 1].charAt(0)));
        } else if (parts[0].length() > 0) {
            initials.append(Character.toUpperCase(parts[0].charAt(0)));
        }
        return initials.toString();
    }

    private void showDetailDialog(AppDatabase.IncomingAssignment ia) {
        StringBuilder msg = new StringBuilder();
        // Same sender fallback as the list row: the user id when the name is null or empty.
        msg.append("From: ").append(ia.senderName != null && !ia.senderName.isEmpty()
                ? ia.senderName : ia.senderUserId).append("\n\n");
        msg.append("Subject: ").append(ia.subject).append("\n");
        msg.append("Due: ").append(DateUtils.toDisplayFormat(ia.dueDate)).append("\n");
        msg.append("Priority: ").append(ia.priority).append("\n");
        // Teacher and description lines are added only when present, so absent fields leave no
        // empty labels.
        if (ia.teacherName != null && !ia.teacherName.isEmpty()) {
            msg.append("Teacher: ").append(ia.teacherName).append("\n");
        }
        if (ia.description != null && !ia.description.isEmpty()) {
            msg.append("\n").append(ia.description);
        }

        int attCount = ia.getAttachmentCount();
        if (attCount > 0) {
            msg.append("\n\n📎 ").append(attCount).append(" attachment(s)");
        }

        // The Import button goes through importToLocal's confirmation rather than importing
        // directly.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(ia.title)
                .setMessage(msg.toString())
                .setPositiveButton("Import", (d, w) -> importToLocal(ia))
                .setNegativeButton("Close", null);

        // The attachments button appears only when the assignment reports at least one attachment.
        if (attCount > 0) {
            builder.setNeutralButton("View Attachments", (d, w) -> showAttachmentsDialog(ia));
        }

        builder.show();
    }

    private void showAttachmentsDialog(AppDatabase.IncomingAssignment ia) {
        JSONArray attachments = ia.getAttachments();
        // Guards the case where the dialog is reached but the parsed array is empty.
        if (attachments.length() == 0) {
            Toast.makeText(this, "No attachments", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] names = new String[attachments.length()];
        // Each label combines an icon for the file type with the stored name, or "File" when the
        // name is missing.
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject att = attachments.optJSONObject(i);
            if (att != null) {
                String fileName = att.optString("file_name", "File");
                String fileType = att.optString("file_type", "");
                String icon = getAttachmentIcon(fileType);
                names[i] = icon + "  " + fileName;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("Attachments (" + attachments.length() + ")")
                .setItems(names, (d, which) -> {
                    // The tapped position indexes the same array the labels were built from.
                    JSONObject att = attachments.optJSONObject(which);
                    if (att != null) openAttachment(att);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Maps known type strings to an icon, and null or any other type to the paperclip.
     */
    private String getAttachmentIcon(String fileType) {
        if (fileType == null) return "📎";
        switch (fileType) {
            case "pdf": return "📄";
            case "doc": return "📝";
            case "image": return "🖼️";
            case "voice": return "🎤";
            default: return "📎";
        }
    }

    private void openAttachment(JSONObject att) {
        String fileUrl = att.optString("url", "");
        // Attachments without a url cannot be opened and only show a toast.
        if (fileUrl.isEmpty()) {
            Toast.makeText(this, "No URL", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Hands the link to whichever installed app handles ACTION_VIEW for it; when starting
            // it throws, the error message is shown in a toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
