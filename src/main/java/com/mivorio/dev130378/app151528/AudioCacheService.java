/*
 * Keeps in-memory audio cache maps keyed by a cache file name, hands downloads, loads and saves to
 * other services, and turns their local broadcasts back into cache state and its own broadcasts. A
 * static registry holds maps by name, and currentFileName names the map held in cacheMap. A load
 * or save sends a request and clears loadingFileName or savingFileName when a result arrives.
 * activeDownloads counts downloads holding the foreground notification, and the last release stops
 * the foreground. Status changes stamp lastChangeMillis, completed saves set lastSaveMillis, and
 * comparing the two decides whether a save is needed. onCreate registers four receivers, and
 * onDestroy unregisters them, saves any changes, then detaches the current map.
 */
package com.mivorio.dev130378.app151528;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListeners {
    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. It is
     * created on first registration and is a ConcurrentHashMap, which rejects null keys and
     * values, so callers filter those out before storing.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty id is ignored. A null map removes the id, so passing null unregisters a
     * name. A second map for the same id replaces the first.
     */
    public static void registerCacheMap(String id, AudioCacheMap cacheMap) {
        if (id != null && id.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(id, cacheMap);
                } else {
                    cacheMaps.remove(id);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty id, before any map has been registered, or when nothing is
     * stored under the id.
     */
    public static AudioCacheMap getCacheMap(String id) {
        AudioCacheMap cacheMap = null;
        if (id != null && id.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(id);
        }
        return cacheMap;
    }

    /**
     * Name of the last load sent through startLoader. A repeat request for that same name is
     * skipped until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for it resets this to "".
     * Loads sent by loadAndMerge do not set it.
     */
    private String loadingFileName;
    /**
     * Name of the save last started by startSaver. Saver broadcasts are acted on only when their
     * FILENAME matches it, so results for an older request are ignored.
     */
    private String savingFileName;

    /**
     * Name the map in cacheMap belongs to; "" until selectCache or setCurrentCache picks one. It
     * travels with each download request so results can be matched to this map or forwarded to the
     * updater.
     */
    private String currentFileName = "";
    /**
     * When non-empty, names a load the saver receiver starts after the current save finishes, is
     * cancelled or fails. startLoader clears it when it starts that name.
     */
    private String pendingFileName = "";
    /**
     * Keys handed to FileDownloader, or reported as DOWNLOADING, whose result has not arrived yet.
     * It is set back to null when it empties, which is why isDownloading checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Stamped by each status change and after each applied load, so hasChangedSinceSave reports
     * the map as dirty.
     */
    private long lastChangeMillis;
    /**
     * Set to the start time of the save that completed, not its finish time. Example: a save
     * starts at 1000, a status changes at 1500, and SAVED arrives at 2000. lastSaveMillis becomes
     * 1000, and 1500 > 1000 keeps the map dirty for the next save.
     */
    private long lastSaveMillis;
    /**
     * Time at which the save in savingFileName was requested.
     */
    private long saveStartMillis;

    /**
     * Each receiver field is non-null only while it is registered with broadcastManager. onCreate
     * uses that to register once, and onDestroy uses it to unregister once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startDownload calls holding the foreground notification. Every decrement clamps it
     * at zero, so results for downloads this service never counted cannot drive it negative.
     */
    private int activeDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to the current map. It reports a file the map deleted as a DELETED broadcast, and a
     * failed delete as an error naming the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean wasDeleted) {
            if (wasDeleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Gives the service a map before any name is chosen. It is not registered under any name until
     * selectCache or setCurrentCache stores it, and onCreate replaces it only if it is null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheListeners.Listener statusListener;
    /**
     * Attached to whichever map is current, and reattached by setCurrentCache and the loader
     * receiver when the map changes. Stamping the time first means any status change makes the
     * next saveIfChanged write the map.
     */
    private CacheListeners.Listener statusCallback = new CacheListeners.Listener() {
        @Override
        public final void onCacheItem(String key, CacheItem.CacheState status) {
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (statusListener != null) {
                statusListener.onCacheItem(key, status);
            }
        }
    };

    /**
     * When nothing is registered for the key, a new map is created (holding the entries in memory
     * when merging), registered and filled by an
     * asynchronous load; its contents arrive later through the loader receiver. A registered map
     * is reused, and its listeners are attached again because onDestroy clears them.
     */
    private void setCurrentCache(String key, boolean merge) {
        AudioCacheMap cached = getCacheMap(key);
        if (cached == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            // Copies the old in-memory entries into the fresh map so they are kept until the load
            // result arrives.
            if (merge && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(key, cacheMap);
            // Skipped when a load for this same name is already outstanding.
            startLoader(key);
        } else {
            cached.mapListener = mapListener;
            cached.statusCallback = statusCallback;
            // A map is never merged into itself. When merge is false, the entries in memory are
            // dropped in favour of the registered map.
            if (merge && cacheMap != null && cached != cacheMap) {
                cached.mergeFrom(cacheMap);
            }
            cacheMap = cached;
        }
        // Set in both branches. A later LOADED broadcast for this name is then treated as the
        // current cache's load.
        currentFileName = key;
    }

    private boolean hasChangedSinceSave() {
        // Strictly greater, so a change stamped at the same millisecond as a save's start counts
        // as saved.
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Records in private preferences that a merge source was consumed or missing, so later
     * loadAndMerge calls skip that key. A null or empty key writes nothing. apply stores the value
     * asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load key as a merge source. The loader receiver then folds the
     * current in-memory entries into the loaded map, makes that map current, deletes the source
     * file and marks the key. key must not be null, because length is called on it.
     */
    public final void loadAndMerge(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }
            // Skips keys already merged or known missing, and the current cache itself. This path
            // does not go through startLoader, so loadingFileName is left untouched.
            if (!notFound && !key.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.FILENAME", key);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Picking the current name again does nothing. Coming from no name, the in-memory entries are
     * merged into the new key's map. Example: with currentFileName "" and three entries in memory,
     * selectCache("a") gives "a" those three entries. Coming from a named cache, the old map is
     * registered and saved, and the new map replaces it without a merge. key must not be null.
     */
    public final void selectCache(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(key, true);
                    return;
                }
                // Keeps the outgoing map reachable by its name, so switching back later reuses it
                // instead of loading it again.
                registerCacheMap(currentFileName, cacheMap);
                saveCacheFor(currentFileName);
            }
            // Reached when switching from a named cache, or when cacheMap was cleared by
            // onDestroy.
            setCurrentCache(key, false);
        }
    }

    /**
     * A request whose key matches the save already outstanding is dropped, not queued.
     * lastSaveMillis then stays at the earlier start, so the map remains dirty for a later save.
     * Registering the map under key happens before the saver starts.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(key, cache);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.FILENAME", key);
            savingFileName = key;
            // Stamped before the service starts, so changes made while the save runs are newer
            // than the stamp that SAVED will copy into lastSaveMillis.
            saveStartMillis = System.currentTimeMillis();

            // On API 26 and later this uses startForegroundService, which obliges the saver to
            // enter the foreground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always saves the map currently in cacheMap, under whatever name is passed in.
     */
    private void saveCacheFor(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * A repeat request for the name already loading is skipped. pendingFileName is cleared when it
     * names this key, so the saver receiver does not start the same load a second time.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);
            if (key.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Saves the current map under currentFileName only when it is dirty. With no current name,
     * startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * This and the next two setters forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setProgress2(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no callback intent.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Built once and reused. Each caller sets its own content text and progress on the shared
     * builder before building, so the text from a previous use does not leak through. The
     * "audio_cache" channel is created in onCreate on API 26 and later. setOnlyAlertOnce keeps
     * progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // A set, so reporting the same key twice keeps a single entry.
        pendingDownloads.add(key);
    }

    final boolean isDownloading(String key) {
        // False for a null key or when nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * These helpers send through LocalBroadcastManager, so only receivers in this process see
     * them. Each carries CATEGORY_DEFAULT for filters that require it.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev130378.app151528.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app151528.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app151528.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures that have no key or text to
     * report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app151528.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev130378.app151528.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev130378.app151528.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, so receivers can turn it back with valueOf. status
        // must not be null.
        intent.putExtra("com.mivorio.dev130378.app151528.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev130378.app151528.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader, and the
     * status change and slot release happen later when its CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState value = cacheMap.getStatus(key);
            if (value == CacheItem.CacheState.QUEUED || value == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev130378.app151528.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the network is available and the item is cached, even when the path is
     * empty or the deletion later fails. Otherwise it returns false. The outcome of the deletion
     * arrives through the callback.
     */
    public final boolean deleteCache(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (NetworkState.isAvailable() && cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        // A file that is already gone only resets the item, without a DELETED
                        // broadcast.
                        if (file.exists()) {
                            // Runs after FileDeleteTask finishes. Only a successful delete clears
                            // the cached flag and sets READY, so a failure leaves the item still
                            // marked cached.
                            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            new FileDeleteTask(callback).execute(path);
                        } else {
                            cacheMap.setFlag(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A key that is already pending returns true without touching the counter or the notification.
     * Every other call raises activeDownloads and calls startForeground; completion broadcasts
     * lower the counter again, and a call that starts no download lowers it before returning.
     */
    public final boolean startDownload(String key, boolean forceOverwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isDownloading(key)) {
            return true;
        } else {
            // The slot is taken before any validation. Every return below either keeps it for a
            // queued download or gives it back through releaseDownloadSlot. The content text is
            // reset so text from a previous download does not show.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
        }
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // forceOverwrite skips the check. A cached entry whose file has vanished falls
                // through and is downloaded again.
                if (!forceOverwrite && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", key);
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.TO_PATH", path);
                        // Announces ALREADY_IN_CACHE with the existing path, then gives the slot
                        // back because nothing was queued.
                        broadcastManager.sendBroadcast(intent);
                        releaseDownloadSlot();
                        return true;
                    }
                }
                // Without a network, control falls through to release the slot and return false.
                if (NetworkState.isAvailable()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // The target path comes from the map and is stored back before the request is
                    // built, so TO_PATH reads the path just stored.
                    String localFilePath = cacheMap.createPath(key);
                    cacheMap.setPath(key, localFilePath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", autoplay);
                    // Lets later FileDownloader broadcasts be matched to this cache, or forwarded
                    // to AudioCacheUpdater if the current cache has changed in the meantime.
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.OVERWRITE", false);
                    // Tells the downloader that text/html responses are not acceptable.
                    ArrayList<String> unacceptableMimes = new ArrayList<>();
                    unacceptableMimes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev130378.app151528.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                    startService(intent);
                    // Recorded after the request is sent. A repeat call for this key now returns
                    // true at the top, without taking a second slot.
                    addPendingDownload(key);
                    return true;
                }
            }
        }
        // Reached for a null map, a null or empty key, or no network. Example: with no slot held,
        // an empty key raises the counter to 1 and then drops it back to 0, which removes the
        // notification again.
        releaseDownloadSlot();
        return false;
    }

    /**
     * Clamping at zero keeps extra releases harmless. stopForeground(true) also removes the
     * notification.
     */
    private void releaseDownloadSlot() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    public final CacheItem getCacheItem(String key) {
        // Falls back to CacheItem.empty() once onDestroy has cleared the map.
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    public final boolean hasCacheEntry(String key) {
        return (cacheMap != null && cacheMap.hasEntry(key));
    }

    public final boolean isCached(String key) {
        return (cacheMap != null && cacheMap.isCached(key));
    }

    public final String getCachePath(String key) {
        // Returns "" rather than null when there is no map.
        return (cacheMap != null ? cacheMap.getPath(key) : "");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Must come first, because each receiver registration below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The low importance, hidden
        // lockscreen content, and no badge, lights or vibration keep the download notification
        // quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map. The status callback is attached here so
        // changes made before any name is chosen still stamp lastChangeMillis and broadcast.
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusCallback = statusCallback;

        // Each receiver is registered only while its field is null, so registration happens once
        // per instance.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev130378.app151528.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev130378.app151528.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any stale name so the first startSaver is not skipped.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so the first startLoader is not skipped.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, because equals is called on the action.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev130378.app151528.AudioCache.action.START")) {
            //do nothing (just start the service)
        } else if (action.equals("com.mivorio.dev130378.app151528.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FILENAME");
            // An empty FILENAME falls back to the current cache. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.mivorio.dev130378.app151528.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a map with no changes since its last completed save is not
            // written.
            if (!saveIfChanged || hasChangedSinceSave()) {
                saveCacheFor(filename);
            }
        } else if (action.equals("com.mivorio.dev130378.app151528.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Uses the same fallback to currentFileName as the save branch. A name already loading
            // is skipped inside startLoader.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev130378.app151528.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FROM_URI");
            boolean forceOverwrite = intent.getBooleanExtra("com.mivorio.dev130378.app151528.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT");
            // Goes through the same slot and pending-key rules as direct calls to startDownload.
            startDownload(uri, forceOverwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev130378.app151528.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FROM_URI");
            deleteCache(uri);
        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed, so
        // onStartCommand does not get a null intent on a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers come off before cacheMap is cleared, so no broadcast can reach the unchecked
        // cacheMap uses in the receivers.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap and currentFileName are still set. savingFileName was reset above,
        // so this save is not skipped, but its SAVED result will not be received.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry, so its callbacks are detached from this
            // service. setCurrentCache and the loader receiver attach them again.
            cacheMap.statusCallback = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only results for the save named in savingFileName are used. Each outcome clears that name
     * and then starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FILENAME");
                if (from != null && from.equals(savingFileName)) {
                    // Only a completed save advances lastSaveMillis. A cancelled or failed save
                    // leaves the map dirty, so the next saveIfChanged tries again.
                    lastSaveMillis = saveStartMillis;
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev130378.app151528.extra.FILENAME", from);
                    broadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FILENAME");
                if (from != null && from.equals(savingFileName)) {
                    broadcastCancelled(from);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FILENAME");
                if (from != null && from.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Merge loads carry MERGE_AND_DELETE and are handled apart from ordinary loads. Ordinary
     * results are matched against currentFileName or loadingFileName, and anything else is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FILENAME");
                if (from != null && from.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app151528.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (!from.equals(currentFileName)) {
                            // The loaded map is looked up in the registry by the source name. If
                            // none is registered, nothing changes and no LOADED is sent.
                            AudioCacheMap fromMap = getCacheMap(from);
                            if (fromMap != null) {
                                fromMap.mapListener = mapListener;
                                fromMap.statusCallback = statusCallback;
                                if (fromMap != cacheMap && cacheMap != null) {
                                    // The current in-memory entries are folded into the loaded
                                    // map, which then becomes the current map.
                                    fromMap.mergeFrom(cacheMap);
                                }
                                cacheMap = fromMap;
                                // The merged map is stored under the current name, not the source
                                // name. With no current name, registerCacheMap ignores this.
                                registerCacheMap(currentFileName, cacheMap);
                                // The source is a file in the app's private files directory. It is
                                // deleted in the background, and the outcome is not used.
                                File fromFile = getFileStreamPath(from);
                                final String fromFilePath = fromFile.getAbsolutePath();
                                if (fromFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public final void onDeleted(boolean success) {
                                            // the merged source file needs no further handling
                                        }
                                    }).execute(fromFilePath);
                                }
                                // Marking the source and dropping it from the registry keeps
                                // loadAndMerge from merging it again.
                                markNotFound(AudioCacheService.this, from);
                                if (from.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(from);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change makes the next saveIfChanged persist the merged
                            // result under the current name.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(from);
                        }
                    } else if (from.equals(currentFileName)) {
                        // A load of the current cache swaps in the registered map for that name.
                        // Entries in memory are merged into it when it differs from cacheMap.
                        setCurrentCache(from, true);
                        if (from.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(from);
                        loadingFileName = "";
                    } else if (from.equals(loadingFileName)) {
                        // A load for a name that is not current only announces the result and
                        // clears the in-flight name. cacheMap is left as it is.
                        broadcastLoaded(from);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FILENAME");
                // Only the load still named in loadingFileName is reported and cleared.
                if (from != null && from.equals(loadingFileName)) {
                    broadcastCancelled(from);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app151528.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded, with no broadcast. A missing ordinary
                // load is reported as an ERROR.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, from);
                } else if (from != null && from.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev130378.app151528.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FILENAME");
                boolean mergeAndDeleteSource = intent.getBooleanExtra("com.mivorio.dev130378.app151528.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are dropped silently, and the key is not marked, so a later
                // loadAndMerge may request it again.
                if (!mergeAndDeleteSource) {
                    if (from != null && from.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * finished download in a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                    // The caller's autoplay intent fires once the download is recorded. A
                    // cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The slot is released only for keys still pending here.
                    // FileDownloaderReceiver may already have removed the key and released its
                    // slot, and then this only broadcasts.
                    if (isDownloading(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // When the last slot is released, a dirty map is saved before leaving
                            // the foreground.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only clears the key's pending entry and slot,
                    // with no broadcast.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same release as for a cancelled update. At zero slots a dirty map is saved
                    // and the notification is removed.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String forCacheFile = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.AUDIO_CACHE_FILENAME");
            // The current map uses a result when the request named the current cache or the map
            // already has that key. cacheMap is dereferenced below without a null check. It is
            // non-null while this receiver is registered, because onDestroy unregisters the
            // receiver before clearing the map.
            boolean isCurrentCacheFile = forCacheFile != null && forCacheFile.equals(currentFileName);

            if ("com.mivorio.dev130378.app151528.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCacheFile || cacheMap.hasEntry(uri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // Downloads started elsewhere become pending here too, so their completion
                    // clears them, though they never took a slot.
                    addPendingDownload(uri);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", uri);
                    i.putExtra("com.mivorio.dev130378.app151528.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ("com.mivorio.dev130378.app151528.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.TO_PATH");
                        // Marks the item cached, which isCached and startDownload's early return
                        // rely on.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Decides whether a slot is released. It is computed before the pending
                        // entry is removed, because removal makes isDownloading false.
                        boolean shouldBroadcast = isCurrentCacheFile || isDownloading(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is sent whether or not a slot is released.
                        broadcastDownloaded(uri, path);
                        if (shouldBroadcast) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also recorded the key. By then the pending
                    // entry is gone, so the updater's SAVED only broadcasts and does not release a
                    // second slot.
                    if (!isCurrentCacheFile) {
                        // the download belongs to another cache file, so have the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.TO_PATH");
                        if (forCacheFile != null && !forCacheFile.isEmpty() && path != null && !path.isEmpty()) {
                            Intent intent2 = new Intent("com.mivorio.dev130378.app151528.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied so autoplay settings reach the
                                // updater. The cache name, key and path set next override the
                                // copied values.
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.mivorio.dev130378.app151528.extra.AUDIO_CACHE_FILENAME", forCacheFile);
                            intent2.putExtra("com.mivorio.dev130378.app151528.extra.KEY", uri);
                            intent2.putExtra("com.mivorio.dev130378.app151528.extra.PATH", path);

                            // Started as a foreground service, so on API 26 and later the updater
                            // must enter the foreground soon after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.hasEntry(from)) {
                        long read = intent.getLongExtra("com.mivorio.dev130378.app151528.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev130378.app151528.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.TO_PATH");
                        if (toPath != null) {
                            // Only the file name is shown. Example: "/data/cache/song.mp3" becomes
                            // "song.mp3". Backslashes are used when there is no slash, and a path
                            // with neither is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                toPath = toPath.substring(pos + 1);
                            }
                        } else {
                            toPath = "";
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Byte counts are cast to int for the progress bar. Example: 512 of 2048
                        // bytes shows a quarter full. Using the startForeground id updates the
                        // foreground notification in place.
                        Notification notification = builder.setContentText(toPath).setProgress((int) total, (int) read, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //cancelled
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.hasEntry(from)) {
                        // The status is set before the slot check, so even downloads that hold no
                        // slot show as CANCELLED.
                        cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);

                        // For the current cache the slot is released even when the key is not
                        // pending. The clamp at zero absorbs any extra release.
                        if (isCurrentCacheFile || isDownloading(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.FileDownloader.broadcast.ERROR".equals(action)) {
                //error
                String from = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.hasEntry(from)) {
                        // A non-empty message from the downloader is relayed in the FILE extra of
                        // an ERROR broadcast. Otherwise broadcastError sends one with an empty
                        // FILE.
                        cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev130378.app151528.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev130378.app151528.extra.FILE", error);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }

                        // Same slot release as for a cancellation. At zero slots a dirty map is
                        // saved and the notification is removed.
                        if (isCurrentCacheFile || isDownloading(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
