package meltetor.ework.common;

import android.app.Application;

/**
 * Custom Application — runs once per process before any activity.
 * Applies the saved theme.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Applied before any activity is created, so the first screen already opens with the saved
        // theme.
        ThemeHelper.applyTheme(this);
    }
}
