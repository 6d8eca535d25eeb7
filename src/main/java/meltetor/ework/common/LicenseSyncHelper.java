/*
 * Checks the logged-in user's license status with the server and submits new license requests.
 * Both public operations first resolve the user id from AppSession, load that user's local record
 * and choose a device id on the calling thread, then do the HTTP work on a new single-thread
 * executor and post the outcome to the main thread through a Handler. syncFromServer shares two
 * static fields, lastSyncAt and isSyncing, which throttle it and stop overlapping runs;
 * resetThrottle clears the timestamp so the next sync runs at once. When the server reports an
 * approved license, the sync clears LicenseCache before the callback runs.
 */
package meltetor.ework.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * LicenseSyncHelper — fetches license state from the server and submits
 * license requests.
 *
 * It does two things:
 *
 *   1. syncFromServer(context) — calls check_license_status.php and clears
 *      LicenseCache when the server reports an approved license. Safe to call
 *      from any activity. It throttles itself so it doesn't hammer the
 *      server when the user opens multiple activities quickly.
 *
 *   2. requestLicense(context, callback) — submits a new license request
 *      to request_license.php. Result passed back via callback.
 *
 * Both operations run on a background thread; callbacks fire on the main
 * thread so activities can update UI directly.
 */
public class LicenseSyncHelper {

    private static final String TAG = "LicenseSyncHelper";

    /** Minimum milliseconds between repeat syncs. Prevents spamming the server
     *  when the user navigates between activities quickly. */
    private static final long MIN_SYNC_GAP_MS = 5 * 60 * 1000; // 5 minutes

    /**
     * Start time in milliseconds of the last sync that got past every local check. At 0, any
     * current clock value is far more than the gap from it, so the first call in a process always
     * passes the throttle.
     */
    private static long lastSyncAt = 0;
    /**
     * Set to true just before the background task is queued and set back to false on every exit
     * path of that task, including the exception path, so a failed request never leaves syncs
     * blocked.
     */
    private static volatile boolean isSyncing = false;

    // ══════════════════════════════════════════════════════════════════════
    // syncFromServer — calls check_license_status.php
    // ══════════════════════════════════════════════════════════════════════

    /** Result callback after a sync attempt. */
    public interface SyncCallback {
        /** Called on main thread after sync completes. */
        void onSynced(String licenseKey, String remarks, boolean isApproved);
        /**
         * Receives the local precondition messages, "Empty response", the server's message field,
         * or "Network: " followed by an exception message.
         */
        void onError(String message);
    }

    /**
     * Sync license status from the server. Throttled — skipped if called
     * again within MIN_SYNC_GAP_MS unless {@code force=true}.
     *
     * The callback is optional; pass null if the caller wants no UI action.
     */
    public static void syncFromServer(Context context, boolean force, SyncCallback callback) {
        // Failures found here and in the checks below call the callback straight away on the
        // caller's thread, not through the main-thread Handler.
        if (context == null) {
            if (callback != null) callback.onError("No context");
            return;
        }

        long now = System.currentTimeMillis();
        // Example: with lastSyncAt at 1_000_000 and now at 1_200_000, the gap is 200_000, which is
        // below 300_000, so the call is skipped. force skips only this check, not the in-progress
        // check below.
        if (!force && (now - lastSyncAt) < MIN_SYNC_GAP_MS) {
            Log.d(TAG, "Sync skipped — throttled");
            // A skipped sync reports an empty key, empty remarks and false. The callback cannot
            // tell this apart from a server answer with no approved license and no remarks.
            if (callback != null) callback.onSynced("", "", false);
            return;
        }

        if (isSyncing) {
            Log.d(TAG, "Sync already in progress");
            if (callback != null) callback.onSynced("", "", false);
            return;
        }

        // This user lookup and the database read below run on the calling thread, before any
        // background work starts.
        String userId = AppSession.getUserId(context);
        if (userId == null || userId.isEmpty()) {
            if (callback != null) callback.onError("Not logged in");
            return;
        }

        AppDatabase db = AppDatabase.getInstance(context);
        AppDatabase.User user = db.userDao().getByUserId(userId);
        if (user == null) {
            if (callback != null) callback.onError("Local user not found");
            return;
        }

        // The device id stored on the user record is preferred. The system ANDROID_ID is used only
        // when the stored id is null or empty, and "unknown" is sent if that is also null.
        final String deviceId = !TextUtils.isEmpty(user.deviceId)
                ? user.deviceId
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String safeDeviceId = (deviceId == null) ? "unknown" : deviceId;

        // Both fields are set only after every local check has passed, so a rejected call does not
        // use up the throttle window. The window is counted from the start of a request, so a
        // request that fails still holds off later unforced syncs for five minutes.
        isSyncing = true;
        lastSyncAt = now;

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // The ids are URL-encoded, so characters such as '&' or spaces in them cannot
                // break the query string.
                String urlStr = "https://app-backend.example/api/check_license_status.php"
                        + "?user_id=" + URLEncoder.encode(userId, "UTF-8")
                        + "&device_id=" + URLEncoder.encode(safeDeviceId, "UTF-8");

                URL url = new URL(ServerConfig.url(urlStr));
                Log.d(TAG, "Fetching license status: " + urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Accept", "application/json");

                // For a non-2xx status the error stream is read instead, so the server's JSON
                // error body can still be parsed for its message.
                int code = conn.getResponseCode();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                (code >= 200 && code < 300) ? conn.getInputStream()
                                        : conn.getErrorStream()));
                // Lines are joined without separators, which is harmless for a JSON body.
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String response = sb.toString();
                Log.d(TAG, "Response: " + response);

                if (response.isEmpty()) {
                    isSyncing = false;
                    mainHandler.post(() -> { if (callback != null) callback.onError("Empty response"); });
                    return;
                }

                // A body that is not JSON throws here and is reported by the catch block as
                // "Network: " plus the parse error text.
                JSONObject res = new JSONObject(response);
                boolean success = res.optBoolean("success", false);
                if (!success) {
                    isSyncing = false;
                    final String msg = res.optString("message", "Unknown error");
                    mainHandler.post(() -> { if (callback != null) callback.onError(msg); });
                    return;
                }

                String status = res.optString("status", "none");
                String key = res.optString("license_key", "").trim();
                String remarks = res.optString("remarks", "").trim();

                // Approval needs both a status of "approved" in any letter case and a key that is
                // not blank after trimming. For example, status "APPROVED" with key "  " trims to
                // "", so it is not approved.
                boolean isApproved = "approved".equalsIgnoreCase(status) && !key.isEmpty();

                if (isApproved) {
                    // Server says license is approved — drop the local cache
                    Log.d(TAG, "Server has approved license — clearing cache");
                    // The cache is cleared on the worker thread before the post, so the callback
                    // always runs after the cache is already empty.
                    LicenseCache.clear(context);
                    // The flag is cleared before the callback is posted, so a new sync may start
                    // before this callback runs.
                    isSyncing = false;
                    mainHandler.post(() -> {
                        if (callback != null) callback.onSynced(key, remarks, true);
                    });
                } else {
                    // No approved license on server
                    isSyncing = false;
                    Log.d(TAG, "No approved license on server");
                    mainHandler.post(() -> {
                        // Remarks are still passed on when there is no approval, but the key is
                        // always blanked.
                        if (callback != null) callback.onSynced("", remarks, false);
                    });
                }

            } catch (Exception e) {
                isSyncing = false;
                Log.e(TAG, "Sync error: " + e.getMessage(), e);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError("Network: " + e.getMessage());
                });
            } finally {
                // Runs on every path, including the early returns inside the try block.
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ══════════════════════════════════════════════════════════════════════
    // requestLicense — calls request_license.php
    // ══════════════════════════════════════════════════════════════════════

    public interface RequestCallback {
        /** Called on main thread when the request has been submitted. */
        void onSubmitted(int requestId);
        /**
         * Receives the local precondition messages, the server's message field (defaulting to
         * "Request failed"), or "Network: " followed by an exception message.
         */
        void onError(String message);
    }

    /**
     * Submit a new license request to the server.
     */
    public static void requestLicense(Context context, RequestCallback callback) {
        // Unlike syncFromServer, there is no throttle and no in-progress guard, so every call that
        // passes these checks sends a new POST.
        if (context == null) {
            if (callback != null) callback.onError("No context");
            return;
        }

        String userId = AppSession.getUserId(context);
        if (userId == null || userId.isEmpty()) {
            if (callback != null) callback.onError("Not logged in");
            return;
        }

        AppDatabase db = AppDatabase.getInstance(context);
        AppDatabase.User user = db.userDao().getByUserId(userId);
        if (user == null) {
            if (callback != null) callback.onError("Local user not found");
            return;
        }

        final String deviceId = !TextUtils.isEmpty(user.deviceId)
                ? user.deviceId
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String safeDeviceId = (deviceId == null) ? "unknown" : deviceId;

        // Null profile fields become "", so all five keys are always present in the request body.
        // JSONObject.put with a null value would remove the key instead.
        final String uName  = (user.name  == null) ? "" : user.name;
        final String uPhone = (user.phone == null) ? "" : user.phone;
        final String uEmail = (user.email == null) ? "" : user.email;

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(ServerConfig.url("https://app-backend.example/api/request_license.php"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                // This must be set before getOutputStream, or the body cannot be written.
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("user_id",   userId);
                body.put("device_id", safeDeviceId);
                body.put("username",  uName);
                body.put("phone",     uPhone);
                body.put("email",     uEmail);

                // Try-with-resources closes the stream, which finishes the body before
                // getResponseCode sends the request and waits for the reply.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }

                int code = conn.getResponseCode();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                (code >= 200 && code < 300) ? conn.getInputStream()
                                        : conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                // There is no empty-body check here, so an empty or non-JSON reply throws and is
                // reported as "Network: " plus the error text.
                JSONObject res = new JSONObject(sb.toString());
                boolean success = res.optBoolean("success", false);

                if (success) {
                    // A success reply without request_id reports 0.
                    int requestId = res.optInt("request_id", 0);
                    mainHandler.post(() -> {
                        if (callback != null) callback.onSubmitted(requestId);
                    });
                } else {
                    final String msg = res.optString("message", "Request failed");
                    mainHandler.post(() -> { if (callback != null) callback.onError(msg); });
                }

            } catch (Exception e) {
                Log.e(TAG, "Request error: " + e.getMessage(), e);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError("Network: " + e.getMessage());
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ── Force resync ──────────────────────────────────────────────────────

    /** Reset the throttle timer so the next sync runs immediately. */
    public static void resetThrottle() {
        // Only the timestamp is reset. A sync that is still running keeps isSyncing true, so the
        // next call is still skipped until that sync finishes.
        lastSyncAt = 0;
    }
}
