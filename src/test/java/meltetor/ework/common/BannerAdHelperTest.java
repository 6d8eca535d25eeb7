/*
 * Checks the bottom banner that BannerAdHelper draws on shell screens, using a local BackendServer
 * and a user logged in through the database and "meltetor_prefs". The banner list is cached in
 * "mobile_banners_prefs" under "banners_json", and the time a banner was last shown under
 * "banner_last_shown_time". Showing is random, so both tests retry openings until one shows. The
 * first test checks the promo's texts, colours, the logo that loads later, the one-minute gap and
 * the button's view intent. The second checks that the update banner appears only once the
 * installed versionName is changed from the one the list names.
 */
package meltetor.ework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import meltetor.ework.R;
import meltetor.ework.Steps;
import meltetor.ework.activities.HomeActivity;

/** The bottom banner of the shell screens, from the banner stand-in's list (stubs/data/banners.json). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerAdHelperTest {

    private BackendServer backend;
    private Context context;
    private SharedPreferences bannerPrefs;

    @Before
    public void setUp() throws Exception {
        // The server is up before any screen opens, so the banner fetch has somewhere to connect.
        backend = new BackendServer();
        backend.start();
        context = RuntimeEnvironment.getApplication();
        AppDatabase.User user = new AppDatabase.User();
        user.userId = "eWork-482913";
        user.email = "lina@example.com";
        user.isLoggedIn = true;
        AppDatabase.getInstance(context).userDao().insert(user);
        // commit writes at once, so the screens built next read this user as logged in.
        context.getSharedPreferences("meltetor_prefs", Context.MODE_PRIVATE).edit()
                .putString("logged_in_user_id", user.userId).commit();
        bannerPrefs = context.getSharedPreferences("mobile_banners_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        backend.stop();
        AppDatabase.closeInstance();
    }

    @Test
    public void shellScreensDrawTheCachedPromoAtMostOnceAMinute() throws Exception {
        // The first screen only fetches the list into the cache; later screens draw from it.
        assertFalse(shows(openHomeUntilListCached()));

        // Ten openings at 70% each all fail with a chance of 0.3^10, about six in a million. The
        // loop stops at the first one that shows, so later openings cannot hit the minute's gap.
        Activity screen = null;
        for (int i = 0; i < 10 && screen == null; i++) { // each opening shows it 70% of the time
            Activity opened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            if (shows(opened)) screen = opened;
        }
        assertNotNull(screen);
        assertEquals("Planner Pro", text(screen, R.id.banner_title));
        assertEquals("Sample promo: plan your week in one place", text(screen, R.id.banner_subtitle));
        assertEquals("Get it", text(screen, R.id.banner_cta_button));
        View colours = screen.findViewById(R.id.bottom_banner_container);
        // The container background is a plain ColorDrawable whose colour comes from the banner
        // data.
        assertEquals(0xFF0F3D5C, ((ColorDrawable) colours.getBackground()).getColor());
        // The button colour is applied as a background tint, not as a background drawable.
        assertEquals(0xFFFFB300, screen.findViewById(R.id.banner_cta_button).getBackgroundTintList().getDefaultColor());
        // The logo loads after the banner is drawn, so waitFor polls until the downloaded bitmap
        // replaces the placeholder.
        ImageView logo = screen.findViewById(R.id.banner_app_logo);
        // The logo the stand-in serves at /uploads/logo.png (blue ground, unlike the placeholder).
        Steps.waitFor(() -> isLogo(logo.getDrawable()));

        // Opened straight after the banner was shown, with no backdating of the last-shown time.
        Activity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(shows(next)); // within a minute of the last one

        screen.findViewById(R.id.banner_cta_button).performClick();
        // The click starts an ACTION_VIEW intent, which Robolectric records instead of opening.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://appvendor.example/apps/planner-pro", open.getDataString());
    }

    @Test
    public void updateBannerShowsOnlyForAnAppVersionItDoesNotList() throws Exception {
        // Filling the cache first lets the direct attach calls below draw from the stored list.
        Activity home = openHomeUntilListCached();

        // The build names no versionName, so the app counts as "1.0.0": the version banners.json lists.
        int shown = 0;
        // Twelve tries leave about a 0.3^12 (about one in two million) chance that none shows.
        // Every banner shown while the versions match must be the promo, never the update.
        for (int i = 0; i < 12; i++) {
            LinearLayout box = attachAMinuteLater(home);
            // An empty box means that attach lost the roll.
            if (box.getChildCount() == 0) continue;
            shown++;
            assertNull(box.findViewById(R.id.update_title));
            assertEquals("Planner Pro", ((TextView) box.findViewById(R.id.banner_title)).getText().toString());
        }
        assertTrue(shown > 0);

        // Changes the installed versionName through Robolectric's package manager shadow, so the
        // next attach sees a version the list does not name.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .versionName = "0.9.0";
        LinearLayout update = null;
        // Each try shows the update with a chance of 0.7 × 0.5 = 0.35, so forty tries all miss
        // with a chance of 0.65^40, about three in a hundred million.
        for (int i = 0; i < 40 && update == null; i++) { // 70% shown, then one of two banners
            LinearLayout box = attachAMinuteLater(home);
            if (box.findViewById(R.id.update_title) != null) update = box;
        }
        assertNotNull(update);
        assertEquals("Update Available!", ((TextView) update.findViewById(R.id.update_title)).getText().toString());
        assertEquals("Update Now", ((TextView) update.findViewById(R.id.update_cta_button)).getText().toString());
        update.findViewById(R.id.update_cta_button).performClick();
        assertEquals("https://appvendor.example/apps/ework", shadowOf(home).getNextStartedActivity().getDataString());
    }

    /** Opens Home until an opening passes the 70% roll: only then is the list fetched (and cached). */
    private Activity openHomeUntilListCached() throws Exception {
        Activity home = null;
        // The loop stops once the container holds any child, even one that is not visible. The
        // first test relies on this: the first opening holds a child but does not show it.
        for (int i = 0; i < 10 && (home == null || bannerBox(home).getChildCount() == 0); i++) {
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        }
        // The fetch finishes later, so the test waits until the JSON string is stored.
        Steps.waitFor(() -> !bannerPrefs.getString("banners_json", "").isEmpty());
        return home;
    }

    /** A fresh container handed to BannerAdHelper as BaseActivity does, after the minute's gap. */
    private LinearLayout attachAMinuteLater(Activity activity) {
        // Backdating by 61 seconds puts the last show just past the one-minute gap, so only the
        // random roll decides. commit makes the change visible to attachBanner at once.
        bannerPrefs.edit().putLong("banner_last_shown_time", System.currentTimeMillis() - 61_000).commit();
        LinearLayout box = new LinearLayout(activity);
        BannerAdHelper.attachBanner(activity, box);
        return box;
    }

    private static ViewGroup bannerBox(Activity activity) {
        return activity.findViewById(R.id.banner_container);
    }

    /** Whether the shell's banner_container holds a drawn banner. */
    private static boolean shows(Activity activity) {
        ViewGroup box = bannerBox(activity);
        // A banner counts as shown only if the container has a child and that child is VISIBLE.
        return box.getChildCount() > 0 && box.getChildAt(0).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reading a real pixel value depends on the NATIVE graphics mode set on the class.
     */
    private static boolean isLogo(Drawable drawable) {
        return drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1) == 0xFF2563EA;
    }
}
