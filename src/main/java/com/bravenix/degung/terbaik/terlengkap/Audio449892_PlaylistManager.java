/*
 * Runs playlist work on the IntentService's single worker thread. onHandleIntent dispatches load,
 * expand and save actions, and each one records a PlaylistStatus both in the status field and in
 * shared preferences, then sends a local broadcast with the outcome. Loading reads a file through
 * a PlaylistLoader and can reject it as stale. Expanding builds a new playlist from the current
 * one plus four string-array resources, and saving writes the current playlist to a file. The
 * static currentPlaylist links these steps: a successful load or expansion stores its result
 * there, and expand and save read from it. Cancel intents are intercepted in onStartCommand on the
 * main thread, so they can flag and stop a loader or expander while another action is running.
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

/**
* An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}
* instances. The current state is kept in the shared preferences and reported through
* local broadcasts.
*/
public class Audio449892_PlaylistManager extends IntentService {
    // actions
    private static final String ACTION_PREFIX	= "com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.";
    /**
     * Each action string selects one branch in onHandleIntent; all share ACTION_PREFIX, which
     * getActionPrefix exposes.
     */
    private static final String ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE		= ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand before queueing; when it reaches onHandleIntent it does nothing.
     */
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    // shared preferences holding the status
    private static final String PREFS_NAME      = "com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager";

    // extras
    private static final String EXTRA_PREFIX            = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.";
    // extras: file, status and the arrays needed to expand a playlist
    private static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
    /**
     * Milliseconds; loadPlaylist checks staleness only when this is greater than zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus constant name, taken from the status field when the broadcast is
     * built.
     */
    private static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Resource ids of string arrays passed to Resources.getStringArray; an absent extra reads as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    // broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // broadcasts: playlist creation
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent with the status name and filename when loading returned no playlist without being
     * cancelled.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Carries the current status name, plus the filename and playlist id when they are non-null.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // set cancelled to true to stop loading/expanding
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a stopped service instance within the same process; it is the source
     * for both expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio449892_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Audio449892_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check; without this extra
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio449892_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on open failure, cancellation, staleness or an exception. After a failed or
     * cancelled open it returns without changing the status, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result=null;
        loader = new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // get the timestamp before checking the file below
                long timestamp = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }
                // Example: taken at 1,000,000 with a file timestamp of 900,000, the age is 100,000
                // ms, which passes a one-day limit of 86,400,000. A negative age means the file's
                // time is later than now and is also treated as stale.
                long fileAge = timestamp - loader.timestamp;
                if (maxAge > 0 && ( fileAge < 0 || fileAge > maxAge ) ) {
                    // file is stale
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // The file is read only after the open, cancel and age checks have passed.
                result = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // hand the loaded playlist to AudioService
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfe) {
                // The result stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted value rather than the field, so it can be called from any component with
     * a context. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            String stat = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stat);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE actions use as their source.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING. A successful write returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null&&! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // this code will only run if an Exception occurs or another error occurs
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast includes the filename only when it is non-null.
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and then the preference, so the in-service value and the value
     * seen by the static getters match once this returns.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        writeStatusPref("STATUS", stat);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(key, stat.name());
                // commit writes synchronously on the calling thread, which here is the worker
                // thread, so the stored status is current before the next broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Status comes from the preference, so it reflects the last status written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == Audio449892_PlaylistManager.getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio449892_PlaylistManager.getStatus(context);
        return status==PlaylistStatus.LOADING
                || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio449892_PlaylistManager.getStatus(context);
        return status==PlaylistStatus.SAVING
                || status==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this instance.
        this.localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is not cancelled
        if (status!= PlaylistStatus.SAVING) {
            // if currently loading then cancel the loader
            if (loader!=null && (loader.isReading() || loader.isWriting())) {
                // Sets the state field directly; after loadPlaylist returns, onHandleIntent checks
                // isCancelled and reports CANCELLED_LOADING.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // cancel the expander if it exists and is pending or running
        if (expander!=null&&
                ( expander.isPending() || expander.isRunning() )
                ) {
            // cancel() here also makes expander.isCancelled() true, which onHandleIntent checks
            // after expand returns.
            expander.cancel();
        }
        // IntentService.onDestroy quits the worker looper, so intents still queued are dropped.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read, so pollers of isLoadingOrExpanding see LOADING
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename!=null&&! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Success or not-loaded is reported only if neither the service flag, the
                    // loader nor a leftover expander shows cancellation; otherwise
                    // CANCELLED_LOADING is reported.
                    if (!cancelled && ( loader==null || ( loader!=null && !loader.isCancelled() ) )
                            && ( expander==null || ( expander!=null && !expander.isCancelled() ) ) ) {
                        if (playlist!=null) {
                            // broadcast that the playlist was loaded
                            if (playlist!=null) {
                                Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only when a load actually produced a
                                // playlist.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(loaded);
                            }
                            return;
                        }
                        // The status explains why no playlist came back, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING if the open failed or was
                        // cancelled.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoaded);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached for a null or empty filename extra.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = "";
                Playlist expandedPlaylist=null;
                if (sourcePlaylist!=null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test because "".equals(null) is false, so a save
                    // can be requested with a null filename; savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // costs no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist!=null) {
                        Resources res = getResources();
                        if (res!=null) {
                            // Stored in the field before expand runs, so onDestroy and
                            // onStartCommand can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander!=null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // copy properties from the source playlist to the playlist
                                // the expander will give back
                                expander.folder = sourcePlaylist.folder;
                                expander.expandMode = sourcePlaylist.expandMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                // The four arrays are read by index position. build() produces the
                                // playlist that replaces the current one below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation during expand is detected only after expand returns; a
                    // cancelled result is discarded.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (expandedPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist here, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist!=null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later SAVE actions now write the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expanded);
                        }
                        if (saveAfterExpanding) {
                            // The status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, so the EXPANDED broadcast always comes before the save
                            // outcome.
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    // Reached when getResources returned null or the expander produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                // No playlist has been loaded or set, so there is nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here first makes
                // isSavingOrExpanding true from the start of the branch.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            // Cancel requests take effect in onStartCommand, which runs before this queue.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so it can cancel the loader or expander
        // of the action currently running on the worker thread.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader!=null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            // stopSelf() without a start id ends the service even when intents are still queued.
            stopSelf();
        }
        // The cancel intent is still queued; if it is handled, onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
