/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in shared preferences, so the static helpers at the bottom can query progress without a
 * service reference. The static loadedPlaylist links the three paths: a load fills it, an expand
 * reads it as its source and then replaces it, and a save writes it out. Cancel requests are
 * handled in onStartCommand on the main thread, which is why loader, expander, status and
 * cancelled are volatile.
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

public class Audio449888_PlaylistManager extends IntentService {

    /**
     * Serves as the start of every action and broadcast name, and also as the shared preferences
     * file name.
     */
    private static final String ACTION_PREFIX = "com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager";
    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    public static final String EXTRA_FILENAME = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Builds an explicit intent for this service. A max age of 0 makes loadPlaylist accept a
     * playlist of any age, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio449888_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * The trailing dot makes this the common start of every ACTION_ and BROADCAST_ constant above.
     */
    public static String getActionPrefix() {
	return ACTION_PREFIX + ".";
    }

    /**
     * Written on the worker thread through setStatus and read by onDestroy and by the broadcast
     * senders.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and other components can read it
     * through getLoadedPlaylist.
     */
    static void setLoadedPlaylist(Playlist set) {Audio449888_PlaylistManager.loadedPlaylist = set;}
    private static Playlist loadedPlaylist;
    /**
     * Replaced on each load or save and each expand. The main thread reads these to cancel work
     * that is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Load a playlist from the given file, unless it is older than the given age.
     * @return  The loaded playlist, or null if it is stale, could not be read or loading was stopped
     */
    private Playlist loadPlaylist(String filename, long validTimeMillis) {
	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    try {
	    	// The age is measured from before the file is opened, so time spent opening does not
	    	// count.
	    	long now = System.currentTimeMillis();
	    	loader.open(this, filename);
	    	if (!loader.isCancelled() && !loader.hasFailed()) {
	    	    // A non-positive valid time accepts a playlist of any age
	    	    long playlistTime = now - loader.timestamp;
	    	    // For example, with validTimeMillis 86400000 and a file written two days ago,
	    	    // playlistTime is 172800000, so the result is STALE and null. A timestamp in the
	    	    // future gives a negative age, which is also stale.
	    	    if (validTimeMillis > 0 && (playlistTime < 0 || playlistTime > validTimeMillis)) {
	    	    	setStatus(PlaylistStatus.STALE);
	    	    	return null;
	    	    }
	    	    playlist = loader.read(this);
	    	    setStatus(PlaylistStatus.FRESH);
	    	    // AudioService is told before onHandleIntent broadcasts the result and before
	    	    // loadedPlaylist is replaced.
	    	    AudioService.onPlaylistLoaded(playlist);
	    	} else if (loader.hasFailed()) {
	    	    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Read the last status saved in the shared preferences.
     * @return  The status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	// Returns UNKNOWN when no status has been stored yet. The stored text always comes from
	// saveStatus writing name(), so valueOf can turn it back into the enum.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (prefs != null && prefs.contains(PREF_STATUS))
	    status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	return status;
    }

    public Audio449888_PlaylistManager() {
    	// The string names the worker thread that runs onHandleIntent.
    	super("Audio449888_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
	// Every send method uses broadcastManager, so the sends only work after onCreate.
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A loader is not cancelled while the status is SAVING, so a write that is in progress is left
	// to finish.
	if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	if (expander != null && (expander.isPending() || expander.isRunning()))
	    expander.cancel();
	super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {
	// A null or empty filename still produces an error broadcast, and in that case the broadcast
	// has no filename extra.
	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    sendError(filename, null);
	    return;
	}
	// Setting SAVING first keeps onDestroy from cancelling the writer.
	setStatus(PlaylistStatus.SAVING);
    	// Wraps the playlist in a new loader that replaces any loader left from an earlier load.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null)
	    return;
    	try {
    	    loader.write(this, filename);
    	    setStatus(PlaylistStatus.SAVED);
    	    sendPlaylistSaved(filename);
    	} catch (IOException e) {
    	    e.printStackTrace();
    	    setStatus(PlaylistStatus.ERROR_SAVING);
    	    sendError(filename, null);
    	}
    }

    /**
     * Call this before any broadcast, because sendError and playlistNotLoaded copy the current
     * status into the intent.
     */
    private void setStatus(PlaylistStatus set) {
	status = set;
    	saveStatus(PREF_STATUS, set);
    }

    private void saveStatus(String key, PlaylistStatus status) {
	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the broadcast that follows.
		// Blocking is acceptable because this runs on the worker thread.
		editor.commit();
	    }
	}
    }

    private void sendPlaylistSaved(String filename) {
	Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String filename, String playlistId) {
	Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ACTION_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// The status tells receivers which stage failed, for example ERROR_SAVING or
	// CANCELLED_EXPANDING.
	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null)
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(broadcast);
    }

    private LocalBroadcastManager broadcastManager;
    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the caller sets no age limit, 86400000 ms (24 hours) applies.
                long validTimeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
            	    Playlist playlist = loadPlaylist(filename, validTimeMillis);
            	    // Cancellation is checked before the result, so a cancelled load reports
            	    // CANCELLED_LOADING even if a playlist was returned. A cancelled expander also
            	    // counts.
            	    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		sendError(filename, null);
            	    } else {
            		if (playlist != null)
            		    playlistLoaded(filename, playlist);
            		else
            		    playlistNotLoaded(filename);
            	    }
                } else {
            	    // A missing or empty filename is reported as a load error without touching any
            	    // file.
            	    setStatus(PlaylistStatus.ERROR_LOADING);
        	    sendError(filename, null);
                }
            } else {
            	if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	    setStatus(PlaylistStatus.EXPANDING);
            	    // The source for expansion is whatever was loaded last. Without one, the
            	    // result is ERROR_EXPANDING with no playlist id.
            	    Playlist originalPlaylist = loadedPlaylist;
            	    if (originalPlaylist != null) {
            		// The id is kept separately so the error broadcasts can name the source
            		// playlist.
            		String originalId = originalPlaylist.id;
            		Playlist playlist = null;
            		// All four resource ids are expected. A missing extra leaves 0, which names no
            		// resource.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int playlistTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving requires the flag and a filename that is not empty. A null filename
            		// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            		boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// A cancel that arrived before this point returns early, so no expander is
            		// created.
            		if (cancelled) {
            		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		    sendError(null, originalPlaylist.id);
            		    return;
            		} else {
            		    if (originalPlaylist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            			    // Create the expander
            			    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            			    if (expander != null) {
            				// Get the resources
            				String[] files = resources.getStringArray(filesResId);
            				String[] titles = resources.getStringArray(titlesResId);
            				String[] descriptions = resources.getStringArray(descriptionsResId);
            				String[] types = resources.getStringArray(playlistTypesResId);
            				// Copy the original playlist's properties into the expander
            				expander.folder = originalPlaylist.folder;
            				expander.expandMode = originalPlaylist.expandMode;
            				expander.shuffleMode = originalPlaylist.shuffleMode;
            				expander.repeatMode = originalPlaylist.repeatMode;
            				playlist = expander.expand(files, titles, descriptions, types).build();
            			    }
            			}
            		    }
            		}
            		// Checked after expand, because a cancel can arrive while expansion is
            		// running.
            		if (expander != null && expander.isCancelled()) {
            		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		    sendError(null, originalId);
            		} else {
                	    if (playlist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
                    		// Let the AudioService know the original playlist was expanded
                    		AudioService.onPlaylistExpanded(originalPlaylist);
                		if (playlist != null)
                		    playlistExpanded(playlist);
                		// Saving comes after the expanded broadcast, so the status moves from
                		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                		if (saveAfterExpanding)
                		    savePlaylist(playlist, filename);
                	    } else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
                		sendError(null, originalId);
                	    }
       		    	}
            	    } else {
    		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	    	sendError(null, null);
    		    }
		} else {
            	    if (ACTION_SAVE_PLAYLIST.equals(action)) {
            		setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// If nothing has been loaded, loadedPlaylist is null, and savePlaylist reports
            		// ERROR_SAVING.
            		savePlaylist(loadedPlaylist, filename);
            	    } else {
			if (ACTION_CANCEL.equals(action)) {
			    // Cancelling is handled in onStartCommand
        		}
		    }
		}
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null)
            	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            	    expander.cancel();
		stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This and the helpers below reflect the last stored status, not whether the service is
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
	return loadedPlaylist;
    }

    // Broadcasts that a playlist was loaded and keeps it as the loaded playlist
    private void playlistLoaded(String filename, Playlist playlist) {
	if (playlist != null) {
	    Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // loadedPlaylist is set before the broadcast, so receivers that call getLoadedPlaylist see
	    // the new playlist.
	    loadedPlaylist = playlist;
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(broadcast);
	}
    }

    // Broadcasts that a playlist could not be loaded
    private void playlistNotLoaded(String filename) {
	Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// The status explains the failure, usually STALE, NOT_FOUND or ERROR_LOADING.
	broadcast.putExtra(EXTRA_STATUS, status.name());
	broadcast.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts that a playlist was expanded and keeps it as the loaded playlist
    private void playlistExpanded(Playlist playlist) {
	if (playlist != null) {
	    Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // As in playlistLoaded, the field is updated before receivers are told.
	    loadedPlaylist = playlist;
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(broadcast);
	}
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
