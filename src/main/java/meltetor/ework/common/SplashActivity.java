/*
 * Shows a progress bar for SPLASH_DELAY_MS, then opens SignUpLoginActivity and finishes itself.
 * Alongside this, a plain thread waits 500 ms and calls SyncManager.syncNow with a null second
 * argument, and any exception it throws is swallowed.
 */
package meltetor.ework.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import meltetor.ework.R;

public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_DELAY_MS = 1200L;

    /**
     * Bound to the main looper so the delayed navigation runs on the UI thread, and kept in a
     * field so onDestroy can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        LinearProgressIndicator progress = findViewById(R.id.progress);
        if (progress != null) progress.show();

        // ✅ Start a background sync on every app open, after a short delay
        new Thread(() -> {
            try {
                // The wait lets the splash draw before the sync starts; the thread is not tied to
                // this screen and keeps running after finish.
                Thread.sleep(500);
                SyncManager.syncNow(this, null);
            } catch (Exception ignored) {}
        }).start();

        handler.postDelayed(() -> {
            if (progress != null) progress.hide();
            startActivity(new Intent(this, SignUpLoginActivity.class));
            finish();
        }, SPLASH_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early drops the pending move to the login screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
