/*
 * Loads, expands and saves a playlist on the service's worker thread, and reports each outcome by
 * local broadcast. Progress is kept as a PlaylistStatus in a field and also in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. Load
 * reads a file through a Playlist.PlaylistLoader and can reject it by age. Expand builds a fuller
 * playlist from the current one plus four string-array resources, and save writes the current
 * playlist out. The loaded or expanded result lives in a static field shared with callers. Cancel
 * requests arrive in onStartCommand on the main thread and set volatile state that the worker
 * checks after each long step.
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

public class Audio449884_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, which
     * mark the active load or save as cancelled.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance. Load and expand replace it, save writes it,
     * and other classes read or install it through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ACTION_CANCEL sets this, and nothing shown clears it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * SharedPreferences file where setStatus records the status name under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * ACTION_CANCEL is acted on in onStartCommand, and onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio449884_PlaylistManager() {
        super("Audio449884_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. Without this
     * extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio449884_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader reports
     * cancelled or failed after open. The failure reason is left in status for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Stored in the field before open, so a cancel from the main thread can reach this loader
        // while it reads.
        fileHandler = loader;
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before open, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            fileHandler.open(this, filename);
            // open can finish with the loader cancelled or failed instead of throwing, so both are
            // checked before trusting the timestamp.
            if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: timestamp one hour old with maxAge 86400000 gives diff 3600000, which is
            // accepted. A future timestamp gives a negative diff and counts as STALE unless maxAge
            // is 0 or less.
            long diff = now - fileHandler.timestamp;
            if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                Playlist result = fileHandler.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent decides which broadcast to
                // send.
                AudioService.onPlaylistLoaded(result);
                return result;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            // Kept separate from ERROR_LOADING so PLAYLIST_NOT_LOADED receivers can tell a missing
            // file from a bad one.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    public static String getActionPrefix() {
        return "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.";
    }

    /**
     * Reads the persisted value, not the live field, so any component with a Context sees the last
     * status written by any instance. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the persisted status is LOADING or EXPANDING. This holds even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Installs the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
        // and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is stored, so onDestroy sees SAVING and leaves this
        // write alone.
        setStatus(PlaylistStatus.SAVING);
        fileHandler = new Playlist.PlaylistLoader(playlist);
        if (fileHandler == null) {
            return;
        }
        try {
            fileHandler.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast carries only the filename, not the playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step and
                // readStatus sees it at once.
                editor.commit();
            }
        }
    }

    /**
     * Updates the field and the prefs together. broadcastError reads the field, so setStatus must
     * come before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    /**
     * EXTRA_STATUS takes the status set just before this call. The filename and id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled, except while SAVING, so a save is left
        // to finish.
        if (!(status == PlaylistStatus.SAVING || fileHandler == null)) {
            if (fileHandler.isReading() || fileHandler.isWriting()) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled only when it is pending or running.
        if (!(expander == null || (!expander.isPending() && !expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent inputIntent) {
        Playlist playlist;
        String id;
        Resources resources;
        if (inputIntent != null) {
            String action = inputIntent.getAction();
            Playlist cached = null;
            String query;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                query = inputIntent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day in milliseconds.
                long maxAge = inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (query == null || "".equals(query)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(query, null);
                    return;
                }
                // loadPlaylist leaves NOT_FOUND, STALE, ERROR_LOADING or FRESH in status for the
                // branches below.
                cached = loadPlaylist(query, maxAge);
                // A cancellation reports CANCELLED_LOADING, even when a playlist was read.
                if (cancelled || ((fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(query, null);
                } else if (cached != null) {
                    if (cached != null) {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, and before the broadcast,
                        // so receivers that call getCurrentPlaylist get the new playlist.
                        currentPlaylist = cached;
                        intent.putExtra(EXTRA_FILENAME, query);
                        intent.putExtra(EXTRA_PLAYLIST_ID, cached.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    intent.putExtra(EXTRA_STATUS, this.status.name());
                    intent.putExtra(EXTRA_FILENAME, query);
                    broadcastManager.sendBroadcast(intent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared currentPlaylist. Without one, the code falls
                // through to ERROR_EXPANDING with no id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    id = playlist.id;
                    // Each id defaults to 0 when missing, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = inputIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = inputIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = inputIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = inputIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = inputIntent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A null filename still passes,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && inputIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a cancel can reach it. The
                            // folder and the expand, shuffle and repeat modes are copied from the
                            // current playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            Playlist.PlaylistExpander expander = this.expander;
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = playlist.folder;
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                cached = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion is dropped even if build produced a playlist, and
                    // currentPlaylist is left unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (cached != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion, and
                        // currentPlaylist is replaced by the expanded one just after.
                        AudioService.onPlaylistExpanded(playlist);
                        if (cached != null) {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = cached;
                            intent.putExtra(EXTRA_PLAYLIST_ID, cached.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(cached, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, inputIntent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
