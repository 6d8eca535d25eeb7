package meltetor.ework.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * PaymentDetailsHelper — fetches payment details from get_payment_details.php
 * and makes them available to any activity that needs them.
 *
 * Usage:
 *   PaymentDetailsHelper.fetch(context, callback);
 *
 * The callback fires on the main thread once the data is loaded (or on failure).
 */
public class PaymentDetailsHelper {

    private static final String TAG = "PaymentDetailsHelper";

    // ── Callback interface ────────────────────────────────────────────────
    public interface PaymentDetailsCallback {
        /** Called on the main thread when details have been loaded. */
        void onSuccess(PaymentDetails details);
        /** Called on the main thread if the request fails. */
        void onError(String message);
    }

    // ── Data model ────────────────────────────────────────────────────────
    public static class PaymentDetails {
        /**
         * Every field defaults to a non-null value, so callers can use them without null checks
         * even when the server leaves sections out.
         */
        public String jazzCashNumber   = "";
        public String jazzCashHolder   = "";
        public String easyPaisaNumber  = "";
        public String easyPaisaHolder  = "";
        public String bankName         = "";
        public String bankAccount      = "";
        public String bankHolder       = "";
        public String instructions     = "";
        /**
         * Defaults are used when the server omits the field, and the parsing below re-applies the
         * same "3" and "0".
         */
        public String processingDays   = "3";
        public String processingFee    = "0";
        /**
         * An empty price means the server did not send ework_license_price; the log below prints
         * "EMPTY" in that case.
         */
        public String licensePrice     = "";

        public PaymentDetails() {}
    }

    // ── Fetch ─────────────────────────────────────────────────────────────

    /**
     * Fetch payment details from the server on a background thread.
     * Callback is always delivered on the main thread.
     *
     * @param context  Any context; the call fails with "No context" if null
     * @param callback Result callback
     */
    public static void fetch(Context context, PaymentDetailsCallback callback) {
        if (context == null) {
            if (callback != null) callback.onError("No context");
            return;
        }

        // A new executor per fetch, shut down once its request ends; there is no caching, so each
        // call makes a fresh request.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler      = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(ServerConfig.url("https://app-backend.example/api/get_payment_details.php"));
                Log.d(TAG, "Fetching payment details: " + url);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Accept", "application/json");

                // A non-2xx status with no body gives a null error stream; the reader then throws
                // and the failure reaches the catch.
                int code = conn.getResponseCode();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                (code >= 200 && code < 300) ? conn.getInputStream()
                                        : conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String responseStr = sb.toString();
                Log.d(TAG, "Response: " + responseStr);

                if (responseStr.isEmpty()) {
                    mainHandler.post(() -> {
                        if (callback != null) callback.onError("Server returned empty response");
                    });
                    return;
                }

                JSONObject res     = new JSONObject(responseStr);
                boolean    success = res.optBoolean("success", false);

                if (!success) {
                    String errMsg = res.optString("message", "Unknown error");
                    mainHandler.post(() -> {
                        if (callback != null) callback.onError(errMsg);
                    });
                    return;
                }

                // Parse the payment details
                PaymentDetails details = new PaymentDetails();

                // Missing or non-object sections leave that method's fields at their empty
                // defaults instead of failing the whole fetch.
                JSONObject jc = res.optJSONObject("jazzcash");
                if (jc != null) {
                    details.jazzCashNumber = jc.optString("number", "");
                    details.jazzCashHolder = jc.optString("holder", "");
                }

                JSONObject ep = res.optJSONObject("easypaisa");
                if (ep != null) {
                    details.easyPaisaNumber = ep.optString("number", "");
                    details.easyPaisaHolder = ep.optString("holder", "");
                }

                JSONObject bank = res.optJSONObject("bank");
                if (bank != null) {
                    details.bankName    = bank.optString("name",    "");
                    details.bankAccount = bank.optString("account", "");
                    details.bankHolder  = bank.optString("holder",  "");
                }

                details.instructions   = res.optString("instructions",   "");
                // Kept as strings, not parsed numbers, so a non-numeric value from the server
                // passes through unchanged.
                details.processingDays = res.optString("processing_days", "3");
                details.processingFee  = res.optString("processing_fee",  "0");
                details.licensePrice   = res.optString("ework_license_price", "");

                Log.d(TAG, "Payment details loaded — price: "
                        + (details.licensePrice.isEmpty() ? "EMPTY" : details.licensePrice));

                // Deliver on main thread
                mainHandler.post(() -> {
                    // The details object is built on the worker thread and handed over only
                    // through this post, so the callback sees it fully filled in.
                    if (callback != null) callback.onSuccess(details);
                });

            } catch (Exception e) {
                Log.e(TAG, "Fetch error: " + e.getMessage(), e);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError("Network: " + e.getMessage());
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
        executor.shutdown();
    }
}
