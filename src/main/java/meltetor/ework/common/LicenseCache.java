/*
 * Keeps the result of a successful license check in a private SharedPreferences file and returns
 * it as a CachedLicense while it is under five days old and was saved for the same key. save
 * writes each response field plus the current time as verified_at. load compares a hashCode
 * fingerprint of the key, then checks the age against CACHE_VALIDITY_MS, and only then rebuilds
 * the object. clear wipes the file, and invalidate zeroes verified_at so the next load treats the
 * entry as too old. Errors in save and load are logged, not thrown, and a failed load returns
 * null.
 */
package meltetor.ework.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * Local cache for license verification results.
 * 
 * Cache expires after 5 days.
 */
public class LicenseCache {

    private static final String TAG = "LicenseCache";
    private static final String PREF_NAME = "license_cache_prefs";

    /**
     * These are the key names inside the prefs file; renaming one orphans the values already saved
     * under the old name, and load then reads that field as its default.
     */
    private static final String KEY_LICENSE_HASH = "license_hash";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_START_DATE = "start_date";
    private static final String KEY_END_DATE = "end_date";
    private static final String KEY_IS_ACTIVE = "is_active";
    private static final String KEY_IS_EXPIRED = "is_expired";
    private static final String KEY_IS_FUTURE = "is_future";
    private static final String KEY_FORMATTED_START = "formatted_start";
    private static final String KEY_FORMATTED_END = "formatted_end";
    private static final String KEY_DAYS_REMAINING = "days_remaining";
    private static final String KEY_VERIFIED_AT = "verified_at";

    // Cache expires after 5 days (432,000,000 ms)
    private static final long CACHE_VALIDITY_MS = 5L * 24 * 60 * 60 * 1000; // 5 days

    /**
     * Save successful verification to cache
     */
    public static void save(Context context, String licenseKey, JSONObject data) {
        try {
            // The fields must sit under a "data" object, or getJSONObject throws and nothing is
            // written; missing fields inside it default to an empty string, false or 0.
            JSONObject inner = data.getJSONObject("data");
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            // All keys go through one editor, so they change together. apply() updates the
            // in-memory prefs at once and writes to disk in the background, so a load right after
            // sees the new values.
            prefs.edit()
                    .putString(KEY_LICENSE_HASH, hashLicense(licenseKey))
                    .putString(KEY_USER_ID, inner.optString("user_id", ""))
                    .putString(KEY_DEVICE_ID, inner.optString("device_id", ""))
                    .putString(KEY_START_DATE, inner.optString("start_date", ""))
                    .putString(KEY_END_DATE, inner.optString("end_date", ""))
                    .putBoolean(KEY_IS_ACTIVE, inner.optBoolean("is_active", false))
                    .putBoolean(KEY_IS_EXPIRED, inner.optBoolean("is_expired", false))
                    .putBoolean(KEY_IS_FUTURE, inner.optBoolean("is_future", false))
                    .putString(KEY_FORMATTED_START, inner.optString("formatted_start", ""))
                    .putString(KEY_FORMATTED_END, inner.optString("formatted_end", ""))
                    .putInt(KEY_DAYS_REMAINING, inner.optInt("days_remaining", 0))
                    .putLong(KEY_VERIFIED_AT, System.currentTimeMillis())
                    .apply();

            Log.d(TAG, "Cache saved for license: " + mask(licenseKey));

        } catch (Exception e) {
            Log.e(TAG, "Cache save error: " + e.getMessage());
        }
    }

    /**
     * Try to load cached verification result.
     * Returns null if cache is missing, expired, or for a different license.
     */
    public static CachedLicense load(Context context, String licenseKey) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            // Check if cached license matches current key
            String cachedHash = prefs.getString(KEY_LICENSE_HASH, "");
            // A null key hashes to "", which matches an empty store, but verified_at then defaults
            // to 0, so the age check below still returns null.
            if (!cachedHash.equals(hashLicense(licenseKey))) {
                Log.d(TAG, "Cache miss: different license");
                return null;
            }

            // Check if cache is still valid (within 5 days)
            long verifiedAt = prefs.getLong(KEY_VERIFIED_AT, 0);
            long elapsed = System.currentTimeMillis() - verifiedAt;
            // The comparison is strict: an entry saved exactly 120 h ago (432,000,000 ms) is still
            // a hit, and one millisecond later it is a miss.
            if (elapsed > CACHE_VALIDITY_MS) {
                Log.d(TAG, "Cache expired: " + (elapsed / 3600000) + "h old");
                return null;
            }

            // Build cached result
            CachedLicense cached = new CachedLicense();
            cached.userId = prefs.getString(KEY_USER_ID, "");
            cached.deviceId = prefs.getString(KEY_DEVICE_ID, "");
            cached.startDate = prefs.getString(KEY_START_DATE, "");
            cached.endDate = prefs.getString(KEY_END_DATE, "");
            cached.isActive = prefs.getBoolean(KEY_IS_ACTIVE, false);
            cached.isExpired = prefs.getBoolean(KEY_IS_EXPIRED, false);
            cached.isFuture = prefs.getBoolean(KEY_IS_FUTURE, false);
            cached.formattedStart = prefs.getString(KEY_FORMATTED_START, "");
            cached.formattedEnd = prefs.getString(KEY_FORMATTED_END, "");
            cached.daysRemaining = prefs.getInt(KEY_DAYS_REMAINING, 0);
            cached.verifiedAt = verifiedAt;
            // Storing the age lets getRemainingCacheMs work out the time left without reading the
            // clock again.
            cached.ageMs = elapsed;

            // Example: an entry 30 h old gives (432,000,000 − 108,000,000) / 3,600,000 = 90 h
            // more, with division truncating to whole hours.
            Log.d(TAG, "Cache hit: valid for "
                    + ((CACHE_VALIDITY_MS - elapsed) / 3600000) + "h more");

            return cached;

        } catch (Exception e) {
            Log.e(TAG, "Cache load error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Clear the cache
     */
    public static void clear(Context context) {
        // This removes every key, including the hash, so the next load misses at the hash
        // comparison.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
        Log.d(TAG, "Cache cleared");
    }

    /**
     * Invalidate only the verified timestamp (forces re-verify on next load)
     */
    public static void invalidate(Context context) {
        // Only the timestamp is reset and the other fields stay, but load now computes now − 0,
        // which is far above the limit, so it returns null.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putLong(KEY_VERIFIED_AT, 0).apply();
        Log.d(TAG, "Cache invalidated (will re-verify)");
    }

    /**
     * Simple hash to compare license keys without storing full key
     */
    private static String hashLicense(String key) {
        if (key == null) return "";
        // Use hashCode as simple fingerprint (not for security, just comparison)
        return String.valueOf(key.hashCode());
    }

    private static String mask(String key) {
        // Keys shorter than 12 characters are fully hidden, because their first six and last six
        // characters would overlap or show the whole key; a 20-character key shows characters 0–5
        // and 14–19.
        if (key == null || key.length() < 12) return "***";
        return key.substring(0, 6) + "..." + key.substring(key.length() - 6);
    }

    /**
     * Cached license data container
     */
    public static class CachedLicense {
        public String userId;
        public String deviceId;
        public String startDate;
        public String endDate;
        public boolean isActive;
        public boolean isExpired;
        public boolean isFuture;
        public String formattedStart;
        public String formattedEnd;
        public int daysRemaining;
        public long verifiedAt;
        public long ageMs; // How old the cache is

        public boolean isUsable() {
            // All three flags must agree, so a default-constructed instance with every flag false
            // is not usable.
            return isActive && !isExpired && !isFuture;
        }

        public long getRemainingCacheMs() {
            // The result is clamped at 0 once the age passes five days, so it never goes negative.
            return Math.max(0, CACHE_VALIDITY_MS - ageMs);
        }
    }
}
