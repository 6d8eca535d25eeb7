/*
 * Provides a shared screen shell: onCreate installs activity_base, binds the bottom bar, swipe
 * refresh, drawer and the optional more button, then wires each of them. Subclass calls to
 * setContentView are redirected into the activity_content frame, so the shell stays around their
 * layout and the banner is reattached after each swap. Both the bottom bar and the drawer navigate
 * through openActivityIfNotCurrent. The inbox badge is recomputed on every resume and after each
 * completed sync, reading an unread count from the local database off the main thread. Subclasses
 * hook in through onRefreshContent and highlightCurrentTab.
 */
package meltetor.ework.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import meltetor.ework.R;
import meltetor.ework.activities.ArchiveActivity;
import meltetor.ework.activities.CalendarActivity;
import meltetor.ework.activities.HomeActivity;
import meltetor.ework.activities.InboxActivity;
import meltetor.ework.activities.SearchActivity;
import meltetor.ework.activities.SendRecipientsActivity;
import meltetor.ework.activities.StatsActivity;
import meltetor.ework.activities.TrashActivity;
import meltetor.ework.utils.NetworkUtils;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /**
     * Bound once in onCreate from activity_base and shared with subclasses; most methods check
     * them for null before use, so a layout lacking one of these ids turns the related feature
     * into a no-op.
     */
    protected BottomNavigationView bottomNavigation;
    protected SwipeRefreshLayout swipeRefresh;
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    private FloatingActionButton fabMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the platform version directly, so the base layout becomes the whole window instead
        // of passing through the frame-redirecting override further down.
        super.setContentView(R.layout.activity_base);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // These run after the views are bound because each setup reads the fields. triggerAutoSync
        // only schedules work. This attachBanner call covers the banner container in the base
        // layout, and each later setContentView attaches it again.
        setupBottomNavigation();
        setupSwipeRefresh();
        setupNavigationDrawer();
        triggerAutoSync();
        attachBanner();

        fabMore = findViewById(R.id.fabMore);
        if (fabMore != null) {
            fabMore.setOnClickListener(v -> openDrawer());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a count changed on another screen shows when the user comes
        // back here.
        refreshInboxBadge();
    }

    /**
     * Reads the unread count for the session user on a new thread, then posts the result to the UI
     * thread, where the badge is touched. A failed query is logged and the count stays 0, which
     * hides the badge rather than leaving an old number.
     */
    protected void refreshInboxBadge() {
        if (bottomNavigation == null) return;

        String userId = AppSession.getUserId(this);
        // With no user there is nothing to count, so the badge is hidden at once without starting
        // a thread.
        if (TextUtils.isEmpty(userId)) {
            hideInboxBadge();
            return;
        }

        new Thread(() -> {
            int unreadCount = 0;
            try {
                unreadCount = AppDatabase.getInstance(this)
                        .incomingAssignmentDao()
                        .getUnreadCount(userId);
            } catch (Exception e) {
                Log.e(TAG, "Badge count error: " + e.getMessage());
            }
            Log.d(TAG, "Inbox unread count: " + unreadCount);
            // The lambda needs an effectively final value, and unreadCount is reassigned inside
            // the try.
            final int finalCount = unreadCount;
            runOnUiThread(() -> {
                if (finalCount > 0) {
                    showInboxBadge(finalCount);
                } else {
                    hideInboxBadge();
                }
            });
        }).start();
    }

    private void showInboxBadge(int count) {
        if (bottomNavigation == null) return;
        try {
// getOrCreateBadge makes the badge on the first call and returns the same one after that. For
// example, a count of 7 sets the number 7.
BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.nav_inbox);
            if (badge != null) {
                badge.setVisible(true);
                // Counts above 99 are shown as 99. The limit of three characters counts the "+"
                // too, so both digits show and 250 unread still fits the badge.
                if (count > 99) {
                    badge.setNumber(99);
                    badge.setMaxCharacterCount(3);
                } else {
                    badge.setNumber(count);
                }
                // Colours have their own try, so a failure here is logged while the badge stays
                // visible with its number already set.
                try {
                    badge.setBackgroundColor(
                            getResources().getColor(R.color.danger, getTheme()));
                    badge.setBadgeTextColor(
                            getResources().getColor(R.color.white, getTheme()));
                } catch (Exception e) {
                    Log.e(TAG, "Badge color error: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Badge show error: " + e.getMessage());
        }
    }

    private void hideInboxBadge() {
        if (bottomNavigation == null) return;
        try {
            // getBadge, unlike getOrCreateBadge, never creates a badge, so hiding before any badge
            // was shown finds null and does nothing.
            BadgeDrawable badge = bottomNavigation.getBadge(R.id.nav_inbox);
            if (badge != null) {
                badge.setVisible(false);
                badge.clearNumber();
            }
        } catch (Exception e) {
            Log.e(TAG, "Badge hide error: " + e.getMessage());
        }
    }

    // =========================================================================
    //  NAVIGATION DRAWER
    // =========================================================================

    private void setupNavigationDrawer() {
        // Without both drawer views the header and item listener are skipped; openDrawer and
        // closeDrawer also do nothing in that case.
        if (navigationView == null || drawerLayout == null) return;

        updateDrawerHeader();

        navigationView.setNavigationItemSelectedListener(menuItem -> {
            int itemId = menuItem.getItemId();

            // The drawer starts closing first, and the item is handled 200 ms later on the main
            // looper rather than inside the listener.
            drawerLayout.closeDrawer(Gravity.START);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                handleDrawerItemClick(itemId);
            }, 200);

            // Returning true marks the tapped item as selected in the NavigationView.
            return true;
        });
    }

    /**
     * Runs once from onCreate and queries userDao on the calling thread. Any exception is treated
     * as no user, which shows the logged-out texts. For a user with an empty name and email, the
     * title falls back to "eWork User" and the subtitle becomes "".
     */
    private void updateDrawerHeader() {
        View headerView = navigationView.getHeaderView(0);
        if (headerView == null) return;

        TextView navTitle    = headerView.findViewById(R.id.navHeaderTitle);
        TextView navSubtitle = headerView.findViewById(R.id.navHeaderSubtitle);
        TextView navUserId   = headerView.findViewById(R.id.navHeaderUserId);

        String userId = AppSession.getUserId(this);
        AppDatabase.User user = null;

        if (!TextUtils.isEmpty(userId)) {
            try {
                user = AppDatabase.getInstance(this)
                        .userDao()
                        .getByUserId(userId);
            } catch (Exception e) {
                user = null;
            }
        }

        if (user != null) {
            // Logged-in user: show name, email and id
            if (navTitle != null) {
                String displayName = !TextUtils.isEmpty(user.name) ? user.name : "eWork User";
                navTitle.setText(displayName);
            }
            if (navSubtitle != null) {
                String email = !TextUtils.isEmpty(user.email) ? user.email : "";
                navSubtitle.setText(email);
            }
            if (navUserId != null) {
                navUserId.setText(userId);
            }
        } else {
            // Not logged in
            if (navTitle != null)    navTitle.setText("eWork");
            if (navSubtitle != null) navSubtitle.setText("Manage your assignments");
            if (navUserId != null)   navUserId.setText("Not logged in");
        }
    }

    // =========================================================================
    //  AUTO SYNC
    // =========================================================================

    private void triggerAutoSync() {
        // Only logged-in sessions sync. Every onCreate of any subclass schedules one sync 1.5 s
        // later, and the posted runnable keeps a reference to this activity until it runs.
        String userId = AppSession.getUserId(this);
        if (userId == null || userId.isEmpty()) return;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            SyncManager.syncNow(this, new SyncManager.SyncListener() {
                @Override
                public void onSyncStart() {
                    Log.d(TAG, "Auto-sync started");
                }

                @Override
                public void onSyncComplete(int syncedCount) {
                    // Sync ke baad badge update karo
                    refreshInboxBadge();
                }

                @Override
                public void onSyncError(String error) {
                    // Silent
                }

                @Override
                public void onSyncProgress(String message) {
                    // No toast — background sync
                }
            });
        }, 1500);
    }

    /**
     * Maps drawer ids to screens; sync and logout are handled in place, and an unknown id does
     * nothing.
     */
    private void handleDrawerItemClick(int itemId) {
        if (itemId == R.id.drawer_home) {
            openActivityIfNotCurrent(HomeActivity.class);

        } else if (itemId == R.id.drawer_search) {
            openActivityIfNotCurrent(SearchActivity.class);

        } else if (itemId == R.id.drawer_inbox) {
            openActivityIfNotCurrent(InboxActivity.class);

        } else if (itemId == R.id.drawer_calendar) {
            openActivityIfNotCurrent(CalendarActivity.class);

        } else if (itemId == R.id.drawer_stats) {
            openActivityIfNotCurrent(StatsActivity.class);

        } else if (itemId == R.id.drawer_recipients) {
            openActivityIfNotCurrent(SendRecipientsActivity.class);

        } else if (itemId == R.id.drawer_archive) {
            openActivityIfNotCurrent(ArchiveActivity.class);

        } else if (itemId == R.id.drawer_trash) {
            openActivityIfNotCurrent(TrashActivity.class);

        } else if (itemId == R.id.drawer_settings) {
            openActivityIfNotCurrent(SettingsActivity.class);

        } else if (itemId == R.id.drawer_profile) {
            openActivityIfNotCurrent(ProfileActivity.class);

        } else if (itemId == R.id.drawer_sync) {
            manualSync();

        } else if (itemId == R.id.drawer_logout) {
            confirmLogout();
        }
    }

    // =========================================================================
    //  MANUAL SYNC — Internet check ke saath
    // =========================================================================

    private void manualSync() {
        // The connectivity check is made only for manual sync; triggerAutoSync does not check.
        if (!NetworkUtils.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "☁️ Syncing...", Toast.LENGTH_SHORT).show();

        SyncManager.syncNow(this, new SyncManager.SyncListener() {
            @Override
            public void onSyncStart() {}

            @Override
            public void onSyncComplete(int syncedCount) {
                refreshInboxBadge();
                // For example, 3 synced items show "Synced 3 item(s)", and 0 shows "All data
                // synced".
                String msg = syncedCount > 0
                        ? "✅ Synced " + syncedCount + " item(s)"
                        : "✅ All data synced";
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSyncError(String error) {
                Toast.makeText(BaseActivity.this,
                        "❌ Sync failed: " + error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSyncProgress(String message) {}
        });
    }

    // =========================================================================
    //  LOGOUT
    // =========================================================================

    private void confirmLogout() {
        // Nothing is cleared until Yes is pressed; Cancel passes a null listener, so it only
        // dismisses the dialog. On Yes, the whole "meltetor_prefs" file is cleared, every stored
        // user is logged out and the license cache is cleared before the login screen opens.
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Yes, Logout", (dialog, which) -> {
                    getSharedPreferences("meltetor_prefs", MODE_PRIVATE)
                            .edit().clear().apply();

                    AppDatabase.getInstance(this).userDao().logoutAll();
                    LicenseManager.clearCache(this);

                    Intent intent = new Intent(this, SignUpLoginActivity.class);
                    // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back cannot
                    // return to a logged-in screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // =========================================================================
    //  DRAWER HELPERS
    // =========================================================================

    protected void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Closes only when the drawer is open.
     */
    protected void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only then falls through to the normal back
        // behaviour.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    // =========================================================================
    //  SWIPE REFRESH
    // =========================================================================

    private void setupSwipeRefresh() {
        if (swipeRefresh == null) return;

        swipeRefresh.setColorSchemeResources(
                R.color.primary,
                R.color.accent,
                R.color.success,
                R.color.warning
        );

        // canScrollVertically(-1) is true while the content is not at its top, which blocks the
        // pull-to-refresh gesture. When no scrollable view is found the callback returns false, so
        // a pull anywhere refreshes. All three branches call the same method.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) -> {
            View scrollableChild = findScrollableChild(child);
            if (scrollableChild == null) return false;

            if (scrollableChild instanceof ScrollView) {
                return ((ScrollView) scrollableChild)
                        .canScrollVertically(-1);
            } else if (scrollableChild instanceof androidx.core.widget.NestedScrollView) {
                return ((androidx.core.widget.NestedScrollView) scrollableChild)
                        .canScrollVertically(-1);
            } else {
                return scrollableChild.canScrollVertically(-1);
            }
        });

        // The subclass work runs first. Then, 1.5 s later, the spinner is forced off if it is
        // still showing, so it stops even when a subclass never calls stopRefreshing; calling it
        // sooner ends the spinner earlier.
        swipeRefresh.setOnRefreshListener(() -> {
            onRefreshContent();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }, 1500);
        });
    }

    /**
     * Searches depth first in child order and returns the first match. For example, a LinearLayout
     * holding a TextView and then a RecyclerView yields the RecyclerView, and a plain leaf view
     * yields null.
     */
    private View findScrollableChild(View parent) {
        if (parent == null) return null;
        if (parent instanceof ScrollView
                || parent instanceof androidx.core.widget.NestedScrollView
                || parent instanceof androidx.recyclerview.widget.RecyclerView) {
            return parent;
        }
        if (parent instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View result = findScrollableChild(group.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Default does nothing, so a pull only shows the spinner until the timed stop.
     */
    protected void onRefreshContent() {}

    protected void stopRefreshing() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    // =========================================================================
    //  CONTENT VIEW
    // =========================================================================

    @Override
    public void setContentView(int layoutResID) {
        // The frame's children are replaced, not added to. The layout is inflated against the
        // frame with attachToRoot false and then added, so the frame's layout params apply. When
        // the frame is missing, the platform version is used.
        FrameLayout frame = findViewById(R.id.activity_content);
        if (frame == null) { super.setContentView(layoutResID); return; }
        frame.removeAllViews();
        frame.addView(LayoutInflater.from(this).inflate(layoutResID, frame, false));
        // Each swap recreates the content, so the banner is attached again.
        attachBanner();
    }

    @Override
    public void setContentView(View view) {
        FrameLayout frame = findViewById(R.id.activity_content);
        if (frame == null) { super.setContentView(view); return; }
        frame.removeAllViews();
        frame.addView(view);
        attachBanner();
    }

    // =========================================================================
    //  BANNER AD
    // =========================================================================

    protected void attachBanner() {
        // The container is looked up on each call, and BannerAdHelper does the actual attaching.
        LinearLayout bannerContainer = findViewById(R.id.banner_container);
        if (bannerContainer != null) {
            BannerAdHelper.attachBanner(this, bannerContainer);
        }
    }

    // =========================================================================
    //  BOTTOM NAVIGATION
    // =========================================================================

    private void setupBottomNavigation() {
        // The placeholder and any unknown id return false, so the bar does not move its selection
        // to them. Each handled id returns true.
        bottomNavigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_placeholder) return false;

            if (id == R.id.nav_home) {
                openActivityIfNotCurrent(HomeActivity.class);
                return true;
            }
            if (id == R.id.nav_inbox) {
                openActivityIfNotCurrent(InboxActivity.class);
                return true;
            }
            if (id == R.id.nav_settings) {
                openActivityIfNotCurrent(SettingsActivity.class);
                return true;
            }
            if (id == R.id.nav_profile) {
                openActivityIfNotCurrent(ProfileActivity.class);
                return true;
            }
            return false;
        });

        // Called after the listener is set. If a subclass calls setSelectedNavItem here, the
        // listener fires, and openActivityIfNotCurrent returns early for the activity's own class.
        highlightCurrentTab();
    }

    /**
     * The check uses exact class equality, so an instance of a subclass of cls does not count as
     * current. REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one,
     * and the transition is disabled. The current activity is left running.
     */
    private void openActivityIfNotCurrent(Class<?> cls) {
        if (getClass().equals(cls)) return;
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    protected void setSelectedNavItem(int itemId) {
        if (bottomNavigation != null) {
            bottomNavigation.setSelectedItemId(itemId);
        }
    }

    /**
     * Default does nothing; subclasses select their own tab here.
     */
    protected void highlightCurrentTab() {}
}
