/*
 * Shows one randomly chosen promotional banner at the bottom of a screen from a JSON list fetched
 * from a server and cached in SharedPreferences. attachBanner adds a hidden, tagged container to
 * the root only when a minute has passed since the last shown banner and a 70 percent roll passes.
 * It renders any cached JSON at once, then starts a background fetch that stores a fresh response
 * and redraws the container only if it is already visible. showRandomBanner filters banners
 * through decideBanner, where restricted ids become an update prompt or are dropped by app
 * version, and picks one at random.
 */
package meltetor.ework.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import meltetor.ework.R;

public class BannerAdHelper {

    private static final String TAG = "BannerAdHelper";
    private static final String SERVER_URL = "https://appvendor.example/api/mobile_apps_banner.php";

    private static final String SITE_URL = "https://appvendor.example";

    /**
     * One preference file holds both the cached raw response body, success flag included, and the
     * time the last banner was shown.
     */
    private static final String PREF_NAME = "mobile_banners_prefs";
    private static final String KEY_JSON = "banners_json";
    private static final String KEY_LAST_SHOWN = "banner_last_shown_time";
    /**
     * Tag set on the container; attachBanner looks it up so a root gets at most one banner.
     */
    private static final String BANNER_TAG = "bottom_banner_tag";

    /**
     * Banner height in dp, turned into pixels with the screen density in showRandomBanner.
     */
    private static final int BANNER_HEIGHT_DP = 64;
    /**
     * Out of 100: a roll of 0 to 69 from RANDOM.nextInt(100) passes, so 70 of the 100 possible
     * values show a banner.
     */
    private static final int SHOW_PROBABILITY_PERCENT = 70;
    /**
     * 60,000 ms, compared with the time saved by markShown.
     */
    private static final long MIN_GAP_MS = 60 * 1000;

    private static final float LOGO_CORNER_RADIUS_DP = 12f;

    // ✅ UPDATE MESSAGE CONSTANTS
    private static final int[] RESTRICTED_BANNER_IDS = {7};
    /**
     * Update layout fallbacks: the title and subtitle are used when the server sends none or an
     * empty string, while UPDATE_MSG_CTA always replaces the button text.
     */
    private static final String UPDATE_MSG_TITLE = "Update Available!";
    private static final String UPDATE_MSG_SUBTITLE = "A new version is available. Tap to update.";
    private static final String UPDATE_MSG_CTA = "Update Now";


    // =========================================================
    // ENTRY POINT
    // =========================================================
    public static void attachBanner(Context context, View rootView) {

        // Only a ViewGroup can take the banner container as a child; any other root gets nothing.
        if (!(rootView instanceof ViewGroup)) {
            Log.w(TAG, "rootView is not a ViewGroup");
            return;
        }

        ViewGroup parent = (ViewGroup) rootView;

        // findViewWithTag searches the root and its descendants, so a second call on the same root
        // returns here before any roll or fetch.
        if (parent.findViewWithTag(BANNER_TAG) != null) {
            Log.d(TAG, "Banner already attached");
            return;
        }

        // When the gap or the roll fails, no container is added and no fetch starts, so the cache
        // is refreshed only on screens where the roll passed.
        if (!shouldShowBanner(context)) {
            Log.d(TAG, "Skipping banner (probability/gap rule)");
            return;
        }

        LinearLayout bannerContainer = new LinearLayout(context);
        bannerContainer.setTag(BANNER_TAG);
        bannerContainer.setOrientation(LinearLayout.VERTICAL);
        bannerContainer.setBackgroundColor(Color.TRANSPARENT);
        // Starts GONE; showRandomBanner makes it VISIBLE only after adding a banner view, so an
        // empty or unusable cache leaves no blank space.
        bannerContainer.setVisibility(View.GONE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // addView appends the container after the root's existing children.
        parent.addView(bannerContainer, lp);

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String cached = prefs.getString(KEY_JSON, "");

        // On first run the cache is empty, so nothing shows now; the fetch then only caches its
        // result, because the container is still hidden when the response arrives.
        if (!cached.isEmpty()) {
            boolean shown = showRandomBanner(context, bannerContainer, cached);
            // Only a successful render from the cache starts the one-minute gap; the redraw after
            // the fetch does not call markShown.
            if (shown) markShown(context);
        }

        fetchFromServer(context, bannerContainer);
    }

    // =========================================================
    // ✅ VERSION & RESTRICTION LOGIC
    // =========================================================

    private static String getAppVersion(Context context) {
        // A null versionName and a failed lookup both fall back to "1.0.0", which then takes part
        // in the version matching.
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            return version != null ? version : "1.0.0";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Version fetch error: " + e.getMessage());
            return "1.0.0";
        }
    }

    /**
     * Plain string comparison after trimming each comma-separated entry, ignoring case: "1.2.0,
     * 1.3.0" against "1.3.0" splits into "1.2.0" and " 1.3.0", and the trimmed second entry
     * matches; "1.3" would not match "1.3.0".
     */
    private static boolean isVersionMatch(String bannerVersions, String appVersion) {
        if (bannerVersions == null || bannerVersions.trim().isEmpty()) {
            return false;
        }

        String[] versions = bannerVersions.split(",");
        for (String v : versions) {
            if (v.trim().equalsIgnoreCase(appVersion)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear scan of RESTRICTED_BANNER_IDS; the -1 given to a banner without an "id" is not in the
     * list.
     */
    private static boolean isBannerRestricted(int bannerId) {
        if (RESTRICTED_BANNER_IDS == null || RESTRICTED_BANNER_IDS.length == 0) {
            return false;
        }

        for (int id : RESTRICTED_BANNER_IDS) {
            if (id == bannerId) {
                return true;
            }
        }

        return false;
    }

    // ✅ LOGO URL RESOLVER
    private static String resolveLogoUrl(String rawLogoUrl) {
        // An empty result tells the binders to show the launcher icon instead of loading anything.
        if (rawLogoUrl == null || rawLogoUrl.isEmpty()) {
            return "";
        }

        // Absolute URLs are returned as given, without passing through ServerConfig.url.
        if (rawLogoUrl.startsWith("http://") || rawLogoUrl.startsWith("https://")) {
            return rawLogoUrl;
        }

        // Drops one trailing slash from SITE_URL and one leading slash from the path, so
        // "/img/a.png" and "img/a.png" both become SITE_URL + "/img/a.png" before
        // ServerConfig.url.
        String base = SITE_URL.endsWith("/")
                ? SITE_URL.substring(0, SITE_URL.length() - 1)
                : SITE_URL;

        String path = rawLogoUrl.startsWith("/")
                ? rawLogoUrl.substring(1)
                : rawLogoUrl;

        String resolved = ServerConfig.url(base + "/" + path);

        Log.d(TAG, "Logo URL resolved: " + resolved);

        return resolved;
    }

    // =========================================================
    // ✅ DECISION ENGINE
    // =========================================================

    private static class BannerDecision {
        /**
         * One of "SHOW_NORMAL", "SKIP" or "SHOW_UPDATE_MSG", the strings showRandomBanner
         * compares; banner is the input object unchanged.
         */
        String action;
        JSONObject banner;

        BannerDecision(String action, JSONObject banner) {
            this.action = action;
            this.banner = banner;
        }
    }

    /**
     * Example with app version "1.2.0": a restricted banner with app_version "1.3.0" reaches step
     * 4 and becomes an update prompt, the same banner with "1.2.0" is skipped, and a banner whose
     * id is not in RESTRICTED_BANNER_IDS is shown normally whatever its app_version.
     */
    private static BannerDecision decideBanner(JSONObject banner, String appVersion) {

        int bannerId = banner.optInt("id", -1);
        String bannerMobileAppVersion = banner.optString("app_version", "").trim();

        // STEP 1: non-restricted → always show
        if (!isBannerRestricted(bannerId)) {
            Log.d(TAG, "Banner " + bannerId + " → SHOW_NORMAL (not restricted)");
            return new BannerDecision("SHOW_NORMAL", banner);
        }

        // STEP 2: restricted + version empty → skip
        if (bannerMobileAppVersion.isEmpty()) {
            Log.d(TAG, "Banner " + bannerId + " → SKIP (restricted + version empty)");
            return new BannerDecision("SKIP", banner);
        }

        // STEP 3: restricted + version match → skip
        if (isVersionMatch(bannerMobileAppVersion, appVersion)) {
            Log.d(TAG, "Banner " + bannerId + " → SKIP (restricted + version match: " +
                    bannerMobileAppVersion + " = " + appVersion + ")");
            return new BannerDecision("SKIP", banner);
        }

        // STEP 4: restricted + version different → show update msg
        Log.d(TAG, "Banner " + bannerId + " → SHOW_UPDATE_MSG (restricted + version different: " +
                bannerMobileAppVersion + " ≠ " + appVersion + ")");
        return new BannerDecision("SHOW_UPDATE_MSG", banner);
    }

    // =========================================================
    // PROBABILITY + GAP
    // =========================================================
    private static boolean shouldShowBanner(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing has been saved, so the gap test passes on first use.
        long lastShown = prefs.getLong(KEY_LAST_SHOWN, 0L);

        long now = System.currentTimeMillis();

        // Example: shown 45,000 ms ago gives 45,000 < 60,000 and returns false before any roll; a
        // clock set backwards gives a negative difference and also skips.
        if (now - lastShown < MIN_GAP_MS) {
            Log.d(TAG, "Skipping: last shown recently");
            return false;
        }

        int roll = RANDOM.nextInt(100);
        boolean isEligible = roll < SHOW_PROBABILITY_PERCENT;

        Log.d(TAG, "Roll: " + roll + " → " + (isEligible ? "SHOW" : "SKIP"));
        return isEligible;
    }

    private static void markShown(Context context) {
        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // next shouldShowBanner sees the new time.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_SHOWN, System.currentTimeMillis())
                .apply();
    }

    // =========================================================
    private static final Random RANDOM = new Random();

    // =========================================================
    // FETCH
    // =========================================================
    private static void fetchFromServer(Context context, LinearLayout bannerContainer) {

        // Each call starts a new single-thread executor for one background request, shut down once
        // that request ends; the UI is only touched through the main-thread handler.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Posts UI work back to the main thread, since views must not be touched from the executor
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            try {
                // SERVER_URL passes through ServerConfig.url, as relative logo paths do.
                URL url = new URL(ServerConfig.url(SERVER_URL));

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connect and read each give up after 8 seconds, so a stalled server ends in the
                // caught exception instead of holding the thread.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Accept", "application/json");

                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Response code: " + responseCode);

                // Only a 200 response is read; any other code just disconnects and keeps the
                // previous cache.
                if (responseCode == 200) {

                    StringBuilder sb = new StringBuilder();
                    String line;

                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream())
                    )) {
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, which leaves the parsed JSON
                            // unchanged.
                            sb.append(line);
                        }
                    } finally {
                        connection.disconnect();
                    }

                    String jsonResponse = sb.toString();

                    Log.d(TAG, "Response: " + jsonResponse);

                    // A body that is not a JSON object throws here, is logged in the catch, and
                    // leaves both cache and container as they were.
                    JSONObject root = new JSONObject(jsonResponse);

                    // These are the same success and non-empty checks as in showRandomBanner, so
                    // such an unusable response never replaces the cached one.
                    if (!root.optBoolean("success", false)) {
                        return;
                    }

                    JSONArray banners = root.optJSONArray("banners");

                    if (banners == null || banners.length() == 0) {
                        return;
                    }

                    // Stores the whole raw body, which the next attachBanner renders from.
                    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .putString(KEY_JSON, jsonResponse)
                            .apply();

                    handler.post(() -> {
                        // Only a container already showing a cached banner is redrawn, with a new
                        // random pick that may differ from the first; a hidden one stays hidden
                        // until a later attach.
                        if (bannerContainer.getVisibility() == View.VISIBLE) {
                            showRandomBanner(context, bannerContainer, jsonResponse);
                        }
                    });
                } else {
                    connection.disconnect();
                }

            } catch (Exception e) {
                // Network, parse and I/O failures end here with a log line only; the user sees no
                // error.
                Log.e(TAG, "Fetch error: " + e.getMessage());
            }
        });
        executor.shutdown();
    }

    // =========================================================
    // RENDER BANNER
    // =========================================================
    private static boolean showRandomBanner(Context context, LinearLayout bannerContainer, String jsonResponse) {

        try {
            // Called from attachBanner on cached JSON and from the fetch handler on fresh JSON;
            // returns true only when a banner view was added and the container made visible.
            JSONObject root = new JSONObject(jsonResponse);

            if (!root.optBoolean("success", false)) {
                bannerContainer.setVisibility(View.GONE);
                return false;
            }

            JSONArray banners = root.optJSONArray("banners");

            if (banners == null || banners.length() == 0) {
                bannerContainer.setVisibility(View.GONE);
                return false;
            }

            // Read once per render and passed to every decideBanner call.
            String appVersion = getAppVersion(context);

            Log.d(TAG, "═══ Banner Filter ═══ App v" + appVersion);

            // Process all banners
            List<JSONObject> normalBanners = new ArrayList<>();
            List<JSONObject> updateMsgBanners = new ArrayList<>();

            for (int i = 0; i < banners.length(); i++) {
                // Entries that are not JSON objects give null and are skipped.
                JSONObject banner = banners.optJSONObject(i);
                if (banner == null) continue;

                BannerDecision dec = decideBanner(banner, appVersion);

                // SKIP decisions match neither branch and are left out of both lists.
                if ("SHOW_NORMAL".equals(dec.action)) {
                    normalBanners.add(banner);
                } else if ("SHOW_UPDATE_MSG".equals(dec.action)) {
                    updateMsgBanners.add(banner);
                }
            }

            Log.d(TAG, "Normal: " + normalBanners.size() + " | UpdateMsgs: " + updateMsgBanners.size());

            // Pick from combined pool
            List<JSONObject> finalPool = new ArrayList<>();
            finalPool.addAll(normalBanners);
            finalPool.addAll(updateMsgBanners);

            // Empty when every banner was skipped, for example a response holding only restricted
            // banners whose app_version matches the app or is empty.
            if (finalPool.isEmpty()) {
                Log.d(TAG, "→ No banners to show");
                bannerContainer.setVisibility(View.GONE);
                return false;
            }

            Log.d(TAG, "→ Combined pool: " + finalPool.size() + " banners (normal=" + 
                    normalBanners.size() + ", update=" + updateMsgBanners.size() + ")");

            // Uniform pick over both lists: with 3 normal banners and 1 update banner, the update
            // prompt comes up one time in four.
            JSONObject banner = finalPool.get(RANDOM.nextInt(finalPool.size()));

            // Determine layout type
            int bannerId = banner.optInt("id", -1);
            // Restricted banners still in the pool all had SHOW_UPDATE_MSG, since SKIP ones were
            // dropped, so this id check selects the matching layout.
            boolean isUpdateMsg = isBannerRestricted(bannerId);

            Log.d(TAG, "Selected banner ID: " + bannerId + " (isUpdateMsg=" + isUpdateMsg + ")");

            // Clears the previous banner, so a redraw after the fetch replaces it instead of
            // adding a second one.
            bannerContainer.removeAllViews();

            View bannerView;
            LayoutInflater inflater = LayoutInflater.from(context);

            if (isUpdateMsg) {
                // Use update banner layout + populate with logic
                bannerView = inflater.inflate(R.layout.update_banner, bannerContainer, false);
                bindUpdateMessage(context, bannerView, banner);
            } else {
                // Use normal banner layout
                bannerView = inflater.inflate(R.layout.bottom_banner, bannerContainer, false);
                bindBanner(context, bannerView, banner);
            }

            // Example: 64 dp at density 2.75 gives 176 px; the int cast drops any fraction.
            int heightPx = (int) (BANNER_HEIGHT_DP *
                    context.getResources().getDisplayMetrics().density);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    heightPx
            );

            // The fixed height replaces whatever layout height the inflated view declared.
            bannerView.setLayoutParams(lp);

            bannerContainer.addView(bannerView);
            bannerContainer.setVisibility(View.VISIBLE);

            return true;

        } catch (Exception e) {
            // Any exception while parsing or binding hides the container and returns false, so
            // attachBanner records no shown time.
            Log.e(TAG, "Render error: " + e.getMessage());
            bannerContainer.setVisibility(View.GONE);
            return false;
        }
    }

    // =========================================================
    // ✅ UPDATE MESSAGE BINDING
    // =========================================================
    private static void bindUpdateMessage(Context context, View v, JSONObject b) {

        // Uses the view ids of R.layout.update_banner, which differ from those bindBanner looks
        // up.
        TextView titleView = v.findViewById(R.id.update_title);
        TextView subtitleView = v.findViewById(R.id.update_subtitle);
        MaterialButton ctaButton = v.findViewById(R.id.update_cta_button);
        ImageView logoView = v.findViewById(R.id.update_app_logo);
        LinearLayout bannerContainer = v.findViewById(R.id.update_banner_container);

        // Fetch from API response
        String rawLogoUrl = b.optString("logo_url", "");
        // optString falls back only when the key is missing, so the empty checks below cover keys
        // sent with an empty value.
        String title = b.optString("title", UPDATE_MSG_TITLE);
        String subtitle = b.optString("subtitle", UPDATE_MSG_SUBTITLE);
        String ctaUrl = b.optString("cta_url", "");
        String bgColor = b.optString("background_color", "#1E1E1E");
        String titleColor = b.optString("title_color", "#FFFFFF");
        String subtitleColor = b.optString("subtitle_color", "#B3B3B3");
        // Blue button default, unlike the green default used for normal banners.
        String ctaBgColor = b.optString("cta_bg_color", "#2563EA");
        String ctaTextColor = b.optString("cta_text_color", "#FFFFFF");

        if (title.isEmpty()) title = UPDATE_MSG_TITLE;
        if (subtitle.isEmpty()) subtitle = UPDATE_MSG_SUBTITLE;

        String appLogoUrl = resolveLogoUrl(rawLogoUrl);

        // Set title & subtitle from API
        titleView.setText(title);
        subtitleView.setText(subtitle);

        // Set CTA text
        ctaButton.setText(UPDATE_MSG_CTA);

        // Apply background color
        try {
            // Color.parseColor throws IllegalArgumentException on an unknown string; each catch
            // keeps the layout's own color, and each color is tried separately so one bad value
            // does not stop the rest.
            bannerContainer.setBackgroundColor(Color.parseColor(bgColor));
        } catch (Exception e) {
            // ignore
        }

        // Apply text colors
        try {
            titleView.setTextColor(Color.parseColor(titleColor));
        } catch (Exception e) {
            // ignore
        }

        try {
            subtitleView.setTextColor(Color.parseColor(subtitleColor));
        } catch (Exception e) {
            // ignore
        }

        // Apply CTA button style
        try {
            ctaButton.setBackgroundTintList(ColorStateList.valueOf(
                    Color.parseColor(ctaBgColor)
            ));
        } catch (Exception e) {
            // ignore
        }

        try {
            ctaButton.setTextColor(Color.parseColor(ctaTextColor));
        } catch (Exception e) {
            // ignore
        }

        // Rounded logo
        float radiusPx = LOGO_CORNER_RADIUS_DP *
                context.getResources().getDisplayMetrics().density;

        logoView.setClipToOutline(true);
        // The outline uses the view's size when it is requested, so the corners follow the logo's
        // laid-out size; 12 dp at density 3.0 is 36 px.
        logoView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(
                        0,
                        0,
                        view.getWidth(),
                        view.getHeight(),
                        radiusPx
                );
            }
        });

        if (appLogoUrl != null && !appLogoUrl.isEmpty()) {

            // Glide loads in the background, showing the launcher icon while loading and if the
            // load fails.
            Glide.with(context)
                    .load(appLogoUrl)
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(logoView);

        } else {
            logoView.setImageResource(R.mipmap.ic_launcher);
        }

        if (ctaUrl == null || ctaUrl.isEmpty()) {
            // Without cta_url the prompt opens a fixed store page, so a tap on an update prompt
            // always opens something, unlike a normal banner.
            ctaUrl = "https://appvendor.example/app-store.php";
        }

        final String finalUrl = ctaUrl;

        View.OnClickListener openStore = view -> {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity;
                // if no app can open the URL, the exception is ignored.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                // ignore
            }
        };

        ctaButton.setOnClickListener(openStore);
        // The button and the whole banner share one listener, so a tap anywhere opens the same
        // URL.
        v.setOnClickListener(openStore);
    }

    // =========================================================
    // NORMAL BANNER BINDING
    // =========================================================
    private static void bindBanner(Context context, View v, JSONObject b) {

        // Same steps as bindUpdateMessage on the bottom_banner ids, but every text comes from the
        // server: title and subtitle default to empty and the button text to "Install".
        TextView titleView = v.findViewById(R.id.banner_title);
        TextView subtitleView = v.findViewById(R.id.banner_subtitle);
        MaterialButton ctaButton = v.findViewById(R.id.banner_cta_button);
        ImageView logoView = v.findViewById(R.id.banner_app_logo);
        LinearLayout bannerContainer = v.findViewById(R.id.bottom_banner_container);

        String rawLogoUrl = b.optString("logo_url", "");
        String title = b.optString("title", "");
        String subtitle = b.optString("subtitle", "");
        String ctaText = b.optString("cta_text", "Install");
        String ctaUrl = b.optString("cta_url", "");

        // Colors with defaults
        String bgColor = b.optString("background_color", "#1E1E1E");
        String titleColor = b.optString("title_color", "#FFFFFF");
        String subtitleColor = b.optString("subtitle_color", "#B3B3B3");

        // green default
        String ctaBgColor = b.optString("cta_bg_color", "#00C853");
        String ctaTextColor = b.optString("cta_text_color", "#FFFFFF");

        String appLogoUrl = resolveLogoUrl(rawLogoUrl);

        titleView.setText(title);
        subtitleView.setText(subtitle);
        ctaButton.setText(ctaText);

        try {
            bannerContainer.setBackgroundColor(Color.parseColor(bgColor));
        } catch (Exception e) {
            // ignore invalid color
        }
        // ✅ TITLE & SUBTITLE COLORS
        try {
            titleView.setTextColor(Color.parseColor(titleColor));
        } catch (Exception e) {
            // ignore
        }

        try {
            subtitleView.setTextColor(Color.parseColor(subtitleColor));
        } catch (Exception e) {
            // ignore
        }

        // ✅ CTA BUTTON STYLES
        try {
            ctaButton.setBackgroundTintList(ColorStateList.valueOf(
                    Color.parseColor(ctaBgColor)
            ));
        } catch (Exception e) {
        }

        try {
            ctaButton.setTextColor(Color.parseColor(ctaTextColor));
        } catch (Exception e) {
        }

        float radiusPx = LOGO_CORNER_RADIUS_DP *
                context.getResources().getDisplayMetrics().density;

        logoView.setClipToOutline(true);
        logoView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(
                        0,
                        0,
                        view.getWidth(),
                        view.getHeight(),
                        radiusPx
                );
            }
        });

        if (appLogoUrl != null && !appLogoUrl.isEmpty()) {

            Glide.with(context)
                    .load(appLogoUrl)
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(logoView);

        } else {
            logoView.setImageResource(R.mipmap.ic_launcher);
        }

        // Captures ctaUrl, which is never reassigned here; an empty value makes taps do nothing
        // instead of opening a fallback page.
        View.OnClickListener openUrl = view -> {
            if (ctaUrl == null || ctaUrl.isEmpty()) return;

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctaUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        };

        ctaButton.setOnClickListener(openUrl);
        v.setOnClickListener(openUrl);
    }
}
