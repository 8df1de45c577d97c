/*
 * Keeps the in-memory audio cache map for the selected cache file and coordinates the helper
 * services that download, save, load and update it, talking to them through in-process local
 * broadcasts. Commands arrive as onStartCommand intents or as direct calls through the binder. The
 * work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and
 * FileDeleteTask, and their results come back to the four inner receivers registered in onCreate.
 * Each status change of the current map is re-broadcast and stamped in lastChangeTime, and
 * comparing that with lastSavedTime decides whether a save is due. Downloads keep the service in
 * the foreground, counted by foregroundCount and tracked in pendingDownloads; when the count
 * returns to zero the map is saved if changed and the notification is removed.
 */
package com.bravenix.degung.terbaik.terlengkap;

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

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide registry from a non-empty cache file name to its map, shared by every instance
     * of the service in the process. It is created lazily by registerCache as a ConcurrentHashMap,
     * so it stays null until the first registration and getCache must allow for that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate; every broadcast method and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight, with "" meaning none. While it holds a name, startSaving refuses
     * a second save of that same name. The saver receiver clears it only for results that name it.
     */
    private String savingFileName;
    /**
     * Set from savingStartTime when SAVED arrives, not from the arrival time, so changes made
     * while a save runs still count as unsaved. Example: save starts at 1000, a status change at
     * 1500, SAVED at 2000; lastSavedTime becomes 1000, which is below 1500, so hasUnsavedChanges
     * stays true.
     */
    private long lastSavedTime;
    /**
     * Time at which the running save of savingFileName was started.
     */
    private long savingStartTime;
    /**
     * Stamped by broadcastListener on every status change and by the loader receiver after a load
     * or merge; compared with lastSavedTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Name of the load in flight, with "" meaning none; loadFile skips a name equal to it, and the
     * loader receiver clears it when that load ends.
     */
    private String loadingFileName;
    /**
     * Name the current map is registered under; "" until a file is selected. It is the fallback
     * name for SAVE_CACHE and LOAD_CACHE, and it is sent with each download so that the result can
     * be matched to a file.
     */
    private String currentFileName = "";
    /**
     * A load deferred until the running save ends. Each saver outcome that matches savingFileName
     * starts and clears it, and loadFile clears it when it loads that very name.
     */
    private String pendingFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started with the foreground notification. startForegroundNotification
     * raises it, the finishing paths lower it, and it is clamped at zero; reaching zero saves if
     * changed and stops the foreground state.
     */
    private int foregroundCount;
    /**
     * URIs whose download is in flight. It is set back to null instead of staying as an empty set,
     * so each user checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map this service adopts, so a failed delete always becomes an ERROR broadcast
     * carrying a localized message with the path, and a successful one a DELETED broadcast. It is
     * declared above cacheMap because Java runs field initializers in text order, and cacheMap's
     * initializer needs it already assigned.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created when the instance is constructed so that calls made before onCreate find a map;
     * onCreate replaces it only if it is null or the shared EMPTY_MAP.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
            deleteCallback);

    /**
     * Optional second listener; after each broadcast, broadcastListener forwards the same key and
     * state to it when it is not null.
     */
    private StatusListener statusListener;

    /**
     * Attached to whichever map is current. Stamping lastChangeTime before broadcasting makes
     * every status change, including QUEUED or DOWNLOADING, mark the cache as needing a save.
     */
    private StatusListener broadcastListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum constant's name is sent, so a receiver can turn it back with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATUS", state.name());
            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * First constructor argument for every AudioCacheMap this class creates; fixed at 1024.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later require a channel before a notification can be shown. Its id
        // "audio_cache" must match the id used in getNotificationBuilder. The channel is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map from the field initializer normally survives; a new one is built only when there
        // is none or it is the shared EMPTY_MAP, so the shared map is never wired to this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Without this listener, status changes would be neither broadcast nor stamped, and saves
        // requested with ONLY_IF_CHANGED or made through saveIfChanged would be skipped.
        cacheMap.statusListener = broadcastListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field again. Every filter also lists CATEGORY_DEFAULT, because an intent
        // matches only when the filter holds all of the intent's categories.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new registration starts with no save in flight, so startSaving's same-name
                // guard cannot block the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is in flight, so the first loadFile for any name goes through.
                loadingFileName = "";
            }
        }

        // The updater reports on downloads that finished for a cache file other than the current
        // one; see the DOWNLOADED handling in FileDownloaderReceiver.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled and returns START_NOT_STICKY, so the system does not recreate the
        // service after killing it unless start intents are still pending. START and SET_ITEM do
        // nothing beyond bringing the service up, which runs onCreate.
        String action = intent.getAction();

        if (action.equals("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty, the
            // empty name reaches startSaving, which ignores it.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when lastChangeTime is not newer than
            // lastSavedTime; without it the save always goes to startSaving.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // loadFile ignores an empty name and a name whose load is already running.
            loadFile(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);

            // PendingIntent sent once the file is playable, either at once when it is already
            // cached or later when the download result arrives.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }
        if (action.equals("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI");
            // deleteItem does nothing for a URI that is not cached in the current map.
            deleteItem(fromUri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, which clients use to call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers come off first, so results arriving during teardown no longer reach this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is reset before saveIfChanged runs below, so the final save starts
            // even if a save of the same name was still in flight.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set: it registers the map under currentFileName and
        // starts the saver only when lastChangeTime is newer than lastSavedTime.
        saveIfChanged();

        if (cacheMap != null) {
            // The map stays reachable through the static registry, so its callbacks are cut to
            // keep it from calling into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Persists a flag under "notfound_" plus the name in the "AudioCacheService" preferences;
     * apply() writes to disk asynchronously. Once it is set, mergeAndDelete skips that name,
     * including in later processes. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name and for a name that was never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return null != sp && sp.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    @SuppressWarnings("WeakerAccess")
    final void loadFile(String filename) {
        // loadingFileName is set before the loader starts, so a repeated call for the same name is
        // ignored until LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears it. A load of another
        // name replaces it, and the earlier load's result is then handled as a non-loading name.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loader);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * If no map is registered under this name, a fresh map becomes current (with merge, the current
     * map is kept instead), is registered at once, and a load from disk is started; its result
     * arrives later as LOADED, which merges this map into the loaded one. Otherwise the
     * registered map is adopted and rewired to this service's callbacks. With merge, the previous
     * current map is merged into it through mergeFrom. currentFileName is updated in both cases.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap uc = getCache(filename);
        if (uc == null) {
            // A map is created only when merging is off or there is no map; when merging, the
            // existing object is registered under the new name as it is.
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            }
            cacheMap.statusListener = broadcastListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            uc.deleteCallback = deleteCallback;
            uc.statusListener = broadcastListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (merge && cacheMap != null && uc != cacheMap) {
                uc.mergeFrom(cacheMap);
            }
            cacheMap = uc;
        }
        currentFileName = filename;
    }

    /**
     * Saves the current map under currentFileName only when something changed since the last
     * completed save. It runs when the last counted download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strict comparison: equal stamps mean no change, and since both start at 0, a fresh
        // service reports nothing to save.
        return lastChangeTime > lastSavedTime;
    }

    /* Starts the save for the specified file when it is appropriate to do so */
    private void startSaving(String filename, AudioCacheMap uc) {
        // A save of a different name may start while another runs. savingFileName then holds only
        // the newest name, so the saver receiver ignores results for the earlier one and
        // lastSavedTime is not updated from them.
        if (filename != null && filename.length() > 0 && uc != null && !filename.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so the registry maps this name to exactly the
            // map being saved; only the name travels in the intent.
            registerCache(filename, uc);
            saver.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME", filename);
            savingFileName = filename;
            // Taken at start, not at completion, for the reason given on lastSavedTime.
            savingStartTime = System.currentTimeMillis();

            // On Android O and later this starts the saver as a foreground service, which the
            // platform requires to call startForeground promptly; earlier versions fall back to a
            // plain start.
            ContextCompat.startForegroundService(this, saver);
       }
    }

    /* Saves the current file */
    private void saveCurrent() {
        // Registers the current map under its own name before saving, so selectFile's later switch
        // leaves the old file's map findable in the registry.
        registerCache(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /* Saves the current cache under the specified file name */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * All downloads share one notification id, so they share a single foreground notification;
     * foregroundCount tracks how many downloads rely on it.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // ArraySet keeps one entry per URI, so adding again on DOWNLOADING after the add in
        // download does not duplicate it.
        pendingDownloads.add(fromUri);
    }

    /**
     * Removes the URI, turns an empty set back into null, and lowers the count even when the URI
     * was not in the set. Example: two downloads give a count of 2; the first release leaves 1 and
     * keeps the notification; the second reaches 0, saves if changed, and stopForeground(true)
     * removes the notification.
     */
    private void releasePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public final void selectFile(String filename) {
        // Three cases. The same name as now does nothing. With a current name already set, the
        // current map is saved and the switch then goes through setCurrentFile without merging.
        // With no current name yet, the switch merges, so items gathered before any file was
        // chosen are kept under the new name.
        if (filename.length() > 0) {
            if(cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    // nothing to do - right file is already active...
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    // save before switching..
                    saveCurrent();
                } else {
                    // no current file name set yet...
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Also reached when cacheMap is null. Without merging, the new file's registered map
            // is adopted or a fresh one is created and loaded, so the previous items stay only in
            // the old file's map.
            setCurrentFile(filename, false);
        }
    }

    public final void mergeAndDelete(String filename) {
        // Names already marked not found and the current file are skipped. The loader runs with
        // MERGE_AND_DELETE, and the loader receiver then merges the current map into the loaded
        // one, deletes the stored file and marks the name not found.
        if (filename.length() > 0 && !isNotFound(this, filename)) {
            if (!filename.equals(currentFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME", filename);
                loader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and for a name never
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps == null ? null : cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored; ConcurrentHashMap rejects
     * null keys and values, so these checks keep put and remove from throwing.
     */
    public static void registerCache(String filename, AudioCacheMap uc) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (uc != null) {
                    cacheMaps.put(filename, uc);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public final String getCacheDirectory() {
        // Each of these getters returns "" once onDestroy has cleared cacheMap, instead of
        // delegating.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final String getFileName(String place) {
        return cacheMap != null ? cacheMap.getFileName(place) : "";
    }

    public final String getFilePath(String place) {
        return cacheMap != null ? cacheMap.getFilePath(place) : "";
    }

    /**
     * A stored file's path: "" for a null or empty name, an absolute path as it is, and a bare name
     * in the cache directory.
     */
    public final String getCacheFilePath(String nameOrPath) {
        if (nameOrPath == null || nameOrPath.length() == 0) {
            return "";
        }
        // Example: "a.mp3" with cache directory "/d/cache" gives "/d/cache/a.mp3", while
        // "/x/a.mp3" comes back unchanged. With no map the directory is "", and the bare name is
        // returned as it is.
        return new File(nameOrPath).isAbsolute() ? nameOrPath : new File(getCacheDirectory(), nameOrPath).getPath();
    }

    public final boolean isFileCached(String place) {
        return cacheMap != null && cacheMap.isFileCached(place);
    }

    public final boolean isDownloaded(String place) {
        return cacheMap != null && cacheMap.isDownloaded(place);
    }

    public final CacheItem getItem(String place) {
        // With no map, an empty CacheItem is returned instead of null, so callers need no null
        // check.
        return cacheMap != null ? cacheMap.getItem(place) : CacheItem.empty();
    }

    /**
     * The item must be cached; no network is needed. Returns true for any such item,
     * even when the path is empty or the deletion is still running. If the file is already gone,
     * the item is unlocked and reset to READY immediately.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && cacheMap.isFileCached(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                // An existing file is deleted off the calling thread by FileDeleteTask, and the
                // listener reports later; the item keeps its state until then.
                if (new File(filePath).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean deleteSuccessful) {
                            if (deleteSuccessful) {
                                cacheMap.setLocked(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                // On failure the item stays locked in its current state, and only
                                // an ERROR broadcast with the path is sent.
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // No DELETED broadcast is sent on this path.
                    cacheMap.setLocked(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean queueDownload(String remoteUri) {
        // A plain queued download: no overwrite, no autoplay and no PendingIntent, so it follows
        // the cache shortcut in download when the file already exists.
        return download(remoteUri, false, false, null);
    }

    final boolean isPending(String fromUri) {
        // False for a null URI and whenever no download is pending, since the set is then null.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending, is already cached with an existing file, or a
     * download was started. Returns false when there is no map, the URI is null or empty, or the
     * device is offline. Every download started increments foregroundCount.
     */
    @SuppressWarnings("WeakerAccess")
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the map, so a repeated request for an in-flight URI returns true without
        // a second start or a second foreground count.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is reported as
            // ALREADY_IN_CACHE and marked READY instead of being fetched again; with autoplay it
            // plays at once.
            if (!overwrite) {
                if (cacheMap.isFileCached(fromUri)) {
                    String savePath = cacheMap.getFilePath(fromUri);
                    File localFile = new File(savePath);
                    if (localFile.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, savePath);
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                        return true;
                    }
                }
            }
            // When offline, nothing changes and the method falls through to false; the item keeps
            // its previous status.
            if (NetworkUtils.isOnline()) {
                // QUEUED goes through the map, which stamps lastChangeTime and broadcasts
                // STATUS_CHANGE through broadcastListener.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Ensures the cache directory exists; a false result, for example when it already
                // exists, is ignored.
                new File(cacheMap.getDirectory()).mkdirs();

                // The temporary path is stored as the item's path first, so TO_PATH, read back
                // from the map, is where the downloader writes.
                String savePath = cacheMap.getTempPath(fromUri);
                cacheMap.setFilePath(fromUri, savePath);
                Intent fileDownloader = new Intent(this, FileDownloader.class);
                fileDownloader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", fromUri);
                fileDownloader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                fileDownloader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.ACCEPT_HEADER", "audio/*");
                fileDownloader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", autoplay);
                // Tags the job with the file that is current when it starts.
                // FileDownloaderReceiver compares this tag with currentFileName when results
                // arrive, to decide between updating this map and handing off to
                // AudioCacheUpdater.
                fileDownloader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileDownloader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                fileDownloader.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileDownloader.putStringArrayListExtra("com.bravenix.degung.terbaik.terlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The count and the foreground notification are set up before the downloader
                // starts, with empty content text that PROGRESS results later fill in.
                startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
                startService(fileDownloader);
                // Added after the start; the DOWNLOADING result adds the same URI again, which the
                // set absorbs.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final void setLocked(String place, boolean locked) {
        // The four setters below do nothing once onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setLocked(place, locked);
        }
    }

    public final void setStatus(String place, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(place, state);
        }
    }

    public final void setStatusWithProgress(String place, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatusWithProgress(place, progress, state);
        }
    }

    public final void setDownloadProgress(String place, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(place, progress);
        }
    }

    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState cacheStatus = cacheMap.getStatus(fromUri);
            // Only QUEUED and DOWNLOADING items can be cancelled. The status is not touched here;
            // it becomes CANCELLED when FileDownloaderReceiver handles the CANCELLED result.
            if (cacheStatus == CacheItem.CacheState.QUEUED || cacheStatus == CacheItem.CacheState.DOWNLOADING) {

                Intent cancelIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name lets the cancel result be matched the same way as the
                // download it ends.
                cancelIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    final void broadcastLoaded(String filename) {
        // Each broadcast below uses CATEGORY_DEFAULT and the local manager, so only receivers in
        // this process that list that category see it.
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; this variant carries a message and the item
     * key.
     */
    final void broadcastErrorMessage(final String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSavedTime = savingStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // The deferred load starts only after savingFileName is cleared, so no
                        // save is in flight when it begins.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.PATH");
                    // broadcastDownloaded and/or autoplay
                    boolean autoplay = intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);
                    // Autoplay fires before the DOWNLOADED broadcast, as it does in
                    // FileDownloaderReceiver.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only downloads this instance still counts as pending lower foregroundCount;
                    // the same steps as releasePendingDownload are inlined so that DOWNLOADED is
                    // broadcast between the removal and the count change.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR release only pending URIs, so the count is not lowered
                    // for a download this instance never counted; no status is set and nothing is
                    // broadcast here.
                    if(isPending(key)) {
                        releasePendingDownload(key);
                    }
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        releasePendingDownload(key);
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED merge result adopts the loaded map; a plain result for the current file
            // merges the current map into the loaded one; a result for another file only ends the
            // loading state.
            String action = intent.getAction();
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge never applies to the current file, because mergeAndDelete does
                        // not start one for it.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            // Looks up the map registered under the loaded name; if there is none,
                            // the result is dropped and loadingFileName is left as it is.
                            AudioCacheMap load = AudioCacheService.getCache(filename);
                            if (load != null) {
                                if (load != null) {
                                    load.deleteCallback = deleteCallback;
                                    load.statusListener = broadcastListener;
                                    // The current map's items go into the loaded map, which then
                                    // becomes current and is registered under currentFileName, so
                                    // the current name now points to the combined map.
                                    if (load != cacheMap && cacheMap != null) {
                                        load.mergeFrom(cacheMap);
                                    }
                                    cacheMap = load;
                                    AudioCacheService.registerCache(currentFileName, cacheMap);
                                }
                                // The merged file, resolved in the app's private files directory,
                                // is deleted in the background, and the result is not checked. The
                                // name is then marked not found and its registry entry removed, so
                                // mergeAndDelete will not merge it again.
                                File fileToDelete = getFileStreamPath(filename);
                                String filePath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onDeleteResult(boolean deleteSuccessful) {
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping the change makes the next saveIfChanged write the
                                // combined map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // By now the loaded map is the one registered under this name, so
                        // setCurrentFile adopts it and merges into it items added to the current
                        // map while the load ran. Example: an item queued during the load survives
                        // in the loaded map.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // The merge is not stamped by the map, so it is stamped here to make the
                        // next saveIfChanged persist the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // The loaded map stays in the registry, so a later selectFile of this name
                        // adopts it through getCache without loading again.
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
                // Only the load tracked in loadingFileName reports CANCELLED; stale results are
                // dropped.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file just marks the name, so mergeAndDelete skips it from
                // then on.
                if (merge) {
                    // no need to broadcast here - just mark as not found.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.extra.MERGE_AND_DELETE", false);
                // A failed merge is ignored without marking the name, so mergeAndDelete may try it
                // again later.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every result is tagged with the cache file that was current when its download
            // started; isCurrent is false once the user has switched files.
            String currentName = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = currentName != null && currentName.equals(currentFileName);
            if ("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Handled when the job belongs to the current file or the current map holds
                    // the URI as downloaded. This result only adds to pendingDownloads and does
                    // not raise foregroundCount.
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH", toPath);
                       localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH");
                        // The item is locked as it becomes DOWNLOADED; deleteItem is what unlocks
                        // it and resets it to READY.
                        cacheMap.setLocked(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads, since isPending would
                        // return false after the removal; only counted downloads then lower
                        // foregroundCount.
                        boolean changed = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (changed) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Independently of the branch above, a result for a file that is no longer
                    // current goes to AudioCacheUpdater with all original extras plus the file
                    // name, key and path, so that file's stored cache records the download.
                    if (!isCurrent) {
                        String destinationPath = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH");
                        if (currentName != null && currentName.length() > 0 && fromUri != null && fromUri.length() > 0 && destinationPath != null && destinationPath.length() > 0) {
                            // update the cache file that is not the current one
                            Intent updater = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", currentName);
                            updater.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.KEY", fromUri);
                            updater.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PATH", destinationPath);

                           // Started as a foreground service on Android O and later; its outcome
                           // returns to AudioCacheUpdaterReceiver.
                           ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        long bytesReceived = intent.getLongExtra("com.bravenix.degung.terbaik.terlengkap.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.bravenix.degung.terbaik.terlengkap.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.TO_PATH");
                        // The file name is the part after the last '/' or, failing that, the last
                        // '\\'. Example: "/d/cache/a.mp3" gives "a.mp3"; a path with neither
                        // separator is shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = toPath.substring(pos + 1);
                            }
                        }

                        // The shared builder is changed in place, so this text and progress stay
                        // on the notification until the next update.
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)bytesReceived, false)
                            .build();
                        // Uses the foreground notification's id, so it updates that notification
                        // instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Handled like DOWNLOADED: mark CANCELLED, drop the URI from the pending set,
                    // and lower the count only for a counted download. When the current map does
                    // not own the URI but it is still pending, it is only released, with no status
                    // change.
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean changed = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (changed) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else if (isPending(fromUri)) {
                        releasePendingDownload(fromUri);
                    }
                }
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Handled like CANCELLED with status ERROR; a non-empty message is broadcast
                    // with the URI, and otherwise the generic broadcastError is sent.
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE", error);
                            broadcast.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        boolean changed = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (changed) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else if (isPending(fromUri)) {
                        releasePendingDownload(fromUri);
                    }
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // A single builder is made on first use and reused by every download. Its channel id
        // matches the one created in onCreate, it is ongoing, and it alerts only once, so progress
        // updates do not alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
