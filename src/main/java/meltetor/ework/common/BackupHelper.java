/*
 * Copies the app's SQLite database file eWork.db to and from timestamped files in a backups folder
 * under the app's external files directory, and lists those files. Backup and restore both close
 * the shared AppDatabase instance and pause 300 ms before touching the file. Restore then checks
 * the SQLite header, deletes the -wal and -shm journals, copies into a side file and renames it
 * over the database, then reopens it to count users. Results go to callbacks on the caller's
 * thread, and exceptions raised while checking or copying are logged and reported through onError
 * instead of propagating.
 */
package meltetor.ework.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BackupHelper {

    private static final String TAG = "BackupHelper";
    /**
     * Name passed to getDatabasePath in both directions, so backup reads and restore writes the
     * same file.
     */
    private static final String DB_NAME = "eWork.db";

    // ============================================================
    // CALLBACK INTERFACE
    // ============================================================
    public interface BackupCallback {
        /**
         * Receives the newly written file so the caller can show or share it; onError gets either
         * a fixed message or one prefixed with "Backup failed: ".
         */
        void onSuccess(String message, File backupFile);
        void onError(String error);
    }

    public interface RestoreCallback {
        /**
         * userCount is read from the database after it has been reopened on the restored file.
         */
        void onSuccess(String message, int userCount);
        void onError(String error);
    }

    // ============================================================
    // 1. BACKUP
    // ============================================================
    public static void performBackup(Context context, BackupCallback callback) {
        try {

            // Closes the shared instance before the raw byte copy, so the file is copied while no
            // connection from AppDatabase holds it.
            AppDatabase.closeInstance();
            Thread.sleep(300);

            File dbFile = context.getDatabasePath(DB_NAME);

            // Returns before the backups folder is created, so a missing database leaves no folder
            // behind.
            if (!dbFile.exists()) {
                callback.onError("Database file not found");
                return;
            }

            File backupDir = new File(context.getExternalFilesDir(null), "backups");

            if (!backupDir.exists()) {
                // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream
                // below throws and the failure is reported as "Backup failed".
                backupDir.mkdirs();
            }

            // Locale.US keeps the digits ASCII, so names such as
            // "meltetor_backup_20240131_154502.db" still match the listBackups filter on any
            // device locale.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                    .format(new Date());

            String fileName = "meltetor_backup_" + timestamp + ".db";

            File backupFile = new File(backupDir, fileName);

            try (FileInputStream in = new FileInputStream(dbFile);
                 FileOutputStream out = new FileOutputStream(backupFile)) {

                // 8 KB buffer; read returns -1 at end of stream, which ends the loop, and
                // try-with-resources closes both streams even when a read or write fails.
                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
            }

            Log.d(TAG, "Backup created: " + backupFile.getAbsolutePath());

            callback.onSuccess("Backup created successfully", backupFile);

        } catch (Exception e) {
            Log.e(TAG, "Backup error: " + e.getMessage(), e);
            callback.onError("Backup failed: " + e.getMessage());
        }
    }

    // ============================================================
    // 2. RESTORE
    // ============================================================
    public static void performRestore(Context context, File backupFile, RestoreCallback callback) {
        // Restore order matters: validate the file, close the database, clear the journals, copy
        // beside the main file, replace it, then reopen to count users.
        try {

            if (!backupFile.exists()) {
                callback.onError("Backup file not found");
                return;
            }

            // SQLite header check
            FileInputStream checkStream = new FileInputStream(backupFile);
            // Reads at most 16 bytes in one call; a valid SQLite file begins with the 16-byte
            // header "SQLite format 3" followed by a zero byte.
            byte[] header = new byte[16];
            int readLen = checkStream.read(header);
            checkStream.close();

            // readLen is -1 for an empty file and below 16 for a short one; both are rejected
            // before the live database is closed or touched.
            if (readLen < 16) {
                callback.onError("File is too small to be a database");
                return;
            }

            String headerStr = new String(header, "UTF-8");

            // The zero byte decodes as the 16th character, so startsWith compares only the first
            // 15 characters of the header.
            if (!headerStr.startsWith("SQLite format 3")) {
                callback.onError("Invalid database file");
                return;
            }

            // Close any open connection
            AppDatabase.closeInstance();
            Thread.sleep(300);

            // Get target DB path
            File eworkDb = context.getDatabasePath(DB_NAME);

            // Creates the databases folder when none exists yet, so the copy and rename below have
            // a target directory.
            File parentDir = eworkDb.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // Delete WAL + SHM
            File walFile = new File(eworkDb.getAbsolutePath() + "-wal");
            File shmFile = new File(eworkDb.getAbsolutePath() + "-shm");

            // The journals belong to the database being replaced; removing them keeps them from
            // being paired with the restored file when it is next opened.
            if (walFile.exists()) walFile.delete();
            if (shmFile.exists()) shmFile.delete();

            // Copy restore file -> a file beside eWork.db, which replaces eWork.db only once the
            // copy is whole, so a failed copy leaves the current database in place
            File copy = new File(eworkDb.getAbsolutePath() + ".restore");
            try (FileInputStream in = new FileInputStream(backupFile);
                 FileOutputStream out = new FileOutputStream(copy)) {

                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                // Removes the partial side file and rethrows, so the outer catch reports the
                // failure through onError.
                copy.delete();
                throw e;
            }

            // The old file is deleted before renameTo, whose result is checked; a false result
            // becomes an IOException reported as "Restore failed".
            if (eworkDb.exists()) eworkDb.delete();
            if (!copy.renameTo(eworkDb)) throw new IOException("Could not replace the database");

            // Reopens through AppDatabase.getInstance after the earlier closeInstance and queries
            // the user count that onSuccess receives.
            int userCount = AppDatabase.getInstance(context).userDao().getUserCount();

            Log.d(TAG, "Restore complete: " + userCount + " users");

            callback.onSuccess("Restore successful", userCount);

        } catch (Exception e) {
            Log.e(TAG, "Restore error: " + e.getMessage(), e);
            callback.onError("Restore failed: " + e.getMessage());
        }
    }

    // ============================================================
    // 3. LIST BACKUPS
    // ============================================================
    public static File[] listBackups(Context context) {
        // Same folder as performBackup but, unlike getBackupFolder, it is not created here; a
        // missing folder gives an empty array.
        File backupDir = new File(context.getExternalFilesDir(null), "backups");
        if (!backupDir.exists()) return new File[0];

        // The prefix and suffix match the names performBackup builds, so other files in the folder
        // are ignored; listFiles gives no particular order and returns null on an I/O error, which
        // becomes an empty array.
        File[] files = backupDir.listFiles((dir, name) ->
                name.startsWith("meltetor_backup_") && name.endsWith(".db")
        );

        return files != null ? files : new File[0];
    }

    // ============================================================
    // 4. GET BACKUP FOLDER
    // ============================================================
    public static File getBackupFolder(Context context) {
        // Creates the folder on demand so callers can open or show it before any backup exists.
        File dir = new File(context.getExternalFilesDir(null), "backups");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}
