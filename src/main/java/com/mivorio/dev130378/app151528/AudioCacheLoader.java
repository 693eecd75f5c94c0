/*
 * Runs each request on the IntentService worker thread: it resolves the requested name inside the
 * app's private files directory, parses that file into an AudioCacheMap and hands the map to
 * AudioCacheService, then answers with one local broadcast. The outcome is carried by the
 * broadcast's action, and the request's extras are echoed back so a receiver can match the reply
 * to its request.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from internal storage, registers its map with AudioCacheService under the
 * file's name and reports LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE
 * extras of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev130378.app151528.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED = "com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR, so a missing or empty name, or a file that cannot be read or parsed,
        // falls through to the error broadcast.
        String result = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(file));
                    result = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Echoed as given, defaulting to false when the request lacks it; the loader itself
        // neither merges nor deletes anything.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
