/*
 * Sends a license key to a decode endpoint as a JSON POST on a background thread and returns the
 * parsed reply through a Callback on the main thread. The JSON "success" field of the reply
 * decides between onSuccess and onError. An empty body, unparsable JSON and each common network
 * exception are each turned into a readable error message. The connection is closed when the
 * request ends, whatever the outcome.
 */
package meltetor.ework.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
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

import org.json.JSONObject;

/**
 * Calls the license decode API via POST with JSON body.
 */
public class LicenseApiClient {

    private static final String TAG = "LicenseApiClient";
    /**
     * Passed through ServerConfig.url before use, so the address actually opened is the one that
     * method returns.
     */
    private static final String DECODE_URL = "https://api.example/api/license_decode.php";

    // ---------------------------------------------------------------
    //  Callback interface (results delivered on main thread)
    // ---------------------------------------------------------------
    public interface Callback {
        void onSuccess(JSONObject json);

        void onError(String message);
    }

    // ---------------------------------------------------------------
    //  Static caller
    // ---------------------------------------------------------------
    public static void decodeLicense(String licenseKey, Callback callback) {

        // Each call creates its own single-thread executor, so concurrent calls run on separate
        // threads and do not queue behind each other.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            HttpURLConnection conn = null;

            try {

                URL url = new URL(ServerConfig.url(DECODE_URL));
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                // Required for the connection to accept a request body through getOutputStream.
                conn.setDoOutput(true);

                // Write JSON body
                JSONObject body = new JSONObject();
                // The request body is a single field, e.g. {"license_key":"<key>"}.
                body.put("license_key", licenseKey);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }

                // 🔥 Get HTTP response code
                int statusCode = conn.getResponseCode();
                // For non-2xx codes getErrorStream can return null; InputStreamReader then throws
                // NullPointerException, which ends in the generic catch as "Request failed: ...".
                Log.d(TAG, "HTTP code: " + statusCode);

                // Read the response stream, or the error stream for non-2xx codes
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                (statusCode >= 200 && statusCode < 300)
                                        ? conn.getInputStream()
                                        : conn.getErrorStream()
                        )
                );

                StringBuilder result = new StringBuilder();
                String line;

                // Lines are joined with no separator, which is harmless for a JSON body.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();

                String body2 = result.toString();
                Log.d(TAG, "Response (" + statusCode + "): " + body2);

                // 🔥 Handle empty response
                if (body2.isEmpty()) {
                    // For example, an HTTP 500 with no body reports "Server returned empty
                    // response (HTTP 500)".
                    final String msg = "Server returned empty response (HTTP " + statusCode + ")";
                    mainHandler.post(() -> callback.onError(msg));
                    return;
                }

                // 🔥 Try to parse JSON
                JSONObject json;
                try {
                    json = new JSONObject(body2);
                } catch (Exception parseEx) {
                    Log.e(TAG, "JSON parse failed: " + parseEx.getMessage());
                    // The raw body is kept out of the message shown to the caller; it appears only
                    // in the earlier log line.
                    final String msg = "Server error (HTTP " + statusCode + "). Please try again.";
                    mainHandler.post(() -> callback.onError(msg));
                    return;
                }

                // 🔥 Determine success/failure from CONTENT not HTTP code
                final boolean success = json.optBoolean("success", false);

                // A 400 reply whose JSON has "success": true still reaches onSuccess. A 200 reply
                // without that field reports its "message", or "Unknown error" if there is none.
                mainHandler.post(() -> {
                    if (success) {
                        callback.onSuccess(json);
                    } else {
                        String serverMsg = json.optString("message", "Unknown error");
                        callback.onError(serverMsg);
                    }
                });

            } catch (java.net.UnknownHostException e) {
                // Each known network failure maps to a fixed message, and any other exception
                // falls through to the last catch.
                Log.e(TAG, "UnknownHost: " + e.getMessage());
                mainHandler.post(() ->
                        callback.onError("Network error: cannot reach server"));

            } catch (java.net.SocketTimeoutException e) {
                Log.e(TAG, "Timeout: " + e.getMessage());
                mainHandler.post(() ->
                        callback.onError("Network error: connection timed out"));

            } catch (javax.net.ssl.SSLException e) {
                Log.e(TAG, "SSL: " + e.getMessage());
                mainHandler.post(() ->
                        callback.onError("Network error: secure connection failed"));

            } catch (java.net.ConnectException e) {
                Log.e(TAG, "Connect: " + e.getMessage());
                mainHandler.post(() ->
                        callback.onError("Network error: connection refused"));

            } catch (Exception e) {
                Log.e(TAG, "Unexpected: " + e.getMessage(), e);
                String detail = e.getMessage() != null
                        ? e.getMessage()
                        : e.getClass().getSimpleName();
                // When the exception has no message its class name is used, e.g. "Request failed:
                // NullPointerException".
                final String msg = "Request failed: " + detail;
                mainHandler.post(() -> callback.onError(msg));

            } finally {
                // Also runs after the early returns inside the try, so the connection is released
                // on every path.
                if (conn != null) conn.disconnect();
            }
        });
    }
}
