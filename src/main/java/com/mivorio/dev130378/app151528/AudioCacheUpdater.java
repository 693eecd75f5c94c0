package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the entry
 * for KEY gets the file at PATH, the cached flag and DOWNLOADED, and the file is written again.
 * The map registered under AUDIO_CACHE_FILENAME is used, else the file is read (or a new map
 * begun) and registered. SAVED or ERROR carries all the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev130378.app151528.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev130378.app151528.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev130378.app151528.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev130378.app151528.extra.PATH";

    private static final String BROADCAST_SAVED = "com.mivorio.dev130378.app151528.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app151528.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    File file = getFileStreamPath(fileName);
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                    AudioCacheService.registerCacheMap(fileName, map);
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(getFileStreamPath(fileName));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
