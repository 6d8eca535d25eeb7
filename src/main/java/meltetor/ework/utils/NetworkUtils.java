package meltetor.ework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Connectivity check used before any call to the backend.
 */
public class NetworkUtils {

    private NetworkUtils() { }

    /**
     * True when the active network is Wi-Fi, cellular, ethernet or VPN, or says it offers internet.
     * Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isOnline(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // Without ACCESS_NETWORK_STATE these calls throw SecurityException, which is caught below
        // and read as offline.
        try {
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return false;
            // One match is enough. A network on any of these transports counts as online even when
            // it does not report NET_CAPABILITY_INTERNET.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (SecurityException e) {
            // A missing permission gives false rather than an exception, so callers only ever see
            // a boolean.
            return false;
        }
    }
}
