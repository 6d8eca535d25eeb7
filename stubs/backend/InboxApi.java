package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the app's backend, the sending and inbox part (a part of BackendServer): verifies
 * user ids, stores sent assignments per recipient with their uploaded files, lists a recipient's
 * items not yet marked fetched, marks them fetched and serves the files. Users come from
 * BackendServer.users. Everything lives in memory while the server runs.
 */
public class InboxApi {

    private final BackendServer server;
    private final List<JSONObject> items = new ArrayList<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private int nextItemId = 1;
    private int nextFileId = 1;

    public InboxApi(BackendServer server) {
        this.server = server;
        server.route("/api/verify_recipients.php", this::verify);
        server.route("/api/send_assignments.php", this::send);
        server.route("/api/fetch_assignments.php", this::fetch);
        server.route("/api/mark_fetched.php", this::markFetched);
        server.route("/api/file.php", this::file);
    }

    private void verify(HttpExchange exchange) throws Exception {
        JSONArray ids = BackendServer.readJson(exchange).optJSONArray("user_ids");
        if (ids == null) {
            fail(exchange, "Missing field: user_ids");
            return;
        }
        JSONArray found = new JSONArray();
        JSONArray notFound = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "");
            JSONObject user = server.users.find(id);
            if (user != null) {
                found.put(new JSONObject().put("user_id", id).put("name", user.optString("name", "")));
            } else {
                notFound.put(id);
            }
        }
        BackendServer.sendJson(exchange, 200, ok().put("users_found", found).put("users_not_found", notFound));
    }

    private synchronized void send(HttpExchange exchange) throws Exception {
        JSONObject body = BackendServer.readJson(exchange);
        String senderId = body.optString("sender_id", "");
        JSONArray assignments = body.optJSONArray("assignments");
        JSONArray recipientIds = body.optJSONArray("recipient_ids");

        if (assignments == null || assignments.length() == 0) {
            fail(exchange, "Nothing to send");
            return;
        }
        Set<String> recipients = new LinkedHashSet<>();
        for (int i = 0; recipientIds != null && i < recipientIds.length(); i++) {
            String id = recipientIds.optString(i, "");
            if (server.users.find(id) != null) recipients.add(id);
        }
        if (recipients.isEmpty()) {
            fail(exchange, "No valid recipients");
            return;
        }

        // Each assignment's files, decoded before anything is stored: {file_id, file_name, file_type}.
        List<JSONArray> attachmentsOf = new ArrayList<>();
        Map<Integer, byte[]> newFiles = new HashMap<>();
        int fileId = nextFileId;
        for (int i = 0; i < assignments.length(); i++) {
            JSONArray src = assignments.getJSONObject(i).optJSONArray("attachments");
            JSONArray meta = new JSONArray();
            for (int j = 0; src != null && j < src.length(); j++) {
                JSONObject a = src.getJSONObject(j);
                try {
                    newFiles.put(fileId, Base64.getDecoder().decode(a.optString("data", "")));
                } catch (IllegalArgumentException e) {
                    fail(exchange, "Invalid attachment data");
                    return;
                }
                meta.put(new JSONObject().put("file_id", fileId++)
                        .put("file_name", a.optString("file_name", "file"))
                        .put("file_type", a.optString("file_type", "other")));
            }
            attachmentsOf.add(meta);
        }
        files.putAll(newFiles);
        nextFileId = fileId;

        JSONObject sender = server.users.find(senderId);
        String senderName = sender != null ? sender.optString("name", "") : "";
        long now = System.currentTimeMillis();
        int stored = 0;
        for (String recipient : recipients) {
            for (int i = 0; i < assignments.length(); i++) {
                JSONObject a = assignments.getJSONObject(i);
                JSONObject item = new JSONObject()
                        .put("id", nextItemId++)
                        .put("sender_user_id", senderId)
                        .put("sender_name", senderName)
                        .put("title", a.optString("title", ""))
                        .put("subject", a.optString("subject", ""))
                        .put("description", a.optString("description", ""))
                        .put("due_date", a.optString("due_date", ""))
                        .put("priority", a.optString("priority", ""))
                        .put("teacher_name", a.optString("teacher_name", ""))
                        .put("sent_at", now)
                        .put("attachments", attachmentsOf.get(i));
                items.add(new JSONObject().put("recipient", recipient).put("fetched", false).put("item", item));
                stored++;
            }
        }
        BackendServer.sendJson(exchange, 200, new JSONObject().put("success", true).put("message", "Sent")
                .put("assignments_sent", stored).put("recipients_targeted", recipients.size()));
    }

    private synchronized void fetch(HttpExchange exchange) throws Exception {
        String userId = BackendServer.readJson(exchange).optString("user_id", "");
        if (userId.isEmpty()) {
            fail(exchange, "Missing field: user_id");
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = host != null ? "http://" + host : server.baseUrl();
        JSONArray out = new JSONArray();
        for (JSONObject entry : items) {
            if (!userId.equals(entry.getString("recipient")) || entry.getBoolean("fetched")) continue;
            JSONObject item = new JSONObject(entry.getJSONObject("item").toString());
            JSONArray attachments = new JSONArray();
            JSONArray meta = item.getJSONArray("attachments");
            for (int i = 0; i < meta.length(); i++) {
                JSONObject m = meta.getJSONObject(i);
                attachments.put(new JSONObject()
                        .put("url", base + "/api/file.php?id=" + m.getInt("file_id"))
                        .put("file_name", m.getString("file_name"))
                        .put("file_type", m.getString("file_type")));
            }
            out.put(item.put("attachments", attachments));
        }
        BackendServer.sendJson(exchange, 200, ok().put("assignments", out));
    }

    private synchronized void markFetched(HttpExchange exchange) throws Exception {
        JSONObject body = BackendServer.readJson(exchange);
        String userId = body.optString("user_id", "");
        JSONArray ids = body.optJSONArray("server_ids");
        int marked = 0;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (JSONObject entry : items) {
                if (entry.getJSONObject("item").getInt("id") == ids.optInt(i)
                        && userId.equals(entry.getString("recipient")) && !entry.getBoolean("fetched")) {
                    entry.put("fetched", true);
                    marked++;
                }
            }
        }
        BackendServer.sendJson(exchange, 200, ok().put("marked", marked));
    }

    private synchronized void file(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        byte[] data = null;
        if (query != null && query.matches("id=\\d+")) {
            data = files.get(Integer.parseInt(query.substring(3)));
        }
        if (data == null) {
            BackendServer.send(exchange, 404, "text/plain", "No such file".getBytes());
        } else {
            BackendServer.send(exchange, 200, "application/octet-stream", data);
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true).put("message", "OK");
    }

    private static void fail(HttpExchange exchange, String message) throws Exception {
        BackendServer.sendJson(exchange, 200, new JSONObject().put("success", false).put("message", message));
    }
}
