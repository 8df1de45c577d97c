/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and shares the current playlist between them through a static field. A load reads a file through
 * a PlaylistLoader, checks its age and stores the result. An expand builds a new playlist from
 * four string-array resources plus the stored playlist's folder and modes, replaces the stored
 * playlist, and can then save it. A save writes the stored playlist. Each step records its
 * progress in a field and in private shared preferences, so the static status helpers work without
 * a service instance. Cancel requests act in onStartCommand by flagging the running loader or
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

/**
 * Loads, expands and saves a playlist in the background and reports the results via local broadcasts.
 */
public class Audio449894_PlaylistManager extends IntentService {
    /**
     * Prefix for the action names, the broadcast names and the preferences file; the extra keys
     * use EXTRA_PREFIX instead, which does not include this prefix, so receivers must use these
     * exact constants.
     */
    private static final String PACKAGE_NAME = "com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".action.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";
    private static final String EXTRA_PREFIX = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILE_PATH = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Status is kept in this preferences file so that it outlives the service instance and can be
     * read by getStatus from any ContextWrapper.
     */
    private static final String SP_FILE = PACKAGE_NAME;
    private static final String STATUS_SP_KEY = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Age limit for a load intent that carries no max-age extra; createLoadIntent always puts 0,
     * so this default only applies to load intents built some other way.
     */
    private static final long MILLISECS_A_DAY = 86400000L;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * flag them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request on the main thread and checked by the load and expand branches on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it survives the service being destroyed between requests; a load sets it, an
     * expand reads it and replaces it, and a save writes it out.
     */
    private static Playlist loadedPlaylist;

    public Audio449894_PlaylistManager() {
        super("Audio449894_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit; the
     * caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio449894_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_PATH, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file opens and is fresh enough. On a stale file, a missing file or
     * an IO error the status is set to match; if the loader reports cancelled or failed without
     * throwing, the status is left at whatever the caller set, LOADING in onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The clock is read before open, so the time spent opening the file is not added
                // to the age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillisec = currentTimeMillis - playlistStore.timestamp;
                    // An age limit of 0 or less means no limit. Otherwise the age must lie in
                    // 0..max. For example, with max 86400000 and a timestamp two days back, the
                    // age is 172800000, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age and also counts as STALE.
                    if (maxAgeMillisec <= 0 || (ageMillisec >= 0 && ageMillisec <= maxAgeMillisec)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notifies AudioService before onHandleIntent stores the playlist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast and no write. Otherwise the status goes SAVING, then SAVED with a saved broadcast,
     * or ERROR_SAVING if the write throws. The new loader replaces playlistStore, so a later
     * cancel in onStartCommand is aimed at this writer.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Reads the persisted status, so it reflects the last step of any instance of the service;
     * returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_SP_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_SP_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True while a load or an expand is in progress, based on the persisted status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is in progress, based on the persisted status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field and the preferences entry in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus(STATUS_SP_KEY, status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filePath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name so receivers can tell which failure or cancel occurred; the
     * path and id are added only when given, so expand errors carry an id and load and save errors
     * carry a path.
     */
    private void broadcastError(final String filePath, final String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) intent.putExtra(EXTRA_FILE_PATH, filePath);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be created before any request is handled, because every broadcast method sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
     * that onHandleIntent is already running. The cancel intent is still passed to super, so it is
     * also queued and later reaches the empty CANCEL branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A reading or writing loader is cancelled unless the status is SAVING, so a save in
        // progress is left alone.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILE_PATH);
                // Defaults to one day when the extra is missing.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        Audio449894_PlaylistManager.MILLISECS_A_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a playlist that was read
                    // is discarded and CANCELLED_LOADING is reported through an error broadcast
                    // instead.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers can fetch it with
                            // getLoadedPlaylist.
                            loadedPlaylist = loaded;
                            intentBroadcast.putExtra(EXTRA_FILE_PATH, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcaster.sendBroadcast(intentBroadcast);
                        }

                        return;
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader stopped without throwing.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                        intentBroadcast.putExtra(EXTRA_FILE_PATH, filename);
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once into a local, so the expansion uses one playlist even if
                // setLoadedPlaylist runs meanwhile.
                Playlist source = loadedPlaylist;
                String playlistId = null;

                if (source != null) {
                    playlistId = source.id;

                    Playlist expanded = null;
                    // A missing extra gives id 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILE_PATH);
                    // Only an empty string turns saving off here; a null filename with the flag
                    // set gives true, and savePlaylist then rejects it with ERROR_SAVING after the
                    // expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes id and name from the source and then copies the
                            // folder and the three modes before expand and build produce the new
                            // playlist.
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.folder = source.folder;
                                playlistExpander.expandMode = source.expandMode;
                                playlistExpander.shuffleMode = source.shuffleMode;
                                playlistExpander.repeatMode = source.repeatMode;
                                expanded = playlistExpander
                                        .expand(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a playlist that was built is
                    // dropped if the expander was cancelled during expand.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, and does so before
                        // loadedPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);

                        if (expanded != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one, so a following save
                            // request writes the expanded version.
                            loadedPlaylist = expanded;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, (expanded.id));
                            broadcaster.sendBroadcast(intentBroadcast);
                        }

                        // The save moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, after the expanded broadcast has already gone out.
                        if (saveAfterExpanding) savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no loaded playlist or a missing filename it
                // ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILE_PATH);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
