package meltetor.ework.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one POST-JSON round trip shared by the backend clients (UserApiClient, SendApiClient,
 * InboxApiClient, TrialLicenseClient), done the way LicenseApiClient does it.
 *
 * postJson never throws: a network or parse failure comes back as a reply of its own,
 * {"success": false, "message": "..."}, so every caller reads one shape. A failed reply always
 * has a non-empty message.
 */
final class ApiHttp {

    private static final String TAG = "ApiHttp";

    /** Requests run here; callers post their results to the main thread with {@link #onMain}. */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ApiHttp() {}

    static void run(Runnable task) {
        EXECUTOR.execute(task);
    }

    static void onMain(Runnable task) {
        // Posts to the main looper, so task may touch views.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The reply's message, or the fallback when it has none. */
    static String message(JSONObject reply, String fallback) {
        // isNull is checked first, so a JSON null counts as no message instead of the text "null".
        String msg = reply.isNull("message") ? "" : reply.optString("message", "");
        return msg.isEmpty() ? fallback : msg;
    }

    /**
     * POSTs body as JSON to url (passed through ServerConfig.url) and returns the parsed JSON reply.
     * Success is decided by the reply's "success" field, not by the HTTP code.
     */
    static JSONObject postJson(String url, JSONObject body, int readTimeoutMs) {
        HttpURLConnection conn = null;
        try {
            // Encoded up front because the fixed length below needs the byte count, not the
            // character count.
            byte[] bytes = body.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(ServerConfig.url(url)).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            // Sends a Content-Length header instead of chunking the body.
            conn.setFixedLengthStreamingMode(bytes.length);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }

            int code = conn.getResponseCode();
            // Bodies of non-2xx replies come from the error stream, so a JSON error message from
            // the server is still parsed; that stream can be null.
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (in != null) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
                text = sb.toString().trim();
            }
            Log.d(TAG, url + " -> HTTP " + code);

            if (text.isEmpty()) {
                return failure("Server returned empty response (HTTP " + code + ")");
            }

            JSONObject reply;
            try {
                reply = new JSONObject(text);
            } catch (JSONException parseEx) {
                Log.e(TAG, "JSON parse failed: " + parseEx.getMessage());
                return failure("Server error (HTTP " + code + "). Please try again.");
            }

            // A reply without "success" counts as failure and is normalised to an explicit false
            // with a non-empty message.
            if (!reply.optBoolean("success", false)) {
                reply.put("success", false);
                reply.put("message", message(reply, "Unknown error"));
            }
            return reply;

        } catch (UnknownHostException e) {
            Log.e(TAG, "UnknownHost: " + e.getMessage());
            return failure("Network error: cannot reach server");
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Timeout: " + e.getMessage());
            return failure("Network error: connection timed out");
        } catch (SSLException e) {
            Log.e(TAG, "SSL: " + e.getMessage());
            return failure("Network error: secure connection failed");
        } catch (ConnectException e) {
            Log.e(TAG, "Connect: " + e.getMessage());
            return failure("Network error: connection refused");
        } catch (IOException e) {
            Log.e(TAG, "IO: " + e.getMessage());
            return failure("Network error: " + detail(e));
        } catch (Exception e) {
            Log.e(TAG, "Unexpected: " + e.getMessage(), e);
            return failure("Request failed: " + detail(e));
        } finally {
            // Disconnects on every path, including the early failure returns.
            if (conn != null) conn.disconnect();
        }
    }

    private static String detail(Exception e) {
        // Never null: falls back to the exception's class name.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static JSONObject failure(String message) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("success", false);
            reply.put("message", message);
        } catch (JSONException ignored) {
            // put only throws for non-finite numbers
        }
        return reply;
    }
}
