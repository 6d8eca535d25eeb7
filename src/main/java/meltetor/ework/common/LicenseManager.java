package meltetor.ework.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

/**
 * License Manager — verifies the license key with the server.
 *
 * The server response is checked for:
 *   data.user_id: must match the expected user
 *   data.device_id: must match the expected device (case-insensitive)
 *   data.is_expired: false
 *   data.is_future: false
 *   data.is_active: true
 *   data.days_remaining, formatted_start, formatted_end for display
 */
public class LicenseManager {

    private static final String TAG = "LicenseManager";

    public interface LicenseCallback {
        /**
         * Called when license is valid and verified.
         * @param license Verified license data (contains formatted dates, days remaining)
         * @param fromCache Whether this result is from cache
         */
        void onValid(LicenseCache.CachedLicense license, boolean fromCache);

        /**
         * Called when license is invalid, expired, or verification failed.
         * @param reason Reason code (e.g., "no_license", "invalid", "expired", "network_error")
         * @param message User-friendly message
         */
        void onInvalid(String reason, String message);
    }

    /**
     * Verify license with the server; results are delivered on the main thread.
     */
    public static void verify(Context context, String licenseKey,
                              String expectedUserId, String expectedDeviceId,
                              LicenseCallback callback) {

        // Every outcome, including the early rejections, is posted to the main looper, so
        // callbacks never run synchronously inside verify().
        Handler uiHandler = new Handler(Looper.getMainLooper());

        // Step 1: No key → block
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            uiHandler.post(() ->
                    callback.onInvalid("no_license", "No license found"));
            return;
        }

        // All whitespace is removed first so pasted keys with spaces or line breaks still pass the
        // length check.
        String cleanKey = licenseKey.replaceAll("\\s", "").trim();

        // The cleaned key must be a multiple of 8 characters; anything else is rejected before any
        // network call. An all-whitespace key was already caught above.
        if (cleanKey.length() % 8 != 0) {
            uiHandler.post(() ->
                    callback.onInvalid("invalid", "Invalid license format"));
            return;
        }

        // Step 2: Always call server (cache NOT used for verification)
        Log.d(TAG, "Verifying license from server (cache bypassed)");
        // Verification always goes to the server; the cache is only written on success and cleared
        // on expiry, never read here.
        verifyFromServer(context, cleanKey, expectedUserId, expectedDeviceId,
                uiHandler, callback);
    }

    /**
     * Fetch fresh from server and validate.
     */
    private static void verifyFromServer(Context context, String licenseKey,
                                          String expectedUserId, String expectedDeviceId,
                                          Handler uiHandler, LicenseCallback callback) {
        LicenseApiClient.decodeLicense(licenseKey, new LicenseApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // getString throws if user_id or device_id is missing; that is caught below
                    // and reported as "invalid" with a corrupted-data message.
                    String serverUserId = data.getString("user_id");
                    String serverDeviceId = data.getString("device_id");
                    boolean isActive = data.optBoolean("is_active", false);
                    boolean isExpired = data.optBoolean("is_expired", false);
                    boolean isFuture = data.optBoolean("is_future", false);

                    // User must match exactly
                    if (!serverUserId.equals(expectedUserId)) {
                        uiHandler.post(() ->
                                callback.onInvalid("uid_mismatch",
                                        "License belongs to another user"));
                        return;
                    }

                    // Device match (case-insensitive)
                    if (!serverDeviceId.equalsIgnoreCase(expectedDeviceId)) {
                        uiHandler.post(() ->
                                callback.onInvalid("device_mismatch",
                                        "License is for another device"));
                        return;
                    }

                    // Check expiry
                    if (isExpired) {
                        // Only an expired license clears the cache; the other rejections leave any
                        // earlier cached entry in place.
                        LicenseCache.clear(context);
                        String endFormatted = data.optString("formatted_end", "");
                        uiHandler.post(() ->
                                callback.onInvalid("expired", "License expired on " + endFormatted));
                        return;
                    }

                    // Check future
                    if (isFuture) {
                        String startFormatted = data.optString("formatted_start", "");
                        uiHandler.post(() ->
                                callback.onInvalid("future", "License starts on " + startFormatted));
                        return;
                    }

                    // Check active
                    if (!isActive) {
                        uiHandler.post(() ->
                                callback.onInvalid("not_active", "License is not active"));
                        return;
                    }

                    // SUCCESS — server says valid
                    LicenseCache.save(context, licenseKey, response);

                    LicenseCache.CachedLicense verified = new LicenseCache.CachedLicense();
                    verified.userId = serverUserId;
                    verified.deviceId = serverDeviceId;
                    verified.startDate = data.optString("start_date", "");
                    verified.endDate = data.optString("end_date", "");
                    // The flags are set directly because the checks above already required active,
                    // not expired and not future.
                    verified.isActive = true;
                    verified.isExpired = false;
                    verified.isFuture = false;
                    verified.formattedStart = data.optString("formatted_start", "");
                    verified.formattedEnd = data.optString("formatted_end", "");
                    verified.daysRemaining = data.optInt("days_remaining", 0);
                    verified.verifiedAt = System.currentTimeMillis();
                    verified.ageMs = 0;

                    Log.d(TAG, "✅ Server valid");
                    uiHandler.post(() -> callback.onValid(verified, false));

                } catch (Exception e) {
                    Log.e(TAG, "Parse error: " + e.getMessage());
                    uiHandler.post(() ->
                            callback.onInvalid("invalid", "License data corrupted"));
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Server error: " + error);
                // Friendly message for network failures
                if (error != null && error.toLowerCase().startsWith("network error")) {
                    uiHandler.post(() -> callback.onInvalid("network_error",
                            "Unable to connect to server.\n\n" +
                            "Please check:\n" +
                            "• Your internet connection (Wi-Fi / Mobile Data)\n" +
                            "• Try VPN if your network blocks this app\n" +
                            "• Turn off airplane mode\n\n" +
                            "Tap Retry to try again."));
                } else {
                    // A null or empty error text is replaced so the user never sees a blank
                    // message.
                    String msg = (error == null || error.isEmpty())
                            ? "License verification failed"
                            : error;
                    uiHandler.post(() -> callback.onInvalid("server_error", msg));
                }
            }
        });
    }

    /**
     * Clear the license cache
     */
    public static void clearCache(Context context) {
        LicenseCache.clear(context);
    }
}
