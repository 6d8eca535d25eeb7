/*
 * Imports a user's not-yet-imported inbox assignments in the background. autoImportAll reads every
 * incoming row of the user and hands each unimported one to importOne, counting successes and
 * collecting their titles. importOne inserts the local Assignment first. Then, for each attachment
 * entry, it downloads the file through downloadAttachment and inserts an Attachment row linked to
 * the new id. Finally it marks the inbox row imported. A failed download drops only that file; the
 * assignment still counts as imported.
 */
package meltetor.ework.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports every incoming assignment of a user that is not imported yet, the way the Inbox
 * screen's manual import does: a new pending Assignment, its attachments downloaded into
 * filesDir/imported_attachments with an Attachment row each, then the inbox row marked imported.
 *
 * The work runs on a thread of its own; the listener is called exactly once, on that thread.
 */
public class AutoImportHelper {

    private static final String TAG = "AutoImportHelper";

    public interface AutoImportListener {
        void onComplete(int importedCount, List<String> importedTitles);

        void onError(String message);
    }

    public static void autoImportAll(Context context, String userId, AutoImportListener listener) {
        // The application context is used so the worker thread does not keep the calling activity
        // alive.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            int importedCount = 0;
            List<String> importedTitles = new ArrayList<>();
            try {
                AppDatabase db = AppDatabase.getInstance(appContext);
                List<AppDatabase.IncomingAssignment> incoming =
                        db.incomingAssignmentDao().getAllForUser(userId);

                for (AppDatabase.IncomingAssignment ia : incoming) {
                    // A nonzero isImported marks a row done earlier; it is skipped and not
                    // counted.
                    if (ia.isImported != 0) continue;
                    try {
                        if (importOne(appContext, db, userId, ia)) {
                            importedCount++;
                            importedTitles.add(ia.title);
                        }
                    } catch (Exception e) {
                        // One bad item does not stop the others; it stays unimported.
                        Log.e(TAG, "Import failed for server id " + ia.serverId + ": " + e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                // Reached when opening the database or reading the inbox rows throws. The listener
                // then gets onError and never onComplete.
                Log.e(TAG, "Auto-import error: " + e.getMessage(), e);
                listener.onError("Auto-import failed: "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                return;
            }

            Log.d(TAG, "Auto-imported " + importedCount + " assignment(s)");
            listener.onComplete(importedCount, importedTitles);
        }, TAG).start();
    }

    /** Returns false when the assignment row could not be inserted; the inbox row stays unimported. */
    private static boolean importOne(Context context, AppDatabase db, String userId,
                                     AppDatabase.IncomingAssignment ia) {
        // Fields are copied straight from the inbox row, except that the status is always set to
        // "pending".
        AppDatabase.Assignment local = new AppDatabase.Assignment();
        local.userId = userId;
        local.title = ia.title;
        local.subject = ia.subject;
        local.description = ia.description;
        local.dueDate = ia.dueDate;
        local.priority = ia.priority;
        local.status = "pending";
        local.teacherName = ia.teacherName;
        // Stored as "yyyy-MM-dd HH:mm:ss" in the device locale.
        local.createdAt = now();

        long localId = db.assignmentDao().insert(local);
        // A non-positive id counts as a failed insert. In that case no attachments are downloaded
        // and the inbox row is not marked.
        if (localId <= 0) {
            Log.e(TAG, "Insert failed for server id " + ia.serverId);
            return false;
        }

        // Entries that are not objects, or that have an empty "url", are skipped. A missing name
        // becomes "file" and a missing type becomes "other".
        JSONArray attachments = ia.getAttachments();
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject att = attachments.optJSONObject(i);
            if (att == null) continue;

            String fileUrl = att.optString("url", "");
            String fileName = att.optString("file_name", "file");
            String fileType = att.optString("file_type", "other");
            if (fileUrl.isEmpty()) continue;

            // A null result means the download failed, so this attachment gets no row and the loop
            // moves on to the next one.
            File dl = downloadAttachment(context, fileUrl, fileName);
            if (dl == null) continue;

            AppDatabase.Attachment row = new AppDatabase.Attachment();
            row.userId = userId;
            row.assignmentId = (int) localId;
            row.filePath = dl.getAbsolutePath();
            row.fileType = fileType;
            row.fileName = fileName;
            row.createdAt = now();
            db.attachmentDao().insert(row);
        }

        // Marked imported only after every attachment has been tried.
        db.incomingAssignmentDao().markImported(ia.id);
        return true;
    }

    /** Downloads into filesDir/imported_attachments; null on any failure. */
    private static File downloadAttachment(Context context, String fileUrl, String fileName) {
        File dir = new File(context.getFilesDir(), "imported_attachments");
        if (!dir.exists()) dir.mkdirs();

        // Each character outside letters, digits, dot, underscore and hyphen becomes "_": "my
        // report (1).pdf" turns into "my_report__1_.pdf".
        String safeName = fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
        // Keeps the last 100 characters so that the extension survives.
        if (safeName.length() > 100) {
            safeName = safeName.substring(safeName.length() - 100);
        }
        // The millisecond prefix keeps two downloads with the same name from overwriting each
        // other.
        File outFile = new File(dir, System.currentTimeMillis() + "_" + safeName);

        HttpURLConnection conn = null;
        try {
            // The stored URL is resolved through ServerConfig.url, the same way ApiHttp resolves
            // its request URLs.
            conn = (HttpURLConnection) new URL(ServerConfig.url(fileUrl)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            // For an HTTP error status, getInputStream throws, so the download takes the failure
            // path below.
            try (InputStream input = conn.getInputStream();
                 OutputStream output = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
            }
            return outFile;
        } catch (Exception e) {
            Log.e(TAG, "Download failed: " + fileUrl + " — " + e.getMessage());
            // Removes a partly written file so that no broken attachment is left on disk.
            if (outFile.exists()) outFile.delete();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * A new formatter is made on every call instead of one shared SimpleDateFormat, which is not
     * thread-safe.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
