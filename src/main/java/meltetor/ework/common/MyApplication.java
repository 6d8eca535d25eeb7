package meltetor.ework.common;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Custom Application — runs once per process before any activity.
 * Applies the saved theme and registers the ConnectivityReceiver (a manifest receiver gets no
 * CONNECTIVITY_ACTION on API 24+).
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Applied before any activity is created, so the first screen already opens with the saved
        // theme.
        ThemeHelper.applyTheme(this);
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
