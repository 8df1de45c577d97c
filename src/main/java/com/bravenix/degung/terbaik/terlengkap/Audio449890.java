/*
 * Shows a list of audio tracks with a row of playback controls, and drives a bound playback
 * service and a bound file cache service from it. onStart binds both services and registers four
 * local broadcast receivers; onStop saves an expandable playlist and undoes the binding and
 * registration. The playlist is either built straight from string-array resources in onCreate, or
 * loaded and expanded by the separate playlist manager service, which announces each result by
 * broadcast. On each such result PlaylistManagerReceiver adopts the new playlist, syncs it into
 * the audio service and redraws the list adapter. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist, while context menu group ids
 * route row actions to ringtone setting, sharing, a track info dialog and cache downloads.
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
import android.support.v7.app.AlertDialog;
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
 * Audio track list whose files, titles, descriptions and track types come from string-array
 * resources.
 */
public class Audio449890 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean DEBUG = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no string id has been chosen yet; onCreate then fills it from
     * StringResolver.getDefault, and the share code uses it for the fallback text.
     */
    int appNameId = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm, as in the context menu groups) and which row are waiting while the write-settings
     * screen or the storage permission dialog is open; -1 in either field means nothing is
     * waiting.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindPending is set as
     * soon as bindService is called, so onStart does not bind a second time before the first
     * connection arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Runs after bindService succeeds: takes the service out of the binder, brings the controls up
     * to date, then reconciles the activity's playlist with whatever the service already holds and
     * starts any auto-play request that was waiting for the connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service only through a reference object, so audioService can
            // end up null here; the code below checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update the UI if the service is already playing something
            refreshPlaybackUi();
            isSeekLoggingEnabled();

            // Restart the blinking if the current playlist is paused
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If we have a playlist, sync it with the service, playing the requested track
            // if one was pending.
            if (playlist != null && audioService != null) {
                // A service that already has a non-empty playlist keeps it. When that list is the
                // same playlist as ours, the activity adopts the service's instance, so the list
                // rows show the service's current index and state.
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    // When the service's playlist is a different one, nothing is replaced here:
                    // the service keeps playing its own list and the activity keeps its own.
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(isCacheLoggingEnabled());
                        isCacheLoggingEnabled();
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(isCacheLoggingEnabled());
                }
                isCacheLoggingEnabled();
                // An explicit index from the launching intent ("AutoPlayTrack") wins over the
                // generic autoPlayPending flag; both are cleared after use so a later reconnection
                // does not start the track again. For example, a launch with AutoPlayTrack 3 plays
                // track 3 as soon as the service connects.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are drawn again because getShuffleMode and getRepeatMode can fall back to the
            // service's values once audioService is set.
            updateModeIcons();
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        } // onServiceDisconnected
    };
    /**
     * Connection to the file cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared index file is selected first, then this activity's own cache file name is
            // passed to mergeAndDelete, so the selected file is in place before that call runs.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio449890_cache.dat");
            isCacheLoggingEnabled();

            // A new sync task is created on every cache connection; its activity field has to be
            // set before execute because doInBackground reads the playlist and both services
            // through it, and onStop cancels the task.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio449890.this;
            cacheTask.execute();
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself is not cleared here, so code that checks cacheService for null
            // may still see the old reference after a disconnect.
            cacheBound = false;
            dataLoader = null;
            isCacheLoggingEnabled();
        } // onServiceDisconnected
    };
    /**
     * These flags decide which rows onCreateItemContextMenu adds and whether onContextItemSelected
     * acts on them; showShareAction instead controls the share item in the options menu, which is
     * then always shown as an action button.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each tick of the blinker flips the visibility of the current-time label, which marks a
     * paused track; with blinkState starting false, the first tick hides the label and the next
     * one shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet; in that case the tick does nothing and
            // blinkState does not change.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        } // run
    });
    /**
     * Toggled by the blinker runnable after every tick, so consecutive ticks alternate between
     * visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Bound to the looper of the thread that creates the activity; metadata callbacks post through
     * it so that dialog changes run there.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's position into the seek bar and the time label, then schedules itself
     * again one second later for as long as the service reports it is playing; once playback
     * stops, the chain ends until refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar clamps that negative
                    // value to its minimum and the label shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling on the seek bar ties the callback to the view; if onStop has
                    // cleared seekBar, the next run skips the update.
                    if (audioService.isPlaying()) {
                        // Keep updating once a second while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekLoggingEnabled();
            }
        } // run
    };
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi dataLoader;
    private boolean cacheBound;
    private Playlist playlist;
    /**
     * Track index taken from the launching intent on a fresh start; -1 means none. It is consumed
     * either by refreshAdapter or by onServiceConnected, whichever finds both the playlist and the
     * service ready first.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for track 0 to be played once the playlist and the service are both ready; onCreate
     * always starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * The trackInfo fields hold what the track info dialog (id 2) shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across a
     * recreation of the activity.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup task currently running for the track info dialog, or null; it is cancelled in
     * onDestroy and when the progress dialog is cancelled.
     */
    BackgroundTask metadataTask;
    /**
     * A stream address recorded as having no status page; volatile, so a value written on any
     * thread is seen by isNewUrl. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * The item whose info is being fetched. If it is still set when state is saved, onCreate
     * treats the info dialog as open, and onPrepareDialog for dialog 3 starts the lookup for it.
     */
    AudioItem pendingTrack;
    private int toolbarColor;

    /**
     * The view fields are looked up lazily with findViewById; onStop clears seekBar and
     * trackTitleView, so they are found again after the activity becomes visible once more.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private View trackInfoView;

    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist can be expanded
     * and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when an expand was started before the refresh menu item existed; onCreateOptionsMenu
     * then shows the animated action as soon as the item is created.
     */
    private boolean refreshPending;
    /**
     * Whether the playlist comes from the playlist manager (load and expand) rather than directly
     * from the resource arrays; onStop and onRestart act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity retains a configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Saved scroll position for track info dialog
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, saved under "StatusText" so the title survives recreation
     * even before the service reconnects.
     */
    private String trackTitle;
    /**
     * Initial tints only; applyToolbarColor replaces both in onCreate and again whenever a toolbar
     * swatch arrives.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Recycler view for managing list of audio tracks
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager for recycler view
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Task for synchronizing the file cache service with the current playlist.
     */
    private CacheSyncTask cacheTask;

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isCacheLoggingEnabled() {
        return false;
    }

    private static boolean isPlaybackUiRefreshEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Positions and durations from the service are passed in as milliseconds, and TimeFormatter
     * turns them into label text.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed to the manager through
     * setCurrentPlaylist, so that call has to come before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.action.SAVE",
                null, this, Audio449890_PlaylistManager.class);
        saveIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio449890_playlist.json");
        Audio449890_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    } // savePlaylist

    /**
     * Asks the manager to load the saved JSON file, with an age limit in milliseconds (86400000 is
     * 24 hours, 0 is also passed from onCreate); the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.action.LOAD",
                null, this, Audio449890_PlaylistManager.class);
        loadIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio449890_playlist.json");
        loadIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    } // loadPlaylist

    /**
     * Rebuilds the playlist from the resource arrays through the manager service: a template
     * playlist carrying the path, the current shuffle and repeat modes and the owner class is
     * registered first, and the service is then told which arrays to read and to save the result
     * afterwards.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio449890_PlaylistManager.class);

        // The template has no tracks of its own; it passes the modes and the owner name to the
        // manager so the expanded result keeps them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio449890/playlist_875867_671315_449890";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio449890_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource ids are passed rather than their contents, so the manager reads the
        // arrays itself.
        expandIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio449890_track_files);
        expandIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio449890_track_titles);
        expandIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio449890_track_descriptions);
        expandIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio449890_track_types);
        expandIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio449890_playlist.json");
        expandIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the spinning refresh action until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it again.
        showRefreshAction();
    } // expandPlaylist

    /**
     * Receives broadcast messages from the file cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheLoggingEnabled();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } // getActivityTypeForAnalytics

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position here lets restoreListPosition bring the list back after a
        // reload or a recreation of the activity.
        saveListPosition();
        retainingConfig = false;
    } // onPause

    @Override
    public void onResume() {
        super.onResume();
    } // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a change made in the preferences while the activity was stopped
        // takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The play service is started with its START action and bound with BIND_AUTO_CREATE; the
        // pending flag blocks another bind until onStop runs.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when their field is null, and onStop
        // unregisters each one and sets it back to null, so each receiver is registered at most
        // once per visible period. broadcastManager must already exist, which onCreate ensures.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Cache status broadcasts arrive here; registering the receiver keeps it tied to the
            // same start and stop cycle as the others.
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // The cache service is bound on every start with no guard, and onStop unbinds it exactly
        // once.
        bindService(new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Brings the controls to the disconnected state right away; onServiceConnected refreshes
        // them again once the service is available.
        refreshPlaybackUi();
    } // onStart

    @Override
    public void onStop() {
        super.onStop();

        // The playlist may have changed (order or current track), so it is written back, except
        // while the manager reports that it is already saving or expanding.
        if (playlistExpandable && !Audio449890_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist, in case it has changed
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check and keeps onPostExecute
        // from touching the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only the bind request is outstanding, and clears both flags so the
        // next onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Matches the bindService call made on every onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Clearing these forces setTrackTitle, resetSeekBar and refreshPlaybackUi to look the
        // views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action so it does not stay visible while the activity is stopped.
        hideRefreshAction();
    } // onStop

    @Override
    public void onDestroy() {
        // Cancelling the lookup on destroy keeps its result from reaching a destroyed activity;
        // pendingTrack is cleared so nothing waits for it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item becomes an always-visible action with its own icon;
        // otherwise it is removed from the menu entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when a refresh action is needed, and showRefreshAction and
        // hideRefreshAction do nothing to the menu while it is null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expand started before the menu existed left refreshPending set; showing the
            // action now catches up with it.
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode menu item
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu menuSubItem = modeItem.getSubMenu();
            if (menuSubItem != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem checkedItem = menuSubItem.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu menuSubItem = repeatItem.getSubMenu();
            if (menuSubItem != null) {
                Playlist.RepeatMode playerRepeatMode = getRepeatMode();
                // OFF and any mode not listed below keep the "off" item checked.
                int itemId = R.id.repeat_mode_off;
                switch (playerRepeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                } // switch
                MenuItem checkedItem = menuSubItem.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    /**
     * Handles option picks from overflow menu and action bar.
     *
     * @param item
     *         Menu item picked.
     *
     * @return true if handled here; false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This option always answers with the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets the expanded list come back at the same
                // place.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat choices are handled only once a playlist exists; without one, the
                // item goes on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                // The text is built from the first source that gives one: what the service reports
                // as now playing, then the current playlist item, then a message with the app's
                // name.
                String shareText = "";

                // Uses the service only when it has a prepared track. Example: now-playing text
                // "Song A" and a URL item give the listening_to text for "Song A", a space, and
                // the item's uri.
                if (audioService != null && audioService.isPrepared()) {
                    final String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 &&
                            !playingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, playingText);
                    }

                    final AudioItem playingItem = audioService.getCurrentItem();
                    // The address is appended only for items that are URLs, so local files and
                    // assets are shared by name alone.
                    if (playingItem != null && playingItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }

                // Reached when the service had no usable text and there was no current playlist
                // track.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StringResolver.resolve(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Handled even when no service is bound, so the superclass never sees this item.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        } // switch

        return handled || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 marks the return from the system write-settings screen that
        // requestWriteSettingsPermission opened.
        if (requestCode == 50) {
            // Permission granted and a request waiting: continue with the storage permission step
            // for the same sound type and row. Otherwise the waiting request is dropped.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    /**
     * Saves the top-most visible list index so we can return to it properly later.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (no row fully visible) stores 0
            // instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // getPreferences is private to this activity and separate from getAppPrefs, which holds
            // the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // The player state and current track are written next to the list index, but
                    // only when a playlist exists.
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into pause.
                    prefsEditor.commit();
                }
            }
        }
    } // saveListPosition

    /**
     * Restores the top-most visible list index so we can return to it properly.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    } // restoreListPosition

    /**
     * Refreshes the recycler view adapter and starts any pending auto-play track.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both the click and the context
        // menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio449890));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring here means the saved scroll position is applied after every new playlist, not
        // just the first.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit auto-play index starts only if the service is stopped, or paused on a
            // different playlist, so a service already playing or paused on this list is not
            // restarted. The index is cleared either way. Example: index 2 with the service paused
            // on this same list plays nothing and resets the index to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Both conditions are checked again when the service connects; whichever path runs
                // first consumes the request.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With neither an index nor a pending flag there is nothing more to do, and
                // autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            // Cleared only when a playlist and a service are both present; otherwise the request
            // waits for onServiceConnected.
            autoPlayPending = false;
        }
    } // refreshAdapter

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio449890_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parent checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    } // onUserLeaveHint

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background swatch was found, so the controls keep their current background;
        // the foreground color is applied in every case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // applyToolbarColor treats -1 as "use the theme's foreground color", so a missing
        // foreground swatch falls back to the theme.
        applyToolbarColor(foregroundColor);
    } // onToolbarSwatchReady

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service before starting it, so the service
        // plays this list even if it held another one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the rows are redrawn, so nothing
            // starts playing.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                return;
            }
            // getAdapter is called on recyclerView without a null check; onCreate sets
            // recyclerView before any button can be clicked.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    } // onClick

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item position is stored into the item id field
        int position = item.getItemId();
        // NO_POSITION means the menu was not built for a row, so the superclass handles the item.
        if (position == RecyclerView.NO_POSITION) {
            // No item selected
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Groups 1 ringtone, 2 notification sound, 3 alarm sound,
        // 4 share and 6 track info are added by onCreateItemContextMenu itself. The other groups,
        // added there through PlaylistAdapter.addPlaybackItems, act on downloads and playback of
        // the chosen track. Any unknown group goes to the superclass.
        switch (item.getGroupId()) {

            // For groups 1 to 3 the group id is passed on as the permission request code. When
            // settings can already be written, the storage permission step runs at once; otherwise
            // the write-settings screen is requested first and the group and row are kept as
            // pending.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (showShareMenu) {
                    // Shares the chosen row rather than the current track, with the same text
                    // rules as the share option.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem t =
                                playlist.getItem(position);
                        if (t != null) {
                            String shareText = buildTrackDescription(t);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StringResolver.resolve(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 6 records the item and shows the progress dialog (id 3); onPrepareDialog
            // starts the lookup, and its result replaces the progress dialog with the info dialog
            // (id 2).
            case 6:
                if (playlist != null) {
                    final AudioItem t =
                            playlist.getItem(position);
                    if (t != null) {
                        // pendingTrack must be set before showDialog, because onPrepareDialog for
                        // id 3 reads it to decide what to fetch.
                        pendingTrack = t;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    final AudioItem t =
                            playlist.getItem(position);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams; other rows do nothing.
                    if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
                        // Each PendingIntent gets the value of its own RequestCodes.next call as
                        // request code; extras do not count when Android matches PendingIntents,
                        // so an equal request code with the same action and component would
                        // resolve to one shared PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = t.title;
                        Intent playIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.PLAY", null,
                                Audio449890.this, AudioService.class);
                        playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        // The play intent carries the playlist id, the manager's action prefix,
                        // the title and a PendingIntent that reloads the saved playlist file, so
                        // the service can reach the right list when the download completes.
                        playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio449890_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TITLE", title);
                        }
                        // The reload intent points at the same JSON file that savePlaylist and
                        // loadPlaylist use.
                        Intent reloadIntent = Audio449890_PlaylistManager.createLoadIntent(
                                this, "Audio449890_playlist.json");
                        playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                        PendingIntent playPending =
                                PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                        if (playPending != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with AUTOPLAY true, so the
                            // download also starts before the connection exists.
                            if (cacheService != null) {
                                cacheService.download(t.uri, false, true, playPending);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", t.uri);
                                cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT",
                                        playPending);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    final AudioItem t =
                            playlist.getItem(position);
                    if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
                        // Group 12 only queues the download; the intent fallback sends AUTOPLAY
                        // false.
                        if (cacheService != null) {
                            cacheService.queueDownload(t.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", t.uri);
                            cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // group.
                if (playlist != null && cacheService != null) {
                    final AudioItem t =
                            playlist.getItem(position);
                    if (t != null) {
                        cacheService.cancelDownload(t.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row from the activity's playlist.
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause the selected track if it is the current one
                if (audioService != null && playlist != null) {
                    // Pause (16) and stop (17) act only when the service holds this playlist and
                    // the row is its current track; any other row is ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        // Auto-start is switched off before pausing or stopping.
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // Stop the selected track if it is the current one
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    // Rewind (18) seeks the service to 0 when the row is the current track and
                    // resets its download progress; for any other row only the progress is reset,
                    // which needs the cache service. The rows are redrawn only if something
                    // changed.
                    boolean updated = false;

                    // Rewind the selected track if it is the current one
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    final AudioItem t =
                            playlist.getItem(position);
                    if (t != null) {
                        // Deleting goes straight to the bound cache service, or else through a
                        // DELETE intent carrying the item's uri.
                        if (cacheService != null) {
                            cacheService.deleteItem(t.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", t.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group reports the item as handled, even when a guard skipped its action.
        return true;
    } // onContextItemSelected

    /**
     * Requests permission to write the settings needed to set the ringtone, notification
     * sound or alarm sound.
     *
     * @param requestCode
     *         The permission request code for the desired sound type
     * @param trackIndex
     *         The index of the track in the playlist to set as the sound
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The type and row are stored before the dialog appears because the answer arrives later
        // in onActivityResult, where they are read back.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system settings screen is opened for this app's package with
                                // request code 50, which onActivityResult checks for.
                                permissionIntent.setData(Uri.parse("package:" +
                                        "com.bravenix.degung.terbaik.terlengkap"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or pressing any other button drops the waiting
                                // request, as does cancelling the dialog below.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    } // requestWriteSettingsPermission

    /**
     * @return True if the app has been granted the ability to write settings
     */
    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no separate user grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);

        } else {
            return true;
        }
    } // canWriteSettings

    /**
     * Grants or requests permission to write to the device's external storage, then sets the
     * sound once permission is available.
     *
     * @param requestCode
     *         The permission request code for the desired sound type
     * @param trackIndex
     *         The index of the track in the playlist to set as the sound
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Storing the values here keeps them available for onRequestPermissionsResult when the
        // runtime permission dialog answers later.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        // Check whether permission is needed yet
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // If the user has previously denied the request, explain the reason first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests the permission with pendingRingtoneType as the
                                        // request code, which onRequestPermissionsResult maps back
                                        // to a sound type.
                                        ActivityCompat.requestPermissions(Audio449890.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            } // onClick
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // Permission request
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission is already granted, so go ahead and set the sound
        switch (requestCode) {
            // The request code (group) is mapped to a ringtone type: 1 to 1, 2 to 2 and 3 to 4.
            // For example, the alarm row (group 3) sets type 4.
            case 1:
                setRingtoneFromTrack(trackIndex, 1);
                break;

            case 2:
                setRingtoneFromTrack(trackIndex, 2);
                break;

            case 3:
                setRingtoneFromTrack(trackIndex, 4);
                break;

            default:
                break;
        }

        // The request is finished on this path, so the waiting values are cleared; the paths that
        // return early above leave them set for the permission result.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    } // requestRingtonePermission

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Uses the same 1, 2, 3 to 1, 2, 4 mapping as requestRingtonePermission, applied to the
        // stored row; an empty or denied result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // switch

        // Cleared for every request code, so a later result cannot reuse a stale row.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult

    /**
     * Starts the service that sets the track as ringtone, notification or alarm sound.
     *
     * @param trackIndex
     *         The index of the track in the playlist
     * @param ringtoneType
     *         1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and telephony present for a ringtone. The first one that fails shows a toast and
        // stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid index is treated the same as a missing item.
        AudioItem t = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (t == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (t.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type (1) needs telephony; notification and alarm sounds are allowed on
        // devices without a phone.
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist's folder and the type, and answers through
        // the RINGTONE_SET and ERROR broadcasts.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", t);
        ringtoneIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        ringtoneIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(ringtoneIntent);
    } // setRingtoneFromTrack

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        // Type 4 is the alarm sound, 1 the ringtone and 2 the notification sound; any other value
        // throws, for example 3 gives "Invalid type: 3".
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    } // getRingtoneTypeName

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // hasTelephony

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state passes; a read-only mount reports a different state string
        // and fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isExternalStorageMounted

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists from the manager are refreshed on restart; the ads are refreshed in the
        // same branch.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio449890_PlaylistManager.loadStatus(this);
            // The manager's last status decides the next step: after an expand the list is
            // expanded again, after a save it is loaded with a 24-hour limit, and any other status
            // does nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    } // onRestart

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A track whose info was still being fetched is saved so the lookup can start again after
        // recreation.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshPending is saved under the key "StartProgressWhenActionReady", so an expand
        // waiting for its menu item stays waiting after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitle);
    } // onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all four receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio449890_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into their placeholder; if inflation returns nothing,
        // the placeholder is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached and all use this activity as click
        // listener, so onClick dispatches by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a layout of itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as not yet set.
        if (appNameId == -1) {
            appNameId = StringResolver.getDefault(this);
        }

        boolean restoredShowingTrackInfo;
        // Restores the dialog fields, the title and the refresh and expand flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as the info dialog showing, which in turn changes the load
            // age passed below.
            if (pendingTrack != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }

        final Intent intent = getIntent();
        // The auto-play index is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is always false after onCreate; only autoPlayTrackIndex can request a
        // start from here.
        autoPlayPending = false;

        // When the manager is not already busy, an expandable playlist is loaded from the saved
        // file (up to 24 hours old, or 0 when the info dialog is showing or pending), and any
        // other playlist is built from the resources right here.
        if (!Audio449890_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio449890_track_types,
                    R.array.Audio449890_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The result comes back through PlaylistManagerReceiver; until then playlist stays
                // null.
                loadPlaylist(
                        (!showingTrackInfo &&
                                !restoredShowingTrackInfo) ? 86400000L : 0L);
            } else {
                // Built synchronously from the four resource arrays with the saved modes and owner
                // class, so the adapter can be filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio449890/playlist_875867_671315_449890";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio449890_track_files,
                        R.array.Audio449890_track_titles,
                        R.array.Audio449890_track_descriptions,
                        R.array.Audio449890_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // A service that has not connected yet leaves auto-play waiting for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // While the manager is busy its result broadcast will supply the playlist; the flags
            // are recomputed only on a fresh start, because a restore already brought them back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio449890_track_types, R.array.Audio449890_track_files);
            }

            // An expand already under way shows the refresh action (or marks it pending until the
            // menu exists).
            if (Audio449890_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 applies the theme's foreground color until a toolbar swatch arrives.
        applyToolbarColor(-1);
    } // onCreate

    /**
     * Builds a displayable description of the track for sharing, etc.
     *
     * @param t The track item
     * @return The description
     */
    private String buildTrackDescription(AudioItem t) {
        // Returns the listening_to string built around the description. Example: title "Song",
        // artist "A", year "1999", no album, not a URL gives "Song (A, 1999)".
        String description = "";
        if (t != null) {
            final String title = t.title;
            // Without a title the description falls back to the uri; a null item or an empty uri
            // leaves the description empty, although the listening_to wrapper is still applied.
            if (title != null && title.length() > 0) {
                String artist = t.artist;
                String album = t.album;
                String year = t.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String metadata = "";
                description = title;
                // The parentheses appear only when at least one of artist, album and year is
                // present, and the present parts are joined with ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    metadata = " (";
                    if (haveArtist) {
                        metadata = metadata + artist;
                        if (haveAlbum) {
                            metadata = metadata + ", " + album;
                        }
                        if (haveYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (haveAlbum) {
                        metadata = metadata + album;
                        if (haveYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (haveYear) {
                        metadata = metadata + year;
                    }
                    metadata = metadata + ")";
                }
                description = description + metadata;
                // A URL item gets its address appended after a space.
                if (t.isUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + t.uri;
                }
            } else {
                final String uri = t.uri;
                if (uri != null && uri.length() > 0) {
                    description = t.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    } // buildTrackDescription

    /**
     * Fills in the fields shown by the track info dialog.
     *
     * @param metadata
     *         Metadata about the selected track
     */
    private void showTrackInfo(final AudioItem trackInfoItem, StreamMetadata metadata) {
        String shoutcastText;
        // The metadata is compared by reference with StreamMetadata.empty(), which marks a lookup
        // that found nothing.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty stream title is added under the track title, separated by two line
            // breaks.
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = trackInfoItem.title + newLine + newLine +
                        metadata.getTitle();
            } else {
                trackInfoTitle = trackInfoItem.title;
            }
            // The status text lists online or offline, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line; a status of 0 counts as
            // offline.
            shoutcastText =
                    getString(metadata.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners),
                                    Integer.valueOf(metadata.uniqueListeners)) + newLine +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(metadata.peakListeners)) +
                            newLine +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(metadata.maxListeners)) +
                            newLine +
                            getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = trackInfoItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfoItem.description;
    } // showTrackInfo

    /**
     * Replaces the progress dialog with the track info dialog.
     */
    void showTrackInfoDialog(final AudioItem trackInfoItem, final StreamMetadata metadata) {
        // Clearing these first means no running lookup is left recorded once its result has
        // arrived.
        metadataTask = null;
        pendingTrack = null;
        // Posting makes the dialog changes run on the handler's thread, even when this is called
        // from a lookup callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (3) before the info dialog (2) is filled and
                    // shown; the scroll position is reset so a new dialog starts at the top.
                    removeDialog(3);
                    showTrackInfo(trackInfoItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(trackInfoItem.uri);
                }
            });
        }
    } // showTrackInfoDialog

    /**
     * Ends the lookup: no task is running and no item waits for its info.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrack = null;
    } // clearTrackInfo

    /**
     * A fresh track info dialog starts at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    } // refreshTrackInfoViews

    /**
     * Nothing to do: onPrepareDialog fills the views when dialog 2 is shown.
     */
    void prepareTrackInfoDialog() {
    } // prepareTrackInfoDialog

    /**
     * Updates the shuffle mode icon.
     *
     * @param shuffleMode
     *         The shuffle state
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            // SEQUENTIAL resets the icon with the inactive tint, SHUFFLE keeps the current
            // drawable with the active tint, and any other value resets the icon with the inactive
            // tint and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    } // updateShuffleIcon

    /**
     * Updates the shuffle mode of the current playlist.
     *
     * @param toastMessage
     *         Toast message or null for no toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            // Switching to SHUFFLE reshuffles the local list at once; SEQUENTIAL only changes the
            // mode field.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list is shuffled only when its order differs from the local list (or there
        // is no local list), so a list shared by both is not shuffled a second time.
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Saved under "PLAYLIST_MODE", where getSavedShuffleMode reads it back.
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    } // setShuffleMode

    /**
     * Updates the repeat mode icon.
     *
     * @param repeatMode
     *         The repeat state
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    } // updateRepeatIcon

    /**
     * Updates the repeat mode for the service and the activity.
     *
     * @param repeatMode
     *         The repeat mode to set
     * @param toastMessage
     *         Toast message to show, or null to show no message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The mode is given to the service and to the local playlist, then saved under
            // "REPEAT_MODE" for getSavedRepeatMode.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    } // setRepeatMode

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    } // updateModeIcons

    private SharedPreferences getAppPrefs() {
        // A preferences file separate from the activity's own getPreferences file, which holds the
        // list position.
        return getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.AudioActivity", MODE_PRIVATE);
    } // getAppPrefs

    /**
     * @return The saved repeat mode, falling back to the playlist's or the service's
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns null only when no preferences object exists, and a missing
        // key reads as OFF, so while preferences exist the playlist and service values are never
        // consulted.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    } // getRepeatMode

    /**
     * @return The saved shuffle mode, falling back to the playlist's or the service's
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    } // getShuffleMode

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
        // constant name.
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    } // getSavedRepeatMode

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        // The same rules apply here: a missing key gives SEQUENTIAL, and an unknown stored name
        // makes valueOf throw.
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    } // getSavedShuffleMode

    /**
     * Shows a dialog with a message, OK and Cancel buttons.
     *
     * @param message
     *         The message to show
     * @param clickListener
     *         The click listener for the OK and Cancel buttons
     * @param cancelListener
     *         The listener for canceling the dialog
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // with back or outside touch goes to the cancel listener instead.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();
    } // showConfirmDialog

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast object is created once and reused, so each new message replaces the
            // previous text instead of queuing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    } // showToast

    /**
     * Applies the toolbar's foreground color to the music controls, or the themed color when
     * -1 is passed.
     */
    private void applyToolbarColor(int color) {
        // With -1 the active tint comes from the toolbar theme's foreground color when the theme
        // attribute is set; without it activeTint keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        // The inactive tint starts as the active one and is derived from it through the toolbar
        // theme when that theme is set.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }
        // Play, pause, prev, next, the title and both time labels take the active tint; shuffle
        // and repeat start inactive until updateModeIcons colors them by mode.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    } // applyToolbarColor

    /**
     * Shows the pause button while the current playlist is playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while the service holds this playlist; in
        // every other case the play button shows.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    } // updatePlayPauseButtons

    private void setTotalTimeText(String text) {
        // The view is looked up only once and then cached; a missing view is skipped silently.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    } // setTotalTimeText

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    } // setCurrentTimeText

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState and later
        // checks still see it.
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    } // setTrackTitle

    private static String analyticsEventName() {
        // Lowercasing "Audio" gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    } // analyticsEventName

    /**
     * @return True if the service is playing this activity's playlist
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist as the activity, whether the service
        // is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    } // isCurrentPlaylistPlaying

    private boolean isCachedFilePresent(String path) {
        // False without a bound cache service or with an empty path; otherwise it checks that the
        // file at the cache's path for this entry exists.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCacheFilePath(path)).exists();
    } // isCachedFilePresent

    private void resetSeekBar() {
        // The bar and label go back to the start whether or not the service is connected.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    } // resetSeekBar

    private void startBlinking() {
        // start is called again on each pause broadcast; the blinker is created together with the
        // activity.
        if (blinker != null) {
            blinker.start();
        }
    } // startBlinking

    private void stopBlinking() {
        // Stopping restores the label's visibility, because the blinker may have left it hidden;
        // if the label was never looked up, nothing is done.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } // stopBlinking

    /**
     * Hands the newly loaded playlist to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the newly loaded or expanded list to the service while keeping the service's
        // current track where possible.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds the very same instance, its current index is already
                // right and the search below is skipped.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playing a different playlist is left alone and the new list is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when its item matches the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. Example: index -1 with a current item whose uri
                    // sits at position 2 in the new list gives 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list (such as -1) leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state so the rows can show it; this happens only when the
                // service already had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no playlist, the new list is handed over without an index or
            // state transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    } // syncServicePlaylist

    /**
     * Updates the seek bar, time labels, title and buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call, and without one in the layout nothing is
        // updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The full update runs only while the service holds this playlist; in every other case the
        // controls are reset to "no track".
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            // An unprepared track leaves the bar at 0 and the time labels unchanged.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the view is missing or the current
                // title is absent or "no track", so text from a broadcast is not overwritten.
                if (trackTitleView == null || trackTitle == null ||
                        trackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String currentTimeLabel;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeLabel = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTimeLabel = "0:00";
                }
                setCurrentTimeText(currentTimeLabel);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second progress updater only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // A new listener is installed on every refresh; user drags seek the service only
                // while it still holds this playlist, but the label follows the thumb in every
                // case.
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // This reset path also stops the blinking and redraws the rows.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    } // refreshPlaybackUi

    @Override
    public void onItemClick(int position) {
        // Negative positions (such as NO_POSITION) are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    } // onItemClick

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu items at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem t = playlist.getItem(position);
            if (t != null) {
                menu.setHeaderTitle(t.title);
                // The group id encodes the action and the item id the row, which
                // onContextItemSelected reads back.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone row is offered only on devices with telephony, the same rule
            // setRingtoneFromTrack enforces.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The playback and download rows depend on whether this row is the service's current
            // track, the service state (Stopped when no service is bound) and the cache entry for
            // the item's uri.
            PlaylistAdapter.addPlaybackItems(menu, position, t,
                    isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position),
                    audioService != null ? audioService.getState() : AudioService.PlaybackState.Stopped,
                    cacheService != null ? cacheService.getItem(t.uri) : null);
        }
    } // onCreateItemContextMenu

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown during a track info lookup.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog; without a running
                // task the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    } // onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the dialog only while showingTrackInfo is set; the title row falls back to
                // "track has no title", and every other section is hidden when its text is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    String trackInfoText = null;
                    TextView trackInfoTextView;
                    View trackInfoHeadingView;
                    View trackInfoLineView;
                    trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoText = trackInfoTitle;
                        } else {
                            trackInfoText = getString(R.string.track_has_no_title);
                        }
                        trackInfoTextView.setText(trackInfoText);
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of a section are shown or hidden together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoArtist);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
                    trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoAlbum);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
                    trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoYear);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    // The listener status section shows the text built by showTrackInfo from the
                    // stream metadata.
                    trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoShoutcast);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
                    trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoDescription);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                            // The scroll position is applied in a posted runnable so it runs after
                            // the dialog content has been laid out.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                } // if
                break;

            case 3:
                // Starts the lookup for the item that group 6 recorded; the dialog is prepared
                // each time showDialog(3) is called.
                final AudioItem t = pendingTrack;
                if (t != null) {
                    // Live streams fetch stream metadata unless the address equals lastBadUrl, in
                    // which case the dialog is shown at once with empty metadata.
                    if (t.type.isLiveStream()) {
                        // The result listener receives both this activity and the item.
                        if (isNewUrl(t.uri)) {
                            pendingTrack = t;
                            // The listener remembers a URI that has no status page, so a
                            // second request for the same stream skips the fetch.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(
                                    new Audio449890_MetadataResultListener(this, t));
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{t.uri});
                        } else {
                            // Empty metadata hides the status section and leaves the plain title.
                            showTrackInfoDialog(t, StreamMetadata.empty());
                        }
                        break;
                    }

                    // Non-live items are read locally: assets through a file descriptor, anything
                    // else through its uri.
                    pendingTrack = t;
                    InfoCallback listener = new Audio449890_TrackInfoCallback(this, t);
                    // The callback is shared by the asset and file paths.
                    if (t.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = t.uri;
                            String assetFolder = playlist.folder;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String asset = assetFolder != null && !"".equals(assetFolder) ?
                                    assetFolder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio449890_TrackInfoFallback(this, t));
                            }
                        }
                        break;
                    }
                    // Other items are read from their uri in a background task.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{t.uri});
                } else {
                    // Without a pending item there is nothing to fetch; posting defers the removal
                    // until showDialog has finished showing the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                // No action
                break;
        }
    } // onPrepareDialog

    /**
     * @param url
     *         The stream address to check
     * @return True if the address differs from the last one that had no status page
     */
    private boolean isNewUrl(String url) {
        // A null address never counts as new.
        return ((url != null) && !url.equals(lastBadUrl));
    } // isNewUrl

    /**
     * Plays the specified track from the current playlist.
     *
     * @param index
     *         The track index in the playlist
     */
    private void playTrack(int index) {
        // The index is set on the local list first, and the item is then taken from the adapter at
        // the same index; a missing item or a missing service ends the call without playing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // getAdapter is called on recyclerView without a null check; onCreate sets recyclerView
        // before any caller can reach this method.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem t = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        // Nothing is played until the service is connected; an auto-play request is kept for
        // onServiceConnected instead.
        if (t == null || audioService == null) {
            return;
        }
        // Auto-start is turned off before the play intent is sent.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Clearing the cached view makes setTrackTitle look the title view up again.
        trackTitleView = null;
        // When the service is not bound yet, it is bound with the same play intent and
        // onServiceConnected refreshes the controls; otherwise they are refreshed now.
        if (!serviceBound) {
            serviceBindPending = true;
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    } // playTrack

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded list replaces the current one, keeps the modes in force, is synced into the
            // service, redrawn and saved back, and paused playback of this list starts the
            // blinking again.
            if ("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it says whether the service held the
                // previous list, or nothing at all.
                boolean playlistsMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded list through its static slot; a null slot skips
                // the whole update.
                Playlist loadedPlaylist = Audio449890_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshAdapter, so any auto-play decision
                    // sees the list the service now holds.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Saving writes the current modes into the file along with the loaded list.
                    savePlaylist();

                    if (playlistsMatch) {
                        // Re-sync the service with the reloaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    isPlaybackUiRefreshEnabled();
                    refreshPlaybackUi();
                    isSeekLoggingEnabled();

                    // A paused service playing this list starts the blinking again, as
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheLoggingEnabled();
                }
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved list (or one too old), the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except nothing is saved here (the expand request asked the
                // manager to save) and the refresh action is hidden.
                boolean playlistsMatch = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio449890_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    // Re-sync the service with the expanded playlist
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheLoggingEnabled();
                }
                // Hidden whether or not a list arrived.
                hideRefreshAction();
            } else if (!"com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; ERROR_EXPANDING hides the refresh
                // action and other statuses are ignored.
                String message = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop showing the refresh action
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    } // PlaylistManagerReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATE");
                intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; a missing extra makes valueOf
                // throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets progress to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and shows the play button; the title is blanked
                    // unless it already reads "no track".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The "no track" text is left as it is.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes all controls, which also restarts the progress updater.
                    case Playing:
                        isPlaybackUiRefreshEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates move the bar only when it is cached; a missing position extra reads
            // as 0.
            if ("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isSeekLoggingEnabled();
                return;
            }

            if ("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows "no track"; while the service is stopped any
                // other text is blanked, unless the title already reads "no track".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a missing extra leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    } // AudioServiceReceiver

    // region Action button and refresh handling

    /**
     * Displays an animated refresh action in the action bar, or remembers to do so once the
     * menu item exists.
     */
    private void showRefreshAction() {
        // Without the menu item the request is remembered in refreshPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // refreshPending is saved with the instance state, so a request survives recreation as
            // well.
            refreshPending = true;
        }
    } // showRefreshAction

    /**
     * Hides any animated refresh action from the action bar.
     */
    private void hideRefreshAction() {
        // Clears refreshPending in every case, so a later onCreateOptionsMenu does not show the
        // action.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    } // hideRefreshAction

    // endregion Action button and refresh handling

    /**
     * Brings the cache service's item states in line with the playlist and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the background pass reads the playlist and both
         * services through it.
         */
        Audio449890 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the fields once at the start; items are then checked against the cache one by
            // one until the end or a cancellation.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, the comparison item is
                    // AudioItem.empty(), and isPlayingItem is used below only together with
                    // playlistPlaying.
                    AudioItem playingItem = playlistPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // For downloaded entries: a locked entry whose file is missing (or
                            // storage unavailable) is unlocked, and an unlocked DOWNLOADED entry
                            // is locked if its file exists and reset to NONE otherwise. Example:
                            // locked entry, file gone, gives setLocked(false) and changed true.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The cache entry is used without a null check once isDownloaded
                                // has returned true.
                                if (cacheItem.locked) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.cacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Locking or resetting an unlocked DOWNLOADED entry always
                                    // counts as a change.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setLocked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again when downloads are allowed, but
                                // only for downloadable items that are not live streams.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isPlayingItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change in any other state.
                            if (playlistPlaying && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // In any other state the item keeps its cache status and does
                                    // not count as changed.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the lock state is reconciled; the play and
                    // queue statuses are left unchanged.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A locked entry with its file present needs no change; otherwise
                                // it is unlocked.
                                if (cacheItem.locked) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setLocked(uri, false);
                                } else {
                                    // Unlocked entries other than DOWNLOADED are skipped;
                                    // DOWNLOADED ones are locked or reset as above.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setLocked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast and unboxing succeed.
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // CacheSyncTask
}
