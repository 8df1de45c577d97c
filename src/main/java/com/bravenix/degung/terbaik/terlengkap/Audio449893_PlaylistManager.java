/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through in-process
 * LocalBroadcastManager broadcasts. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static readStatus helpers can check progress without a
 * service instance. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE then work on, so a LOAD must have succeeded before either can do anything.
 * CANCEL is acted on in onStartCommand on the main thread by flagging the shared reader and
 * expander, which the worker thread checks.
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

public class Audio449893_PlaylistManager extends IntentService
{
   /**
    * Action strings are namespaced by this prefix; with its trailing dot removed, it also names
    * the SharedPreferences file used by saveStatus and readStatus.
    */
   private static final String ACTION_PREFIX = "com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String EXTRA_PREFIX = "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.";

   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

   // Key under which the status is kept in the shared preferences
   private static final String PREF_STATUS = "STATUS";

   private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

   /**
    * Public broadcast actions for receivers to register for; they are sent through
    * LocalBroadcastManager, so only receivers in this process get them.
    */
   public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
   public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

   /**
    * Loader and expander of the request in progress; volatile because onStartCommand and onDestroy
    * read them on the main thread to cancel work that onHandleIntent runs on the worker thread.
    */
   volatile private Playlist.PlaylistLoader reader;
   volatile private Playlist.PlaylistExpander expander;
   /**
    * Set by CANCEL and never reset in this class, so later LOAD and EXPAND requests handled by the
    * same service instance are treated as cancelled.
    */
   volatile private boolean cancelled;
   volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static so it outlives service instances; the loaded and expanded broadcast helpers replace it
    * through setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   /**
    * Creates an intent to perform action Load with the given parameters.
    * 
    * @see IntentService
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio449893_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is read
      // however old it is; without this extra, onHandleIntent would fall back to 24 hours.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   private void saveStatus(String tag, PlaylistStatus playlistStatus)
   {
      // readStatus must open the same file name, or it would not see the values written here.
      SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
            MODE_PRIVATE);

      if (sharedPrefs != null)
      {
         SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

         if (sharedPrefsEditor != null)
         {
            sharedPrefsEditor.putString(tag, playlistStatus.name());
            // commit applies the change before returning, so a readStatus call in this process
            // right after setStatus sees the new value.
            sharedPrefsEditor.commit();
         }
      }
   }

   public Audio449893_PlaylistManager()
   {
      super("Audio449893_PlaylistManager");
   }

   /**
    * @return the currently loaded playlist
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Reads the persisted copy written by setStatus, not the service field, and returns UNKNOWN
    * when no status has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1), MODE_PRIVATE);

      if (sharedPrefs != null)
      {
         if (sharedPrefs.contains(PREF_STATUS))
         {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                  PlaylistStatus.UNKNOWN.name()));
         }
      }

      return playlistStatus;
   }

   /**
    * Checks the persisted status.
    * 
    * @param contextWrapper used to read the status
    * @return true if playlist is expanding
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   /**
    * Checks the persisted status.
    * 
    * @param contextWrapper used to read the status
    * @return true if playlist is being loaded or expanded
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);

      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   /**
    * Checks the persisted status.
    * 
    * @param contextWrapper used to read the status
    * @return true if playlist is being saved or expanded
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);

      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   /**
    * Keeps the volatile field, which the broadcasts and onDestroy read, in step with the persisted
    * copy that readStatus reads.
    */
   private void setStatus(PlaylistStatus playlistStatus)
   {
      status = playlistStatus;
      saveStatus(PREF_STATUS, status);
   }

   /**
    * Opens the file to get its write timestamp, then either marks it STALE and returns null, or
    * reads it, marks it FRESH and notifies AudioService. A writeAge of 0 or less skips the age
    * test. Example: with writeAge 86,400,000 and a file written 25 hours ago, diff is 90,000,000,
    * so the status becomes STALE and the caller broadcasts PLAYLIST_NOT_LOADED. A timestamp later
    * than now (diff below 0) also counts as stale.
    */
   private Playlist loadPlaylist(String filename, long writeAge)
   {
      Playlist playlist = null;

      reader = new Playlist.PlaylistLoader();

      if (reader != null)
      {
         try
         {
            long now = System.currentTimeMillis();
            long diff;

            reader.open(this, filename);

            // A cancelled or failed open leaves the status at LOADING and returns null.
            if (!(reader.isCancelled() || reader.hasFailed()))
            {
               diff = (now - reader.timestamp);

               if ((writeAge > 0) && ((diff < 0) || (diff > writeAge)))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = reader.read(this);
                  setStatus(PlaylistStatus.FRESH);

                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // A missing file is not an error broadcast: the caller sees a null playlist and sends
            // PLAYLIST_NOT_LOADED with status NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast;
    * otherwise wraps the playlist in a new loader and writes it, ending in SAVED or ERROR_SAVING.
    * Because reader is replaced, a later CANCEL or onDestroy targets this writer.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         // SAVING is set before the write so that onDestroy does not flag this loader as
         // cancelled.
         setStatus(PlaylistStatus.SAVING);
         reader = new Playlist.PlaylistLoader(playlist);

         if (reader != null)
         {
            try
            {
               reader.write(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Obtained once here; every broadcast helper uses it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While saving, the loader's state is left alone; in any other state, a reading or writing
      // loader is marked CANCELLED.
      if (status != PlaylistStatus.SAVING)
      {
         if (reader != null)
         {
            if (reader.isReading() || reader.isWriting())
            {
               reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }

      // A running or pending expansion is cancelled as well.
      if (expander != null)
      {
         if (expander.isRunning() || expander.isPending())
         {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            String filename;

            // LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 hours max
            long writeAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 1000 * 60 * 60));

            // A missing or empty filename skips loading and is reported as ERROR_LOADING.
            if ((filename == null) || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, writeAge);

               // Cancellation is checked after loading returns, because CANCEL arrives on another
               // thread and can set any of these flags while loadPlaylist runs; it overrides any
               // result. A cancelled expander left from an earlier EXPAND also makes this load
               // count as cancelled.
               if (cancelled || ((reader != null) && reader.isCancelled())
                     || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist == null)
               {
                  // A null playlist here covers STALE, NOT_FOUND, ERROR_LOADING and a failed open;
                  // receivers tell them apart by the STATUS extra.
                  broadcastPlaylistNotLoaded(filename);
               }
               else
               {
                  broadcastPlaylistLoaded(playlist, filename);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Captured once, so the whole expansion works on one playlist even if currentPlaylist
            // is replaced meanwhile.
            final Playlist loadedPlaylist = currentPlaylist;

            if (loadedPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               final String playlistId = loadedPlaylist.id;
               // Each resource id is 0 when its extra is absent.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                     0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs both the flag and a filename that is not empty; a null filename
               // passes this test, and savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(filename) && intent
                     .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
               Playlist playlist = null;

               // A CANCEL that arrived earlier stops the request before any resource arrays are
               // read.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylist.id);
                  return;
               }
               else if (loadedPlaylist != null)
               {
                  Resources resources = getResources();

                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                     if (expander != null)
                     {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources
                              .getStringArray(descriptionsResId);
                        final String[] trackTypes = resources
                              .getStringArray(trackTypesResId);

                        // Carry the state of the loaded playlist over to the expander
                        expander.folder = loadedPlaylist.folder;
                        expander.expandMode = loadedPlaylist.expandMode;
                        expander.shuffleMode = loadedPlaylist.shuffleMode;
                        expander.repeatMode = loadedPlaylist.repeatMode;

                        // playlist stays null if resources or the expander are unavailable, which
                        // ends in ERROR_EXPANDING below.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation during expand overrides any result.
               if ((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylist.id);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(loadedPlaylist);

                  // This broadcast also makes the expanded playlist current, so later SAVE
                  // requests write it.
                  broadcastPlaylistExpanded(playlist);

                  if (saveAfterExpanding)
                  {
                     // Runs on this worker thread after the EXPANDED broadcast, so receivers get
                     // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Writes whatever currentPlaylist holds; if nothing has been loaded, savePlaylist ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
    * takes effect while earlier requests are still running on the worker thread. Cancel intents
    * still go to super and reach onHandleIntent, where they do nothing.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (reader != null)
            {
               reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            // stopSelf without a start id stops the service even if other requests are queued, and
            // onDestroy then cancels what is still running.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Carries the current status name, so receivers can tell the kind of failure; filename and
    * playlist id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();

      intent.setAction(ACTION_BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistLoaded(Playlist playlist, String filename)
   {
      if (playlist != null)
      {
         Intent intent = new Intent();

         intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);

         // The current playlist is replaced before the broadcast goes out, so receivers that call
         // getCurrentPlaylist in response get this playlist.
         setCurrentPlaylist(playlist);

         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(String filename)
   {
      Intent intent = new Intent();

      intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // The status tells why nothing was loaded, for example STALE or NOT_FOUND.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();

      intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist)
   {
      if (playlist != null)
      {
         Intent intent = new Intent();

         intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);

         setCurrentPlaylist(playlist);

         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

         broadcastManager.sendBroadcast(intent);
      }
   }
}
