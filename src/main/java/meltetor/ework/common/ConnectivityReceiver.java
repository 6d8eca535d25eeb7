/*
 * On every broadcast it receives, it asks NetworkUtils whether the device is online and, if so,
 * starts SyncManager.syncNow with a null listener, so nothing reports back. When offline it only
 * logs. Null inputs return early, and any exception is logged and swallowed.
 */
package meltetor.ework.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import meltetor.ework.utils.NetworkUtils;

/**
 * Starts a sync whenever connectivity comes back.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            if (NetworkUtils.isOnline(context)) {
                Log.d(TAG, "Internet is back — triggering sync");
                SyncManager.syncNow(context, null);
            } else {
                Log.d(TAG, "Internet lost");
            }
        } catch (Exception e) {
            Log.e(TAG, "onReceive error: " + e.getMessage());
        }
    }
}
