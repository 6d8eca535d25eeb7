/*
 * Gates the app behind an account. On open it reads a saved user id from shared preferences, and
 * if that id still matches a row in the local user table it goes straight to HomeActivity;
 * otherwise it shows a sign-up form and a login form, and two link texts swap between them.
 * Sign-up checks the fields and builds a user with a random six-digit id, then either stores it
 * locally with a queued SIGNUP pending operation when offline, or registers it through
 * UserApiClient and stores it once the server answers. Login checks the local table first and
 * falls back to the server, caching the account it returns. Each successful path calls logoutAll
 * before marking its user logged in, writes the session key, and finishes into HomeActivity.
 */
package meltetor.ework.common;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONObject;

import meltetor.ework.R;
import meltetor.ework.activities.HomeActivity;
import meltetor.ework.utils.NetworkUtils;

/**
 * Combined Sign Up / Login Activity
 *
 * ✅ Uses getInstance() for the database
 * ✅ Logs out all other local users before logging one in
 * ✅ isLoggedIn flag managed via DB
 * ✅ Session saved to SharedPreferences for instant check on next open
 * ✅ Uses UserApiClient for server integration
 */
public class SignUpLoginActivity extends AppCompatActivity {

    private static final String TAG = "AuthActivity";
    /**
     * Full ids are this prefix, a hyphen and six digits, e.g. "eWork-123456"; the login field
     * shows the literal "eWork-" as prefix text, so that literal must stay equal to this value
     * plus the hyphen.
     */
    private static final String USER_ID_PREFIX = "eWork";
    /**
     * Preference file and key that hold the id of the current session; a missing or empty value
     * means nobody is logged in.
     */
    private static final String PREF_NAME = "meltetor_prefs";
    private static final String KEY_LOGGED_IN_USER_ID = "logged_in_user_id";

    // ── Views ─────────────────────────────────────────────────────────────────
    private LinearLayout signUpContainer, loginContainer;
    private EditText etSignUpName, etSignUpEmail, etSignUpPhone, etSignUpPassword;
    private EditText etLoginUserId, etLoginPassword;
    private TextInputLayout loginUserIdLayout;
    private Button btnSignUp, btnLogin;
    private TextView tvGoToLogin, tvGoToSignUp;

    /**
     * Set in onCreate before the session check, because isLoggedIn and getLoggedInUser already
     * query userDao.
     */
    private AppDatabase db;
    private AppDatabase.UserDao userDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_login);

        db = AppDatabase.getInstance(this);
        userDao = db.userDao();

        // isLoggedIn already requires a matching row, so the null check repeats the same lookup;
        // on a hit the method returns before bindViews, so no view fields are ever bound.
        if (isLoggedIn()) {
            AppDatabase.User currentUser = getLoggedInUser();
            if (currentUser != null) {
                goToMain();
                return;
            }
        }

        bindViews();
        setupListeners();

        // Giving the prefix the same colors as the typed text makes "eWork-" and the six digits
        // read as one id, while the field itself holds only the digits that handleLogin joins back
        // to the prefix.
        if (loginUserIdLayout != null) {
            loginUserIdLayout.setPrefixText("eWork-");
            ColorStateList textColors = etLoginUserId.getTextColors();
            loginUserIdLayout.setPrefixTextColor(textColors);
        }
    }

    private void bindViews() {
        signUpContainer    = findViewById(R.id.signUpContainer);
        loginContainer     = findViewById(R.id.loginContainer);
        etSignUpName       = findViewById(R.id.etSignUpName);
        etSignUpEmail      = findViewById(R.id.etSignUpEmail);
        etSignUpPhone      = findViewById(R.id.etSignUpPhone);
        etSignUpPassword   = findViewById(R.id.etSignUpPassword);
        etLoginUserId      = findViewById(R.id.etLoginUserId);
        etLoginPassword    = findViewById(R.id.etLoginPassword);
        loginUserIdLayout  = findViewById(R.id.loginUserIdLayout);
        btnSignUp          = findViewById(R.id.btnSignUp);
        btnLogin           = findViewById(R.id.btnLogin);
        tvGoToLogin        = findViewById(R.id.tvGoToLogin);
        tvGoToSignUp       = findViewById(R.id.tvGoToSignUp);
    }

    /**
     * The two buttons start the flows; the two texts flip visibility so only one of the sign-up
     * and login containers shows at a time.
     */
    private void setupListeners() {
        btnSignUp.setOnClickListener(v -> handleSignUp());
        btnLogin.setOnClickListener(v -> handleLogin());

        tvGoToLogin.setOnClickListener(v -> {
            signUpContainer.setVisibility(View.GONE);
            loginContainer.setVisibility(View.VISIBLE);
        });
        tvGoToSignUp.setOnClickListener(v -> {
            loginContainer.setVisibility(View.GONE);
            signUpContainer.setVisibility(View.VISIBLE);
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SIGN UP
    // ─────────────────────────────────────────────────────────────────────────

    private void handleSignUp() {
        // Every field is trimmed, the password included, and handleLogin trims the password the
        // same way, so leading or trailing spaces never become part of a stored or checked
        // password.
        String name     = etSignUpName.getText().toString().trim();
        String email    = etSignUpEmail.getText().toString().trim();
        String phone    = etSignUpPhone.getText().toString().trim();
        String password = etSignUpPassword.getText().toString().trim();

        // Checks run in order and the first failure toasts and returns. The phone check is only on
        // length, so "12345" (5 characters) fails but any 10 characters pass.
        if (TextUtils.isEmpty(name)) { toast("Please enter your name"); return; }
        if (TextUtils.isEmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toast("Please enter a valid email");
            return;
        }
        if (TextUtils.isEmpty(phone) || phone.length() < 10) {
            toast("Please enter a valid phone number");
            return;
        }
        if (TextUtils.isEmpty(password) || password.length() < 6) {
            toast("Password must be at least 6 characters");
            return;
        }

        // ✅ Check if email already exists locally
        if (userDao.getByEmail(email) != null) {
            toast("Email already registered. Please login.");
            signUpContainer.setVisibility(View.GONE);
            loginContainer.setVisibility(View.VISIBLE);
            return;
        }

        String deviceId    = getDeviceId(this);
        String generatedId = generateUniqueUserId();
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        long now           = System.currentTimeMillis();

        // Build user object — isSynced = 0 until server confirms
        AppDatabase.User user = new AppDatabase.User();
        user.userId           = generatedId;
        user.name             = name;
        user.email            = email;
        user.phone            = phone;
        user.password         = password; // as typed for the server; hashed once the server has it
        user.deviceId         = deviceId;
        user.deviceModel      = deviceModel;
        user.createdAt        = now;
        user.isLoggedIn       = false;
        user.paymentLicense   = "";
        user.isSynced         = 0;     // ✅ mark unsynced until server confirms

        // Disables the button against double submits; each exit below, offline or from either
        // callback, calls setSignUpLoading(false) again.
        setSignUpLoading(true);

        // Offline branch: insert returns the new row id, and only a positive id counts as saved
        // before the SIGNUP operation is queued.
        if (!NetworkUtils.isOnline(this)) {
            // ── OFFLINE: Save locally with is_synced=0 and add to pending queue ──
            long localRow = userDao.insert(user);
            setSignUpLoading(false);
            if (localRow > 0) {
                // Queue the sign up in pending_operations for a later sync
                AppDatabase.PendingOperation op = new AppDatabase.PendingOperation();
                op.operationType = "SIGNUP"; op.userId = generatedId;
                op.createdAt = System.currentTimeMillis();
                // The payload carries only email and name; if building the JSON throws,
                // payloadJson stays unset and the operation is still queued.
                try { op.payloadJson = new JSONObject().put("email", email).put("name", name).toString(); }
                catch (Exception ignored) {}
                db.pendingOperationDao().insert(op);
                runOnUiThread(() -> {
                    toast("Account created offline — will sync when online");
                    // The id dialog is where the session is saved and the user marked logged in,
                    // so the new account stays logged out until it is confirmed.
                    showUserIdDialog(generatedId);
                });
            } else {
                runOnUiThread(() -> toast("Failed to save account locally"));
            }
            return;
        }

        // ── ONLINE: Register on server ────────────────────────────────────────
        UserApiClient.registerUser(user, new UserApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // ✅ Check success field — don't rely on callback alone
                boolean serverSuccess = response.optBoolean("success", false);
                if (!serverSuccess) {
                    String msg = response.optString("message", "Registration failed");
                    Log.e(TAG, "❌ Server returned success=false: " + msg);
                    onError(msg);
                    return;
                }

                // ✅ Server confirmed — mark synced and save locally
                Log.d(TAG, "✅ Server user saved");
                // The server's id wins over the local one; optString covers a missing key and the
                // next line covers an empty value, so {"success":true,"user_id":""} still yields
                // generatedId.
                String serverUserId = response.optString("user_id", generatedId);
                if (TextUtils.isEmpty(serverUserId)) serverUserId = generatedId;
                user.userId   = serverUserId;
                user.isSynced = 1; // ✅ now confirmed on server
                // In this branch the row is stored with the hash of the entered password, which is
                // what PasswordHasher.matches compares against at login.
                user.password = PasswordHasher.hash(password);
                long localRow = userDao.insert(user);
                setSignUpLoading(false);
                if (localRow > 0) {
                    String finalUserId = serverUserId;
                    runOnUiThread(() -> {
                        toast("Account created successfully!");
                        showUserIdDialog(finalUserId);
                    });
                } else {
                    runOnUiThread(() -> toast("Local save failed"));
                }
            }

            @Override
            public void onError(String msg) {
                // Errors are sorted in order: network-like messages save the account offline,
                // messages containing "already" send the user to login, and anything else opens a
                // retry dialog.
                Log.e(TAG, "❌ Server registration failed: " + msg);
                setSignUpLoading(false);
                runOnUiThread(() -> {
                    // The network test comes first, so a message such as "connection failed:
                    // already exists" is treated as a network error and saved offline.
                    if (isNetworkError(msg)) {
                        // Network/server error — save locally as unsynced
                        user.isSynced = 0;
                        long localRow = userDao.insert(user);
                        if (localRow > 0) {
                            // Queue the sign up in pending_operations for a later sync
                            AppDatabase.PendingOperation op = new AppDatabase.PendingOperation();
                            op.operationType = "SIGNUP"; op.userId = generatedId;
                            op.createdAt = System.currentTimeMillis();
                            db.pendingOperationDao().insert(op);
                            toast("Network error — account saved offline");
                            showUserIdDialog(generatedId);
                        }
                    } else if (msg.toLowerCase().contains("already")) {
                        toast("This email is already registered. Please login.");
                        signUpContainer.setVisibility(View.GONE);
                        loginContainer.setVisibility(View.VISIBLE);
                    } else {
                        // Other error (validation etc) — show retry dialog
                        new AlertDialog.Builder(SignUpLoginActivity.this)
                                .setTitle("Registration Failed")
                                .setMessage(msg)
                                .setPositiveButton("Retry", (d, w) -> handleSignUp())
                                .setNegativeButton("Save Offline", (d, w) -> {
                                    user.isSynced = 0;
                                    if (userDao.insert(user) > 0) {
                                        AppDatabase.PendingOperation op = new AppDatabase.PendingOperation();
                                        op.operationType = "SIGNUP"; op.userId = generatedId;
                                        op.createdAt = System.currentTimeMillis();
                                        db.pendingOperationDao().insert(op);
                                        showUserIdDialog(generatedId);
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }

    private void setSignUpLoading(boolean loading) {
        // Returns early when the button was never bound.
        if (btnSignUp == null) return;
        btnSignUp.setEnabled(!loading);
        btnSignUp.setText(loading ? "Please wait..." : "Sign Up");
    }

    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle("No Internet Connection")
                .setMessage("Internet is required to create your account.\n\n" +
                        "Please check:\n" +
                        "• Your internet connection\n" +
                        "• Try VPN if your network blocks this app\n" +
                        "• Turn off airplane mode")
                .setPositiveButton("Retry", (d, w) -> handleSignUp())
                .setNegativeButton("Open Settings", (d, w) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this,
                                "Cannot open settings", Toast.LENGTH_SHORT).show();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * A case-insensitive substring test. "Unable to resolve host" matches on "resolve" and "host",
     * "HTTP 503" matches on "503", and "Email already exists" matches nothing; because the test is
     * this broad, any message containing "500" or "failed to" also counts as a network error.
     */
    private boolean isNetworkError(String msg) {
        if (msg == null) return false;
        String lower = msg.toLowerCase();
        return lower.contains("network") || lower.contains("timeout") ||
                lower.contains("connect") || lower.contains("host") ||
                lower.contains("socket") || lower.contains("internet") ||
                lower.contains("resolve") || lower.contains("unexpected") ||
                lower.contains("server error") || lower.contains("500") ||
                lower.contains("502") || lower.contains("503") ||
                lower.contains("504") || lower.contains("failed to") ||
                lower.contains("connection");
    }
    // ─────────────────────────────────────────────────────────────────────────
    // LOGIN
    // ─────────────────────────────────────────────────────────────────────────

    private void handleLogin() {
        String rawId   = etLoginUserId.getText().toString().trim();
        String password = etLoginPassword.getText().toString().trim();

        // Only the length is checked, not whether it is all digits: "12345" is rejected, and any
        // six characters go on.
        if (TextUtils.isEmpty(rawId))    { toast("Please enter your 6-digit ID"); return; }
        if (rawId.length() != 6)         { toast("User ID must be exactly 6 digits"); return; }
        if (TextUtils.isEmpty(password)) { toast("Please enter your password"); return; }

        // Rebuilds the full id from the typed digits, e.g. "123456" becomes "eWork-123456".
        String fullUserId = USER_ID_PREFIX + "-" + rawId;

        // ✅ STEP 1: Check local DB first
        AppDatabase.User localUser = userDao.getByUserId(fullUserId);
        if (localUser != null) {
            if (!PasswordHasher.matches(password, localUser.password)) {
                toast("Incorrect password");
                return;
            }
            onLoginSuccess(localUser);
            return;
        }

        // ✅ STEP 2: Not found locally — try server
        Log.d(TAG, "Local user not found, trying server...");

        // Offline with no local row leaves nothing to check the password against, so the user gets
        // a dialog instead.
        if (!NetworkUtils.isOnline(this)) {
            showNoInternetLoginDialog();
            return;
        }

        setLoginLoading(true);

        UserApiClient.loginUser(fullUserId, password, new UserApiClient.LoginCallback() {
            @Override
            public void onSuccess(JSONObject userJson) {
                setLoginLoading(false);

                // Build User object from server response and save locally
                AppDatabase.User serverUser = new AppDatabase.User();
                // Each field falls back to a default when the server omits it; the id falls back
                // to the id the user typed, and createdAt to the current time.
                serverUser.userId         = userJson.optString("user_id", fullUserId);
                serverUser.name           = userJson.optString("name", "");
                serverUser.email          = userJson.optString("email", "");
                serverUser.phone          = userJson.optString("phone", "");
                // The server accepted this password, so its hash is cached and later logins on
                // this device can succeed offline through the local check.
                serverUser.password       = PasswordHasher.hash(password); // store a hash of the entered password
                serverUser.deviceId       = userJson.optString("device_id", "");
                serverUser.deviceModel    = userJson.optString("device_model", "");
                serverUser.createdAt      = userJson.optLong("created_at", System.currentTimeMillis());
                serverUser.paymentLicense = userJson.optString("payment_license", "");
                serverUser.isLoggedIn     = true;
                serverUser.isSynced       = 1; // came from server

                // Check email conflict before saving
                AppDatabase.User emailCheck = userDao.getByEmail(serverUser.email);
                if (emailCheck != null && !emailCheck.userId.equals(serverUser.userId)) {
                    runOnUiThread(() -> toast("Email conflict"));
                    return;
                }

                // logoutAll runs before the insert or update so that the saved row is the only one
                // flagged as logged in.
                userDao.logoutAll();

                // Check if already in DB (edge case)
                AppDatabase.User existing = userDao.getByUserId(serverUser.userId);
                long inserted = 0;
                if (existing != null) {
                    // Already exists — just update
                    serverUser.id = existing.id;
                    serverUser.isLoggedIn = true;
                    userDao.update(serverUser);
                    inserted = existing.id;
                } else {
                    inserted = userDao.insert(serverUser);
                }

                long finalInserted = inserted;
                // The session is saved and the app moves on only when a row id came back; unlike
                // onLoginSuccess, this path goes home without a license sync.
                runOnUiThread(() -> {
                    if (finalInserted > 0) {
                        toast("Welcome back, " + serverUser.name + "!");
                        saveLoginSession(serverUser.userId);
                        goToMain();
                    } else {
                        toast("Failed to save user locally");
                    }
                });
            }

            @Override
            public void onError(String msg) {
                // Errors are sorted in order: network-like first (no cached account, so the retry
                // dialog), then "not found", then "password", and anything else opens a retry
                // dialog.
                setLoginLoading(false);
                runOnUiThread(() -> {
                    if (isNetworkError(msg)) {
                        // Network issue — no local user found → cannot login
                        showNoInternetLoginDialog();
                    } else if (msg.toLowerCase().contains("not found")) {
                        toast("User ID not found");
                    } else if (msg.toLowerCase().contains("password")) {
                        toast("Incorrect password");
                    } else {
                        new AlertDialog.Builder(SignUpLoginActivity.this)
                                .setTitle("Login Failed")
                                .setMessage(msg)
                                .setPositiveButton("Retry", (d, w) -> handleLogin())
                                .setNegativeButton("Cancel", null)
                                .show();
                    }
                });
            }
        });
    }

    /**
     * Handles logins that matched a cached row: logoutAll and then update leave only this user
     * flagged, and the session key is written before navigation.
     */
    private void onLoginSuccess(AppDatabase.User user) {
        // Logout all others, login this user
        userDao.logoutAll();
        user.isLoggedIn = true;
        userDao.update(user);

        saveLoginSession(user.userId);
        toast("Welcome back, " + user.name + "!");

        // ✅ Sync license — routes to HomeActivity only after sync finishes
        LicenseSyncHelper.resetThrottle();
        LicenseSyncHelper.syncFromServer(this, true,
                new LicenseSyncHelper.SyncCallback() {
                    @Override
                    public void onSynced(String license, String remarks, boolean changed) {
                        if (changed) Log.d(TAG, "License updated from server after login");
                        goToMain();
                    }
                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "License sync after login failed (silent): " + error);
                        goToMain(); // Still go even if sync failed
                    }
                });
    }

    private void setLoginLoading(boolean loading) {
        // Returns early when the button was never bound.
        if (btnLogin == null) return;
        btnLogin.setEnabled(!loading);
        btnLogin.setText(loading ? "Please wait..." : "Login");
    }

    /**
     * Retry reruns handleLogin with the current fields, so going online and tapping Retry goes on
     * to the server call.
     */
    private void showNoInternetLoginDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Account Not Found Locally")
                .setMessage("This account is not saved on this device.\n\n" +
                        "Internet is required to fetch your account from the server.\n\n" +
                        "Please check your internet connection and try again.")
                .setPositiveButton("Retry", (d, w) -> handleLogin())
                .setNegativeButton("Open Settings", (d, w) -> {
                    try {
                        startActivity(new Intent(
                                Settings.ACTION_WIRELESS_SETTINGS));
                    } catch (Exception e) {
                        Toast.makeText(this,
                                "Cannot open settings", Toast.LENGTH_SHORT).show();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SESSION MANAGEMENT
    // ─────────────────────────────────────────────────────────────────────────

    private void saveLoginSession(String userId) {
        // This key is what isLoggedIn reads on the next open; apply writes it in the background
        // without blocking.
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_LOGGED_IN_USER_ID, userId)
                .apply();
    }

    /**
     * True only when a stored id exists and a row with that id is still in the table, so a session
     * left pointing at a deleted row shows the forms again; the row's own isLoggedIn flag is not
     * consulted.
     */
    private boolean isLoggedIn() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String userId = prefs.getString(KEY_LOGGED_IN_USER_ID, "");
        if (TextUtils.isEmpty(userId)) return false;
        AppDatabase.User user = userDao.getByUserId(userId);
        return user != null;
    }

    private AppDatabase.User getLoggedInUser() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String userId = prefs.getString(KEY_LOGGED_IN_USER_ID, "");
        if (TextUtils.isEmpty(userId)) return null;
        return userDao.getByUserId(userId);
    }



    /**
     * finish removes this screen, so pressing back from HomeActivity does not return to the forms.
     */
    private void goToMain() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private String generateUniqueUserId() {
        // 100000 + nextInt(900000) gives 100000 to 999999, always six digits, which matches the
        // login length check. Up to 10 candidates are tested against the local table only, and
        // after that one more is returned without a check.
        SecureRandom rng = new SecureRandom();
        for (int i = 0; i < 10; i++) {
            String candidate = USER_ID_PREFIX + "-" + (100000 + rng.nextInt(900000));
            if (userDao.getByUserId(candidate) == null) return candidate;
        }
        return USER_ID_PREFIX + "-" + (100000 + rng.nextInt(900000));
    }

    /**
     * Uses ANDROID_ID, and for a null, empty or one particular fixed value builds "dev-" plus the
     * first 16 hex characters of a random UUID, a 20-character id that differs on every call; any
     * exception takes the same fallback.
     */
    private static String getDeviceId(Context ctx) {
        try {
            String id = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty() || "9774d56d682e549c".equals(id)) {
                return "dev-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            }
            return id;
        } catch (Exception e) {
            return "dev-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        }
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Not cancelable, so Copy & Continue is the only way out. It copies the id, saves the session,
     * calls logoutAll and then flags this user, and goes home. If no row has the id, the session
     * is still written, but isLoggedIn will reject it on the next open.
     */
    private void showUserIdDialog(String userId) {
        new AlertDialog.Builder(this)
                .setTitle("Registration Successful!")
                .setMessage("Your User ID is:\n\n" + userId + "\n\nPlease save it — you'll need it to login.")
                .setCancelable(false)
                .setPositiveButton("Copy & Continue", (d, w) -> {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("User ID", userId));
                        Toast.makeText(this, "User ID copied!", Toast.LENGTH_SHORT).show();
                    }
                    // Save session and go to main
                    saveLoginSession(userId);
                    AppDatabase.User u = userDao.getByUserId(userId);
                    if (u != null) {
                        userDao.logoutAll();
                        u.isLoggedIn = true;
                        userDao.update(u);
                    }
                    goToMain();
                })
                .show();
    }
}
