/*
 * Reduces the active network to a short transport label. Transports are tested in the order VPN,
 * Wi-Fi, cellular, ethernet, so a network reporting several gets the first match. A null context,
 * missing service, missing capabilities, any other transport and runtime failures all give
 * UNKNOWN.
 */
package uk.co.cyvovel.auto.tube;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Classifies the active network by transport. A VPN takes precedence over the
 * underlying transport, and anything that cannot be read shares one unknown key.
 */
public final class NetworkKey {
    public static final String UNKNOWN = "unknown";
    private NetworkKey() {}

    public static String of(Context context) {
        if (context == null) return UNKNOWN;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) return UNKNOWN;
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(
                    connectivity.getActiveNetwork());
            if (capabilities == null) return UNKNOWN;
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                return "vpn";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return "cellular";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                return "ethernet";
            return UNKNOWN;
        } catch (RuntimeException ignored) {
            return UNKNOWN;
        }
    }
}
