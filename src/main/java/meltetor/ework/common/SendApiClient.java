/*
 * Sends a sender's assignments, with the files of their stored attachment rows, to a list of
 * recipients in one JSON post, and can first ask the server which recipient ids exist.
 * sendAssignmentsWithAttachments reads attachment rows from the AppDatabase singleton and loads
 * each file wholly into memory, embedding it base64-encoded. Every file of every assignment is
 * therefore held at once before the post. Both methods do all database, file and network work
 * inside ApiHttp.run and route exactly one outcome per call through ApiHttp.onMain; no state is
 * kept between calls.
 */
package meltetor.ework.common;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks recipient ids (verify_recipients.php) and sends assignments with their attachment files
 * to recipients (send_assignments.php; the files travel base64-encoded inside the JSON body).
 * Callbacks run on the main thread, exactly once per call, and never with a null message.
 */
public class SendApiClient {

    private static final String TAG = "SendApiClient";
    private static final String VERIFY_URL = "https://app-backend.example/api/verify_recipients.php";
    private static final String SEND_URL = "https://app-backend.example/api/send_assignments.php";

    public interface VerifyCallback {
        /** usersFound: objects {user_id, name}; usersNotFound: plain id strings. Never null. */
        void onSuccess(JSONArray usersFound, JSONArray usersNotFound);

        void onError(String message);
    }

    public interface SendWithAttachmentsCallback {
        void onSuccess(int assignmentsSent, int recipientsTargeted);

        void onError(String message);
    }

    /**
     * A null ids list is sent as an empty user_ids array.
     */
    public static void verifyRecipients(String requesterId, List<String> ids, VerifyCallback callback) {
        ApiHttp.run(() -> {
            JSONObject reply;
            try {
                JSONObject body = new JSONObject();
                // put with null removes a key, so a null requester goes out as an empty string.
                body.put("requester_id", requesterId != null ? requesterId : "");
                JSONArray idArray = new JSONArray();
                if (ids != null) {
                    for (String id : ids) idArray.put(id);
                }
                body.put("user_ids", idArray);
                reply = ApiHttp.postJson(VERIFY_URL, body, 10000);
            } catch (Exception e) {
                Log.e(TAG, "Verify request failed: " + e.getMessage(), e);
                ApiHttp.onMain(() -> callback.onError("Request failed: " + e.getClass().getSimpleName()));
                return;
            }

            final JSONObject result = reply;
            if (result.optBoolean("success", false)) {
                JSONArray found = result.optJSONArray("users_found");
                JSONArray notFound = result.optJSONArray("users_not_found");
                // Absent arrays in a successful reply become empty ones, which keeps the
                // never-null promise of VerifyCallback.
                final JSONArray finalFound = found != null ? found : new JSONArray();
                final JSONArray finalNotFound = notFound != null ? notFound : new JSONArray();
                ApiHttp.onMain(() -> callback.onSuccess(finalFound, finalNotFound));
            } else {
                final String msg = ApiHttp.message(result, "Verification failed");
                Log.e(TAG, "Verify failed: " + msg);
                ApiHttp.onMain(() -> callback.onError(msg));
            }
        });
    }

    /**
     * Sends every assignment, with the files of its attachment rows, to every recipient in one
     * request. Attachment files missing on disk are left out.
     */
    public static void sendAssignmentsWithAttachments(Context context, String senderId,
                                                      List<String> recipientIds,
                                                      List<AppDatabase.Assignment> assignments,
                                                      SendWithAttachmentsCallback callback) {
        // Taken before the block so the background work keeps only the application context, not an
        // Activity that may be passed in.
        final Context appContext = context.getApplicationContext();
        ApiHttp.run(() -> {
            JSONObject reply;
            try {
                AppDatabase.AttachmentDao attachmentDao =
                        AppDatabase.getInstance(appContext).attachmentDao();

                JSONArray recipients = new JSONArray();
                // recipientIds and assignments must not be null; a null list throws here and is
                // reported through the generic catch below.
                for (String id : recipientIds) recipients.put(id);

                JSONArray items = new JSONArray();
                int fileCount = 0;
                for (AppDatabase.Assignment a : assignments) {
                    JSONObject item = new JSONObject();
                    // local_id carries the sender's own row id for this assignment.
                    item.put("local_id", a.id);
                    // nz turns null fields into empty strings, since put with null would remove
                    // the key.
                    item.put("title", nz(a.title));
                    item.put("subject", nz(a.subject));
                    item.put("description", nz(a.description));
                    item.put("due_date", nz(a.dueDate));
                    item.put("priority", nz(a.priority));
                    item.put("teacher_name", nz(a.teacherName));

                    JSONArray files = new JSONArray();
                    // Rows are looked up by both sender and assignment id; a null result is
                    // treated like no attachments.
                    List<AppDatabase.Attachment> rows = attachmentDao.getByAssignment(senderId, a.id);
                    if (rows != null) {
                        for (AppDatabase.Attachment att : rows) {
                            File f = new File(att.filePath);
                            // isFile is false for a missing path or a directory; such rows are
                            // skipped and the send still goes ahead without them.
                            if (!f.isFile()) {
                                Log.w(TAG, "Attachment file missing, skipped: " + att.filePath);
                                continue;
                            }
                            JSONObject file = new JSONObject();
                            file.put("file_name", att.fileName != null ? att.fileName : f.getName());
                            file.put("file_type", att.fileType != null
                                    ? att.fileType : AppDatabase.Attachment.TYPE_OTHER);
                            // Base64 grows the data by about a third, so a 3 MB file becomes a 4
                            // MB string on top of its raw bytes.
                            file.put("data", Base64.encodeToString(readFile(f), Base64.NO_WRAP));
                            files.put(file);
                            // fileCount feeds only the log line below.
                            fileCount++;
                        }
                    }
                    item.put("attachments", files);
                    items.put(item);
                }

                JSONObject body = new JSONObject();
                body.put("sender_id", senderId != null ? senderId : "");
                body.put("recipient_ids", recipients);
                body.put("assignments", items);

                Log.d(TAG, "Sending " + items.length() + " assignment(s), " + fileCount
                        + " file(s) to " + recipients.length() + " recipient(s)");
                reply = ApiHttp.postJson(SEND_URL, body, 60000);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Attachments too large: " + e.getMessage());
                ApiHttp.onMain(() -> callback.onError("Attachments are too large to send"));
                return;
            } catch (Exception e) {
                Log.e(TAG, "Send preparation failed: " + e.getMessage(), e);
                final String msg = "Could not read attachments: "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                ApiHttp.onMain(() -> callback.onError(msg));
                return;
            }

            final JSONObject result = reply;
            if (result.optBoolean("success", false)) {
                // When the reply lacks counts they are derived locally: 2 assignments sent to 3
                // recipients give 6 sent and 3 targeted.
                final int sent = result.optInt("assignments_sent",
                        assignments.size() * recipientIds.size());
                final int targeted = result.optInt("recipients_targeted", recipientIds.size());
                ApiHttp.onMain(() -> callback.onSuccess(sent, targeted));
            } else {
                final String msg = ApiHttp.message(result, "Send failed");
                Log.e(TAG, "Send failed: " + msg);
                ApiHttp.onMain(() -> callback.onError(msg));
            }
        });
    }

    /**
     * The length only sizes the initial buffer; reading runs until -1, so the bytes returned are
     * what the stream actually yields.
     */
    private static byte[] readFile(File f) throws java.io.IOException {
        try (InputStream in = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream((int) f.length())) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            return out.toByteArray();
        }
    }

    private static String nz(String s) {
        return s != null ? s : "";
    }
}
