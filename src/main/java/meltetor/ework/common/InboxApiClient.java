/*
 * Fetches the assignments waiting for one user on the server and maps each JSON item into an
 * unsaved AppDatabase.IncomingAssignment. Separately, it posts a list of server ids back to report
 * them as received. Both methods build a JSON body, post it through ApiHttp.postJson inside
 * ApiHttp.run, read the reply's success flag and hand exactly one outcome to the caller through
 * ApiHttp.onMain. markFetched takes the serverId values that fetchAssignments sets on its rows;
 * the class keeps no state between calls, only constant URLs.
 */
package meltetor.ework.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches assignments sent to a user (fetch_assignments.php) and tells the server which ones
 * arrived (mark_fetched.php). Callbacks run on the main thread, exactly once per call, and never
 * with a null message.
 */
public class InboxApiClient {

    private static final String TAG = "InboxApiClient";
    private static final String FETCH_URL = "https://app-backend.example/api/fetch_assignments.php";
    private static final String MARK_FETCHED_URL = "https://app-backend.example/api/mark_fetched.php";

    public interface FetchCallback {
        void onSuccess(List<AppDatabase.IncomingAssignment> items);

        void onError(String message);
    }

    public interface SimpleCallback {
        void onSuccess();

        void onError(String message);
    }

    /** The user's items not yet marked fetched, as unsaved IncomingAssignment rows (id 0). */
    public static void fetchAssignments(String userId, String deviceId, long sinceMillis,
                                        FetchCallback callback) {
        // Every path below ends in one ApiHttp.onMain call followed by return or the end of the
        // block, which is what keeps the one-callback-per-call promise.
        ApiHttp.run(() -> {
            JSONObject reply;
            try {
                JSONObject body = new JSONObject();
                // JSONObject.put with a null value removes the key, so null ids are sent as empty
                // strings to keep the field present.
                body.put("user_id", userId != null ? userId : "");
                body.put("device_id", deviceId != null ? deviceId : "");
                body.put("since", sinceMillis);
                reply = ApiHttp.postJson(FETCH_URL, body, 15000);
            } catch (Exception e) {
                Log.e(TAG, "Fetch request failed: " + e.getMessage(), e);
                ApiHttp.onMain(() -> callback.onError("Request failed: " + e.getClass().getSimpleName()));
                return;
            }

            final JSONObject result = reply;
            // A missing or non-boolean success field counts as failure, because optBoolean falls
            // back to false.
            if (!result.optBoolean("success", false)) {
                final String msg = ApiHttp.message(result, "Fetch failed");
                Log.e(TAG, "Fetch failed: " + msg);
                ApiHttp.onMain(() -> callback.onError(msg));
                return;
            }

            final List<AppDatabase.IncomingAssignment> items = new ArrayList<>();
            // A successful reply without an assignments array gives onSuccess an empty list rather
            // than an error.
            JSONArray array = result.optJSONArray("assignments");
            // Read once so every row of this batch gets the same fetchedAt.
            long now = System.currentTimeMillis();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null) continue;

                    int serverId = o.optInt("id", 0);
                    // optInt gives 0 for a missing or non-numeric id, so such items are dropped
                    // here and never carry a server id for markFetched.
                    if (serverId <= 0) {
                        Log.w(TAG, "Item without server id skipped");
                        continue;
                    }

                    AppDatabase.IncomingAssignment ia = new AppDatabase.IncomingAssignment();
                    ia.serverId = serverId;
                    // The recipient comes from the caller's userId, not from the reply, and can be
                    // null.
                    ia.recipientUserId = userId;
                    ia.senderUserId = str(o, "sender_user_id");
                    ia.senderName = str(o, "sender_name");
                    ia.title = str(o, "title");
                    ia.subject = str(o, "subject");
                    ia.description = str(o, "description");
                    ia.dueDate = str(o, "due_date");
                    String priority = str(o, "priority");
                    // An empty or absent priority becomes "medium".
                    ia.priority = priority.isEmpty() ? "medium" : priority;
                    ia.teacherName = str(o, "teacher_name");
                    ia.sentAt = o.optLong("sent_at", 0);
                    ia.fetchedAt = now;

                    // Only url, file_name and file_type survive from each server attachment, all
                    // as strings; with no attachments the row stores "[]", never null.
                    JSONArray attachments = new JSONArray();
                    JSONArray src = o.optJSONArray("attachments");
                    if (src != null) {
                        for (int j = 0; j < src.length(); j++) {
                            JSONObject a = src.optJSONObject(j);
                            if (a == null) continue;
                            try {
                                JSONObject meta = new JSONObject();
                                meta.put("url", str(a, "url"));
                                meta.put("file_name", str(a, "file_name"));
                                meta.put("file_type", str(a, "file_type"));
                                attachments.put(meta);
                            } catch (Exception ignored) {
                                // put only throws for non-finite numbers
                            }
                        }
                    }
                    ia.attachmentsJson = attachments.toString();
                    items.add(ia);
                }
            }

            Log.d(TAG, "Fetched " + items.size() + " item(s) for " + userId);
            ApiHttp.onMain(() -> callback.onSuccess(items));
        });
    }

    public static void markFetched(String userId, List<Integer> serverIds, SimpleCallback callback) {
        ApiHttp.run(() -> {
            JSONObject reply;
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", userId != null ? userId : "");
                JSONArray ids = new JSONArray();
                if (serverIds != null) {
                    for (Integer id : serverIds) ids.put(id);
                }
                body.put("server_ids", ids);
                reply = ApiHttp.postJson(MARK_FETCHED_URL, body, 10000);
            } catch (Exception e) {
                Log.e(TAG, "Mark fetched request failed: " + e.getMessage(), e);
                ApiHttp.onMain(() -> callback.onError("Request failed: " + e.getClass().getSimpleName()));
                return;
            }

            final JSONObject result = reply;
            if (result.optBoolean("success", false)) {
                ApiHttp.onMain(callback::onSuccess);
            } else {
                final String msg = ApiHttp.message(result, "Mark fetched failed");
                ApiHttp.onMain(() -> callback.onError(msg));
            }
        });
    }

    /** A string field; missing or JSON null gives "". */
    private static String str(JSONObject o, String key) {
        // isNull is checked first because optString turns a JSON null into the text "null"; with
        // {"title": null} this returns "" instead. Non-string values come back as their text, for
        // example 5 as "5".
        return o.isNull(key) ? "" : o.optString(key, "");
    }
}
