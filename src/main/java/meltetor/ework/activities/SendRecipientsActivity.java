/*
 * Hosts SendRecipientsFragment in activity_content. The fragment is added only when there is no
 * saved state, because a recreated activity gets its fragment back from the fragment manager.
 */
package meltetor.ework.activities;

import android.os.Bundle;

import meltetor.ework.R;
import meltetor.ework.common.BaseActivity;
import meltetor.ework.fragments.SendRecipientsFragment;

/**
 * Thin wrapper activity that loads [SendRecipientsFragment] into the activity content.
 */
public class SendRecipientsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            loadSendRecipientsFragment();
        }

        // Runs on every creation, restored or not.
        attachBanner();
    }

    private void loadSendRecipientsFragment() {
        SendRecipientsFragment fragment = new SendRecipientsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_content, fragment)
                .commit();
    }

    /**
     * Left empty, so no navigation item is selected on this screen.
     */
    @Override
    protected void highlightCurrentTab() {
        // SendRecipientsActivity is a sub-screen, not a main tab.
    }
}
