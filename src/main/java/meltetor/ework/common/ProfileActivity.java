/*
 * Shows and edits the signed-in user's profile: it loads the user whose id is stored in shared
 * preferences, fills the form, and writes name, email, phone, avatar and password changes back
 * through the user DAO. The picked image is first copied into app storage and held in
 * newProfileImagePath until Save writes it to the record or Cancel drops it. The original* fields
 * keep the last saved text, so Save can tell whether anything changed and Cancel can restore it.
 * Logout, adding an account and switching accounts each rewrite the logged-in state in both the
 * database and preferences, clear the license cache, and restart the task on another screen.
 */
package meltetor.ework.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import meltetor.ework.R;
import meltetor.ework.activities.HomeActivity;

/**
 * Relies on BaseActivity for tab highlighting and pull-to-refresh: it overrides
 * highlightCurrentTab and onRefreshContent, and calls setSelectedNavItem and stopRefreshing.
 */
public class ProfileActivity extends BaseActivity {

    private static final String TAG       = "ProfileActivity";
    /**
     * The same preferences file holds the logged-in id; logout and add-account clear the whole
     * file, while an account switch only rewrites KEY_LOGGED_IN_USER_ID.
     */
    private static final String PREF_NAME = "meltetor_prefs";
    private static final String KEY_LOGGED_IN_USER_ID = "logged_in_user_id";

    private ImageView imgProfileAvatar;
    private TextView tvInitials, tvMemberSince, tvUserIdRow;
    private FloatingActionButton btnChangeProfileImage;
    private TextInputLayout tilName, tilEmail, tilPhone;
    private TextInputEditText etName, etEmail, etPhone;

    private TextInputLayout tilCurrentPassword, tilNewPassword, tilConfirmPassword;
    private TextInputEditText etCurrentPassword, etNewPassword, etConfirmPassword;
    private Button btnUpdatePassword;

    private TextView tvDeviceId, tvDeviceModel, tvLicenseStatus;
    private Button btnSave, btnCancel, btnLogout, btnSwitchAccount;

    private AppDatabase db;
    private AppDatabase.UserDao userDao;
    /**
     * Loaded in onCreate and reloaded in onRefreshContent; each save path mutates this object and
     * then passes it to userDao.update.
     */
    private AppDatabase.User currentUser;

    /**
     * Hold the raw stored values, which may be null, rather than the safe() text shown in the
     * fields. A null stored name therefore never equals the trimmed input, so Save treats that
     * field as changed.
     */
    private String originalName, originalEmail, originalPhone;

    private ActivityResultLauncher<String> imagePickerLauncher;
    /**
     * Empty means no new image is waiting. It holds the path of a copied file from the moment it
     * is picked until Save or Cancel resets it to "".
     */
    private String newProfileImagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // The DAO is called directly on this thread, here and in every handler below.
        db      = AppDatabase.getInstance(this);
        userDao = db.userDao();

        SharedPreferences prefs =
                getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String savedUserId =
                prefs.getString(KEY_LOGGED_IN_USER_ID, "");

        // With no stored id there is nothing to load, so the screen closes; the return stops the
        // view setup that follows.
        if (TextUtils.isEmpty(savedUserId)) {
            toast("Please login first");
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("Profile");

        // Back closes the screen with both transition animations set to 0, so it closes without
        // animation.
        toolbar.setNavigationOnClickListener(v -> {

            finish();

            overridePendingTransition(0, 0);
        });

        currentUser =
                userDao.getByUserId(savedUserId);

        // The stored id can point to a row that no longer exists; the screen closes instead of
        // binding views to a null user.
        if (currentUser == null) {

            toast("User not found. Please login again.");

            finish();
            return;
        }

        // Order matters: the launcher is registered while the activity is still being created, as
        // AndroidX requires. bindViews must run before populateProfile and the listener setup,
        // because both read the view fields.
        setupImagePicker();

        bindViews();

        populateProfile();

        setupListeners();

        setupPasswordStrengthWatcher();
    }

    /**
     * Marks the profile item in the navigation owned by BaseActivity.
     */
    @Override
    protected void highlightCurrentTab() {

        setSelectedNavItem(R.id.nav_profile);
    }

    /**
     * GetContent hands back null when the user backs out of the picker, and that case is ignored.
     * A returned URI is copied into app storage right away and previewed, but the user record is
     * not changed until Save.
     */
    private void setupImagePicker() {

        imagePickerLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.GetContent(),
                        uri -> {

                            if (uri != null) {

                                String savedPath =
                                        saveImageToInternalStorage(uri);

                                if (savedPath != null) {

                                    newProfileImagePath =
                                            savedPath;

                                    // Previews the copied file using the current name, so the
                                    // initials fallback still has text if the file cannot be
                                    // found.
                                    loadProfileImage(
                                            savedPath,
                                            currentUser.name
                                    );

                                    toast("Image selected. Press Save to apply.");

                                } else {

                                    toast("Failed to save image");
                                }
                            }
                        });
    }

    /**
     * Copies the content behind the URI into files/profile_images and returns the absolute path,
     * or null if the stream cannot be opened or the copy fails. The name
     * profile_<userId>_<millis>.jpg is new on each pick, so an earlier pick is never overwritten;
     * the ".jpg" suffix is fixed whatever the source format.
     */
    private String saveImageToInternalStorage(Uri uri) {

        try {

            File directory =
                    new File(
                            getFilesDir(),
                            "profile_images"
                    );

            if (!directory.exists()) {

                directory.mkdirs();
            }

            String fileName =
                    "profile_"
                            + currentUser.userId
                            + "_"
                            + System.currentTimeMillis()
                            + ".jpg";

            File imageFile =
                    new File(directory, fileName);

            InputStream inputStream =
                    getContentResolver()
                            .openInputStream(uri);

            // openInputStream may return null for a provider with no data; that counts as a
            // failure, and no file has been created yet.
            if (inputStream == null) {
                return null;
            }

            // Binding the already-open stream as a resource means both streams are closed on
            // success and on failure.
            try (
                    InputStream in = inputStream;
                    FileOutputStream outputStream =
                            new FileOutputStream(imageFile)
            ) {

                // Copies in 4 KB chunks until read returns -1. Each write uses only bytesRead, so
                // a short last chunk, for example 1000 bytes, writes no stale bytes.
                byte[] buffer =
                        new byte[4096];

                int bytesRead;

                while ((bytesRead = in.read(buffer)) != -1) {

                    outputStream.write(
                            buffer,
                            0,
                            bytesRead
                    );
                }

            } catch (Exception e) {

                // A partial copy is not kept.
                imageFile.delete();

                // The rethrow reaches the outer catch, which logs the error and returns null, so
                // callers see one failure value.
                throw e;
            }

            return imageFile.getAbsolutePath();

        } catch (Exception e) {

            Log.e(
                    TAG,
                    "Save image error: "
                            + e.getMessage()
            );

            return null;
        }
    }

    /**
     * Exactly one of the avatar image and the initials text is visible. A path that is empty or
     * points to a missing file falls back to initials from the name; passing null forces that
     * fallback.
     */
    private void loadProfileImage(String imagePath,
                                  String userName) {

        if (!TextUtils.isEmpty(imagePath)
                && new File(imagePath).exists()) {

            imgProfileAvatar.setVisibility(View.VISIBLE);

            tvInitials.setVisibility(View.GONE);

            // Glide shows the circle background while loading and if decoding fails, and crops the
            // image to a circle.
            Glide.with(this)
                    .load(new File(imagePath))
                    .placeholder(R.drawable.bg_avatar_circle)
                    .error(R.drawable.bg_avatar_circle)
                    .circleCrop()
                    .into(imgProfileAvatar);

        } else {

            imgProfileAvatar.setVisibility(View.GONE);

            tvInitials.setVisibility(View.VISIBLE);

            tvInitials.setText(
                    getInitials(userName)
            );
        }
    }

    private void bindViews() {

        imgProfileAvatar =
                findViewById(R.id.imgProfileAvatar);

        tvInitials =
                findViewById(R.id.tvProfileInitials);

        tvMemberSince =
                findViewById(R.id.tvProfileMemberSince);

        btnChangeProfileImage =
                findViewById(R.id.btnChangeProfileImage);

        tvUserIdRow =
                findViewById(R.id.tvProfileUserIdRow);

        tilName =
                findViewById(R.id.tilProfileName);

        tilEmail =
                findViewById(R.id.tilProfileEmail);

        tilPhone =
                findViewById(R.id.tilProfilePhone);

        etName =
                findViewById(R.id.etProfileName);

        etEmail =
                findViewById(R.id.etProfileEmail);

        etPhone =
                findViewById(R.id.etProfilePhone);

        tilCurrentPassword =
                findViewById(R.id.tilCurrentPassword);

        tilNewPassword =
                findViewById(R.id.tilNewPassword);

        tilConfirmPassword =
                findViewById(R.id.tilConfirmPassword);

        etCurrentPassword =
                findViewById(R.id.etCurrentPassword);

        etNewPassword =
                findViewById(R.id.etNewPassword);

        etConfirmPassword =
                findViewById(R.id.etConfirmPassword);

        btnUpdatePassword =
                findViewById(R.id.btnUpdatePassword);

        tvDeviceId =
                findViewById(R.id.tvProfileDeviceId);

        tvDeviceModel =
                findViewById(R.id.tvProfileDeviceModel);

        tvLicenseStatus =
                findViewById(R.id.tvProfileLicenseStatus);

        btnSave =
                findViewById(R.id.btnProfileSave);

        btnCancel =
                findViewById(R.id.btnProfileCancel);

        btnLogout =
                findViewById(R.id.btnProfileLogout);

        btnSwitchAccount =
                findViewById(R.id.btnProfileSwitchAccount);
    }

    /**
     * Fills every view from currentUser and resets the original* baseline. It runs from onCreate
     * and again on refresh, so a refresh also discards unsaved edits in the text fields.
     */
    private void populateProfile() {

        tvUserIdRow.setText(
                safe(currentUser.userId)
        );

        // createdAt is read as epoch milliseconds by formatDate.
        tvMemberSince.setText(
                "Member since "
                        + formatDate(currentUser.createdAt)
        );

        if (!TextUtils.isEmpty(currentUser.profileImagePath)
                && new File(currentUser.profileImagePath).exists()) {

            loadProfileImage(
                    currentUser.profileImagePath,
                    currentUser.name
            );

        } else {

            loadProfileImage(
                    null,
                    currentUser.name
            );
        }

        etName.setText(
                safe(currentUser.name)
        );

        etEmail.setText(
                safe(currentUser.email)
        );

        etPhone.setText(
                safe(currentUser.phone)
        );

        // The baseline is taken from the record, not from the fields, so handleSave compares
        // against stored values, nulls included.
        originalName =
                currentUser.name;

        originalEmail =
                currentUser.email;

        originalPhone =
                currentUser.phone;

        tvDeviceId.setText(
                safe(currentUser.deviceId)
        );

        tvDeviceModel.setText(
                safe(currentUser.deviceModel)
        );

        loadLicenseStatus();
    }

    /**
     * Shows "Checking..." first, then lets the LicenseManager callback replace it with the result.
     * The device id sent to verify is the one stored on the user; the current ANDROID_ID is used
     * only when none is stored, and "unknown" when that is empty too.
     */
    private void loadLicenseStatus() {

        String androidId =
                Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );

        String deviceId =
                TextUtils.isEmpty(androidId)
                        ? "unknown"
                        : androidId;

        String userDeviceId =
                !TextUtils.isEmpty(currentUser.deviceId)
                        ? currentUser.deviceId
                        : deviceId;

        setLicenseStatus(
                "⏳ Checking...",
                R.color.text_secondary
        );

        LicenseManager.verify(
                this,
                currentUser.paymentLicense,
                currentUser.userId,
                userDeviceId,
                new LicenseManager.LicenseCallback() {

                    @Override
                    public void onValid(
                            LicenseCache.CachedLicense license,
                            boolean fromCache
                    ) {

                        // A valid license shows its formatted end date in the accent color whether
                        // or not it came from the cache.
                        setLicenseStatus(
                                "Active until "
                                        + license.formattedEnd,
                                R.color.accent
                        );
                    }

                    @Override
                    public void onInvalid(
                            String errorCode,
                            String message
                    ) {

                        // Only the "network_error" code is shown as a warning without the server
                        // message; any other code shows its message in the danger color.
                        boolean noNetwork =
                                "network_error".equals(
                                        errorCode
                                );

                        if (noNetwork) {

                            setLicenseStatus(
                                    "⚠️ No internet",
                                    R.color.warning
                            );

                        } else {

                            setLicenseStatus(
                                    "⚠️ " + message,
                                    R.color.danger
                            );
                        }
                    }
                }
        );
    }

    /**
     * getColor with the activity theme resolves the color resource against the current theme.
     */
    private void setLicenseStatus(String message,
                                  int colorRes) {

        tvLicenseStatus.setText(message);

        int color =
                getResources().getColor(
                        colorRes,
                        getTheme()
                );

        tvLicenseStatus.setTextColor(color);
    }

    private void setupListeners() {

        btnSave.setOnClickListener(v ->
                handleSave());

        btnCancel.setOnClickListener(v ->
                handleCancel());

        btnLogout.setOnClickListener(v ->
                handleLogout());

        btnSwitchAccount.setOnClickListener(v ->
                showSwitchAccountDialog());

        // The password button is null-checked, so this still works if the layout has no password
        // section; the later password handlers do not repeat this check.
        if (btnUpdatePassword != null) {

            btnUpdatePassword.setOnClickListener(v ->
                    handleChangePassword());
        }

        // The button, the avatar and the initials all open the same picker, so an image can be
        // picked whichever of the two views is showing.
        btnChangeProfileImage
                .setOnClickListener(v ->
                        openImagePicker());

        imgProfileAvatar
                .setOnClickListener(v ->
                        openImagePicker());

        tvInitials
                .setOnClickListener(v ->
                        openImagePicker());
    }

    private void openImagePicker() {

        // The MIME filter limits the picker to images; the result arrives in the callback set up
        // in setupImagePicker.
        imagePickerLauncher.launch("image/*");
    }

    /**
     * Live strength hint for the new password, based only on length: empty clears the hint, 1–5
     * characters show "Weak — n/6" in red (4 characters show "Weak — 4/6"), 6–9 show Medium, and
     * 10 or more show Strong. The meter counts the raw text, while handleChangePassword checks the
     * trimmed text.
     */
    private void setupPasswordStrengthWatcher() {

        if (etNewPassword == null) {
            return;
        }

        etNewPassword.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after) {
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count) {

                        // The helper text lives on the layout, so without it there is nothing to
                        // update.
                        if (tilNewPassword == null) {
                            return;
                        }

                        String password =
                                s.toString();

                        if (password.isEmpty()) {

                            tilNewPassword.setHelperText(null);
                            tilNewPassword.setHelperTextColor(null);

                        } else if (password.length() < 6) {

                            tilNewPassword.setHelperText(
                                    "Weak — "
                                            + password.length()
                                            + "/6"
                            );

                            tilNewPassword.setHelperTextColor(
                                    ColorStateList.valueOf(
                                            getColor(R.color.danger)
                                    )
                            );

                        } else if (password.length() < 10) {

                            tilNewPassword.setHelperText(
                                    "Medium"
                            );

                            tilNewPassword.setHelperTextColor(
                                    ColorStateList.valueOf(
                                            getColor(R.color.warning)
                                    )
                            );

                        } else {

                            tilNewPassword.setHelperText(
                                    "Strong ✅"
                            );

                            tilNewPassword.setHelperTextColor(
                                    ColorStateList.valueOf(
                                            getColor(R.color.success)
                                    )
                            );
                        }
                    }

                    @Override
                    public void afterTextChanged(
                            Editable s) {
                    }
                });
    }

    /**
     * Validates all three fields before stopping, so every error shows at once, then asks for
     * confirmation before anything is written. Each value is trimmed, and a null Editable is read
     * as "".
     */
    private void handleChangePassword() {

        String currentPassword =
                etCurrentPassword.getText() != null
                        ? etCurrentPassword.getText()
                        .toString().trim()
                        : "";

        String newPassword =
                etNewPassword.getText() != null
                        ? etNewPassword.getText()
                        .toString().trim()
                        : "";

        String confirmPassword =
                etConfirmPassword.getText() != null
                        ? etConfirmPassword.getText()
                        .toString().trim()
                        : "";

        // Errors from an earlier attempt are cleared first, so only the current problems stay
        // shown.
        tilCurrentPassword.setError(null);
        tilNewPassword.setError(null);
        tilConfirmPassword.setError(null);

        boolean hasError = false;

        if (TextUtils.isEmpty(currentPassword)) {

            tilCurrentPassword.setError(
                    "Current password required"
            );

            hasError = true;

        } else if (
                !PasswordHasher.matches(currentPassword, currentUser.password)
        ) {

            tilCurrentPassword.setError(
                    "Current password is incorrect"
            );

            toast("❌ Current password is incorrect");

            hasError = true;
        }

        if (TextUtils.isEmpty(newPassword)) {

            tilNewPassword.setError(
                    "New password required"
            );

            hasError = true;

        } else if (newPassword.length() < 6) {

            tilNewPassword.setError(
                    "Password must be at least 6 characters"
            );

            hasError = true;

        } else if (newPassword.equals(currentPassword)) {

            tilNewPassword.setError(
                    "New password must be different from current"
            );

            hasError = true;
        }

        if (TextUtils.isEmpty(confirmPassword)) {

            tilConfirmPassword.setError(
                    "Please confirm new password"
            );

            hasError = true;

        } else if (
                !newPassword.equals(confirmPassword)
        ) {

            tilConfirmPassword.setError(
                    "Passwords do not match"
            );

            hasError = true;
        }

        if (hasError) {

            toast("Please fix the errors");
            return;
        }

        // The lambda captures the validated newPassword; the record is changed only if the user
        // presses Update.
        new AlertDialog.Builder(this)
                .setTitle("Change Password")
                .setMessage(
                        "Are you sure you want to update your password?\n\n"
                                + "You will use the new password next time you login."
                )
                .setPositiveButton(
                        "Update",
                        (dialog, which) ->
                                performPasswordUpdate(
                                        newPassword
                                )
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .show();
    }

    /**
     * Stores the new password, then resets the form only if the DAO update succeeded. On failure
     * the fields keep their text so the user can retry.
     */
    private void performPasswordUpdate(String newPassword) {

        try {

            // An account the server has not received yet keeps the plain password until the
            // sync sends it and stores its hash.
            currentUser.password =
                    currentUser.isSynced == 1
                            ? PasswordHasher.hash(newPassword)
                            : newPassword;

            // userDao.update writes the whole currentUser object, so any other in-memory change to
            // it is saved as well.
            userDao.update(currentUser);

            // Clearing the new-password field also fires the strength watcher with empty text,
            // which resets the hint.
            etCurrentPassword.setText("");
            etNewPassword.setText("");
            etConfirmPassword.setText("");

            tilCurrentPassword.setError(null);
            tilNewPassword.setError(null);
            tilConfirmPassword.setError(null);

            tilNewPassword.setHelperText(null);

            toast(
                    "✅ Password updated successfully!"
            );

        } catch (Exception e) {

            Log.e(
                    TAG,
                    "Password update error: "
                            + e.getMessage()
            );

            toast(
                    "Failed to update password: "
                            + e.getMessage()
            );
        }
    }

    /**
     * Lists the other accounts registered to this device's current ANDROID_ID, followed by a final
     * "Add New Account" entry. With two other accounts the array has three items, and index 2
     * means add; with none, the add entry is the only item.
     */
    private void showSwitchAccountDialog() {

        String androidId =
                Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );

        String deviceId =
                TextUtils.isEmpty(androidId)
                        ? "unknown"
                        : androidId;

        List<AppDatabase.User> allAccounts =
                userDao.getAllByDeviceId(deviceId);

        List<AppDatabase.User> otherAccounts =
                new ArrayList<>();

        for (AppDatabase.User user : allAccounts) {

            // The current account is left out of the list by userId, so only other accounts can be
            // picked.
            if (!user.userId.equals(currentUser.userId)) {

                otherAccounts.add(user);
            }
        }

        String[] items =
                new String[otherAccounts.size() + 1];

        for (int i = 0;
             i < otherAccounts.size();
             i++) {

            AppDatabase.User user =
                    otherAccounts.get(i);

            // A null name shows as "User"; each entry puts the name and the user id on two lines.
            String name =
                    user.name != null
                            ? user.name
                            : "User";

            items[i] =
                    name
                            + "\n"
                            + user.userId;
        }

        items[items.length - 1] =
                "➕  Add New Account";

        new AlertDialog.Builder(this)
                .setTitle("Switch Account")
                .setItems(items, (dialog, which) -> {

                    // Indexes below otherAccounts.size() match the list one to one, because items
                    // were filled in the same order.
                    if (which == otherAccounts.size()) {

                        confirmAddNewAccount();

                    } else {

                        AppDatabase.User target =
                                otherAccounts.get(which);

                        promptPasswordForSwitch(target);
                    }
                })
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .show();
    }

    /**
     * Confirms that adding an account logs out the current one, and shows which account that is.
     */
    private void confirmAddNewAccount() {

        new AlertDialog.Builder(this)
                .setTitle(
                        "Add New Account"
                )
                .setMessage(
                        "You will be logged out from the "
                                + "current account to create a new one.\n\n"
                                + "Current: "
                                + safe(
                                currentUser.name
                        )
                                + "\nUser ID: "
                                + currentUser.userId
                                + "\n\nContinue?"
                )
                .setPositiveButton(
                        "Continue",
                        (dialog, which) ->
                                performAddNewAccount()
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .show();
    }

    /**
     * Clears logged-in state everywhere before opening sign-up: logoutAll on the DAO, every key in
     * the preferences file, and the license cache. NEW_TASK with CLEAR_TASK removes this screen
     * and the ones under it, so Back cannot return to the old account.
     */
    private void performAddNewAccount() {

        try {

            userDao.logoutAll();

            getSharedPreferences(
                    PREF_NAME,
                    MODE_PRIVATE
            )
                    .edit()
                    .clear()
                    .apply();

            LicenseManager.clearCache(this);

            toast(
                    "Logged out — please sign up"
            );

            Intent intent =
                    new Intent(
                            this,
                            SignUpLoginActivity.class
                    );

            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
            );

            startActivity(intent);
            finish();

        } catch (Exception e) {

            toast(
                    "Failed: " + e.getMessage()
            );
        }
    }

    /**
     * Builds a password field in a FrameLayout so it can have side margins inside the dialog. The
     * margins are raw pixels (48 px), not dp.
     */
    private void promptPasswordForSwitch(
            AppDatabase.User targetUser) {

        EditText passwordInput =
                new EditText(this);

        passwordInput.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        );

        passwordInput.setHint(
                "Enter password"
        );

        FrameLayout
                container =
                new FrameLayout(this);

        FrameLayout.LayoutParams
                params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );

        params.leftMargin =
                48;

        params.rightMargin =
                48;

        passwordInput.setLayoutParams(params);
        container.addView(passwordInput);

        new AlertDialog.Builder(this)
                .setTitle(
                        "Switch to "
                                + safe(targetUser.name)
                )
                .setMessage(
                        "User ID: "
                                + targetUser.userId
                                + "\n\n"
                                + "Enter password to continue:"
                )
                .setView(container)
                .setPositiveButton(
                        "Switch",
                        (dialog, which) -> {

                            // An empty entry or a wrong password only shows a toast. An
                            // AlertDialog button dismisses the dialog by default, so the user must
                            // start the switch again.
                            String enteredPassword =
                                    passwordInput.getText()
                                            .toString()
                                            .trim();

                            if (TextUtils.isEmpty(
                                    enteredPassword
                            )) {

                                toast(
                                        "Password required"
                                );

                                return;
                            }

                            // The entry is checked against the target account's stored value with
                            // the same matcher used for the current password.
                            if (
                                    !PasswordHasher.matches(
                                            enteredPassword,
                                            targetUser.password
                                    )
                            ) {

                                toast(
                                        "❌ Incorrect password"
                                );

                                return;
                            }

                            performAccountSwitch(
                                    targetUser
                            );
                        })
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .show();
    }

    /**
     * Switches the signed-in account and restarts the task on HomeActivity. logoutAll runs first,
     * so clearing every account's logged-in state cannot undo the flag set on the target just
     * after it.
     */
    private void performAccountSwitch(
            AppDatabase.User targetUser) {

        try {

            userDao.logoutAll();

            targetUser.isLoggedIn =
                    true;

            userDao.update(targetUser);

            // Only the logged-in id key is replaced here; any other keys in the preferences file
            // are kept, unlike on logout.
            getSharedPreferences(
                    PREF_NAME,
                    MODE_PRIVATE
            )
                    .edit()
                    .putString(
                            KEY_LOGGED_IN_USER_ID,
                            targetUser.userId
                    )
                    .apply();

            // Clears the license cache, as logout and add-account also do, before the new
            // account's home screen starts.
            LicenseManager.clearCache(this);

            toast(
                    "✅ Switched to "
                            + safe(
                            targetUser.name
                    )
            );

            Intent intent =
                    new Intent(
                            this,
                            HomeActivity.class
                    );

            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
            );

            startActivity(intent);
            finish();

        } catch (Exception e) {

            toast(
                    "Switch failed: " + e.getMessage()
            );
        }
    }

    /**
     * Validates the text fields, checks that a changed email is free, detects whether anything
     * changed, then writes the record and closes the screen. Any validation or duplicate failure
     * returns before currentUser is touched.
     */
    private void handleSave() {

        // Unlike the password fields, these read getText() without a null check.
        String name =
                etName.getText().toString().trim();

        String email =
                etEmail.getText().toString().trim();

        String phone =
                etPhone.getText().toString().trim();

        tilName.setError(null);
        tilEmail.setError(null);
        tilPhone.setError(null);

        boolean hasError = false;

        if (TextUtils.isEmpty(name)) {

            tilName.setError(
                    "Name required"
            );

            hasError = true;
        }

        if (TextUtils.isEmpty(email)) {

            tilEmail.setError(
                    "Email required"
            );

            hasError = true;

        } else if (
                !Patterns.EMAIL_ADDRESS
                        .matcher(email)
                        .matches()
        ) {

            tilEmail.setError(
                    "Invalid email"
            );

            hasError = true;
        }

        if (TextUtils.isEmpty(phone)) {

            tilPhone.setError(
                    "Phone required"
            );

            hasError = true;

        } else if (phone.length() < 10) {

            tilPhone.setError(
                    "Phone must be at least 10 digits"
            );

            hasError = true;
        }

        if (hasError) {

            toast("Please fix the errors");
            return;
        }

        // The lookup runs only when the email differs from the stored one ignoring case. A row
        // with this email but the same id is the user's own, so it does not block the save.
        if (!email.equalsIgnoreCase(originalEmail)) {

            AppDatabase.User existing =
                    userDao.getByEmail(email);

            if (
                    existing != null
                            && existing.id
                            != currentUser.id
            ) {

                tilEmail.setError(
                        "Email already registered"
                );

                toast(
                        "This email is already in use by another account."
                );

                return;
            }
        }

        boolean isImageSame =
                TextUtils.isEmpty(newProfileImagePath);

        // This comparison is case-sensitive, so changing only the case of the email counts as a
        // change and is saved, although the duplicate lookup above was skipped for it.
        boolean isTextSame =
                name.equals(originalName)
                        && email.equals(originalEmail)
                        && phone.equals(originalPhone);

        if (isImageSame && isTextSame) {

            toast("No changes to save");
            return;
        }

        // The old avatar file is deleted only when a new image was picked and an old path is
        // stored. This happens before the DAO update, and any error from the delete is ignored.
        if (
                !isImageSame
                        && !TextUtils.isEmpty(
                        currentUser.profileImagePath
                )
        ) {

            try {

                File oldImage =
                        new File(
                                currentUser.profileImagePath
                        );

                if (oldImage.exists()) {

                    oldImage.delete();
                }

            } catch (Exception ignored) {
            }
        }

        currentUser.name =
                name;

        currentUser.email =
                email;

        currentUser.phone =
                phone;

        // With no new pick the stored path is left as it is, so a text-only save keeps the current
        // avatar.
        if (!isImageSame) {

            currentUser.profileImagePath =
                    newProfileImagePath;
        }

        try {

            userDao.update(currentUser);

            // The baseline and pending image are reset only after the update succeeds; on failure
            // the edits stay in the fields for another try.
            originalName =
                    name;

            originalEmail =
                    email;

            originalPhone =
                    phone;

            newProfileImagePath =
                    "";

            toast(
                    "✅ Profile updated successfully!"
            );

            finish();

        } catch (Exception e) {

            toast(
                    "Update failed: " + e.getMessage()
            );
        }
    }

    /**
     * Restores the text fields from the last saved values, drops any picked image, and shows the
     * stored avatar or initials again. The database is not touched, and the password fields are
     * not reset.
     */
    private void handleCancel() {

        etName.setText(
                safe(originalName)
        );

        etEmail.setText(
                safe(originalEmail)
        );

        etPhone.setText(
                safe(originalPhone)
        );

        tilName.setError(null);
        tilEmail.setError(null);
        tilPhone.setError(null);

        // The copied file is left in storage; only the reference to it is dropped, so a later Save
        // keeps the stored image.
        newProfileImagePath =
                "";

        if (!TextUtils.isEmpty(
                currentUser.profileImagePath
        )
                && new File(
                currentUser.profileImagePath
        ).exists()) {

            loadProfileImage(
                    currentUser.profileImagePath,
                    currentUser.name
            );

        } else {

            loadProfileImage(
                    null,
                    currentUser.name
            );
        }

        toast("Changes discarded");
    }

    private void handleLogout() {

        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage(
                        "Are you sure you want to logout?"
                )
                .setPositiveButton(
                        "Yes, Logout",
                        (dialog, which) -> {

                            // The preferences file is cleared before the DAO and cache, so the
                            // logged-in id is gone when sign-up opens.
                            getSharedPreferences(
                                    PREF_NAME,
                                    MODE_PRIVATE
                            )
                                    .edit()
                                    .clear()
                                    .apply();

                            userDao.logoutAll();

                            LicenseManager.clearCache(this);

                            Intent intent =
                                    new Intent(
                                            this,
                                            SignUpLoginActivity.class
                                    );

                            // Clearing the task means Back from the login screen cannot reach a
                            // screen of the logged-out account.
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            );

                            startActivity(intent);
                            finish();
                        })
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .show();
    }

    /**
     * Maps null and "" to "", so text views never show "null".
     */
    private String safe(String value) {

        return TextUtils.isEmpty(value)
                ? ""
                : value;
    }

    /**
     * Builds up to two capital letters from the first and last words. "ada king lovelace" gives
     * "AL", " cher " gives "C", and null or "" gives "?". A name of only spaces trims to "",
     * splits to one empty part, and gives an empty string.
     */
    private String getInitials(String name) {

        if (TextUtils.isEmpty(name)) {
            return "?";
        }

        // Splitting on runs of whitespace after trimming means the parts never start with an empty
        // word, so charAt(0) is safe whenever a part exists.
        String[] parts =
                name.trim().split("\\s+");

        StringBuilder builder =
                new StringBuilder();

        if (parts.length >= 2) {

            builder.append(
                    Character.toUpperCase(
                            parts[0].charAt(0)
                    )
            );

            builder.append(
                    Character.toUpperCase(
                            parts[parts.length - 1]
                                    .charAt(0)
                    )
            );

        } else if (parts[0].length() > 0) {

            builder.append(
                    Character.toUpperCase(
                            parts[0].charAt(0)
                    )
            );
        }

        return builder.toString();
    }

    /**
     * Formats epoch milliseconds as a two-digit day, abbreviated month name and four-digit year in
     * the device locale; any exception shows "—" instead.
     */
    private String formatDate(long timestamp) {

        try {

            return new SimpleDateFormat(
                    "dd MMM yyyy",
                    Locale.getDefault()
            ).format(
                    new Date(timestamp)
            );

        } catch (Exception e) {

            return "—";
        }
    }

    /**
     * Reloads the user by id and redraws the form, then re-attaches the banner and ends the
     * refresh.
     */
    @Override
    protected void onRefreshContent() {

        // If the row was deleted, currentUser becomes null and populateProfile is skipped, so the
        // screen keeps showing the old values.
        currentUser =
                userDao.getByUserId(
                        currentUser.userId
                );

        if (currentUser != null) {

            populateProfile();
        }

        // refresh banner
        LinearLayout banner =
                findViewById(R.id.banner_container);

        if (banner != null) {
            BannerAdHelper
                    .attachBanner(this, banner);
        }

        // Called on every path, including when the user was not found, so the refresh indicator
        // always stops.
        stopRefreshing();
    }

    /**
     * Every message uses LENGTH_LONG, including the short validation prompts.
     */
    private void toast(String msg) {
        Toast.makeText(
                this,
                msg,
                Toast.LENGTH_LONG
        ).show();
    }
}
