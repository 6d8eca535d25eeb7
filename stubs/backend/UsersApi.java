package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the app's backend, which can't be had here: the users part (register_user.php,
 * login_user.php), keeping users in memory for as long as the server runs. Written from the app's
 * callers (UserApiClient, SignUpLoginActivity, SyncManager); not the real server.
 */
public class UsersApi {

    /** user_id -> stored user (the fields login_user.php returns). */
    private final Map<String, JSONObject> users = new HashMap<>();
    /** user_id -> SHA-256 of the password. */
    private final Map<String, String> passwordHashes = new HashMap<>();

    public UsersApi(BackendServer server) {
        server.route("/api/register_user.php", this::register);
        server.route("/api/login_user.php", this::login);
    }

    /** The stored user (user_id, name, email, phone, device_id, device_model, created_at, payment_license), or null. */
    public synchronized JSONObject find(String userId) {
        return users.get(userId);
    }

    private synchronized void register(HttpExchange exchange) throws Exception {
        JSONObject body = BackendServer.readJson(exchange);
        for (String field : new String[]{"user_id", "email", "password"}) {
            if (body.optString(field, "").isEmpty()) {
                reply(exchange, false, "Missing field: " + field);
                return;
            }
        }
        String userId = body.getString("user_id");
        String email = body.getString("email");

        JSONObject existing = users.get(userId);
        if (existing != null) {
            if (existing.getString("email").equalsIgnoreCase(email)) {
                registered(exchange, userId); // a replay of a sign-up whose reply was lost
            } else {
                reply(exchange, false, "User ID already in use");
            }
            return;
        }
        for (JSONObject other : users.values()) {
            if (other.getString("email").equalsIgnoreCase(email)) {
                reply(exchange, false, "Email already registered");
                return;
            }
        }

        JSONObject user = new JSONObject()
                .put("user_id", userId)
                .put("name", body.optString("name", ""))
                .put("email", email)
                .put("phone", body.optString("phone", ""))
                .put("device_id", body.optString("device_id", ""))
                .put("device_model", body.optString("device_model", ""))
                .put("created_at", body.optLong("created_at", System.currentTimeMillis()))
                .put("payment_license", "");
        users.put(userId, user);
        passwordHashes.put(userId, hash(body.getString("password")));
        registered(exchange, userId);
    }

    private synchronized void login(HttpExchange exchange) throws Exception {
        JSONObject body = BackendServer.readJson(exchange);
        String userId = body.optString("user_id", "");
        JSONObject user = users.get(userId);
        if (user == null) {
            reply(exchange, false, "User not found");
        } else if (!passwordHashes.get(userId).equals(hash(body.optString("password", "")))) {
            reply(exchange, false, "Incorrect password");
        } else {
            BackendServer.sendJson(exchange, 200, new JSONObject().put("success", true)
                    .put("message", "Login successful").put("user", user));
        }
    }

    private static void registered(HttpExchange exchange, String userId) throws Exception {
        BackendServer.sendJson(exchange, 200, new JSONObject().put("success", true)
                .put("message", "User registered").put("user_id", userId));
    }

    private static void reply(HttpExchange exchange, boolean success, String message) throws Exception {
        BackendServer.sendJson(exchange, 200, new JSONObject().put("success", success).put("message", message));
    }

    private static String hash(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
