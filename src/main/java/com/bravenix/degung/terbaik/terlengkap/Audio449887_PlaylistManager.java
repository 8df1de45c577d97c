/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each status change goes through
 * setStatus, which keeps the status in a field and in private shared preferences, so the static
 * helpers can read the current phase from any Context without a service instance. The playlist
 * produced by a load or expand is kept in a static field that a later EXPAND or SAVE intent works
 * from, so EXPAND needs a successful LOAD or setLoadedPlaylist first. CANCEL intents are caught in
 * onStartCommand on the main thread, where they set a flag and cancel the running loader and
 * expander.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio449887_PlaylistManager
        extends IntentService {
    /**
     * Shared by all instances in the process and kept after the service stops; it is replaced only
     * by a successful load or expand, or by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Assigned on the worker thread but cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so it holds for the rest of
     * this service instance; LOAD checks it after loading and EXPAND before expanding.
     */
    private volatile boolean cancelled;

    public Audio449887_PlaylistManager() {
        super("Audio449887_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the stored status keeps the previous value
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent for startService; its max age of 0 turns off the staleness check in
     * loadPlaylist, while a LOAD intent without this extra gets a one-day default of 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.action.LOAD", null, context, Audio449887_PlaylistManager.class);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the file, checks its age, reads it and notifies AudioService, returning null on any
     * failure with the reason left in status. If the loader is cancelled or reports failure after
     * open, it returns null without changing status, so such a load stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        PlaylistStatus failure;
        try {
            // Taken before open, so age is measured from the start of the call.
            long now = System.currentTimeMillis();
            loader.open(this, fileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with maxAge 86400000 and a file timestamp 90000000 ms before now, age
                // is 90000000, above the limit, so the result is STALE.
                long age = now - loader.timestamp;
                // A positive max age rejects files older than it or dated in the future
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent publishes the playlist in
                // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        }
        catch (FileNotFoundException e) {
            // NOT_FOUND lets receivers of PLAYLIST_NOT_LOADED tell a missing file from a read
            // error, which is the only case that logs a stack trace.
            failure = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failure);
        return null;
    }

    /**
     * Reads the status last written by setStatus in any instance; a missing key gives UNKNOWN, and
     * the stored text must be a PlaylistStatus constant name, since valueOf throws on anything
     * else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            result = sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
        }
        return result;
    }

    /**
     * True for a stored LOADING or EXPANDING, read from preferences rather than the in-memory
     * field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loading;
        PlaylistStatus loadingStatus;
        loadingStatus = PlaylistStatus.LOADING;
        PlaylistStatus localStatus = readStatus(contextWrapper);
        if (localStatus == loadingStatus) {
            loading = true;
        } else {
            loading = localStatus == PlaylistStatus.EXPANDING;
        }
        return loading;
    }

    /**
     * Prefix shared by the action and broadcast names; the extra keys use a different prefix
     * without the Audio449887 part.
     */
    public static String getActionPrefix() {
        return "com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.";
    }

    /**
     * EXPANDING also counts as saving, so during an expand both isLoadingOrExpanding and
     * isSavingOrExpanding return true.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean saving;
        PlaylistStatus savingStatus = PlaylistStatus.SAVING;
        PlaylistStatus localStatus = readStatus(contextWrapper);
        if (localStatus == savingStatus) {
            saving = true;
        } else {
            boolean expanding;
            expanding = localStatus == PlaylistStatus.EXPANDING ? true : false;
            saving = expanding;
        }
        return saving;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips writing and goes straight to ERROR_SAVING; on
     * success SAVED is stored and PLAYLIST_SAVED is broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
            try {
                this.loader.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Every status change is persisted so the static readers see it; broadcastError reads status,
     * so it must be set before any error broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        // commit writes before returning, so the stored status is in place before the next step or
        // broadcast.
        editor.commit();
    }

    /**
     * Each optional extra is added only when non-null; the status extra carries the failure kind,
     * e.g. ERROR_SAVING or CANCELLED_EXPANDING.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio449887_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING, so a save in progress
        // is not cut off; a pending or running expander is cancelled regardless.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action on the worker thread; each LOAD, EXPAND or SAVE branch sends one
     * outcome broadcast, except that a successful expand with saving sends a second one from
     * savePlaylist.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day maximum age; createLoadIntent passes 0 instead.
            long maxAge = intent.getLongExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAge);
                // Cancellation is checked after loading and overrides the result, so a playlist
                // read before the cancel arrived is dropped and CANCELLED_LOADING reported.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers can fetch it through
                    // getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                // failed without an exception.
                notLoadedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
        }
        if ("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only on a playlist already held from LOAD, an earlier EXPAND or
            // setLoadedPlaylist.
            Playlist source = loadedPlaylist;
            if (source == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each id names a string array resource; the four arrays are passed to expand in this
            // order.
            int filesResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME");
            // Only an explicitly empty name turns saving off; a null name still lets the flag
            // through, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            // The flag is tested once before the work; a cancel arriving during expansion is
            // caught through expander.isCancelled below.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, source.id);
                return;
            } else {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        // The expander takes the folder and the expand, shuffle and repeat modes
                        // from the source, so the expanded playlist keeps them.
                        currentExpander.folder = source.folder;
                        currentExpander.expandMode = source.expandMode;
                        currentExpander.shuffleMode = source.shuffleMode;
                        currentExpander.repeatMode = source.repeatMode;
                        expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, and loadedPlaylist is replaced by the
                // expanded one before PLAYLIST_EXPANDED is sent.
                AudioService.onPlaylistExpanded(source);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = expanded;
                expandedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    // Saving runs on the same worker thread after the broadcast, so PLAYLIST_SAVED
                    // or ERROR follows PLAYLIST_EXPANDED.
                    this.savePlaylist(expanded, fileName);
                    return;
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        }
        if ("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again and saves whatever loadedPlaylist holds at this
            // moment; if that is null, it reports ERROR_SAVING.
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * Runs on the main thread as the intent arrives, so a CANCEL takes effect while a job is still
     * running on the worker thread instead of waiting behind it in the queue; the intent is still
     * passed to super and queued.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy, which applies its own cancellation rules to the loader
            // and expander.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
