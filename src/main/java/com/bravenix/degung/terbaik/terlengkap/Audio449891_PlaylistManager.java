package com.bravenix.degung.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio449891_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and callers through getLoadedPlaylist and setLoadedPlaylist;
     * EXPAND and SAVE fail without it.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and may cancel the
     * loader or expander while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once a CANCEL intent arrives and never cleared on this instance, so every later LOAD or
     * EXPAND handled by it reports a cancellation.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    public Audio449891_PlaylistManager() {
        super("Audio449891_PlaylistManager");
    }
    
    /**
     * A max age of zero, unlike the one-day default used when the extra is absent, turns off the
     * staleness check for this load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.action.LOAD", null, context, Audio449891_PlaylistManager.class);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the age check passes; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null)
        {
            try {
                // Holds the current time here and becomes the file's age once the loader timestamp
                // is subtracted after open.
                long elapsed = System.currentTimeMillis();
                this.loader.open(this, filename);
                if((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    // Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms old,
                    // elapsed exceeds the limit and the result is STALE with a null playlist. A
                    // timestamp in the future gives a negative elapsed, which is also STALE.
                    elapsed -= this.loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if((maxAgeMillis > 0L) && ((elapsed < 0L) || (elapsed > maxAgeMillis)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // The playlist is read and FRESH is set before AudioService is notified,
                        // so a status check made during that notification already sees FRESH.
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted status instead of the instance field, so any component with a context
     * can query it. UNKNOWN is returned when nothing has been stored yet. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = wrapper.getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager", MODE_PRIVATE);
        if((prefs != null) && (prefs.contains("STATUS")))
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return result;
    }
    
    /**
     * Matches the action and broadcast strings used here, for example prefix plus "action.LOAD".
     * It does not match the extra keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null filename and an empty filename all end in ERROR_SAVING with an error
     * broadcast. A successful write ends in SAVED with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy and CANCEL see the writer; onDestroy skips
            // cancelling it while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader != null) {
                try {
                    this.loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    String savedFilename = filename;
                    
                    Intent intent = new Intent();
                    intent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", savedFilename);
                    this.broadcastManager.sendBroadcast(intent);
                }
                catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Every status change goes through here so the field and the persisted value stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus("STATUS", newStatus);
    }
    
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager", MODE_PRIVATE);
        if(prefs == null) return;
        
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;
        
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
    }
    
    /**
     * Reports the current status field, so callers must call setStatus before this. A null
     * filename or playlistId is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null)
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Each of these helpers reads the persisted status, so they answer correctly only after the
     * service has written one.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }
    
    public void onCreate() {
        super.onCreate();
        // All broadcasts use this manager, so they reach receivers registered with
        // LocalBroadcastManager in the same process only.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    public void onDestroy() {
        // Cancels any read or write in progress unless a save is underway, and cancels a pending
        // or running expansion.
        if((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting()))) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time. An intent with an
     * unrecognised action, such as a queued CANCEL, does nothing.
     */
    protected void onHandleIntent(Intent intent) {
        int saveAfterExpanding = 0;
        if(intent != null) {
            String action = intent.getAction();
            if("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.action.LOAD".equals(action)) {
                PlaylistStatus loadingStatus = PlaylistStatus.LOADING;
                
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(loadingStatus);
                String filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME");
                // The 86400000 ms default is 24 hours; createLoadIntent passes 0 instead.
                long maxAge = intent.getLongExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if((filename == null) || ("".equals(filename))) {
                    PlaylistStatus  errorStatus = PlaylistStatus.ERROR_LOADING;
                    
                    setStatus(errorStatus);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = null;
                    
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the outcome is broadcast, so a cancelled load
                    // sends the error broadcast with CANCELLED_LOADING instead of a loaded or
                    // not-loaded broadcast.
                    if((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                    {
                        PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_LOADING;
                        
                        setStatus(cancelledStatus);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result here carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    // the loader failed without throwing.
                    if(playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        
                        notLoadedIntent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    else if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        
                        loadedIntent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getLoadedPlaylist get the new one.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                
                return;
            }
            if("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.action.EXPAND".equals(action)) {
                PlaylistStatus  expandingStatus = PlaylistStatus.EXPANDING;
                
                setStatus(expandingStatus);
                // Expansion works on the playlist from an earlier LOAD or setLoadedPlaylist;
                // without one, the final else branch reports ERROR_EXPANDING with no id.
                Playlist current = loadedPlaylist;
                if(current != null) {
                    String playlistId = current.id;
                    // Each resource id extra defaults to 0 when absent.
                    int filesResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, because only the empty string is
                    // excluded; savePlaylist then turns it into ERROR_SAVING.
                    if((!"".equals(saveFilename)) && (intent.getBooleanExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = 1;
                    }
                    
                    Playlist expanded = null;
                    // Only the service flag is checked before expanding; a cancelled expander is
                    // detected after expand returns.
                    if(this.cancelled) {
                        PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        
                        setStatus(cancelledStatus);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if(current != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if(this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // The new expander takes its folder and modes from the current
                                // playlist, so the expanded playlist keeps them.
                                this.expander.folder = current.folder;
                                this.expander.expandMode = current.expandMode;
                                this.expander.shuffleMode = current.shuffleMode;
                                this.expander.repeatMode = current.repeatMode;
                                
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    if((this.expander != null) && (this.expander.isCancelled())) {
                        PlaylistStatus cancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        
                        setStatus(cancelledStatus);
                        broadcastError(null, playlistId);
                    }
                    else if(expanded != null) {
                        PlaylistStatus  expandedStatus = PlaylistStatus.EXPANDED;
                        
                        setStatus(expandedStatus);
                        // AudioService is notified before loadedPlaylist is replaced by the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(current);
                        if(expanded != null) {
                            Intent expandedIntent = new Intent();
                            
                            expandedIntent.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // When saving follows, status goes EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING, and the expanded playlist is written.
                        if(saveAfterExpanding != 0) {
                            savePlaylist(expanded, saveFilename);
                        }
                    }
                    else
                    {
                        PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
                        
                        setStatus(errorStatus);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
                    
                    setStatus(errorStatus);
                        broadcastError(null, null);
                }
                

                
                return;
            }
            if("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.action.SAVE".equals(action)) {
                PlaylistStatus savingStatus = PlaylistStatus.SAVING;
                
                    // savePlaylist sets SAVING again and writes whatever static playlist is
                    // current; with none loaded the result is ERROR_SAVING.
                    setStatus(savingStatus);
                    savePlaylist(loadedPlaylist, intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME"));
                        

            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach work already
     * running on the worker thread. The CANCEL intent itself is still queued by the superclass.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if((intent != null) && ("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if(this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
