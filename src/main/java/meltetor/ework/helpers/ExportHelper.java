/*
 * Writes the logged-in user's active assignments to a file in the app's external files directory,
 * either as a labelled plain-text listing or as CSV. Both exporters take the same path: read the
 * user id from the session, load that user's active assignments through the assignment DAO, build
 * the whole text in a StringBuilder, then write it as UTF-8 to a fixed file name. Each export
 * overwrites the earlier file of the same format. A missing user or any exception gives a null
 * result, and exceptions are also logged. CSV cells pass through escapeCsv so that a comma, quote
 * or line break inside a value does not split a field.
 */
package meltetor.ework.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import meltetor.ework.common.AppDatabase;
import meltetor.ework.common.AppSession;

public class ExportHelper {

    private static final String TAG = "ExportHelper";

    /**
     * Exports all active assignments to a plain text file on external storage.
     */
    public static File exportText(Context context) {
        try {
            String userId = AppSession.getUserId(context);
            if (TextUtils.isEmpty(userId)) {
                // With no session user there is nothing to export; callers get the same null as on
                // a failure.
                return null;
            }

            AppDatabase db = AppDatabase.getInstance(context);
            List<AppDatabase.Assignment> assignments =
                    db.assignmentDao().getAllActive(userId);

            StringBuilder sb = new StringBuilder();
            sb.append("E-Assignments Export\n");
            sb.append("====================\n\n");

            for (AppDatabase.Assignment a : assignments) {
                sb.append("Title:    ").append(a.getTitle()).append("\n");
                sb.append("Subject:  ").append(a.getSubject()).append("\n");
                sb.append("Due:      ").append(a.getDueDate()).append("\n");
                sb.append("Priority: ").append(a.getPriority()).append("\n");
                sb.append("Status:   ").append(a.getStatus()).append("\n");
                // Teacher and description lines are written only when non-null; the other fields
                // are always appended, and StringBuilder prints a null value as the text "null".
                if (a.getTeacherName() != null) {
                    sb.append("Teacher:  ").append(a.getTeacherName()).append("\n");
                }
                if (a.getDescription() != null) {
                    sb.append("Desc:     ").append(a.getDescription()).append("\n");
                }
                sb.append("\n");
            }

            File dir = context.getExternalFilesDir(null);
            // The name is fixed, so each export replaces the previous text export instead of
            // adding a new file.
            File outputFile = new File(dir, "ework_export.txt");
            // try-with-resources closes the stream even if write throws; the exception then
            // reaches the outer catch and the method returns null.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(sb.toString().getBytes("UTF-8"));
            }

            return outputFile;
        } catch (Exception e) {
            Log.e(TAG, "Export text error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Exports all active assignments to a CSV file on external storage.
     */
    public static File exportCsv(Context context) {
        try {
            String userId = AppSession.getUserId(context);
            if (TextUtils.isEmpty(userId)) {
                return null;
            }

            AppDatabase db = AppDatabase.getInstance(context);
            List<AppDatabase.Assignment> assignments =
                    db.assignmentDao().getAllActive(userId);

            StringBuilder sb = new StringBuilder();
            // The header order must match the seven cells appended for each row below.
            sb.append("Title,Subject,Due,Priority,Status,Teacher,Description\n");

            for (AppDatabase.Assignment a : assignments) {
                sb.append(escapeCsv(a.getTitle())).append(",");
                sb.append(escapeCsv(a.getSubject())).append(",");
                sb.append(escapeCsv(a.getDueDate())).append(",");
                sb.append(escapeCsv(a.getPriority())).append(",");
                sb.append(escapeCsv(a.getStatus())).append(",");
                sb.append(escapeCsv(a.getTeacherName())).append(",");
                // The last cell ends the record with a newline instead of a comma; a description
                // containing a newline is quoted by escapeCsv, so it stays inside one record.
                sb.append(escapeCsv(a.getDescription())).append("\n");
            }

            File dir = context.getExternalFilesDir(null);
            File outputFile = new File(dir, "ework_export.csv");
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(sb.toString().getBytes("UTF-8"));
            }

            return outputFile;
        } catch (Exception e) {
            Log.e(TAG, "Export CSV error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A value is quoted only if it contains a comma, a double quote or a newline, and each inner
     * quote is doubled: a,"b" becomes "a,""b""". Null becomes an empty cell.
     */
    private static String escapeCsv(String val) {
        if (val == null) return "";
        if (val.contains(",") || val.contains("\"") || val.contains("\n")) {
            return "\"" + val.replace("\"", "\"\"") + "\"";
        }
        return val;
    }
}
