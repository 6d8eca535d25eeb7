/*
 * Runs the settings screen: each row opens a dialog or picker and then calls a backup, restore,
 * export or theme helper. Work on files and the database starts a new Thread and posts its outcome
 * back with runOnUiThread as a toast; theme changes are applied at once through ThemeHelper. The
 * JSON restore copies the picked document into a cache file before handing it to the helper. A
 * successful whole-database backup or restore restarts HomeActivity on a cleared task. onCreate
 * must run first, since it sets tvThemeValue and registers restoreFilePicker, the only instance
 * state the handlers use.
 */
package meltetor.ework.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import meltetor.ework.R;
import meltetor.ework.activities.HomeActivity;
import meltetor.ework.helpers.ExportHelper;

/**
 * Settings tab: theme, assignment backup / restore (JSON), whole-database backup / restore and
 * exports. Every row calls an existing helper; file work runs on a plain thread and only the
 * result is posted back.
 *
 * Two helpers share the name BackupHelper: the plain name here is this package's database copy
 * (common.BackupHelper); the JSON one is written out as meltetor.ework.helpers.BackupHelper.
 */
public class SettingsActivity extends BaseActivity {

    private static final String TAG = "SettingsActivity";

    /**
     * THEME_VALUES and THEME_LABELS are parallel: entry i of one names entry i of the other, so
     * they must be reordered together, and the system theme must stay last for the fallback in
     * themeLabel.
     */
    private static final String[] THEME_VALUES = {
            ThemeHelper.THEME_LIGHT, ThemeHelper.THEME_DARK, ThemeHelper.THEME_SYSTEM};
    private static final int[] THEME_LABELS = {
            R.string.theme_light, R.string.theme_dark, R.string.theme_system};

    private TextView tvThemeValue;
    private ActivityResultLauncher<String> restoreFilePicker;

    @Override
    protected void highlightCurrentTab() {
        setSelectedNavItem(R.id.nav_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.settings_title);

        // Registered here because launchers must exist before the activity is started.
        restoreFilePicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // A cancelled pick returns null and nothing happens; otherwise the user
                    // chooses merge or replace next.
                    if (uri != null) showRestoreConfirmDialog(uri);
                });

        tvThemeValue = findViewById(R.id.tvThemeValue);
        // Shows the saved theme's label at start; the theme dialog keeps it current afterwards.
        tvThemeValue.setText(themeLabel(ThemeHelper.getTheme(this)));

        findViewById(R.id.rowTheme).setOnClickListener(v -> showThemeDialog());
        findViewById(R.id.rowBackup).setOnClickListener(v -> showBackupOptionsDialog());
        // Backup files may be reported as any type by the file picker, so nothing is filtered.
        findViewById(R.id.rowRestore).setOnClickListener(v -> restoreFilePicker.launch("*/*"));
        // Database backup starts at once without a dialog, while its restore first lists the
        // stored copies.
        findViewById(R.id.rowBackupData).setOnClickListener(v -> backupDatabase());
        findViewById(R.id.rowRestoreData).setOnClickListener(v -> showDatabaseBackupsDialog());
        // export(false) calls ExportHelper.exportCsv and export(true) calls
        // ExportHelper.exportText.
        findViewById(R.id.rowExportCsv).setOnClickListener(v -> export(false));
        findViewById(R.id.rowExportPdf).setOnClickListener(v -> export(true));
    }

    // =========================================================================
    //  THEME
    // =========================================================================

    private int themeLabel(String theme) {
        // An unknown or null theme gives index -1 and falls back to the last label; for example
        // null shows the system theme's label.
        int index = Arrays.asList(THEME_VALUES).indexOf(theme);
        return THEME_LABELS[index >= 0 ? index : THEME_VALUES.length - 1];
    }

    private void showThemeDialog() {
        String[] labels = new String[THEME_LABELS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = getString(THEME_LABELS[i]);
        // checked is -1 when the saved theme is not one of THEME_VALUES, so no item starts
        // selected and any choice is applied.
        int checked = Arrays.asList(THEME_VALUES).indexOf(ThemeHelper.getTheme(this));

        new AlertDialog.Builder(this)
                .setTitle(R.string.theme_dialog_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // Choosing the current theme only closes the dialog.
                    if (which == checked) return;
                    // Taken from labels at the same index as THEME_VALUES[which].
                    tvThemeValue.setText(labels[which]);
                    Toast.makeText(this, R.string.toast_theme_changed, Toast.LENGTH_SHORT).show();
                    // Applying the night mode recreates the open activities.
                    ThemeHelper.setTheme(this, THEME_VALUES[which]);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // =========================================================================
    //  ASSIGNMENT BACKUP / RESTORE (JSON)
    // =========================================================================

    private void showBackupOptionsDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_backup_options, null);
        RadioButton optionActive = view.findViewById(R.id.optionActive);
        RadioButton optionCompleted = view.findViewById(R.id.optionCompleted);
        RadioButton optionArchived = view.findViewById(R.id.optionArchived);

        new AlertDialog.Builder(this)
                .setTitle(R.string.backup_options_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // optionAll is checked by default and maps to "all".
                    String filter = "all";
                    // The checks run in this order and the first checked option wins; with none of
                    // the three checked the backup covers "all".
                    if (optionActive.isChecked()) filter = "active";
                    else if (optionCompleted.isChecked()) filter = "completed";
                    else if (optionArchived.isChecked()) filter = "archived";
                    createJsonBackup(filter);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void createJsonBackup(String filter) {
        new Thread(() -> {
            // The helper returns null on failure, which shows backup_failed instead of a path.
            File file = meltetor.ework.helpers.BackupHelper.createBackup(this, filter);
            runOnUiThread(() -> {
                if (file != null) {
                    Toast.makeText(this, getString(R.string.file_saved_at, file.getAbsolutePath()),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.backup_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void showRestoreConfirmDialog(Uri uri) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_restore_confirm, null);
        // The dialog has no builder buttons; each button in the custom view dismisses it itself
        // before acting.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.btnRestoreMerge).setOnClickListener(v -> {
            dialog.dismiss();
            // false merges the backup into existing data; true asks the helper to replace it all.
            restoreJsonBackup(uri, false);
        });
        view.findViewById(R.id.btnRestoreReplace).setOnClickListener(v -> {
            dialog.dismiss();
            restoreJsonBackup(uri, true);
        });
        view.findViewById(R.id.btnRestoreCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * restoreBackup reads a File, so the picked document is copied to the cache first.
     */
    private void restoreJsonBackup(Uri uri, boolean replaceAll) {
        new Thread(() -> {
            // One fixed name in the cache, overwritten by each restore.
            File temp = new File(getCacheDir(), "restore_backup.json");
            String error = null;
            int restored = 0;
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(temp)) {
                // A null stream is turned into FileNotFoundException so it takes the same error
                // path as a failed copy; the temp file has already been created by then.
                if (in == null) throw new java.io.FileNotFoundException(uri.toString());
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            } catch (Exception e) {
                Log.e(TAG, "Restore copy error: " + e.getMessage(), e);
                error = e.getMessage();
            }
            if (error == null) {
                // Runs only when the copy recorded no error; its count drives the toast below.
                restored = meltetor.ework.helpers.BackupHelper.restoreBackup(this, temp, replaceAll);
            }
            // The cache copy is deleted on every path, whether the copy or restore succeeded or
            // not.
            temp.delete();

            final String copyError = error;
            final int count = restored;
            runOnUiThread(() -> {
                // A copy error takes priority; otherwise a positive count reports success, for
                // example a count of 12 shown through restore_success.
                if (copyError != null) {
                    Toast.makeText(this, getString(R.string.restore_failed) + ": " + copyError,
                            Toast.LENGTH_LONG).show();
                } else if (count > 0) {
                    Toast.makeText(this, getString(R.string.restore_success, count),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // restoreBackup returns 0 both for a bad file and for a backup with no rows.
                    Toast.makeText(this, R.string.invalid_backup_file, Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    // =========================================================================
    //  DATABASE BACKUP / RESTORE (whole file copy)
    // =========================================================================

    private void backupDatabase() {
        // performBackup closes the database and sleeps, so it stays off the main thread; its
        // callbacks come back on this worker thread.
        new Thread(() -> BackupHelper.performBackup(this, new BackupHelper.BackupCallback() {
            // Both callbacks hand off to showDatabaseResult, which moves to the UI thread.
            @Override
            public void onSuccess(String message, File backupFile) {
                // The helper's message is followed by the backup's full path on a second line.
                showDatabaseResult(message + "\n" + getString(R.string.file_saved_at, backupFile.getAbsolutePath()), true);
            }

            @Override
            public void onError(String error) {
                showDatabaseResult(error, false);
            }
        })).start();
    }

    private void showDatabaseBackupsDialog() {
        File[] backups = BackupHelper.listBackups(this);
        // With no backups the user sees a toast and no dialog opens.
        if (backups.length == 0) {
            Toast.makeText(this, "No backups found", Toast.LENGTH_SHORT).show();
            return;
        }
        // Names carry a yyyyMMdd_HHmmss stamp, so a reverse name sort puts the newest first.
        Arrays.sort(backups, (a, b) -> b.getName().compareTo(a.getName()));
        String[] names = new String[backups.length];
        for (int i = 0; i < backups.length; i++) names[i] = backups[i].getName();

        new AlertDialog.Builder(this)
                .setTitle(R.string.restore_data)
                .setItems(names, (dialog, which) -> confirmDatabaseRestore(backups[which]))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmDatabaseRestore(File backupFile) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.restore_confirm_title)
                .setMessage(R.string.restore_replace_message)
                .setPositiveButton(R.string.restore, (dialog, which) -> restoreDatabase(backupFile))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void restoreDatabase(File backupFile) {
        // Runs off the main thread like backupDatabase; the result again goes through
        // showDatabaseResult.
        new Thread(() -> BackupHelper.performRestore(this, backupFile, new BackupHelper.RestoreCallback() {
            @Override
            public void onSuccess(String message, int userCount) {
                // The user count is appended, so a message "Restored" with 3 users reads "Restored
                // (3 user(s))".
                showDatabaseResult(message + " (" + userCount + " user(s))", true);
            }

            @Override
            public void onError(String error) {
                showDatabaseResult(error, false);
            }
        })).start();
    }

    /**
     * Shows a database backup's or restore's outcome; called on the helper's worker thread. The
     * helpers close the shared database, so screens still open hold a closed one: after a success,
     * Home opens on a cleared task, as logout does with login, and every screen takes it again.
     */
    private void showDatabaseResult(String message, boolean succeeded) {
        // runOnUiThread is needed because the callbacks call this from a worker thread, while
        // toasts and startActivity must run on the main thread.
        runOnUiThread(() -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // A failure shows the toast and leaves the user on this screen.
            if (!succeeded) return;
            Intent intent = new Intent(this, HomeActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity of the task before Home starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // finish ends this activity too, though CLEAR_TASK already removes it from the task.
            finish();
        });
    }

    // =========================================================================
    //  EXPORT
    // =========================================================================

    /**
     * @param asText true for exportText (a plain text file), false for exportCsv
     */
    private void export(boolean asText) {
        new Thread(() -> {
            // Either helper returns null on failure, giving export_failed instead of a file path.
            File file = asText ? ExportHelper.exportText(this) : ExportHelper.exportCsv(this);
            runOnUiThread(() -> {
                if (file != null) {
                    Toast.makeText(this, getString(R.string.file_saved_at, file.getAbsolutePath()),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
