package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the storage that the download cache needs are there. The callers ask
 * without a Context, so AudioCacheService hands one over when it is created; until then the
 * network counts as unavailable.
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when there is a connected network.
     */
    public static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the external storage that holds the cached files is mounted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A download needs both the network and the cache storage.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable() && isCacheAvailable();
    }
}
