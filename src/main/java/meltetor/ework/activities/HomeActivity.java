/*
 * Main home tab. It places HomeFragment into activity_content on first creation and attaches the
 * banner. On a pull-to-refresh it asks that fragment to reload its assignments, then highlights
 * the home item in the navigation.
 */
package meltetor.ework.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import meltetor.ework.R;
import meltetor.ework.common.BaseActivity;
import meltetor.ework.fragments.HomeFragment;

/**
 * Main tab activity that loads [HomeFragment] into the activity content.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment already in place, so it is
        // only added when there is no saved state.
        if (savedInstanceState == null) {
            loadHomeFragment();
        }

        attachBanner();
    }

    private void loadHomeFragment() {
        HomeFragment fragment = new HomeFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_content, fragment)
                .commit();
    }

    @Override
    protected void onRefreshContent() {
        // The lookup can return null or another fragment; then no reload happens, but the refresh
        // is still stopped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_content);
        if (fragment instanceof HomeFragment) ((HomeFragment) fragment).loadAssignments();
        stopRefreshing();
    }

    @Override
    protected void highlightCurrentTab() {
        setSelectedNavItem(R.id.nav_home);
    }
}
