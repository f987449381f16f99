package com.mivorio.dev283381.app337041;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state the cache goes by, read through the application context that
 * AudioCacheService.onCreate sets.
 */
public final class NetworkUtils {
    static Context context;

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True on a connection that costs nothing by the byte, where queued downloads may start. */
    public static boolean isDownloadEnabled() {
        return isConnected() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
