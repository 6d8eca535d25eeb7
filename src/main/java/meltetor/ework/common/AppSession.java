package meltetor.ework.common;

import android.content.Context;

/**
 * Reads the logged-in user id that SignUpLoginActivity and ProfileActivity store in "meltetor_prefs".
 */
public class AppSession {

    private static final String PREF_NAME = "meltetor_prefs";
    private static final String KEY_LOGGED_IN_USER_ID = "logged_in_user_id";

    /** The session user's id, or "" when nobody is logged in. */
    public static String getUserId(Context context) {
        String userId = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LOGGED_IN_USER_ID, "");
        // Never null, so callers only need to test for empty.
        return userId != null ? userId : "";
    }
}
