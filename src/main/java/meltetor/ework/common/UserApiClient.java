/*
 * Each call builds a JSON body on ApiHttp's worker, posts it to a fixed endpoint and reports back
 * through ApiHttp.onMain. An exception while building or posting ends in onError with only the
 * exception's class name. Otherwise the reply's "success" flag picks the branch, and
 * ApiHttp.message turns a refusal into text, with a fallback that differs per call. Both methods
 * share this shape and the nz helper.
 */
package meltetor.ework.common;

import android.util.Log;

import org.json.JSONObject;

/**
 * Registers and logs in users on the backend (register_user.php, login_user.php).
 * Callbacks run on the main thread, exactly once per call, and never with a null message.
 */
public class UserApiClient {

    private static final String TAG = "UserApiClient";
    private static final String REGISTER_URL = "https://app-backend.example/api/register_user.php";
    private static final String LOGIN_URL = "https://app-backend.example/api/login_user.php";

    /**
     * Callback receives the whole reply, while LoginCallback receives only the nested user object.
     */
    public interface Callback {
        void onSuccess(JSONObject response);

        void onError(String message);
    }

    public interface LoginCallback {
        void onSuccess(JSONObject userJson);

        void onError(String message);
    }

    /**
     * Sends the locally created user to the server, which keeps the client's user_id.
     * onSuccess receives the whole reply (success, message, user_id).
     */
    public static void registerUser(AppDatabase.User user, Callback callback) {
        ApiHttp.run(() -> {
            JSONObject reply;
            try {
                JSONObject body = new JSONObject();
                // Every text field passes through nz, so a missing value reaches the server as an
                // empty string.
                body.put("user_id", nz(user.userId));
                body.put("name", nz(user.name));
                body.put("email", nz(user.email));
                body.put("phone", nz(user.phone));
                body.put("password", nz(user.password));
                body.put("device_id", nz(user.deviceId));
                body.put("device_model", nz(user.deviceModel));
                // created_at is sent as stored, without nz.
                body.put("created_at", user.createdAt);
                reply = ApiHttp.postJson(REGISTER_URL, body, 10000);
            } catch (Exception e) {
                Log.e(TAG, "Register request failed: " + e.getMessage(), e);
                ApiHttp.onMain(() -> callback.onError("Request failed: " + e.getClass().getSimpleName()));
                return;
            }

            final JSONObject result = reply;
            // A reply with no "success" field counts as a failure.
            if (result.optBoolean("success", false)) {
                Log.d(TAG, "Registered " + user.userId);
                ApiHttp.onMain(() -> callback.onSuccess(result));
            } else {
                final String msg = ApiHttp.message(result, "Registration failed");
                Log.e(TAG, "Register failed: " + msg);
                ApiHttp.onMain(() -> callback.onError(msg));
            }
        });
    }

    /**
     * Checks user id + password on the server. onSuccess receives the reply's "user" object
     * (user_id, name, email, phone, device_id, device_model, created_at, payment_license).
     */
    public static void loginUser(String userId, String password, LoginCallback callback) {
        ApiHttp.run(() -> {
            JSONObject reply;
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", nz(userId));
                body.put("password", nz(password));
                reply = ApiHttp.postJson(LOGIN_URL, body, 10000);
            } catch (Exception e) {
                Log.e(TAG, "Login request failed: " + e.getMessage(), e);
                ApiHttp.onMain(() -> callback.onError("Request failed: " + e.getClass().getSimpleName()));
                return;
            }

            final JSONObject result = reply;
            if (result.optBoolean("success", false)) {
                JSONObject userJson = result.optJSONObject("user");
                // A successful reply that lacks a "user" object is reported as an error, so
                // onSuccess never receives null.
                if (userJson == null) {
                    ApiHttp.onMain(() -> callback.onError("Invalid server response: no user data"));
                    return;
                }
                ApiHttp.onMain(() -> callback.onSuccess(userJson));
            } else {
                final String msg = ApiHttp.message(result, "Login failed");
                Log.e(TAG, "Login failed: " + msg);
                ApiHttp.onMain(() -> callback.onError(msg));
            }
        });
    }

    /**
     * org.json drops a key whose value is put as null; substituting "" keeps the field in the
     * request body.
     */
    private static String nz(String s) {
        return s != null ? s : "";
    }
}
