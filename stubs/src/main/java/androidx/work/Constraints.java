// Stand-in for androidx.work.Constraints: the network a worker needs, checked against the active network.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class Constraints {
    public static final Constraints NONE = new Builder().build();

    private final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) { this.requiredNetworkType = requiredNetworkType; }

    boolean met(Context context) {
        if (requiredNetworkType == NetworkType.NOT_REQUIRED) return true;
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
        return requiredNetworkType != NetworkType.UNMETERED
                || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * Only a network type can be set; WorkManager's builder also takes charging, battery, storage
     * and idle requirements.
     */
    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() { return new Constraints(requiredNetworkType); }
    }
}
