/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers start it with ACTION_LOAD, ACTION_EXPAND,
 * ACTION_SAVE or ACTION_CANCEL intents; onHandleIntent dispatches on the action, loadPlaylist and
 * savePlaylist do the file work through Playlist.PlaylistLoader, and expansion goes through
 * Playlist.PlaylistExpander. Every status change goes through setStatus, which also writes it to
 * private SharedPreferences so the static readStatus helpers can query progress from any context.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE
 * requests take as input. Cancellation arrives through onStartCommand on the main thread and sets
 * volatile state that the worker thread checks between steps.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio449889_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager" + ".extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
     * and reach into whichever one the worker thread is using in order to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so once it is set, later
     * loads and expands handled by this instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory status copied into EXTRA_STATUS by broadcastError and broadcastPlaylistNotLoaded;
     * the static helpers see only the copy stored in SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives the service instance; it is set by the loaded and expanded broadcasts
     * and by setCurrentPlaylist, and read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that loads the playlist from the given file regardless
     * of the file's age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio449889_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this
        // extra gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio449889_PlaylistManager() {
        super("Audio449889_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException during the write sets ERROR_SAVING and broadcasts an error
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field rather than a local so onDestroy can see the write in progress;
        // onDestroy leaves it running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException eio) {
            eio.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Opens the file, rejects it if the loader was cancelled or failed or if its timestamp is too
     * old, and otherwise reads it and sets FRESH; each failure sets its own status and returns
     * null, and the caller picks the broadcast from that null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before open, so the age is measured from the start of the call rather than
            // from after the file is opened.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long age = now - loader.timestamp;

            // The age check applies only when maxAge is positive: with one day (86400000) and a
            // file stamped two days earlier, age is 172800000 and the result is STALE; a timestamp
            // later than now gives a negative age and is also STALE.
            if (maxAge > 0 &&
                    (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation, so it is told even of a load whose broadcast is then replaced by a
            // cancelled error.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException efnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException eio) {
            eio.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return playlist;
    }

    /**
     * Updates the field and persists the same value, so later broadcasts and readStatus agree;
     * callers set the status before broadcasting an error because broadcastError copies it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager",
                MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putString(key, value.name());
        // commit writes synchronously, which blocks only the worker thread, since every caller of
        // setStatus runs inside onHandleIntent.
        prefsEditor.commit();
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field of a running instance, and falls back to
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager",
                Context.MODE_PRIVATE);
        return (prefs != null && prefs.contains("STATUS")) ?
                PlaylistStatus.valueOf(prefs.getString("STATUS", status.name())) : status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a CANCEL takes effect at once instead of
        // waiting behind the request the worker is handling; super still queues the intent, and
        // onHandleIntent later ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is cancelled when the service is destroyed, except
        // while the status is SAVING, so a save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the service intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            Playlist playlist = null;

            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading, so a playlist that loaded successfully is
            // still discarded and reported as CANCELLED_LOADING if a CANCEL arrived meanwhile.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                // A null result means loadPlaylist already set NOT_FOUND, STALE or ERROR_LOADING,
                // and the not-loaded broadcast carries that status in EXTRA_STATUS.
                broadcastPlaylistNotLoaded(null, filename);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND uses the current playlist as its source; if none is set, it fails at once
            // with ERROR_EXPANDING.
            Playlist sourcePlaylist = currentPlaylist;
            String playlistId = null;
            int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
            String savedPlaylistFilename = null;
            boolean shouldSavePlaylist = false;

            Playlist playlist = null;

            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expanding needs the flag and a non-empty name; a null name passes this
            // test and is then turned away by savePlaylist with ERROR_SAVING.
            shouldSavePlaylist = !"".equals(savedPlaylistFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander copies folder and the expand, shuffle and repeat modes from
                        // the source, so the built playlist keeps them.
                        expander.folder = sourcePlaylist.folder;
                        expander.expandMode = sourcePlaylist.expandMode;
                        expander.shuffleMode = sourcePlaylist.shuffleMode;
                        expander.repeatMode = sourcePlaylist.repeatMode;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // expander.cancel() from onStartCommand may stop expansion partway, so in that case
            // the result is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, while the broadcast below replaces
                // currentPlaylist with the expanded one; the save then writes the expanded
                // playlist.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                broadcastPlaylistExpanded(playlist);
                if (shouldSavePlaylist) {
                    savePlaylist(playlist, savedPlaylistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever currentPlaylist holds when the request is handled, not when it
            // was sent.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        // CANCEL was already acted on in onStartCommand, so its queued copy has nothing left to
        // do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * Besides broadcasting, makes the loaded playlist the current one, which is how a LOAD feeds
     * later EXPAND and SAVE requests.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status that loadPlaylist left, so receivers can tell a missing file from a stale
     * or unreadable one.
     */
    private void broadcastPlaylistNotLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
