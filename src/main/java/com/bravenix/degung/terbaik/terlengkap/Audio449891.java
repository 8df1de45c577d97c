/*
 * Shows one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * keeping the seek bar, time labels, play/pause buttons and shuffle/repeat indicators in step with
 * the service's local broadcasts. The playlist is either built straight from resource arrays or,
 * when expandable, loaded, expanded and saved by a playlist manager service that answers through
 * PlaylistManagerReceiver. A bound AudioCacheService takes download requests, and CacheSyncTask
 * reconciles its entries with the playlist and the files on storage. onStart binds both services
 * and registers the receivers, and onStop undoes both. Context-menu ringtone actions go through a
 * write-settings check and then a storage-permission check.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music control buttons, and also the row-click and
 * row-context-menu listener that PlaylistAdapter calls back. All of these callbacks, the service
 * connections and the local broadcast receivers run on the UI thread, so the fields below are read
 * and written without locking. The one exception is CacheSyncTask's background pass, which reads
 * playlist, audioService and cacheService from another thread.
 */
public class Audio449891 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   // THEME RESOURCES
   int appNameId = -1;

   // UTILITY CLASSES
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // INSTANCE VARIABLES
   private static boolean defaultEnabled = true;
   /**
    * Set only from onToolbarSwatchReady when a swatch color arrives. It is painted onto the
    * music_controls bar so the player strip matches the toolbar.
    */
   private int toolbarColor;

   /**
    * The four receivers are created and registered in onStart and unregistered and set back to
    * null in onStop. Because onStart checks each one for null first, an extra onStart call cannot
    * register the same receiver twice.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Every receiver here is registered with this in-process manager, so only broadcasts sent
    * through LocalBroadcastManager inside the app reach them, and they are delivered on the main
    * thread.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Holds the context-menu group of the action waiting on a permission: 1 ringtone, 2
    * notification, 3 alarm. The value -1 means nothing is pending. The same number is used as the
    * runtime permission request code, so onRequestPermissionsResult can switch on it directly.
    */
   private int pendingRequestCode = -1;

   /**
    * Despite its name, this holds the playlist index of the row whose ringtone action is waiting
    * on a permission, and -1 when none is waiting. It is always set and cleared together with
    * pendingRequestCode.
    */
   private int pendingTrackType = -1;
   /**
    * Started every time the cache service connects, and cancelled and dropped in onStop so a
    * background pass does not outlive the visible activity.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * The last text given to setTrackTitle. Several handlers compare it with the no_track string to
    * decide whether to blank the title. It is saved and restored across recreation so the title
    * line comes back unchanged.
    */
   private String statusText;
   /**
    * serviceBound is true only after onServiceConnected. serviceBinding is true from the moment
    * bindService is called. onStart binds only when both are false, and onStop clears both after
    * unbinding. Together they keep the connection bound at most once.
    */
   private boolean serviceBound = false;

   private boolean serviceBinding = false;
   /**
    * All five context-menu and share features start enabled from the shared static default.
    * onCreateItemContextMenu and onContextItemSelected read them to decide which entries to add
    * and act on.
    */
   private boolean ringtoneEnabled = defaultEnabled;
   private boolean notificationEnabled = defaultEnabled;
   private boolean alarmEnabled = defaultEnabled;
   private boolean shareEnabled = defaultEnabled;
   private boolean shareMenuEnabled = defaultEnabled;
   /**
    * Flipped on every tick of blinkRunnable. It decides whether the current-time label is shown or
    * hidden on that tick.
    */
   private boolean titleVisible = false;
   /**
    * When true, the playlist comes from the playlist manager service through broadcasts instead of
    * being built in onCreate. It also decides whether onStop saves and onRestart reloads. It is
    * kept in the saved instance state.
    */
   private boolean playlistExpandable;
   /**
    * The activity's copy of the playlist. It is replaced wholesale by PLAYLIST_LOADED and
    * PLAYLIST_EXPANDED, and by the service's own instance when onServiceConnected finds that both
    * describe the same playlist.
    */
   private Playlist playlist;
   private AudioCacheApi pendingCacheTask;
   /**
    * The list is created in onCreate and stays non-null afterwards. Several methods call
    * getAdapter on it without a null check.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   // UI
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh spinner was asked for before the options menu existed.
    * onCreateOptionsMenu replays it once refreshMenuItem is found.
    */
   private boolean progressWhenReady;
   /**
    * Whether the options menu keeps the refresh item. It is true only for expandable playlists and
    * is preserved across recreation.
    */
   private boolean needRefreshAction;
   private View trackInfoView;

   private PlayerType playerMode = PlayerType.STREAM;

   private boolean retainingInstance;
   /**
    * autoPlayTrack is the index taken from the launching intent's AutoPlayTrack extra, or -1 for
    * none. autoPlayPending asks for playback from track 0. Both are consumed once, either when the
    * service connects or when refreshAdapter runs with a service present.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;
   private int rotation = -1;
   /**
    * A Handler built without a Looper uses the thread that creates the activity, which is the UI
    * thread. Work posted here from background task callbacks therefore runs on that thread.
    */
   private final Handler handler = new Handler();
   /**
    * Blinker drives this runnable. Each run shows or hides the current-time label and then flips
    * titleVisible, so repeated runs make the label blink. It is started when playback is paused,
    * and stopTitleBlink stops it.
    */
   private Blinker blinkRunnable = new Blinker(new Runnable()
   {
      @Override
      public final void run()
      {
         // The label is looked up lazily by setCurrentTimeText and cleared by nothing else, so
         // before the first time update there is no view to toggle.
         if (Audio449891.this.currentTimeView != null)
         {
            int visibility;
            if (Audio449891.this.titleVisible)
            {
               visibility = TextView.VISIBLE;
            }
            else
            {
               visibility = TextView.INVISIBLE;
            }
            Audio449891.this.currentTimeView.setVisibility(visibility);
            Audio449891.this.titleVisible = !Audio449891.this.titleVisible;
         }
      }
   });


   /**
    * True while the track info dialog (id 2) is open. onPrepareDialog fills that dialog only when
    * this is set. After recreation it also makes onCreate ask for a fresh playlist load with max
    * age 0.
    */
   boolean showingTrackInfo;

   // DEFAULT TINT - TO BE DETERMINED AT RUNTIME
   private int defaultTint = 0xdfffffff;
   /**
    * defaultTint colors active controls and indicators. toolbarTint is the inactive color that
    * applyThemeColors derives from it, and it marks shuffle or repeat as off.
    */
   private int toolbarTint = 0xdfffffff;

   // AUDIO SERVICE/ CACHE SERVICE
   private boolean cacheServiceBound;

   /**
    * Returning false leaves the window colors to the base class. This activity only recolors its
    * own control bar in onToolbarSwatchReady.
    */
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * A swatchColor of -1 means no swatch, so the control bar keeps its background. The text color
    * is always passed on, and applyThemeColors treats -1 there as a request to read the color from
    * the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }

      // SET CONTROL TINTS DEPENDING ON DARK OR LIGHT THEME
      applyThemeColors(textColor);
   }
   /**
    * Both services are taken from the ServiceBinder's serviceReference when their connections
    * report in, and both stay null until then. onDestroy clears audioService. Every use below
    * checks for null first, except where isPlayingCurrentPlaylist has already proved it is set.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * Runs when bindService from onStart or playTrackAt connects. It first redraws the controls,
    * then merges this activity's playlist with whatever the service already holds, then starts any
    * pending auto-play, and finally redraws the shuffle and repeat indicators.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder must be a ServiceBinder. The service is fetched through its
         // serviceReference, and a null result leaves audioService null, which the checks below
         // allow for.
         Audio449891.this.audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
         Audio449891.this.serviceBound = true;

         // UPDATE PLAYLIST AND CONTROLS
         refreshPlaybackUi();


         // PROPERLY SET THE BLINK STATE FOR THE TITLE/CURRENT TIME
         if (audioService != null)
         {
            // After a reconnect the service may already be paused on this playlist. Restarting the
            // blink here makes the paused state visible without waiting for a STATE_CHANGED
            // broadcast.
            if (isPlayingCurrentPlaylist())
            {
               // IF PAUSED BLINK THE CURRENT TIME
               if (audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkRunnable != null)
                  {
                     blinkRunnable.start();
                  }
               }
            }
         }

         // IF PLAYLIST EXPANDED OR REFRESHED, UPDATE SERVICE PLAYLIST
         if (playlist != null && audioService != null)
         {
            // A service holding a non-empty playlist keeps it. The activity adopts the service's
            // instance only when isSamePlaylist says both describe the same list. A different
            // playlist in the service is left alone.
            Playlist servicePlaylist = audioService.getPlaylist();

            // IF CURRENTLY PLAYING ANOTHER PLAYLIST, IGNORE PASSED-IN PREFERENCES
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               // IF PLAYLIST HAS CHANGED, USE AS MEDIA PLAYER PLAYLIST, TOO
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // Sharing the service's instance means the current index and player state seen
                  // by the adapter are the ones the service updates. The adapter is switched to
                  // that same object.
                  playlist = servicePlaylist;

                  // RESET MEDIA PLAYER PLAYLIST
                  audioService.retryCount = 0;
                  // The retry counter and auto-start flag are reset every time a playlist is
                  // handed to or adopted from the service. The same pair of resets appears
                  // wherever the activity gives the service a playlist.
                  audioService.setAutoStart(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // ASSIGN CURRENT PLAYLIST AS MEDIA PLAYER PLAYLIST
               audioService.setPlaylist(playlist);
               // Reached when the service has no playlist or an empty one. The activity's list has
               // just become the service's playlist, and the counters are reset for it.
               audioService.retryCount = 0;
               audioService.setAutoStart(false);
            }

            // IF AUTO-PLAY ON, START LOADING THE STREAM(S)
            if (autoPlayTrack >= 0)
            {
               // A specific track from the launch intent wins over autoPlayPending. Both are
               // cleared afterwards so a later reconnect, such as onStart after onStop, does not
               // start playback again.
               playTrackAt(autoPlayTrack);

               // CLEAR AUTO-PLAY SELECTION
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               // START PLAYBACK AT FIRST TRACK
               playTrackAt(0);

               // CLEAR AUTO-PLAY SELECTION
               autoPlayPending = false;
            }
         }

         // RESET TO INDICATOR STATE
         updateShuffleIndicator(getShuffleMode());
         // The indicators are refreshed last because getShuffleMode and getRepeatMode may read the
         // service or the playlist, and both may have just changed above.
         updateRepeatIndicator(getRepeatMode());
      }



      // The system calls this only when the service process goes away, not on unbindService. Only
      // the bound flag is cleared.
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // ONLY CALLED IF SERVICE NO LONGER IN MEMORY
         Audio449891.this.serviceBound = false;
      }
   };
   /**
    * Connects the cache service, hands it its cache file names, then starts one CacheSyncTask
    * pass. The task has to run after the service is set, because it reads cacheService through its
    * host field.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         // GET SERVICE AND MARK AS BOUND
         Audio449891.this.cacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
         // The service is pointed at one cache file and then given the activity-specific file
         // name. Both calls finish before the sync task is created.
         Audio449891.this.cacheServiceBound = true;

         // ASSIGN CACHE FILES TO SERVICE
         Audio449891.this.cacheService.selectFile("audio_cache.dat");
         Audio449891.this.cacheService.mergeAndDelete("Audio449891_cache.dat");

         // SYNC THE CACHE WITH THE PLAYLIST
         cacheSyncTask = new CacheSyncTask();
         // doInBackground reads playlist, audioService, cacheService and recyclerView through
         // host, so host must be set before execute.
         cacheSyncTask.host = Audio449891.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // ONLY CALLED IF SERVICE NO LONGER IN MEMORY
         Audio449891.this.cacheServiceBound = false;
         // Clearing the bound flag makes onCreateItemContextMenu stop asking the cache service for
         // row state.
         Audio449891.this.pendingCacheTask = null;
      }
   };

   /**
    * Refreshes the seek bar and the current-time label, then posts itself again 1000 milliseconds
    * later while the service reports that it is playing. Once playback stops it does not repost,
    * and refreshPlaybackUi starts it again. Because onStop sets seekBar to null, the loop also
    * ends at its next run after the activity stops.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int currentPosition = audioService.getCurrentPosition();
               // -1 from getCurrentPosition means no position is known, and the label then falls
               // back to "0:00".
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
               else
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }

               // SCHEDULE ANOTHER UPDATE WHILE PLAYING
               if (audioService.isPlaying())
               {
                  // DELAY FOR 1 SECOND
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Returning false marks this as a list screen rather than a detail screen in the base
    * activity's navigation logic.
    */
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * The parent activity class names come from a string-array resource, not from code.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }


   /**
    * A negative index, for example -1 from a row that no longer has a position, is dropped before
    * touching the playlist or the service.
    */
   @Override
   public void onItemClick(int index)
   {
      if (index < 0)
      {
         return;
      }
      // PLAY THE CLICKED TRACK
      playTrackAt(index);

      // REPORT TRACK CLICKED TO ANALYTICS
      String typeForAnalytics = getEventName();
      String labelForAnalytics = getActivityTitleForAnalytics();
   }
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio449891_activity_title);
   }

   /**
    * "Audio" lowercased plus "_event" always gives "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Reachability is decided by the shared static checker for the "material" key.
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * A named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys. It is separate from
    * getPreferences, which restoreListPosition and saveListPosition use for the scroll position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Because loadRepeatMode gives OFF when nothing is saved, a saved or default value is returned
    * whenever preferences are available. The playlist, service and OFF fallbacks below run only
    * when loadRepeatMode returns null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      // PREFER SAVED MODE, THEN PLAYLIST, THEN SERVICE
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Works like getRepeatMode. An unsaved mode comes back from preferences as SEQUENTIAL, so the
    * playlist and service fallbacks run only when preferences are unavailable.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      // PREFER SAVED MODE, THEN PLAYLIST, THEN SERVICE
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private Playlist.RepeatMode loadRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      // Enum valueOf throws IllegalArgumentException if the stored text is not the exact name of a
      // RepeatMode constant. Only setRepeatMode writes this key, and it writes repeatMode.name().
      return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode loadShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      // The shuffle mode is stored under PLAYLIST_MODE, not a shuffle-named key. setShuffleMode
      // writes the same key.
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Activity.getPreferences uses a file private to this activity class. The saved index defaults
    * to 0, so a first run scrolls to the top.
    */
   private void restoreListPosition()
   {
      // SCROLL TO THE SAVED LIST POSITION
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully on screen, for
         // example with an empty list or one row taller than the view. Storing 0 then keeps
         // restoreListPosition within the list.
         if (firstVisiblePosition == -1)
         {
            firstVisiblePosition = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstVisiblePosition);
               if (playlist != null)
               {
                  // playerState and currentTrack are written next to the scroll index whenever a
                  // playlist exists. commit writes synchronously before onPause or the refresh
                  // action continues.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Creates the adapter on first use, with this activity as all three listeners, and afterwards
    * only swaps its playlist. It then restores the scroll position. If a service is present, it
    * consumes any pending auto-play.
    */
   private void refreshAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio449891));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      // Restoring here puts the list back where saveListPosition left it, for example before a
      // refresh replaced the playlist.
      restoreListPosition();

      // START ANY PENDING AUTO-PLAY
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused on another playlist. For example, a service paused on this same playlist
            // keeps its track, and the requested autoPlayTrack is dropped.
            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
            {
               playTrackAt(autoPlayTrack);
            }
            // The request is cleared whether or not it played, so a later refresh never plays a
            // stale track.
            autoPlayTrack = -1;
         }
         else
         {
            // With neither an index nor a pending flag there is nothing to start, and the method
            // returns before the flag reset below.
            if (!autoPlayPending)
            {
               return;
            }
            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
            {
               playTrackAt(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Builds the share text for one item. A title gets its available tags in parentheses. For
    * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B" with
    * no artist gives "Song (B)". URL items get their uri appended after a space. An item without a
    * title falls back to its uri. The result is always wrapped in the listening_to string.
    */
   private String describeTrack(AudioItem audioItem)
   {
      String description = "";
      if (audioItem != null)
      {
         String title = audioItem.title;
         if (title != null && title.length() > 0)
         {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear)
            {
               // APPEND THE AVAILABLE TAGS IN PARENTHESES
               String details = title + " (";
               if (hasArtist)
               {
                  details = details + artist;
                  if (hasAlbum)
                  {
                     details = details + ", " + album;
                  }
                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               else if (!hasAlbum)
               {
                  // No artist and no album, so the year, if any, is the only tag. Title "Song"
                  // with year "1999" gives "Song (1999)".
                  if (hasYear)
                  {
                     details = details + year;
                  }
               }
               else
               {
                  details = details + album;
                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               title = details + ")";
            }
            // For a URL item the title and a space come before the uri. The title is non-empty in
            // this branch, so the space is always added here.
            description = audioItem.isUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
         }
         else
         {
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0)
            {
               description = audioItem.uri;
            }
         }
      }
      return getString(R.string.listening_to, description);
   }

   /**
    * SHUFFLE is tinted with the active defaultTint, and every other mode gets the inactive
    * toolbarTint and the plain shuffle icon. A switch on a null enum throws NullPointerException,
    * so mode must not be null.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * Returns true when there is no TelephonyManager at all. It returns false only when the phone
    * type is PHONE_TYPE_NONE, which blocks the ringtone menu entry and the ringtone action.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * OFF shows the repeat icon in the inactive tint. ONE_TRACK switches to the repeat-one icon.
    * ALL_TRACKS keeps the repeat icon. Both repeat modes end up in the active defaultTint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (mode)
         {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * Checks the submenu entries that match the current modes each time the menu is shown, so they
    * follow changes made with the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
       // SET SHUFFLE MODE SUBMENU FROM PREFERENCES
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null)
      {
         SubMenu playlistModeSubMenu = shuffleModeItem.getSubMenu();
         if (playlistModeSubMenu != null)
         {
            // GET MENU ITEM INDEX FOR DEFAULT PLAYLIST MODE
            int playlistModeMenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
            MenuItem playlistModeMenuItem = playlistModeSubMenu.findItem(playlistModeMenuItemId);
            if (playlistModeMenuItem != null)
            {
               playlistModeMenuItem.setChecked(true);
            }
         }
      }

       // SET REPEAT MODE SUBMENU FROM PREFERENCES
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null)
      {
         SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
         if (repeatModeSubMenu != null)
         {
            // GET MENU ITEM INDEX FOR DEFAULT REPEAT MODE
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Starts at the off entry, so a mode without its own case falls back to repeat off.
            int repeatModeMenuItemId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  repeatModeMenuItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatModeMenuItemId = R.id.repeat_mode_all;
                  break;
            }
            MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatModeMenuItemId);
            if (repeatModeMenuItem != null)
            {
               repeatModeMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * handled stays false for the two shuffle entries, and for the repeat entries when there is no
    * playlist. super.onOptionsItemSelected then sees those selections as well.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
{
      // This entry only shows a toast saying there is no current track. It never jumps to a row.
      case R.id.goto_current_track:
      {
         handled = true;
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      }
      case R.id.stop:
      {
         // USER WANTS TO COMPLETELY STOP PLAYBACK
         if (audioService != null)
         {
            // Stopping goes through a service intent with the service's own stop action, so the
            // service, not the activity, tears playback down.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         handled = true;
         break;
      }
      // The scroll position is saved first so refreshAdapter can restore it when PLAYLIST_EXPANDED
      // delivers the rebuilt list.
      case R.id.refresh:
      {
         // REMEMBER LIST HERE
         saveListPosition();

         // EXECUTE FORCING UPDATE
         expandPlaylist();

         // REPORT REFRESH CLICKED FOR ANALYTICS
         String typeForAnalytics = getEventName();
         String labelForAnalytics = getActivityTitleForAnalytics();

         handled = true;
         break;
      }
      case R.id.share:
      {
         // CREATE TEXT DESCRIBING CURRENT PLAYBACK STATE (IF PLAYING)
         String msgText = "";
         // The service's now-playing text is used only when it is prepared. The no_track
         // placeholder is skipped so a stopped player is not shared as a track. A URL item's uri
         // is appended after the text.
         if (audioService != null && audioService.isPrepared())
         {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
            {
               msgText = getString(R.string.listening_to, nowPlayingText);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isUrl())
            {
               if (msgText.length() > 0)
               {
                  msgText += " ";
               }
               msgText += currentItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            // Without a prepared service, the playlist's current item is described.
            // getCurrentIndex of -1 means there is none, and the message then stays empty.
            msgText = describeTrack(playlist.getCurrentItem());
         }

         // IF EMPTY MESSAGE, ADD FALLBACK TEXT
         if (msgText.length() == 0)
         {
            // The fallback shares the resolved application name inside the same listening_to
            // wording.
            msgText = getString(R.string.listening_to, StringResolver.resolve(this, appNameId));
         }

         // LAUNCH A SHARE INTENT
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         // The text goes out as a plain ACTION_SEND. No chooser is built, so the system's default
         // handling of that intent applies.
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
         startActivity(shareIntent);
         handled = true;
         break;
      }
      case R.id.shuffle_mode_off:
      {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         // Passing null as the message means no toast, unlike the indicator buttons in onClick.
         setShuffleMode(shuffleMode, null);
         break;
      }
      case R.id.shuffle_mode_on:
      {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
         setShuffleMode(shuffleMode, null);
         break;
      }
      case R.id.repeat_mode_off:
      {
         // Repeat entries act only when a playlist exists. Otherwise they stay unhandled and reach
         // the superclass.
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      }
      case R.id.repeat_mode_single:
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      }
      case R.id.repeat_mode_all:
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      }
      default:
         break;
   }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * The context menu encodes the row index as the item id and the action as the group id. An id
    * of -1 carries no row and goes to the superclass. Any group not listed also goes to the
    * superclass. Every group listed returns true, even when its guards skip the action.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();
      if (position == -1)
      {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId())
      {
         // Groups 1 to 3 run the same chain. Without WRITE_SETTINGS the user is first sent to the
         // system settings screen, and onActivityResult resumes. With it, the chain moves on to
         // the storage permission, which ends in setAsRingtone.
         case 1: // Ringtone
            if (ringtoneEnabled)
            {
               // REQUEST WRITE SETTINGS PERMISSION ON MARSHMALLOW+
               if (!canWriteSettings())
               {
                  requestWriteSettingsPermission(1, position);
               }
               else
               {
                  ensureStoragePermission(1, position);
               }
            }
            break;
         case 2: // Notification
            if (notificationEnabled)
            {
               // REQUEST WRITE SETTINGS PERMISSION ON MARSHMALLOW+
               if (!canWriteSettings())
               {
                  requestWriteSettingsPermission(2, position);
               }
               else
               {
                  ensureStoragePermission(2, position);
               }
            }
            break;
         case 3: // Alarm
            if (alarmEnabled)
            {
               // REQUEST WRITE SETTINGS PERMISSION ON MARSHMALLOW+
               if (!canWriteSettings())
               {
                  requestWriteSettingsPermission(3, position);
               }
               else
               {
                  ensureStoragePermission(3, position);
               }
            }
            break;
         // Share builds its text from describeTrack for the selected row. A missing item or a
         // missing playlist shows an error toast, and nothing is shared because text stays null.
         case 4: // Share
            if (shareEnabled)
            {
               // FILL SELECTED ITEM
               String text = null;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     // SHARE INTENT - TEXT PORTION
                     text = describeTrack(audioItem);
                     if (text.length() == 0)
                     {
                        text = getString(R.string.listening_to, StringResolver.resolve(this, appNameId));
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               // SHARE IF THERE IS DATA TO SHARE
               if (text != null)
               {
                  Intent shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  startActivity(shareIntent);
               }
            }
            break;
         // The item is stored in pendingTrackItem before showDialog(3). onPrepareDialog for that
         // id picks it up and starts the metadata fetch.
         case 6: // Track info
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  pendingTrackItem = audioItem;
                  showDialog(Audio449891_PLAYLIST_DIALOG_TRACK_GETTING_INFO);
               }
            }
            break;
         }
         // Download asks for playback once the file arrives. It builds a PLAY intent for this row,
         // with player type 0, the playlist id and the manager prefix, and wraps it in a
         // PendingIntent. The cache service is handed that PendingIntent directly when bound, or
         // through a DOWNLOAD service intent otherwise.
         case 11: // Download
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  // Only downloadable items that are not live streams qualify, and other rows are
                  // ignored without a message. The Cache action below applies the same test.
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     // QUEUE DOWNLOAD AND PLAY OF AUDIO ITEM
                     int notificationId = RequestCodes.next();

                     Playlist currentPlaylist = playlist;
                     String title = audioItem.title;

                     Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", position);
                     intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                     if (currentPlaylist != null)
                     {
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio449891_PlaylistManager.getActionPrefix());

                     if (title != null && !title.isEmpty())
                     {
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TITLE", title);
                     }

                     // A second PendingIntent lets the receiver of the play intent ask the
                     // playlist manager to load this activity's saved playlist file first.
                     Intent loadIntent = Audio449891_PlaylistManager.createLoadIntent(this, "Audio449891_playlist.json");
                     PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                     intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                     // Each PendingIntent takes its request code from RequestCodes.next(). With
                     // flags 0, an existing PendingIntent matching the same code and intent is
                     // reused rather than replaced.
                     PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);
                     if (pendingIntent != null)
                     {
                        if (cacheService != null)
                        {
                           // USE CACHE SERVICE IF BOUND
                           cacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                           intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", true);
                           intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(intent);
                        }

                        // REPORT DOWNLOAD FOR ANALYTICS
                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }

            break;
         }
         // Cache only queues the download with autoplay off. A bound service gets queueDownload,
         // otherwise the DOWNLOAD action is sent with AUTOPLAY false.
         case 12: // Cache
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        // USE CACHE SERVICE IF BOUND
                        cacheService.queueDownload(audioItem.uri);
                     }
                     else
                     {
                        Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
            }
            break;
         }
         // Stop Caching needs a bound cache service. Without one the selection has no effect.
         case 13: // Stop Caching
         {
            if (playlist != null && cacheService != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         // Play and Stream both call playTrackAt, which decides through the service's own play
         // action how the track is loaded.
         case 14: // Play
         case 15: // Stream
            playTrackAt(position);

            // REPORT TRACK SELECTED FOR ANALYTICS
            String typeForAnalytics = getEventName();
            String labelForAnalytics = getActivityTitleForAnalytics();
            break;
         case 16: // Pause
         {
            // SEE IF PLAYING THIS TRACK IN THIS PLAYLIST
            if (audioService != null && playlist != null)
            {
               // Pause acts only when the service holds the same playlist and this row is its
               // current index. A pause chosen on another row does nothing.
               boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
               if (isPlaying)
               {
                  audioService.retryCount = 0;
                  audioService.setAutoStart(false);

                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         }
         case 17: // Stop
         {
            // SEE IF PLAYING THIS TRACK IN THIS PLAYLIST
            if (audioService != null && playlist != null)
            {
               // Like Pause, Stop targets only the row the service is currently on in this
               // playlist.
               boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
               if (isPlaying)
               {
                  audioService.retryCount = 0;
                  audioService.setAutoStart(false);

                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         }
         case 18: // Play from the beginning
         {
            // SEE IF PLAYING THIS TRACK IN THIS PLAYLIST
            if (audioService != null && playlist != null)
            {
               boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
               // If the row is the track being played, the player is rewound to 0, and the
               // cache's saved position for the track is reset. anythingDeleted is set even
               // without a bound cache service, and in that case it only triggers a list redraw.
               boolean anythingDeleted = false;
               if (isPlaying)
               {
                  audioService.retryCount = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);

                  if (cacheService != null)
                  {
                     cacheService.setDownloadProgress(playlist.getUri(position), 0);
                  }
                  anythingDeleted = true;
               }
               else if (cacheService != null)
               {
                  // RESET THE SAVED POSITION
                  cacheService.setDownloadProgress(playlist.getUri(position), 0);
                  anythingDeleted = true;
               }

               // A full notifyDataSetChanged is used because the row's cached position and play
               // state may both have changed.
               if (anythingDeleted)
               {
                  // UPDATE PLAYLIST INFORMATION
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deleting falls back to a DELETE service intent when the cache service is not bound, as
         // Download does.
         case 19: // Delete From Cache
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (cacheService != null)
                  {
                     cacheService.deleteItem(audioItem.uri);
                  }
                  else
                  {
                     Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Builds the context menu for one valid row. Track info appears only when the row has an item.
    * Ringtone also needs phone service. The playback and download entries come from
    * PlaylistAdapter.addPlaybackItems, given whether this row is the service's current track, the
    * service state (or Stopped when unbound), and the cache entry when the cache service is bound.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null)
         {
            contextMenu.setHeaderTitle(audioItem.title);
            // Group 6 with the row index as item id is what onContextItemSelected reads back for
            // the track info action.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasPhoneService())
         {
            contextMenu.add(Audio449891_PLAYLIST_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            contextMenu.add(Audio449891_PLAYLIST_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            contextMenu.add(Audio449891_PLAYLIST_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            contextMenu.add(Audio449891_PLAYLIST_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }

         // PLAYBACK AND DOWNLOAD ITEMS
         PlaylistAdapter.addPlaybackItems(contextMenu, position, audioItem, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position),
               audioService != null ? audioService.getState() : AudioService.PlaybackState.Stopped,
               cacheServiceBound ? cacheService.getItem(audioItem.uri) : null);
      }
   }

   /**
    * The share item is forced into the action bar with the share icon, or removed when share is
    * disabled. The refresh item is kept only when needRefreshAction is set, and its reference is
    * stored so the spinner can be shown on it later.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // GET MENU INFLATER
      MenuInflater inflater = getMenuInflater();

      // CREATE PARENT MENU
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuEnabled)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
            shareItem.setShowAsAction(showAsAction);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         // REMOVE SHARE MENU IF DISABLED
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // A spinner requested before the menu existed is shown now that refreshMenuItem is known.
         if (progressWhenReady)
         {
            showRefreshMenuItem();
         }
      }
      else
      {
         // Clearing the reference makes showRefreshMenuItem and hideRefreshMenuItem fall back to
         // the progressWhenReady flag.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
   // SEEK BAR
   private void refreshPlaybackUi()
   {
      // GET SEEK BAR
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      // Controls are live only when the service exists and plays this playlist. Otherwise
      // everything is reset: seek bar disabled at 0, buttons showing play, both times "0:00", the
      // no_track title, and the blink stopped. The seek bar is looked up again each time because
      // onStop clears it.
      if (seekBar != null)
      {
         // IF AUDIO SERVICE IS RUNNING, CONNECT THE SEEK BAR
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            // ENABLE INTERFACE
            seekBar.setEnabled(true);

            // SYNC CONTROLS TO PLAYER ENGINE
            if (audioService.isPrepared())
            {
               // The seek bar's range is the service's duration, so progress values and seek
               // positions use the same units as getCurrentPosition and seekTo.
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when no text is set yet, when it shows the no_track
               // placeholder, or when titleView is null, as playTrackAt leaves it. Otherwise a
               // title set by a broadcast, such as an error message, is kept.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  // SET NOW PLAYING TEXT
                  setTrackTitle(audioService.getNowPlayingText());
               }

               // RETRIEVE ITEM POSITION
               String currentTime = "0:00";
               int currentPosition = audioService.getCurrentPosition();
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  currentTime = TimeFormatter.format(currentPosition);
               }
               else
               {
                  // An unknown position (-1) puts the bar at 0 instead of passing -1 on.
                  seekBar.setProgress(0);
               }
               setCurrentTimeText(currentTime);

               int duration = audioService.getDuration();
               String totalTime = "0:00";
               // -1 from getDuration means the length is unknown, and the total stays "0:00".
               if (duration != -1)
               {
                  totalTime = TimeFormatter.format(duration);
               }
               setTotalTimeText(totalTime);

               // ONLY SCHEDULE UPDATES WHILE PLAYING
               if (audioService.isPlaying())
               {
                  // DELAY FOR 1 SECOND
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               // RESET TO STARTING POSITION
               seekBar.setProgress(0);
            }

            // SET CALLBACKS FOR AUDIO SERVICE
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               // Only user drags move playback. Progress set by the code arrives with fromUser
               // false and is ignored.
               @Override
               public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser)
               {
                  // PASS POSITION TO AUDIO SERVICE IF FROM USER
                  if (fromUser && audioService != null)
                  {
                     // SEEK TO NEW POSITION
                     if (isPlayingCurrentPlaylist())
                     {
                        // A drag while the service plays another playlist moves only the label,
                        // never that playlist's position.
                        audioService.seekTo(seekPosition);
                     }
                     setCurrentTimeText(TimeFormatter.format(seekPosition));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // The buttons follow the service's playing flag only after the listener is attached.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // DISABLE CONTROLS
            seekBar.setEnabled(false);

            // SHUT OFF UI
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Redrawing the rows clears any playing-row marking when the service is not on this
            // playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   /**
    * Shows exactly one of play or pause. Pause is shown only when the service is playing and holds
    * this playlist. For example, a service playing another playlist leaves the play button showing
    * here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean playPlaylist = playing && isPlayingCurrentPlaylist();
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (playPlaylist)
         {
            playButton.setVisibility(ImageButton.GONE);
         }
         else
         {
            playButton.setVisibility(ImageButton.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (playPlaylist)
         {
            pauseButton.setVisibility(ImageButton.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(ImageButton.GONE);
         }
      }
   }

   /**
    * Returns false for null and for the uri last recorded in lastBadUrl. For any other uri,
    * onPrepareDialog tries to fetch stream metadata.
    */
   private boolean isNewUrl(String url)
   {
      return url != null && !url.equals(lastBadUrl);
   }
   /**
    * Only the MEDIA_MOUNTED state counts. A read-only mount or any other state makes setAsRingtone
    * refuse.
    */
   private static boolean isExternalStorageMounted()
   {
      boolean isMounted = false;
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         isMounted = true;
      }

      return isMounted;
   }
   /**
    * Before API 23 there is no separate write-settings grant, so this is true. From API 23 on it
    * asks Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      boolean canSetRingtone = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         // WRITE SETTINGS PERMISSION IS NEEDED ON MARSHMALLOW+
         canSetRingtone = Settings.System.canWrite(this);
      }

      return canSetRingtone;
   }
   // SAVE PLAYLIST TO PERSISTENT STORE
   private void savePlaylist()
   {
      // SAVE EXPANDED PLAYLIST TO INTERNAL STORAGE
      Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.action.SAVE", null, this, Audio449891_PlaylistManager.class);
      intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", "Audio449891_playlist.json");

      // The SAVE intent carries only the file name. The playlist itself is handed to the manager
      // through its static setter, which is called before startService so it is already set when
      // the intent arrives.
      Audio449891_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }
   /**
    * Expanding the refresh item's action view shows the progress spinner. Without a menu item yet,
    * the request is remembered and replayed by onCreateOptionsMenu.
    */
   private void showRefreshMenuItem()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else
      {
         // USE THIS FLAG TO SHOW THE INDETERMINATE PROGRESS LATER (IN onCreateOptionsMenu)
         progressWhenReady = true;
      }
   }
   private void hideRefreshMenuItem()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // The flag is cleared even without a menu item, so a later onCreateOptionsMenu will not show
      // a spinner that is no longer wanted.
      progressWhenReady = false;
   }
   /**
    * Stopping the blinker could leave the label in its hidden phase, so it is forced visible here.
    */
   private void stopTitleBlink()
   {
      // STOP TITLE BLINK
      if (blinkRunnable != null && currentTimeView != null)
      {
         blinkRunnable.stop();
         currentTimeView.setVisibility(TextView.VISIBLE);
      }
   }
   /**
    * Handles the audio service's local broadcasts: state changes, position updates, now-playing
    * text, track changes and errors. Every broadcast is dropped unless the service holds this
    * playlist, so another playlist's playback never changes these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // IF NOT PLAYING THIS PLAYLIST, IGNORE
         if (!isPlayingCurrentPlaylist())
         {
            return;
         }

         if ("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATE");
            int playerType = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
            // valueOf throws if the extra is missing or not a PlaybackState name. States without a
            // case here only reach the adapter refresh below.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state)
            {
               case Stopped:
               {
                  // The seek bar may be null after onStop cleared it, so it is looked up again
                  // here.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTitleBlink();

                  // On stop the title is blanked unless it already shows the no_track placeholder.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }

                  break;
               }
               // Pause keeps the position on screen and starts the current-time blink. Nothing is
               // reset.
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  if (blinkRunnable != null)
                  {
                     blinkRunnable.start();
                  }
                  break;
               }
               case Playing:
               {
                  // refreshPlaybackUi resets the bar's range and restarts the once-a-second
                  // progress updater, which stops itself when playback ends.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               }
               // While preparing, the pause button is already shown and the time reset, so a
               // started track looks active before audio begins.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               }
            }

            // NOTIFY ADAPTER
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action))
         {
            // UPDATE CURRENT PROGRESS
            if (seekBar != null)
            {
               // A missing position extra moves the bar to 0.
               int currentTime = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.SEEK_POSITION", 0);
               seekBar.setProgress(currentTime);
               setCurrentTimeText(TimeFormatter.format(currentTime));
            }
         }
         else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // UPDATE NOW PLAYING TEXT
            String nowPlayingText = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track placeholder. While the service is stopped, real text
            // is replaced by an empty title, unless the placeholder is already showing.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               // IF STOPPED, CLEAR THE TITLE
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action))
         {
            // NOTHING TO DO
         }
         else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR".equals(action))
         {
            // A null error message leaves the title unchanged.
            String errorMessage = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }
   /**
    * Registered in onStart for the cache STATUS_CHANGE action. It takes no action on receipt.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
   /**
    * Listens for ringtone set and error results from SetRingtoneService. Both branches are empty,
    * so neither result changes the screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            // NOTHING TO DO
         }
         else if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action))
         {
            // NOTHING TO DO
         }
      }
   }
   /**
    * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's playlist
    * with the saved modes, sync it with the service, redraw the list and indicators, and hand it
    * to the service if the service was on this playlist. NOT_LOADED starts an expansion. ERROR
    * hides the spinner after a failed expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // isPlaying is decided before playlist is replaced. It is false with no service and false
         // when the service holds a different playlist. It is true when the service holds this
         // playlist or no playlist at all.
         if ("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // WAS SERVICE PLAYING THIS PLAYLIST BEFORE LOADING?
            boolean isPlaying = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

            // USE THE SAVED REPEAT AND SHUFFLE STATES, IGNORING THE LOADED DEFAULT MODES
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Modes are read before the swap. The new playlist's own modes are then overwritten,
            // so the user's saved choices win over whatever the file held.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // PLAYLIST HAS BEEN LOADED, SO NOTIFY THE ADAPTER
            Playlist loadedPlaylist = Audio449891_PlaylistManager.getLoadedPlaylist();
            // A null from getLoadedPlaylist leaves the current playlist and screen unchanged.
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // SYNC WITH THE PLAYLIST OF THE SERVICE
               syncServicePlaylist(playlist);

               // REFRESH THE RECYCLER VIEW
               refreshAdapter();


               // RESET DEFAULT PLAYLIST MODES
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());


               // SAVE THE DEFAULT PLAYLIST START MODES
               savePlaylist();

               // IF SERVICE WAS PLAYING THIS PLAYLIST, GIVE IT THE LOADED ONE
               if (isPlaying)
               {
                  // isPlaying was true, so audioService is non-null here.
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               // Run after the handover, so the controls reflect the service's state on the new
               // playlist, including the paused blink below.
               refreshPlaybackUi();
               if (audioService != null)
               {
                  if (isPlayingCurrentPlaylist())
                  {
                     // IF PAUSED BLINK THE CURRENT TIME
                     if (audioService.getState() == AudioService.PlaybackState.Paused)
                     {
                        if (blinkRunnable != null)
                        {
                           blinkRunnable.start();
                        }
                     }
                  }
               }
            }
         }
         else if ("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist could be loaded, so the list is rebuilt from resources through an
            // expansion. Its PLAYLIST_EXPANDED reply installs the result.
            expandPlaylist();
         }
         else if ("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // WAS SERVICE PLAYING THIS PLAYLIST BEFORE REFRESH?
            boolean isPlaying = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

            // USE THE SAVED REPEAT AND SHUFFLE STATES, IGNORING THE LOADED DEFAULT MODES
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // PLAYLIST HAS BEEN EXPANDED, SO NOTIFY THE ADAPTER
            Playlist refreshedPlaylist = Audio449891_PlaylistManager.getLoadedPlaylist();
            // Unlike LOADED, no save is requested here, because expandPlaylist asked the manager
            // to save after expanding.
            if (refreshedPlaylist != null)
            {
               playlist = refreshedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // SYNC WITH THE PLAYLIST OF THE SERVICE
               syncServicePlaylist(playlist);

               // REFRESH THE RECYCLER VIEW
               refreshAdapter();

               // RESET DEFAULT PLAYLIST MODES
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // IF SERVICE WAS PLAYING THIS PLAYLIST, GIVE IT THE EXPANDED ONE
               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }

            // UPDATED, SO HIDE THE REFRESH ICON
            hideRefreshMenuItem();
         }
         else if ("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // NOTHING TO DO
         }
         else if ("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Only ERROR_EXPANDING hides the spinner. valueOf throws if the status text is not a
            // PlaylistStatus name.
            String statusString = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshMenuItem();
                  }
                  break;
                  default:
                     break;
               }
            }
         }
      }
   }
   /**
    * Hands newPlaylist to the service while keeping the service's place. If the service holds a
    * different list, it returns and changes nothing. Otherwise the service's current track is
    * located in newPlaylist, and its player state is copied over, before setPlaylist.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         // SEE IF SERVICE IS ALREADY PLAYING A PLAYLIST
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.checkState();

            // The instance test compares against the field playlist, which callers have already
            // set to newPlaylist. When the service holds this very object, the index search below
            // is skipped, and only the state copy and handover run.
            if (!servicePlaylist.isSameInstance(playlist))
            {
               // SERVICE IS PLAYING ANOTHER PLAYLIST
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
               // The service's index is kept as is when it still names the item the service is
               // playing. For example, index 2 whose item matches getCurrentItem stays 2.
               // Otherwise the track is searched for in newPlaylist.
               if (servicePlaylistTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem()))
               {
                  // TRY TO FIND TRACK BY ITEM OR FILENAME
                  AudioItem serviceAudioItem = audioService.getCurrentItem();
                  if (serviceAudioItem != null)
                  {
                     servicePlaylistTrackIndex = newPlaylist.indexOf(serviceAudioItem);
                     if (servicePlaylistTrackIndex == -1)
                     {
                        // The uri search catches the case where the item objects differ but point
                        // at the same file or stream.
                        servicePlaylistTrackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                     }
                  }
                  else
                  {
                     servicePlaylistTrackIndex = -1;
                  }
               }

               // UPDATE CURRENT TRACK INDEX
               if (newPlaylist.isValidIndex(servicePlaylistTrackIndex))
               {
                  // An index that is -1 or out of range leaves newPlaylist's own current index
                  // unchanged.
                  newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
               }
            }

            // Copying the service state lets the adapter show the right playing or paused marker
            // on the synced list.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
      }
   }
   /**
    * Compares the playlists with isSamePlaylist, not by instance, so a reloaded copy of the same
    * list still counts as current.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }
   /**
    * Both pending fields are set first so any later callback can finish the action. Without the
    * storage grant, a rationale dialog may come first, and then runtime permission is requested
    * with the group number as request code. With the grant, the ringtone is set at once, and the
    * pending fields are cleared.
    */
   private void ensureStoragePermission(int pendingRequestCode, int trackIndex)
   {
      // PREPARE FOR EITHER CALLBACK FROM REQUEST DIALOG OR EXTERNALLY BY CONTEXT MENU
      this.pendingRequestCode = pendingRequestCode;
      this.pendingTrackType = trackIndex;

      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // The platform returns true here after an earlier refusal. The dialog's OK asks again,
         // and Cancel or back-out clears the pending action.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialogInterface, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // REQUEST THE PERMISSION AGAIN
                        ActivityCompat.requestPermissions(Audio449891.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              Audio449891.this.pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // CLEAR THE PENDING ACTION
                        Audio449891.this.pendingRequestCode = -1;
                        Audio449891.this.pendingTrackType = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  Audio449891.this.pendingRequestCode = -1;
                  Audio449891.this.pendingTrackType = -1;
               }
            };
            showConfirmDialog(message, listener, cancelListener);
         }
         else
         {
            // The reply arrives in onRequestPermissionsResult, whose switch cases are the same
            // group numbers.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
         }
      }
      else
      {
         // PERMISSION ALREADY GRANTED
         switch (pendingRequestCode)
         {
            // Groups 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types.
            // Any other code sets nothing.
            case Audio449891_PLAYLIST_GROUP_RINGTONE:
            {
               setAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case Audio449891_PLAYLIST_GROUP_NOTIFICATION:
            {
               setAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case Audio449891_PLAYLIST_GROUP_ALARM:
            {
               setAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         this.pendingRequestCode = -1;
         pendingTrackType = -1;
      }
   }
   /**
    * Explains the need for WRITE_SETTINGS. OK opens the system screen for this package, and its
    * result comes back in onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or back-out clears
    * the pending action.
    */
   private void requestWriteSettingsPermission(int pendingRequestCode, int trackIndex)
   {
      this.pendingRequestCode = pendingRequestCode;
      this.pendingTrackType = trackIndex;

      // ASK THE USER TO GRANT THE WRITE SETTINGS PERMISSION
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialogInterface, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // request the write settings permission
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The data uri names this app's package, so the settings screen opens on its own
                  // entry.
                  intent.setData(Uri.parse("package:com.bravenix.degung.terbaik.terlengkap"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  // CLEAR THE PENDING ACTION
                  Audio449891.this.pendingRequestCode = -1;
                  Audio449891.this.pendingTrackType = -1;
                  break;
               }
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialogInterface)
         {
            Audio449891.this.pendingRequestCode = -1;
            Audio449891.this.pendingTrackType = -1;
         }
      };
      showConfirmDialog(message, listener, cancelListener);
   }
   /**
    * The same click listener serves both buttons and tells them apart by the which argument. The
    * cancel listener covers back-press or tapping outside.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }
   /**
    * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
    * and phone service for the ringtone type only. Each failure shows its own toast. A valid item
    * is sent with the playlist folder and the type to SetRingtoneService, which does the work off
    * the screen.
    */
   private void setAsRingtone(int trackIndex, int ringtoneType)
   {
      // IS THE SDCARD AVAILABLE?
      if (isExternalStorageMounted())
      {
         // GET CURRENT TRACK
         AudioItem audioItem = null;
         if (playlist != null)
         {
            // An index outside the playlist leaves audioItem null and produces the
            // could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex))
            {
               audioItem = playlist.getItem(trackIndex);
            }

            // SEE IF THERE IS A CURRENTLY SELECTED ITEM
            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  // NO LIVE STREAMS
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else
               {
                  if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     // NO PHONE SERVICE - NO RINGTONES
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // SEND INTENT TO SERVICE TO EXTRACT AND SET IN THE BACKGROUND
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         // EXTERNAL STORAGE NOT MOUNTED
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }
   /**
    * Turns a RingtoneManager type into the word used in toasts. Any type other than the three
    * handled throws, but every caller passes one of them.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int ringtoneTypeNameResId;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeNameResId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeNameResId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            ringtoneTypeNameResId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(ringtoneTypeNameResId);
   }
   // UTILITY METHODS
   private void expandPlaylist()
   {
      // Requests a rebuild of the playlist from the four resource arrays. The manager is first
      // seeded with an otherwise empty playlist carrying the path, current modes and owner class.
      // The intent asks it to save the result to the JSON file. The spinner stays up until
      // PLAYLIST_EXPANDED or ERROR arrives.
      Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio449891_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio449891/playlist_875867_671315_449891";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      // The seed goes in through the static setter before startService, as in savePlaylist.
      Audio449891_PlaylistManager.setLoadedPlaylist(builder.build());
      intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449891_track_files);
      intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449891_track_titles);
      intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449891_track_descriptions);
      intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449891_track_types);
      intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", "Audio449891_playlist.json");
      intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // SHOW PROGRESS WHILE EXPANDING
      showRefreshMenuItem();
   }

   /**
    * statusText is updated even when the view is missing, so later comparisons and the saved
    * instance state still see the newest title.
    */
   private void setTrackTitle(String title)
   {
      // CACHE NOW PLAYING TITLE FOR EASY RESTORE AS NEEDED
      statusText = title;

      // UPDATE TITLE
      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(title);
      }
   }
   /**
    * The item whose metadata is being fetched. When non-null at save time it is parcelled, and
    * onCreate treats it as a track-info dialog to restore.
    */
   AudioItem pendingTrackItem;
   /**
    * The metadata fetch in flight. Cancelling the progress dialog or destroying the activity
    * cancels it.
    */
   BackgroundTask metadataTask;
   /**
    * The uri that isNewUrl refuses to fetch again. volatile makes a write from another thread
    * visible here. It is saved under the LastBad7Html key.
    */
   volatile String lastBadUrl;
   /**
    * The view is looked up once and then cached. onStop does not clear this one, unlike titleView.
    */
   private void setCurrentTimeText(String elapsedTime)
   {
      // SET TRACK TIME TEXT
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(elapsedTime);
      }
   }
   private void setTotalTimeText(String trackDuration)
   {
      // SET TRACK TIME TEXT
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(trackDuration);
      }
   }
   /**
    * Moves the playlist's current index even when playback cannot start. The service is told to
    * play only if the adapter has an item at that index and the service exists. If not yet bound,
    * the same play intent is used to bind. Otherwise the controls are redrawn at once.
    */
   private void playTrackAt(int trackIndex)
   {
      // UPDATE PLAYLIST POSITION
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      // SYNC PLAYLIST TO MEDIA PLAYER
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item comes from the adapter rather than the playlist. The adapter's playlist is
      // normally the same object, so an index outside it stops the request here.
      AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
      if (audioItem != null && audioService != null)
      {
         // SHARE CURRENT PLAYLIST WITH MEDIA PLAYER
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoStart(false);

         // PLAY THE REQUESTED TRACK
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         // The service gets only the index. It reads the track from the playlist it was just
         // handed.
         intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // Clearing titleView makes the next refreshPlaybackUi replace the title with the new
         // now-playing text, because it treats a null view as no title set.
         titleView = null;

         // IF SERVICE NOT BOUND, BIND IT NOW
         if (!serviceBound)
         {
            // Marking binding here keeps onStart from issuing a second bindService before this one
            // connects.
            serviceBinding = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
         }
         else
         {
            // PREVIOUSLY CREATED THE SERVICE, SO REFRESH UI
            refreshPlaybackUi();
         }
      }
   }
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // Only a fetch in progress is parcelled. onCreate uses its presence to flag a track-info
      // restore.
      if (pendingTrackItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadUrl);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing. Otherwise the
      // stored trackInfoScrollY stays as it was.
      if (showingTrackInfo)
      {
         // GET CURRENT SCROLL POSITION AND SAVE THAT TOO
         if (trackInfoView != null)
         {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               trackInfoScrollY = scrollView.getScrollY();
               savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      // The spinner flag and both playlist flags are saved so a recreated activity keeps its
      // refresh action and expandable state without asking the manager again.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * The six strings are what onPrepareDialog shows in the track-info dialog. showTrackInfoDialog
    * fills them, and they are saved and restored across recreation. An empty or null value hides
    * its section, except the title, which falls back to track_has_no_title.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * Group ids 1 to 4 must match the literals in onContextItemSelected, and 1 to 3 double as
    * permission request codes. Dialog ids 2 and 3 are the managed dialogs in onCreateDialog. 50 is
    * the request code for the write-settings screen.
    */
   private static final int Audio449891_PLAYLIST_GROUP_RINGTONE = 1;
   private static final int Audio449891_PLAYLIST_GROUP_NOTIFICATION = 2;
   private static final int Audio449891_PLAYLIST_GROUP_ALARM = 3;
   private static final int Audio449891_PLAYLIST_GROUP_SHARE = 4;
   private static final int Audio449891_PLAYLIST_DIALOG_TRACK_INFO = 2;
   private static final int Audio449891_PLAYLIST_DIALOG_TRACK_GETTING_INFO = 3;
   private static final int REQUEST_WRITE_SETTINGS = 50;
   /**
    * Nothing extra is done here. onCreate reads the saved bundle itself.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Back from the stopped state, an expandable playlist is refreshed according to the manager's
    * stored status. EXPANDED runs a new expansion. SAVED loads the file with a max age of 86400000
    * milliseconds (24 × 60 × 60 × 1000, one day). Any other status changes nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      // LOAD SAVED FILE OR OVERWRITE WITH INSTRUCTIONS
      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Audio449891_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            // SEND INTENT TO SERVICE TO LOAD (EXPAND IF OLDER THAN ONE DAY)
            loadPlaylistWithMaxAge(86400000L);
         }
      }
   }

   /**
    * The manager loads the named file and replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The
    * max age travels as an extra that the manager interprets.
    */
   private void loadPlaylistWithMaxAge(long maxAge)
   {
      Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.action.LOAD", null, this, Audio449891_PlaylistManager.class);
      intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", "Audio449891_playlist.json");
      intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * The parameter shadows the field of the same name, so the field must be reached as
    * this.pendingRequestCode. Only REQUEST_WRITE_SETTINGS is handled. If the grant now exists and
    * a group and row are still pending, the chain continues with the storage check. Otherwise the
    * pending action is cleared.
    */
   @Override
   public void onActivityResult(int pendingRequestCode, int resultCode, Intent intent)
   {
      switch (pendingRequestCode)
      {
         case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings())
            {
               if (this.pendingRequestCode != -1 && pendingTrackType != -1)
               {
                  // ENSURE FILE PERMISSION BEFORE ASSIGNING RINGTONE
                  ensureStoragePermission(this.pendingRequestCode, pendingTrackType);
               }
            }
            else
            {
               // CLEAR THE PENDING ACTION
               this.pendingRequestCode = -1;
               pendingTrackType = -1;
            }
            break;
      }
      super.onActivityResult(pendingRequestCode, resultCode, intent);
   }

   /**
    * The request code is the context-menu group, so groups 1 to 3 map to the three ringtone types.
    * The action runs only when the first result is a grant. The pending fields are cleared
    * afterwards in every branch, including codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int pendingRequestCode, String[] permissions, int[] grantResults)
   {
      switch (pendingRequestCode)
      {
         case Audio449891_PLAYLIST_GROUP_RINGTONE:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case Audio449891_PLAYLIST_GROUP_NOTIFICATION:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case Audio449891_PLAYLIST_GROUP_ALARM:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(pendingRequestCode, permissions, grantResults);
            break;
         }
      }

      // CLEAR THE PENDING ACTION
      this.pendingRequestCode = -1;
      pendingTrackType = -1;
   }

   /**
    * Inflates the control bar, wires the buttons and list, restores saved state, and reads
    * auto-play extras on a first launch only. It then chooses how the playlist arrives: wait for a
    * busy manager, load the saved file, or build from resources right away. Ads, volume stream,
    * rotation and colors are set last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // INITIALIZE LOCAL BROADCAST MANAGER
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // SET TOOLBAR TITLE
      setToolbarTitle(R.string.Audio449891_activity_title);

      // INITIALIZE CONTROLS
      ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
         musicControls.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps the id declared in its own layout.
         musicControls.setInflatedId(View.NO_ID);
         // The control bar's views exist only after this inflate, so every button lookup below
         // must come after it.
         View inflated = musicControls.inflate();
         if (inflated == null)
         {
            musicControls.setVisibility(View.GONE);
         }
      }


      // INITIALIZE CONTROL BUTTONS
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prev = (ImageButton)findViewById(R.id.prev);
      if (prev != null)
      {
         prev.setOnClickListener(this);
      }
      ImageButton next = (ImageButton)findViewById(R.id.next);
      if (next != null)
      {
         next.setOnClickListener(this);
      }
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         repeatIndicator.setOnClickListener(this);
      }

      // INITIALIZE RECYCLER VIEW
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that item changes do not resize the list view itself.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);


      // The app name resource used in share fallback text is resolved once, if not already set.
      if (appNameId == -1)
      {
         appNameId = StringResolver.getDefault(this);
      }

      boolean restoringTrackInfo = false;

      // A saved bundle means recreation. The track-info fields, the last bad url, the title and
      // the refresh flags are restored. restoringTrackInfo becomes true if the dialog was showing
      // or a fetch was pending.
      if (savedInstanceState != null)
      {
         // CHECK FOR RESTORE OF TRACK INFO DIALOG
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         restoringTrackInfo = showingTrackInfo;
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null)
         {
            restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // CHECK INTENT
      boolean fromNotification = false;
      Intent intent = getIntent();
      // Extras are read only on a first launch, so a rotation does not auto-play the same track
      // again.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // The pending flag always starts cleared. Only an AutoPlayTrack extra requests auto-play
      // from here.
      autoPlayPending = false;

      // When the manager is already loading or expanding, no new request is sent, and its
      // broadcast will deliver the playlist. The flags then come from the saved bundle, or are
      // recomputed below on a first launch.
      if (!Audio449891_PlaylistManager.isLoadingOrExpanding(this))
      {
         // CHECK IF PLAYLIST IS EXPANDABLE
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio449891_track_types, R.array.Audio449891_track_files);
         // An expandable playlist asks the manager for the saved file. After recreation with track
         // info showing, max age 0 is passed instead of one day.
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // LOAD SAVED PLAYLIST; ACCEPT A COPY UP TO ONE DAY OLD UNLESS RESTORING TRACK INFO
            long loadPlaylistMaxAge = showingTrackInfo || restoringTrackInfo ? 0 : 86400000L;
            loadPlaylistWithMaxAge(loadPlaylistMaxAge);
         }
         else
         {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio449891/playlist_875867_671315_449891";
            // A non-expandable list is built synchronously from the four resource arrays with the
            // saved modes, so the adapter can be filled here without any broadcast.
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio449891_track_files, R.array.Audio449891_track_titles, R.array.Audio449891_track_descriptions, R.array.Audio449891_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshAdapter();
         }
      }
      else
      {
         // Only on a first launch are the flags recomputed from resources. After recreation the
         // values restored from the bundle are kept.
         if (savedInstanceState == null)
         {
            // CHECK PLAYLIST EXPANDABLE IN RESOURCES
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio449891_track_types, R.array.Audio449891_track_files);
            needRefreshAction = playlistExpandable;
         }

         // PLAYLIST STATE IS DETERMINED BY THE PLAYLIST MANAGER
         if (Audio449891_PlaylistManager.isExpanding(this))
         {
            // SHOW PROGRESS SPINNER
            showRefreshMenuItem();
         }
      }

      // SET VOLUME CONTROL STREAM
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // LAUNCH ADS
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


      // RECORD CURRENT ROTATION
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // The rotation is recorded only when a default display is available.
      if (display != null)
      {
         rotation = display.getRotation();
      }

      // INITIALIZE COLORS
      applyThemeColors(-1);
   }

   /**
    * A textColor of -1 means no color was supplied. It is then read from the toolbar theme if
    * there is one, and otherwise defaultTint keeps its current value. toolbarTint becomes the
    * theme's inactive variant of defaultTint. Playback buttons and text get defaultTint, and both
    * indicators start with toolbarTint until updateShuffleIndicator or updateRepeatIndicator
    * recolor them.
    */
   private void applyThemeColors(int textColor)
   {
      // ASSIGN TINT BASED ON PRIMARY ICON COLOR
      if (textColor == -1)
      {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            defaultTint = textColor;
         }
      }
      else
      {
         defaultTint = textColor;
      }
      toolbarTint = defaultTint;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         // Without a toolbar theme, toolbarTint stays equal to defaultTint, so active and inactive
         // indicators look the same.
         toolbarTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
      }

      // SET TINTS FOR CONTROLS AND TEXT
      ImageView playControl = (ImageView)findViewById(R.id.play);
      if (playControl != null)
      {
         playControl.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseControl = (ImageView)findViewById(R.id.pause);
      if (pauseControl != null)
      {
         pauseControl.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
      }
      TextView titleText = (TextView)findViewById(R.id.track_title);
      if (titleText != null)
      {
         titleText.setTextColor(defaultTint);
      }
      TextView timeText = (TextView)findViewById(R.id.time_current);
      if (timeText != null)
      {
         timeText.setTextColor(defaultTint);
      }
      ImageView prevControl = (ImageView)findViewById(R.id.prev);
      if (prevControl != null)
      {
         prevControl.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextControl = (ImageView)findViewById(R.id.next);
      if (nextControl != null)
      {
         nextControl.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null)
      {
         indicatorShuffle.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
      }
      ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null)
      {
         indicatorRepeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
      }
      TextView timeTotal = (TextView)findViewById(R.id.time_total);
      if (timeTotal != null)
      {
         timeTotal.setTextColor(defaultTint);
      }
   }

   /**
    * The base class calls this to set the layout. The ids used in onCreate must exist in
    * audio_main or in the inflated music_controls.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Managed dialogs are built once per id and then reused. Dialog 2 keeps its inflated view in
    * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads. Dialog 3 is an
    * indeterminate progress dialog shown while metadata is fetched.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      Dialog dialog;
      switch (dialogId)
      {
         case Audio449891_PLAYLIST_DIALOG_TRACK_INFO:
         {
            // INFLATE DIALOG VIEW
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i)
                  {
                     // Both OK and cancel clear the flag, so a later save no longer restores the
                     // dialog.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     showingTrackInfo = false;
                  }
               });
            dialog = builder.create();
            break;
         }
         case Audio449891_PLAYLIST_DIALOG_TRACK_GETTING_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  // Cancel acts only while a fetch is running. The task is cancelled, so it
                  // delivers no result.
                  if (metadataTask != null)
                  {
                     metadataTask.cancel(true);
                     metadataTask = null;

                     pendingTrackItem = null;
                     removeDialog(Audio449891_PLAYLIST_DIALOG_TRACK_GETTING_INFO);
                  }
               }
            });
            break;
         }
         default:
         {
            dialog = super.onCreateDialog(dialogId);
            break;
         }
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      super.onPrepareDialog(dialogId, dialog);

      // onPrepareDialog runs on every showDialog, so the track-info views are refilled from the
      // fields each time, and the fetch for dialog 3 starts here, not in onCreateDialog.
      switch (dialogId)
      {
         case Audio449891_PLAYLIST_DIALOG_TRACK_INFO:
         {
            // SET TRACK INFO DIALOG LABELS
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null)
               {
                  // The title section is always shown, with track_has_no_title when empty. The
                  // sections below are hidden entirely, heading and divider included, when their
                  // value is empty.
                  titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                  if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                  if (artistText != null)
                  {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                  if (artistLine != null) artistLine.setVisibility(View.GONE);
                  if (artistText != null) artistText.setVisibility(View.GONE);
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                  if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                  if (albumText != null)
                  {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                  if (albumLine != null) albumLine.setVisibility(View.GONE);
                  if (albumText != null) albumText.setVisibility(View.GONE);
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                  if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                  if (yearText != null)
                  {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                  if (yearLine != null) yearLine.setVisibility(View.GONE);
                  if (yearText != null) yearText.setVisibility(View.GONE);
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                  if (shoutcastText != null)
                  {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                  if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                  if (descriptionText != null)
                  {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     // RESTORE SCROLLER POSITION
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // The scroll is posted so it runs after the dialog's content has been set
                        // and laid out, where an immediate scrollTo could be lost.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                  if (descriptionText != null) descriptionText.setVisibility(View.GONE);
               }
            }
            break;
         }
         // Starts the metadata fetch for pendingTrackItem. A live stream with a new uri gets a
         // stream fetch. A known-bad uri gets the default dialog at once. A bundled asset is
         // opened by file descriptor, and any other item is read by FileMetadataTask. Each task is
         // kept in metadataTask so cancel and onDestroy can stop it.
         case Audio449891_PLAYLIST_DIALOG_TRACK_GETTING_INFO:
         {
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  // IF SAME STREAM FAILED BEFORE, DO NOT BOTHER RETRYING
                  if (isNewUrl(audioItem.uri))
                  {
                     pendingTrackItem = audioItem;
                     // The listener remembers a stream that has no status page, so that isNewUrl
                     // skips fetching it again, and shows the result.
                     MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio449891_MetadataResultListener(this, audioItem));
                     metadataTask = fetchTask;
                     fetchTask.execute(new String[] { audioItem.uri });
                  }
                  else
                  {
                     // USE EMPTY INSTANCE TO DISPLAY DEFAULT TRACK INFO DIALOG
                     showTrackInfoDialog(audioItem, StreamMetadata.empty());
                  }
               }
               else
               {
                  pendingTrackItem = audioItem;

                  // The tags are shown with the item's title and description.
                  Audio449891_TrackInfoCallback callback = new Audio449891_TrackInfoCallback(this, audioItem);

                  if (audioItem.isAsset())
                  {
                     // ASSET FILE
                     AssetInfoTask assetTask = new AssetInfoTask(callback);
                     metadataTask = assetTask;

                     try
                     {
                        // PREPEND PLAYLIST FOLDER IF ANY
                        String filename = audioItem.uri;
                        String audioFolder = playlist.folder;
                        // The playlist folder, when set, is prefixed to the asset name. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (audioFolder != null && !"".equals(audioFolder))
                        {
                           filename = audioFolder + "/" + filename;
                        }

                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                        assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                     }
                     catch (IOException e)
                     {
                        // A missing or unreadable asset clears the fetch state and posts the
                        // fallback, which shows the dialog without tags.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                           handler.post(new Audio449891_TrackInfoFallback(this, audioItem));
                        }
                     }
                  }
                  else
                  {
                     FileMetadataTask fileTask = new FileMetadataTask(callback);
                     metadataTask = fileTask;
                     fileTask.execute(new String[] { audioItem.uri });
                  }
               }
            }
            else
            {
               // With no item to fetch, the progress dialog is removed in a posted runnable, after
               // onPrepareDialog has returned.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(Audio449891_PLAYLIST_DIALOG_TRACK_GETTING_INFO);
                     }
                  });
               }
            }
            break;
         }
         default:
            break;
      }
   }
   /**
    * Called by the track info helpers when a result arrives: the lookup is over.
    */
   void clearTrackInfo()
   {
      metadataTask = null;
      pendingTrackItem = null;
   }

   /**
    * Called by the track info helpers before dialog 2 opens, so that it starts at the top.
    */
   void refreshTrackInfoViews()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Called by the track info helpers; onPrepareDialog fills the dialog's views.
    */
   void prepareTrackInfoDialog()
   {
   }

   /**
    * Fills the track-info fields from a stream result and swaps the progress dialog for the info
    * dialog. The fetch state is cleared immediately, and all view work is posted to the UI thread.
    * Artist, album and year are blanked, and the description comes from the item.
    */
   void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata info)
   {
      metadataTask = null;
      pendingTrackItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(Audio449891_PLAYLIST_DIALOG_TRACK_GETTING_INFO);

               String shoutcast = "";
               // StreamMetadata.empty() is compared by reference, so only that exact instance
               // counts as no metadata.
               if (info != null && info != StreamMetadata.empty())
               {
                  // RECEIVED STREAM METADATA, SO DISPLAY
                  String lineSeparator = System.getProperty("line.separator");

                  // JOIN THE TITLE AND STREAM TITLE
                  trackInfoTitle = audioItem.title;
                  String infoTitle = info.getTitle();
                  // A non-empty stream title is added below the item title after a blank line. For
                  // example, "Radio" and "Live Set" become "Radio", an empty line, then "Live
                  // Set".
                  if (infoTitle.length() > 0)
                  {
                     trackInfoTitle = audioItem.title + lineSeparator
                        + lineSeparator + info.getTitle();
                  }

                  // EMBED STATUS INTO TRACK INFO
                  String streamStatusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  // A non-zero status shows as online and zero as offline. Listeners, peak, max
                  // and bitrate follow, one per line, in the trackInfoShoutcast text.
                  shoutcast = streamStatusText + lineSeparator;

                  String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                  shoutcast += currentListeners + lineSeparator;

                  String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                  shoutcast += peakListeners + lineSeparator;

                  String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                  shoutcast += maxListeners + lineSeparator;

                  String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                  shoutcast += bitrate;
               }
               else
               {
                  // NO STREAM INFORMATION TO DISPLAY
                  trackInfoTitle = audioItem.title;
               }

               // SAVE METADATA
               trackInfoShoutcast = shoutcast;

               // BLANK OUT TAGS
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showingTrackInfo is set before showDialog so onPrepareDialog fills the views on
               // this showing.
               showDialog(Audio449891_PLAYLIST_DIALOG_TRACK_INFO);

               isNewUrl(audioItem.uri);
            }
         });
      }
   }

   /**
    * Binds the audio service unless already bound or binding, registers any missing receivers,
    * binds the cache service on every call, and redraws the controls. If audioService is still
    * null at that point, the disabled state shows until onServiceConnected refreshes it.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerMode = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding)
      {
         // NOT BOUND TO THE SERVICE, SO BIND TO IT
         serviceBinding = true;

         // The START action with player type 0 creates the service if needed, through
         // BIND_AUTO_CREATE.
         Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }

      // SUBSCRIBE TO SEEK BAR AND NOW PLAYING UPDATES
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED");
         filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED");
         filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED");
         filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null)
      {
         // RECEIVE NOTIFICATION SOUNDS SET UPDATES
         IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null)
      {
         // RECEIVE LOAD, SAVE AND EXPAND MESSAGES FROM PLAYLIST MANAGER
         IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449891.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      if (cacheReceiver == null)
      {
         // RECEIVE DOWNLOAD STATUS CHANGES
         IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }

      // BIND THE CACHE SERVICE
      Intent cacheIntent = new Intent(this, AudioCacheService.class);
      cacheIntent.setAction("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START");
      // Bound on every onStart and unbound on every onStop, so the two calls always pair.
      bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

      refreshPlaybackUi();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * The scroll position is saved on every pause, so returning from any other screen restores it.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveListPosition();

      retainingInstance = false;
   }
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * A metadata fetch still running is cancelled so it delivers nothing to a destroyed activity.
    */
   @Override
   public void onDestroy()
   {
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingTrackItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding. Cancels the
    * sync pass, unbinds both services and unregisters all four receivers. It nulls the cached
    * title and seek bar views, which stops the progress loop at its next run, and hides the
    * spinner.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // PERSIST PLAYLIST
      if (playlistExpandable && !Audio449891_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // Cancelling with interruption makes the loop in doInBackground stop at its next isCancelled
      // check, and onPostExecute does not run.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // UNBIND SERVICE AND RECEIVERS
      if (serviceBound || serviceBinding)
      {
         // Unbinds when connected or still binding. Both flags reset so the next onStart binds again.
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      if (cacheReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      unbindService(cacheConnection);
      // After this the context menu stops reading the cache service, even though cacheService
      // still refers to the last instance.
      cacheServiceBound = false;

      // TITLE/CURRENT TIME
      titleView = null;

      // SEEK UPDATER
      seekBar = null;

      // HIDE REFRESH PROGRESS
      hideRefreshMenuItem();
   }

   /**
    * Routes the control bar buttons. Play hands the playlist to the service and plays its current
    * index, or 0 without a playlist. Prev and next go to the service only when it plays this
    * playlist, otherwise they just move the local index and redraw. Shuffle toggles, and repeat
    * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            // USER STARTED PLAYING THE CURRENT PLAYLIST
            if (audioService != null)
            {
               // SHARE CURRENT PLAYLIST WITH MEDIA PLAYER
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Player type 0 is passed as in the download and onStart intents.
               intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
               startService(intent);

               // REPORT PLAY BUTTON CLICKED TO ANALYTICS
               String typeForAnalytics = getEventName();
               String labelForAnalytics = getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            // USER WANTS TO PAUSE PLAYBACK (BUT NOT KILL SERVICE)
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            // USER WANTS TO COMPLETELY STOP PLAYBACK
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // USER WANTS THE PREVIOUS TRACK
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // Without service playback, only the highlighted row moves. No audio starts.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               // NO PLAYLIST LOADED YET
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            // USER WANTS THE NEXT TRACK
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               // NO PLAYLIST LOADED YET
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // TOGGLE SHUFFLE MODE
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               String msgText = getString(R.string.audio_shuffle_is_on);
               setShuffleMode(shuffleMode, msgText);
            }
            else
            {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               String msgText = getString(R.string.audio_shuffle_is_off);
               setShuffleMode(shuffleMode, msgText);
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // CYCLE THROUGH REPEAT MODES
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
               case OFF:
               {
                  // ADVANCE TO 'REPEAT SINGLE' STATE
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  String msgText = getString(R.string.repeating_current_song);
                  setRepeatMode(repeatMode, msgText);
                  break;
               }
               case ONE_TRACK:
               {
                  // ADVANCE TO 'REPEAT ALL' STATE
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  String msgText = getString(R.string.repeating_all_songs);
                  setRepeatMode(repeatMode, msgText);
                  break;
               }
               case ALL_TRACKS:
               {
                  // ADVANCE TO 'OFF' STATE
                  repeatMode = Playlist.RepeatMode.OFF;
                  String msgText = getString(R.string.repeat_is_off);
                  setRepeatMode(repeatMode, msgText);
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   /**
    * Applies a repeat mode to the service, the playlist and the indicator, stores it under
    * REPEAT_MODE, and shows msgText if given. Because getRepeatMode prefers the stored value, the
    * write here is what later calls read.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgText)
   {
      // SET SERVICE REPEAT MODE
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      // SET PLAYLIST REPEAT MODE
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      // UPDATE REPEAT INDICATOR AS NEEDED
      updateRepeatIndicator(repeatMode);

      // UPDATE PREFERENCES
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      // SHOW A TOAST IF NEW MODE EXISTS
      if (msgText != null && msgText.length() > 0)
      {
         showToast(msgText);
      }
   }

   /**
    * One Toast is created and reused, with its text replaced, so fast taps update a single
    * message.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private Toast toast = null;
   /**
    * Sets the mode on both playlists. Choosing SHUFFLE reorders this playlist, and the service's
    * playlist too unless its order already matches. Choosing SEQUENTIAL only changes the mode
    * field here and calls no reordering. The choice is stored under PLAYLIST_MODE and shown in an
    * optional toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgText)
   {
      // SET PLAYLIST SHUFFLE MODE
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;

         // SHUFFLE PLAYLIST
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      // SYNC SERVICE PLAYLIST (IF ANY) TO PLAYLIST
      Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Without a local playlist the service's list is always shuffled. With one,
            // hasSameOrder skips the second shuffle, for example when both refer to the object
            // just shuffled.
            if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffleMode);

      // UPDATE PREFERENCES
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // SHOW A TOAST IF NEW MODE EXISTS
      if (msgText != null && msgText.length() > 0)
      {
         showToast(msgText);
      }
   }
   // UTILITY CLASSES
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by cacheConnection before execute. Every field the task touches is read through it.
       */
      Audio449891 host;

      /**
       * Runs off the UI thread and walks the playlist, reconciling each downloaded cache entry
       * with storage. A saved entry whose file is gone is unlocked. A downloaded entry is locked
       * if its file exists and reset to NONE if not. Queued entries are queued again when
       * downloads are allowed. Stale PLAYING or STREAMING marks are stopped. It returns whether
       * anything changed.
       */
      @Override
      protected Object doInBackground(Object... parameters)
      {
         boolean anythingChanged = false;

         // RUN THROUGH THE CURRENT PLAYLIST AND MAKE SURE IT IS IN SYNC WITH OFFLINE CACHE
         Playlist playlist = host.playlist;
         AudioService audioService = host.audioService;
         if (playlist != null && host.cacheService != null)
         {
            // localFileExists below is false whenever NetworkUtils reports the storage unusable,
            // whatever the file system holds.
            boolean storageAvailable = NetworkUtils.isStorageAvailable();
            // Both checks are taken once before the loop, so a change in storage or network during
            // the pass is not seen.
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            if (audioService != null)
            {
               // CHECK WHETHER THE SERVICE PLAYS THIS PLAYLIST
               boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               // When the service plays another playlist, the comparison item is
               // AudioItem.empty(), and isPlaying is false, so the mirroring step is skipped.
               AudioItem servicePlaylistItem = (isPlaying ? audioService.getCurrentItem() : AudioItem.empty());
               int itemCount = playlist.size();
               // The loop also checks isCancelled on every step, so onStop can end the pass early.
               for (int i = 0; i < itemCount && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String filename = item.uri;
                     boolean isServicePlaylistTrack = item.isSameAs(servicePlaylistItem);

                     // CHECK LOCAL CACHE STATE
                     if (host.cacheService.isDownloaded(filename))
                     {
                        CacheItem cacheItem = host.cacheService.getItem(filename);
                        if (cacheItem.locked)
                        {
                           // SONG IS SAVED
                           // CHECK IF EXISTING LOCALLY
                           boolean localFileExists = (storageAvailable && host.cacheService != null && cacheItem.filePath != null
                                 && cacheItem.filePath.length() > 0 && new File(host.cacheService.getCacheFilePath(cacheItem.filePath)).exists());
                           if (!localFileExists)
                           {
                              host.cacheService.setLocked(filename, false);
                              anythingChanged = true;
                           }
                        }
                        else
                        {
                           // SONG IS DOWNLOADED
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                           {
                              // CHECK IF EXISTING LOCALLY
                              boolean localFileExists = (storageAvailable && host.cacheService != null && cacheItem.filePath != null
                                    && cacheItem.filePath.length() > 0 && new File(host.cacheService.getCacheFilePath(cacheItem.filePath)).exists());
                              if (localFileExists)
                              {
                                 host.cacheService.setLocked(filename, true);
                              }
                              else
                              {
                                 host.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                              }
                              anythingChanged = true;
                           }

                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // CHECK IF QUEUED FOR DOWNLOAD
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              // Queued again only for downloadable items that are not live
                              // streams, the same test the context menu uses.
                              host.cacheService.queueDownload(item.uri);
                           }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        {
                           // MARK AS STOPPED IF NOT THE TRACK THE SERVICE PLAYS
                           if (!isPlaying || !isServicePlaylistTrack)
                           {
                              // A row still marked PLAYING or STREAMING that the service is not
                              // playing is set to STOPPED.
                              host.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                              anythingChanged = true;
                           }
                        }
                     }

                     // MIRROR THE SERVICE PLAYBACK STATE
                     if (isPlaying && isServicePlaylistTrack)
                     {
                        // The service's current track is marked STREAMING or PLAYING while it
                        // plays and PAUSED while paused. A stopped service leaves the mark
                        // untouched.
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              host.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              host.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                           }
                           anythingChanged = true;
                        }
                        else if (audioService.isPaused())
                        {
                           host.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                           anythingChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // NO SERVICE - CHECK LOCAL FILES ONLY
               int itemCount = playlist.size();
               // Without a service there is nothing to mirror, so only the locked and downloaded
               // file checks run.
               for (int i = 0; i < itemCount && !isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String filename = item.uri;
                     if (host.cacheService.isDownloaded(filename))
                     {
                        CacheItem cacheItem = host.cacheService.getItem(filename);
                        if (cacheItem.locked)
                        {
                           // SONG IS SAVED
                           // CHECK IF EXISTING LOCALLY
                           boolean localFileExists = (storageAvailable && host.cacheService != null && cacheItem.filePath != null
                                 && cacheItem.filePath.length() > 0 && new File(host.cacheService.getCacheFilePath(cacheItem.filePath)).exists());
                           if (!localFileExists)
                           {
                              host.cacheService.setLocked(filename, false);
                              anythingChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // SONG IS DOWNLOADED
                           // CHECK IF EXISTING LOCALLY
                           boolean localFileExists = (storageAvailable && host.cacheService != null && cacheItem.filePath != null
                                 && cacheItem.filePath.length() > 0 && new File(host.cacheService.getCacheFilePath(cacheItem.filePath)).exists());
                           if (localFileExists)
                           {
                              host.cacheService.setLocked(filename, true);
                           }
                           else
                           {
                              host.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                           }
                           anythingChanged = true;
                        }
                     }
                  }
               }
            }
         }

         return anythingChanged;
      }

      /**
       * Runs on the UI thread. The list is redrawn only when the pass finished uncancelled and
       * changed at least one entry.
       */
      @Override
      protected void onPostExecute(Object parameter)
      {
         Boolean anythingChanged = (Boolean)parameter;
         if (!isCancelled() && anythingChanged)
         {
            // ONLY UPDATE IF NOT CANCELLED AND SOMETHING CHANGED
            if (host.recyclerView != null)
            {
               RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      /**
       * AsyncTask calls this instead of onPostExecute after cancel, and here it does nothing.
       */
      @Override
      protected void onCancelled()
      {
      }
   }
}
