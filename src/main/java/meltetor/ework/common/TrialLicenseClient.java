package meltetor.ework.common;

import android.util.Log;

import org.json.JSONObject;

/**
 * Asks the backend for a free trial license (request_trial.php).
 * Callbacks run on the main thread, exactly once per call, and never with a null message.
 */
public class TrialLicenseClient {

    private static final String TAG = "TrialLicenseClient";
    private static final String TRIAL_URL = "https://app-backend.example/api/request_trial.php";

    public interface Callback {
        /** The whole reply; a granted trial carries "license_key". */
        void onSuccess(JSONObject response);

        void onError(String message);
    }

    public static void requestTrial(String userId, String deviceId, int days, Callback callback) {
        ApiHttp.run(() -> {
            JSONObject reply;
            try {
                JSONObject body = new JSONObject();
                // Null ids are sent as empty strings, so the body always carries both keys.
                body.put("user_id", userId != null ? userId : "");
                body.put("device_id", deviceId != null ? deviceId : "");
                body.put("days", days);
                reply = ApiHttp.postJson(TRIAL_URL, body, 10000);
            } catch (Exception e) {
                Log.e(TAG, "Trial request failed: " + e.getMessage(), e);
                // Only the exception's class name reaches the callback; the full message goes to
                // the log.
                ApiHttp.onMain(() -> callback.onError("Request failed: " + e.getClass().getSimpleName()));
                return;
            }

            final JSONObject result = reply;
            // A reply without "success": true is a refusal even when it parsed; ApiHttp.message
            // gives its text or the fallback.
            if (result.optBoolean("success", false)) {
                ApiHttp.onMain(() -> callback.onSuccess(result));
            } else {
                final String msg = ApiHttp.message(result, "Trial request failed");
                Log.d(TAG, "Trial refused: " + msg);
                ApiHttp.onMain(() -> callback.onError(msg));
            }
        });
    }
}
