/*
 * Stores one theme string in a private SharedPreferences file and maps it onto AppCompat's default
 * night mode; setTheme writes and then applies, while applyTheme re-reads the stored value, so it
 * also works when called on its own.
 */
package meltetor.ework.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Saves and applies the light / dark / system theme choice. Kept in its own prefs file: every
 * logout clears "meltetor_prefs" as a whole.
 */
public class ThemeHelper {

    private static final String PREFS = "theme_prefs";
    private static final String KEY_THEME = "theme_mode";

    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";
    public static final String THEME_SYSTEM = "system";

    public static String getTheme(Context context) {
        // With nothing saved yet, the choice reads as system.
        return prefs(context).getString(KEY_THEME, THEME_SYSTEM);
    }

    public static void setTheme(Context context, String theme) {
        prefs(context).edit().putString(KEY_THEME, theme).apply();
        // apply() writes to disk in the background but updates the in-memory prefs at once, so the
        // getTheme call inside applyTheme already sees the new value.
        applyTheme(context);
    }

    public static void applyTheme(Context context) {
        String theme = getTheme(context);
        if (THEME_LIGHT.equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (THEME_DARK.equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
