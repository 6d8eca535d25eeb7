package meltetor.ework.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;

/**
 * Static helpers that write assignment backups as JSON under the app's external files directory
 * and read them back into the database for the current session user.
 */
public class BackupHelper {

    private static final String TAG = "BackupHelper";

    /**
     * Creates a JSON backup of assignments.
     *
     * @param filter "all", "active", "completed", or "archived"
     * @return The backup file, or null on error
     */
    public static File createBackup(Context context, String filter) {
        try {
            String userId = AppSession.getUserId(context);
            if (TextUtils.isEmpty(userId)) {
                Log.e(TAG, "No logged in user");
                return null;
            }

            AppDatabase.AssignmentDao dao = AppDatabase.getInstance(context).assignmentDao();

            // Fetch data based on filter
            List<AppDatabase.Assignment> data = new ArrayList<>();
            // A filter string other than the three named values falls through to "all". A null
            // filter throws from the switch and the method returns null.
            switch (filter) {
                case "active":
                    data = dao.getAllActive(userId);
                    break;
                case "completed":
                    data = dao.getByStatus(userId, "completed");
                    break;
                case "archived":
                    data = dao.getArchived(userId);
                    break;
                case "all":
                default: {
                    data = dao.getAllActive(userId);
                    // The "all" case merges active and archived rows by appending to the list
                    // returned for active rows, so that list must be mutable.
                    data.addAll(dao.getArchived(userId));
                    break;
                }
            }

            // Build JSON array
            JSONArray jsonArray = new JSONArray();
            for (AppDatabase.Assignment a : data) {
                JSONObject obj = new JSONObject();
                obj.put("title", a.getTitle());
                obj.put("subject", a.getSubject());
                obj.put("description", a.getDescription());
                obj.put("due_date", a.getDueDate());
                obj.put("priority", a.getPriority());
                obj.put("status", a.getStatus());
                obj.put("teacher_name", a.getTeacherName());
                obj.put("created_at", a.getCreatedAt());
                obj.put("updated_at", a.getUpdatedAt());
                jsonArray.put(obj);
            }

            JSONObject root = new JSONObject();
            // Keep "version" in step with the field names restoreBackup reads if the entry layout
            // changes.
            root.put("version", 1);
            root.put("filter", filter);
            root.put("count", data.size());
            root.put("assignments", jsonArray);

            // Save to file
            File dir = new File(context.getExternalFilesDir(null), "backups");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // With second precision, two backups made within the same second get the same name,
            // and the later one overwrites the earlier. For example, 2:05:09 PM gives
            // "ework_backup_..._140509.json".
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(dir, "ework_backup_" + timestamp + ".json");

            // The JSON is indented by two spaces for readability. The bytes are UTF-8 to match the
            // decoding in restoreBackup. If write throws, the stream is still closed, the
            // exception is caught below, and the caller gets null.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(root.toString(2).getBytes("UTF-8"));
            }

            Log.d(TAG, "Backup created: " + file.getAbsolutePath());
            return file;

        } catch (Exception e) {
            Log.e(TAG, "Backup error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Restores assignments from a JSON backup file.
     *
     * @param replaceAll If true, existing active assignments are deleted before restoring.
     * @return Number of items restored
     */
    public static int restoreBackup(Context context, File file, boolean replaceAll) {
        try {
            String userId = AppSession.getUserId(context);
            if (TextUtils.isEmpty(userId)) return 0;

            AppDatabase db = AppDatabase.getInstance(context);
            AppDatabase.AssignmentDao dao = db.assignmentDao();

            // Read JSON file
            byte[] data = new byte[(int) file.length()];
            // A single read is assumed to fill the whole buffer. The file length is cast to int,
            // which limits files to under 2 GB.
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read(data);
            }
            String json = new String(data, "UTF-8");

            JSONObject root = new JSONObject(json);
            JSONArray assignments = root.optJSONArray("assignments");

            if (assignments == null) return 0;

            int restored = 0;

            // The delete and the inserts are one transaction: an entry that fails undoes them all,
            // so a failed restore loses no data.
            db.beginTransaction();
            try {
                // If replacing, delete all existing active assignments
                if (replaceAll) {
                    // Only active rows are deleted, so archived rows survive a replace. Restoring an
                    // "all" backup on top of them can duplicate archived entries.
                    List<AppDatabase.Assignment> existing = dao.getAllActive(userId);
                    for (AppDatabase.Assignment a : existing) {
                        dao.deleteById(a.getId());
                    }
                }

                // Insert restored items
                for (int i = 0; i < assignments.length(); i++) {
                    JSONObject obj = assignments.getJSONObject(i);
                    // Every entry is inserted as a new row owned by the current user, whatever user
                    // made the backup. Original ids are not stored, so repeated restores without
                    // replaceAll duplicate rows.
                    AppDatabase.Assignment a = new AppDatabase.Assignment();
                    a.setUserId(userId);
                    a.setTitle(obj.optString("title", ""));
                    a.setSubject(obj.optString("subject", ""));
                    a.setDescription(obj.optString("description", ""));
                    a.setDueDate(obj.optString("due_date", ""));
                    // Missing fields default to empty strings, and missing priority and status default
                    // to "medium" and "pending".
                    a.setPriority(obj.optString("priority", "medium"));
                    a.setStatus(obj.optString("status", "pending"));
                    a.setTeacherName(obj.optString("teacher_name", ""));
                    a.setCreatedAt(obj.optString("created_at", ""));
                    a.setUpdatedAt(obj.optString("updated_at", ""));

                    long newId = dao.insert(a);
                    // Only inserts that return a positive row id are counted, so the total can be
                    // lower than the number of entries in the file.
                    if (newId > 0) {
                        restored++;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            Log.d(TAG, "Restore complete: " + restored + " items");
            return restored;

        } catch (Exception e) {
            Log.e(TAG, "Restore error: " + e.getMessage(), e);
            return 0;
        }
    }
}
