/*
 * Plays a track list through a bound AudioService and shows playback state in the player controls
 * and a RecyclerView. In onStart the activity binds to AudioService and AudioCacheService and
 * registers local broadcast receivers; onStop undoes each of these steps. Control requests go out
 * as service intents, and state comes back as broadcasts that AudioServiceReceiver turns into seek
 * bar, time, title and button updates, with progressRunnable polling the position once a second
 * during playback. Playlists are loaded, expanded and saved by Audio449893_PlaylistManager, which
 * passes them through its static current playlist before PlaylistManagerReceiver picks them up.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the local playlist
 * and the service's copy. Long-press menus lead to track info dialogs, sharing, cache downloads
 * and ringtone setting, and ringtone setting first passes the write-settings and storage
 * permission checks.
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
import android.widget.AdapterView;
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
 * Activity that displays a list of tracks to be played by the AudioService
 * service. The activity requests the service to do the background work of
 * playing the audio and sending broadcasts with information about its state,
 * which it receives for displaying in the user interface. The activity
 * communicates with the service using both startService(Intent) and
 * bindService(Intent, ServiceConnection, int).
 */
public class Audio449893 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * File name under which the playlist manager saves and loads this screen's playlist. It
     * travels as an extra with the LOAD, SAVE and EXPAND requests and with the load intent
     * attached to a download-and-play request, so all of them refer to the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio449893_playlist.json";

    /**
     * Shared preferences file that holds the shuffle and repeat modes, opened only through
     * getPrefs. The list scroll position and player state go to getPreferences instead, which is a
     * different file.
     */
    private static final String UI_PREF_NAME = "com.bravenix.degung.terbaik.terlengkap.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Sound types passed to SetRingtoneService and turned into display names by
     * getRingtoneTypeName; that method throws IllegalArgumentException for any other value.
     */
    private static final int RINGTONE_STANDARD = 1;
    private static final int RINGTONE_NOTIFICATION = 2;
    private static final int RINGTONE_ALARM = 4;

    /**
     * Request codes for the storage permission and for the write settings
     * screen.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * Request codes 1 to 3 are also used as the permission request codes passed to
     * ActivityCompat.requestPermissions and matched in onRequestPermissionsResult.
     * checkStoragePermission maps each one to a sound type: 1 to RINGTONE_STANDARD, 2 to
     * RINGTONE_NOTIFICATION and 3 to RINGTONE_ALARM.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * onActivityResult resumes the pending sound request only when this code comes back and
     * writing settings is now allowed.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs. The FETCHING dialog is an indeterminate progress dialog shown
     * while a metadata lookup runs; showTrackInfo removes it and shows the TRACK_INFO dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /* Index passed to StringResolver for the default share text. -1
     * indicates it has not been set yet.
     */
    int appNameId = -1;

    /* The background color of the toolbar. */
    private int toolbarColor;

    /**
     * The sound request (1 to 3) and the playlist position, kept across the write-settings and
     * storage permission round trips. A value of -1 in either field means nothing is pending.
     * Every dismissal, denial or completion resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means the receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /* The type of streaming data designated to be used by the user. */
    private PlayerType streamType = PlayerType.STREAM;

    /* Text shown as the track title in the player controls. */
    private String statusText;

    /**
     * The blinker flips this on each tick so the current time alternates between visible and
     * invisible while playback is paused.
     */
    private boolean trackInfoBlinkOn = false;

    /**
     * A single toast that showToast reuses, so that quick mode changes replace its text instead of
     * queueing several messages.
     */
    private Toast toast = null;

    /* Widgets that need to be enabled/disabled or start/stop depending on
     * whether the service is playing something.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * These views are found lazily: setTrackTitle, setCurrentTime, setTotalTime and
     * updatePlayPauseButtons look them up when the field is null. onStop sets trackTitleView and
     * seekBar to null so they are looked up again after a restart.
     */
    private TextView trackTitleView;

    /* Colors for the active and the inactive player controls. */
    private int colorOn = 0xDFFFFFFF;
    /**
     * Both colors start with the same value. applyThemeColors replaces colorOn with the toolbar
     * foreground and colorOff with the theme's inactive variant of it. The shuffle and repeat
     * indicators switch between these two colors by mode.
     */
    private int colorOff = 0xDFFFFFFF;

    /* If we are to automatically play a particular track, this keeps track of
     * its index in the playlist.
     */
    private int autoPlayTrack = -1;

    /* True to start playing the first track once the playlist is ready. */
    private boolean refreshPending;

    /* The menu item that is used to refresh. During refresh operations it
     * shows the progress in the toolbar.
     */
    private MenuItem refreshMenuItem;

    /**
     * The no-argument constructor binds this Handler to the thread that creates the activity.
     * Metadata callbacks use it to post dialog changes back to that thread.
     */
    private final Handler handler = new Handler();

    /* The current rotation of the display. */
    private int displayRotation = -1;

    /* True if the activity is being retained for a configuration change. */
    private boolean retainingInstance;

    /* The AudioService service that will handle the playback of audio. This
     * activity communicates with that service for play, stop, pause, and so
     * on, and that class sends updates about its status to the activity so
     * that it can modify the user interface appropriately.
     */
    private AudioService audioService;
    /*
     * Has the flag that indicates we are binding to the service so we don't
     * try to do it more than once.
     */
    private boolean bindRequested = false;
    /*
     * True when we are bound to the service (we have a reference to it).
     */
    private boolean serviceBound = false;
    /*
     * The connection to the service between this activity and the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on every successful bind, including the one after each onStart, so it rebuilds the
        // controls from whatever the service is already doing and reconciles the two playlists
        // before any pending autoplay starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder. Its serviceReference can yield null, and the
            // null checks below handle that case.
            audioService =
                    (AudioService) ((ServiceBinder) binder).serviceReference.get();

            /* Start the seek bar updates if needed and set the shuffle and
             * repeat indicators.
             */
            serviceBound = true;
            // Called before the playlist reconciliation below, so the seek bar and times reflect
            // what the service already had when it connected.
            updateSeekBarAndTimes();
            // The blinking time display is started only for a paused service that holds this
            // activity's playlist. Other paused playlists leave the time shown steadily.
            if (audioService != null) {
                if (isPlayingCurrent()) {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // make sure playlists match -- could have new track, etc
            if ((playlist != null) && (audioService != null)) {
                // There are three cases. If the service has no tracks, it takes the local
                // playlist. If it holds the same playlist, this activity adopts the service's
                // instance and hands it to the adapter. If it holds a different playlist, that
                // list is left alone. In the first two cases the retry count is reset and
                // autostart is turned off.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) ||
                        (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList) == true) {
                    // Once this activity adopts the service's instance, a change to the current
                    // index by either side is seen by both, and the adapter shows that same
                    // object.
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An autoplay index from the launching intent takes priority over refreshPending.
                // Both are cleared once a track is started, so a later reconnect does not start
                // playback again. Neither can start playback while no service is bound, because
                // this block needs audioService.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending == true) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // other setup stuff
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connection starts a new CacheSyncTask, and onStop cancels the one held in
        // cacheSyncTask. If the serviceReference yields null, the selectFile call below throws.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own old cache file is
            // merged into it and deleted.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio449893_cache.dat");
            // The task reads the activity's fields through this reference from its background
            // thread, so it sees the playlist and services as they are at that moment and not a
            // copy.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio449893.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheSession = null;
        }
    };
    private AudioCacheApi pendingCacheSession;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /*
     * The playlist of tracks that will be played.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * This activity and the audio service talk by one sending the other a
     * broadcast with an intent that contains the information to be passed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore these if we aren't playing anything
            if (!isPlayingCurrent()) {
                return;
            }
            // STATE_CHANGED carries the PlaybackState constant's name as a string. valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            if ("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action) == true) {
                String stateName = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATE");
                intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playState) {
                    case Stopped:
                        // onStop may have set seekBar to null, so it is looked up again here
                        // before being reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When playback stops, the title is blanked unless it already shows the
                        // no-track text, which keeps that placeholder visible. A null statusText
                        // is also left alone.
                        if ((statusText != null) &&
                                (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing switches to the pause button before any audio plays, takes the
                    // title from the service, and resets both the position and the time label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes the whole control area through updateSeekBarAndTimes,
                    // which also starts the one-second progress polling while the service reports
                    // playing.
                    case Playing:
                        updateSeekBarAndTimes();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the last position on screen and starts the blinker to mark it,
                    // and the play button is shown again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change rebinds all rows of the list. This runs only after the
                // isPlayingCurrent check above, so broadcasts about other playlists never reach
                // it.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action) == true) {
                // The position is in the same units as the seek bar maximum, which
                // updateSeekBarAndTimes takes from getDuration. The same value is formatted by
                // TimeFormatter for the current time label. Nothing is updated while seekBar is
                // null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                // A missing or empty text falls back to the no-track string. While the service is
                // stopped, a real text is shown only if the title currently reads no-track or is
                // unset; otherwise it is replaced by an empty string, which matches the Stopped
                // branch above.
                String nowPlayingText = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR".equals(action) == true) {
                // An error message replaces the title and is saved in statusText like any other
                // title. A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for cache status broadcasts; every broadcast it receives is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Handles broadcast messages received from the SetRingtoneService intent
     * service. The results are not shown to the user.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
                // nothing to do
            } else if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action) == true) {
                // nothing to do
            }
        }
    }

    /*
     * Handles broadcast messages from the PlaylistManager intent service. It
     * does things like update the user display if a new playlist is available.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The loaded and expanded branches read the resulting playlist from
         * Audio449893_PlaylistManager.getCurrentPlaylist, not from the intent, so the manager must
         * publish it there before broadcasting.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
                // playlistMatch is worked out before the playlist field is replaced, so it
                // compares the service's list with the old local one. It is true when the service
                // has no list or holds the same list, and always false while no service is bound.
                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null) {
                        playlistMatch = true;
                    } else if (svcPlaylist.isSamePlaylist(playlist) == true) {
                        playlistMatch = true;
                    }
                }
                // The modes are read from preferences first and written onto the loaded playlist,
                // so the stored shuffle and repeat choices take priority over whatever the loaded
                // copy holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serializedPlaylist = Audio449893_PlaylistManager.getCurrentPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the list to a bound service unless the service
                    // holds a different playlist. When playlistMatch is true, setPlaylist is
                    // called again after the save, which also resets the retry count.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved straight back with its new modes. The expanded
                    // branch below has no savePlaylist call because startExpandPlaylist asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (playlistMatch == true) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBarAndTimes();
                    if (audioService != null) {
                        if (isPlayingCurrent() == true) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                // When the saved playlist cannot be loaded, it is rebuilt by an expand request,
                // which also starts the refresh animation in the toolbar.
                startExpandPlaylist();
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null) {
                        playlistMatch = true;
                    } else if (svcPlaylist.isSamePlaylist(playlist) == true) {
                        playlistMatch = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serializedPlaylist = Audio449893_PlaylistManager.getCurrentPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatch == true) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh animation stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.broadcast.ERROR".equals(action) == true) {
                // Only ERROR_EXPANDING is acted on, and it stops the refresh animation. valueOf
                // throws IllegalArgumentException for a status name that is not a PlaylistStatus
                // constant.
                String statusStr = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Task that synchronizes the states of the cached files with the playlist
     * and with the track being played by the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task reaches the playlist, both services and
         * isCachedFilePresent through this reference.
         */
        Audio449893 activity;

        /**
         * Returns Boolean true when any cache entry's lock or state was changed. Each loop checks
         * isCancelled and stops early after onStop cancels the task. Nothing is done when there is
         * no playlist or no bound cache service.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean listChanged = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both checks come from NetworkUtils. The first decides whether downloaded files
                // may stay locked, and the second decides whether QUEUED entries are handed back
                // to the download queue.
                boolean networkAllowsCaching =
                        NetworkUtils.isStorageAvailable();
                boolean networkAllowsDownload =
                        NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // see if service is playing this playlist
                    boolean currentTrackPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // currentTrackPlaying is true when the service holds this playlist. When it
                    // does not, items are compared with AudioItem.empty(), and the playback-state
                    // block below is skipped entirely.
                    AudioItem currentTrackInService = currentTrackPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int listSize = playlist.size();
                    for (int i = 0; (i < listSize) && (isCancelled() == false); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemFilename = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrackInService);

                        // Lock rules for downloaded items: a locked entry is unlocked when caching
                        // is not allowed or its file is missing on disk. An unlocked DOWNLOADED
                        // entry is locked when its file is present and caching is allowed, and
                        // otherwise reset to NONE. Every DOWNLOADED entry counts as a change.
                        if (activity.audioCacheService.isDownloaded(itemFilename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemFilename);
                            if (cacheItem.locked == true) {
                                if (!(networkAllowsCaching
                                        && activity.isCachedFilePresent(cacheItem.filePath))) {
                                    activity.audioCacheService.setLocked(itemFilename, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAllowsCaching
                                        && activity.isCachedFilePresent(cacheItem.filePath)) {
                                    activity.audioCacheService.setLocked(itemFilename, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemFilename,
                                            CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }

                            // see if we need to continue/initiate a download
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED entry is queued again only when downloads are allowed and
                            // the item is downloadable and not a live stream. A PLAYING or
                            // STREAMING entry that is not the service's current track on this
                            // playlist is set to STOPPED.
                            if ((networkAllowsDownload == true) &&
                                    (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() &&
                                        item.type.isLiveStream() == false) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                if ((currentTrackPlaying == false) || (isCurrentTrack == false)) {
                                    activity.audioCacheService.setStatus(itemFilename,
                                            CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        // set current item based on the player
                        if (currentTrackPlaying) {
                            // The service's current item gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused. In any other state the
                            // continue skips the listChanged update for that item.
                            if (isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemFilename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemFilename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemFilename,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                listChanged = true;
                            }
                        }
                    } // for i
                } else {
                    // Without a bound audio service only the lock rules run; playback states in
                    // the cache are left as they are.
                    int listSize = playlist.size();
                    for (int i = 0; (i < listSize) && (isCancelled() == false); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemFilename = item.uri;

                        if (activity.audioCacheService.isDownloaded(itemFilename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemFilename);
                            if (cacheItem.locked == true) {
                                if (!(networkAllowsCaching
                                        && activity.isCachedFilePresent(cacheItem.filePath))) {
                                    activity.audioCacheService.setLocked(itemFilename, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAllowsCaching
                                        && activity.isCachedFilePresent(cacheItem.filePath)) {
                                    activity.audioCacheService.setLocked(itemFilename, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemFilename,
                                            CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    } // for i
                }
            }
            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /*
         * After this background task completes, update the user interface
         * if something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled() == false) {
                // The result is the Boolean returned by doInBackground. Only a true result rebinds
                // the rows, and nothing is rebound when the recycler view or its adapter is
                // missing.
                boolean listChanged = ((Boolean) result).booleanValue();
                if (listChanged == true) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    } // class CacheSyncTask

    /*
     * Blinks the current time display while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the time view's visibility and the flag, so two runs make one off-on
        // cycle. It does nothing until currentTimeView has been looked up, and stopBlinking makes
        // the view visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (trackInfoBlinkOn == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });

    /*
     * Runnable object to periodically update the time display.
     */
    private Runnable progressRunnable = new Runnable() {
        // Posted on the seek bar one second apart. It posts itself again only while the service
        // reports playing, so a pause or stop ends the loop. A position of -1 shows 0:00 in the
        // label. Nothing happens while the service or seekBar is null.
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /* True if the refresh menu item should be shown. */
    private boolean needRefreshAction;

    /* True if the playlist can be expanded. */
    private boolean playlistExpandable;

    /* True to enable the context menu item for sharing a track. */
    private boolean shareEnabled = true;

    /* True to show the share item as an action in the toolbar; false removes
     * it from the options menu.
     */
    private boolean shareMenuEnabled = true;

    /* True to enable a context menu item that appears when an item is tapped
     * and held. The menu item allows a user to set the track as a ringtone.
     */
    private boolean ringtoneEnabled = true;

    /* True to enable a context menu item that appears when an item is tapped
     * and held. The menu item allows a user to set the track as the
     * notification sound.
     */
    private boolean notificationEnabled = true;

    /* True to enable a context menu item that appears when an item is
     * tapped and held. The menu item allows a user to set the track as the
     * alarm sound.
     */
    private boolean alarmEnabled = true;

    /* True to start the refresh animation once the refresh menu item exists. */
    private boolean startProgressPending;

    /* The track whose information is being retrieved for the track info
     * dialog.
     */
    AudioItem pendingTrackItem;

    /* True if the track info dialog is visible. */
    boolean showingTrackInfo;

    /**
     * Text for the track info dialog. fillTrackInfo sets these fields, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides every section whose text is
     * null or empty.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo and the asset failure path set it to null.
     */
    BackgroundTask metadataTask;
    /**
     * Kept in the saved instance state. isNewUrl returns false for a URI equal to it, and such a
     * live stream then gets empty metadata instead of a new lookup. The volatile modifier makes
     * writes on one thread visible to reads on others.
     */
    volatile String lastBadUrl;

    /*
     * Called when the activity is first created. Here, we set the event
     * listeners and load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio449893_activity_title);

        // Set when a track info lookup was pending before recreation. Together with
        // showingTrackInfo, it makes the playlist load use a maximum age of 0.
        boolean getTrackInfo = false;
        // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout file. If inflation returns null, the stub
        // is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once here and wired to onClick. A control that is absent from
        // the layout is skipped, so layouts without some buttons still work.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must provide R.id.recycler.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the -1 check keeps a value that was set earlier.
        if (appNameId == -1) {
            appNameId =
                    StringResolver.getDefault(this);
        }

        // Restores the dialog, title and toolbar state written by onSaveInstanceState. The keys
        // must match that method exactly, and a missing key reads as false, null or 0.
        if (savedInstanceState != null) {

            // state
            boolean getShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getShowingTrackInfo;
            lastBadUrl =
                    savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was interrupted. When the managed fetching
            // dialog is restored, onPrepareDialog starts a new lookup for this item.
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                getTrackInfo = true;
            }

            // track info
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // buttons
            startProgressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // setup autoplay
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start. After recreation the index has already been
        // handled, so reading it again would restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // get playlist, expanding, etc
        if (Audio449893_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio449893_track_types,
                                R.array.Audio449893_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand that is still running shows the refresh animation. Before the menu exists,
            // startRefreshAnimation records the request in startProgressPending.
            if (Audio449893_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio449893_track_types,
                            R.array.Audio449893_track_files);

            // An expandable playlist is loaded from the saved file in the background, and the
            // result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;

                /* If we're going to get track info, we don't care about the delay
                 * and most likely we should clear all track info.
                 */
                long maxAge = 86400000L;
                if ((showingTrackInfo == true) || (getTrackInfo == true)) {
                    maxAge = 0L;
                }
                // maxAge is 86400000 milliseconds, which is one day (24 × 60 × 60 × 1000), or 0
                // when a track info dialog was showing or pending.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built right away from the resource arrays, so
                // refreshPlaylistView can show it immediately and no manager broadcast is needed.
                Playlist.PlaylistBuilder expander =
                        new Playlist.PlaylistBuilder(this);
                // Same path literal as in startExpandPlaylist.
                expander.path = "Audio449893/playlist_875867_671315_449893";
                expander =
                        expander.fromResources(this,
                                R.array.Audio449893_track_files,
                                R.array.Audio449893_track_titles,
                                R.array.Audio449893_track_descriptions,
                                R.array.Audio449893_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation =
                    display.getRotation();
        }

        // With -1, applyThemeColors takes its colors from the toolbar theme. onToolbarSwatchReady
        // calls it again with the toolbar's text color once that color is known.
        applyThemeColors(-1);
    }

    /**
     * Save information that needs to be restored when the activity is resumed.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is saved only while a lookup is running; onCreate treats its presence
        // as the signal to fetch the info again.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadUrl);

        // track info flag
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read and saved only while the dialog is showing. Otherwise
        // no offset is saved, and onCreate falls back to 0.
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY =
                        scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // button states
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // status text
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /*
     * Handles clicks on the player controls and the shuffle and repeat
     * indicators.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // Play always hands the local playlist to the service first, so it starts this screen's
        // list at its current index, or at 0 when there is no playlist. Nothing happens until the
        // service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", track);
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When isPlayingCurrent returns true, audioService is non-null. Otherwise previous and
            // next only move the local current index and rebind the rows, without starting
            // playback. With no playlist, a toast is shown.
            if (isPlayingCurrent()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL. Each change shows a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Start code for expanding the playlist. This code just starts a service to
     * do the operations and then later retrieves information on operation
     * completion from a broadcast.
     */
    private void startExpandPlaylist() {
        Intent intent =
                new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio449893_PlaylistManager.class);

        // A playlist built with only the path, the modes and the owner class is published as the
        // manager's current playlist before the request is sent. The track data travels as
        // resource array ids in the extras.
        Playlist.PlaylistBuilder expander =
                new Playlist.PlaylistBuilder(this);
        expander.path = "Audio449893/playlist_875867_671315_449893";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio449893_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio449893_track_files);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio449893_track_titles);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio449893_track_descriptions);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio449893_track_types);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler has
        // no savePlaylist call.
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /*
     * Asks the playlist manager service to load the saved playlist if it is
     * not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // onCreate passes 0 for maxAgeMillis when track info is wanted; onCreate and onRestart
        // otherwise pass the one-day limit.
        Intent intent =
                new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.action.LOAD", null,
                        this, Audio449893_PlaylistManager.class);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /*
     * Handles the user selecting an item from the playlist display.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, including the -1 that RecyclerView reports for a row
        // with no adapter position.
        if (position < 0) {
            return;
        }

        // start player
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Called when the user has long clicked on a item in the playlist and we
     * need to display a context menu for it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and its item id for the track position, and
        // onContextItemSelected decodes both. The groups added here are 6 for info, 1 for
        // ringtone, 2 for notification, 3 for alarm and 4 for share. Nothing is added for an
        // invalid position.
        if (playlist != null) {
            if (playlist.isValidIndex(position) == true) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists; for a null item, the header
                    // shows a generic title instead.
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled == true) {
                    // The ringtone entry also requires a telephony radio; the notification and
                    // alarm entries do not.
                    if (hasTelephony() == true) {
                        menu.add(1,
                                position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled == true) {
                    menu.add(2,
                            position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled == true) {
                    menu.add(3,
                            position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled == true) {
                    menu.add(4,
                            position, 0, R.string.audio_context_menu_share);
                }
                if (item != null) {
                    // Without a bound service the state counts as Stopped. The adapter adds the
                    // playback and cache entries from that state, from whether this row is the
                    // current track of the service's playlist, and from the track's cache entry,
                    // which is null while the cache service is unbound.
                    AudioService.PlaybackState state = (audioService != null) ?
                            audioService.getState() : AudioService.PlaybackState.Stopped;
                    PlaylistAdapter.addPlaybackItems(menu, position, item,
                            isPlayingCurrent() && playlist.isCurrentIndex(position), state,
                            (audioCacheService != null) ? audioCacheService.getItem(item.uri) : null);
                }
            }
        }
    }

    /*
     * Restore the list scroll position to where the user left off.
     */
    private void restoreScrollPosition() {
        // The stored default of 0 scrolls a first visit to the top. The -1 value remains only when
        // getPreferences returns null, and no scroll happens then.
        int listIndex = -1;
        SharedPreferences pref =
                getPreferences(MODE_PRIVATE);
        if (pref != null) {
            listIndex = pref.getInt("listIndex", 0);
        }
        if ((listIndex != -1) && (layoutManager != null)) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /*
     * Save the list scroll position so when the user returns we can restore it.
     */
    private void saveScrollState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0. commit writes synchronously before onPause returns.
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref =
                    getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and the current index are stored next to the
                        // scroll index whenever a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * Called when the user has moved to another app. The scroll position is
     * saved so it can be restored.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save scroll state
        saveScrollState();
        // retainingInstance is cleared on every pause and set again by
        // onRetainCustomNonConfigurationInstance when the instance is retained.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retention before passing to the superclass; its return value is passed through
        // unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity will start interacting with the user. If we
     * are not bound to the service, we bind to it once again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // we need the stream type in case we start/play
        streamType = PodcastPreferences.getPlayerType(this);

        // The stream type preference is read again on every start. bindRequested prevents a second
        // bind while the first is still pending. BIND_AUTO_CREATE creates the service if it is not
        // running, and the result arrives in serviceConnection.
        if ((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent intent =
                    new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is requested whenever the cache service is not connected, even if an
        // earlier request may still be pending.
        if (cacheBound == false) {
            cacheBindRequested = true;
            bindService(new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        /* Create a broadcast receiver so we can receive the messages that
         * transmit the information being played by the music service.
         */
        IntentFilter audioIntentFilter;
        // Each receiver is registered only when its field is null, so a second onStart without an
        // onStop in between does not register it twice. The ringtone receiver's actions are
        // accepted but cause no visible change.
        if (audioServiceReceiver == null) {
            audioIntentFilter =
                    new IntentFilter("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            audioIntentFilter =
                    new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, audioIntentFilter);
        }

        /* Broadcast receiver that receives results from the SetRingtoneService.
         */
        if (ringtoneReceiver == null) {
            audioIntentFilter =
                    new IntentFilter("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, audioIntentFilter);
            }
        }

        /* Broadcast receiver that receives results from the playlist manager
         * service, such as loading, saving and expanding the playlist.
         */
        if (playlistReceiver == null) {
            audioIntentFilter =
                    new IntentFilter("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioIntentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, audioIntentFilter);
            }
        }

        // update seeker bar showing current track position
        updateSeekBarAndTimes();
    }

    /*
     * Called when the activity is no longer visible to the user. We use this
     * to save the playlist, unbind from the service and unregister the
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved here, and not while the manager reports that it is
        // saving or expanding.
        if (playlistExpandable == true) {
            if (Audio449893_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // cancel(true) interrupts the sync task and keeps its onPostExecute from touching the
        // adapter after the stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called whenever a bind was requested, even if the connection never
        // arrived, so a pending bind is dropped too. Both flags are reset so that onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /*
     * Reload or expand the playlist when the user returns.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist refreshes the ad and then acts on the manager's last
        // recorded status: EXPANDED starts a new expand, SAVED reloads with the one-day limit, and
        // any other status does nothing.
        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio449893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /*
     * Load the ad into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * Called when the activity is closing. We cancel the running metadata
     * task.
     */
    @Override
    public void onDestroy() {
        // Any running metadata lookup is cancelled before the activity is destroyed. The service
        // reference and the pending item are cleared too.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the remembered request continues with the
        // storage permission check only if writing is now allowed; otherwise it is dropped. The
        // superclass still sees every result.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    checkStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Applies the given color to the player controls. -1 takes the color from
     * the toolbar theme.
     */
    private void applyThemeColors(int swatchInt) {
        // With -1, colorOn comes from the toolbar theme's foreground. If the theme attribute is
        // missing, colorOn keeps its previous value. Any other value is used directly as colorOn.
        if (swatchInt == -1) {
            int actionBarAttrResid =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (actionBarAttrResid != 0) {
                Context actionBarStyle =
                        ThemeUtils.getThemedContext(this, actionBarAttrResid);
                swatchInt =
                        ThemeUtils.getForegroundColor(actionBarStyle);
                colorOn = swatchInt;
            }
        } else {
            colorOn = swatchInt;
        }
        // colorOff starts equal to colorOn and is replaced by the theme's inactive variant when
        // the toolbar theme attribute exists.
        colorOff = colorOn;

        int actionBarAttrResid =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (actionBarAttrResid != 0) {
            Context actionBarStyle =
                    ThemeUtils.getThemedContext(this, actionBarAttrResid);
            colorOff =
                    ThemeUtils.getInactiveColor(actionBarStyle, colorOn);
        }

        // Play, pause, previous, next, the title and both time labels get the active color. The
        // shuffle and repeat indicators start inactive, and updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode later.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }
    }

    /*
     * Called after the toolbar colors have been determined. The background
     * color is used for the player controls.
     */
    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int textColor) {
        // A background color of -1 is skipped. The text color is always passed on, so a text color
        // of -1 makes applyThemeColors fall back to the theme.
        if (bkgndColor != -1) {
            toolbarColor = bkgndColor;
            // If a view with the music_controls id is found, it gets the toolbar background color.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =
                getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        /* Show the share item as an action if shareMenuEnabled is true,
         * otherwise remove it.
         */
        if (shareMenuEnabled == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. A refresh animation
        // requested before the menu existed is started here through startProgressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * Check the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Any shuffle mode other than SEQUENTIAL checks the on item. For repeat, ONE_TRACK and
        // ALL_TRACKS check their own items and every other mode checks off.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleResId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleResId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(shuffleResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int repeatResId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items.
     *
     * @return Returns true to indicate we handled the click operation and the framework doesn't have to do anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        // This item only shows a toast that there is no current track.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first so the rebuilt list can be scrolled back to it.
            saveScrollState();
            startExpandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            String shareText = "";
            // The share text prefers what the service is playing, then the playlist's current
            // item, then a generic text built from appNameId.
            if ((audioService != null) && (audioService.isPrepared() == true)) {
                String track = audioService.getNowPlayingText();
                // The no-track placeholder and empty text are not shared. For a URL item the URI
                // is appended after a space, so now-playing text T and URI U give the listening_to
                // text for T followed by " U".
                if ((track != null) && (track.length() > 0) &&
                        (track.equals(getString(R.string.no_track)) == false)) {
                    shareText = getString(R.string.listening_to, track);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isUrl() == true) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StringResolver.resolve(this, appNameId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /*
     * Handles the items of the playlist context menu. The group of the menu
     * item tells the operation and the item id is the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position. AdapterView.INVALID_POSITION marks an item that
        // did not come from a playlist row, and it goes to the superclass.
        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        Intent intent;

        switch (group) {
            // Groups 1 to 3 go through the permission flow. Without write-settings access the user
            // is first sent to the settings screen; then the storage permission is checked, and
            // only then is the track set as the sound.
            case 1:
                if (ringtoneEnabled == true) {
                    if (canWriteSettings() == true) {
                        checkStoragePermission(REQUEST_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled == true) {
                    if (canWriteSettings() == true) {
                        checkStoragePermission(REQUEST_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled == true) {
                    if (canWriteSettings() == true) {
                        checkStoragePermission(REQUEST_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_ALARM, position);
                    }
                }
                break;
            // Share describes the long-pressed item, not the playing track, and falls back to the
            // app-name text when the description comes back empty.
            case 4:
                if (shareEnabled == true) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StringResolver.resolve(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Info stores the item and shows the progress dialog; onPrepareDialog starts the
            // lookup for the stored item.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        pendingTrackItem = item2;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
                break;

            // Download-and-play for a downloadable track that is not a live stream: a
            // PendingIntent for a PLAY request at this position goes to the cache service, either
            // through the bound instance or through a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable() == true) &&
                            (audioItem.type.isLiveStream() == false)) {
                        // Separate codes from RequestCodes.next keep the play and load
                        // PendingIntents apart, because PendingIntent.getService returns an
                        // existing PendingIntent when the request code and the intent match.
                        int requestCode = RequestCodes.next();
                        Playlist serializedPlaylist = playlist;
                        String title = audioItem.title;
                        intent =
                                new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.PLAY", null, this,
                                        AudioService.class);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", position);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                        if (serializedPlaylist != null) {
                            String playlistId = serializedPlaylist.id;
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_ID", playlistId);
                        }
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio449893_PlaylistManager.getActionPrefix());
                        if ((title != null) && (title.isEmpty() == false)) {
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for loading this screen's
                        // saved playlist file, built by the manager's createLoadIntent.
                        Intent loadIntent =
                                Audio449893_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent playIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                intent =
                                        new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, either through the bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable() == true) &&
                            (audioItem.type.isLiveStream() == false)) {
                        if (audioCacheService == null) {
                            intent =
                                    new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups start the track at this position.
            case 14: // play
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause in group 16 and stop in group 17 act only when the service holds this playlist
            // and the long-pressed row is its current track; in every other case nothing happens.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaying = false;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(svcPlaylist) == true) {
                        isPlaying = true;
                        if (playlist.isCurrentIndex(position) == false) {
                            isPlaying = false;
                        }
                    }
                    if (isPlaying == true) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaying = false;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(svcPlaylist) == true) {
                        isPlaying = true;
                        if (playlist.isCurrentIndex(position) == false) {
                            isPlaying = false;
                        }
                    }
                    if (isPlaying == true) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the playing row, restart seeks to 0 and also zeroes the cache progress. For any
            // other row, only the cache progress is reset, and only while the cache service is
            // bound. The rows are rebound only when something was reset.
            case 18: // restart the track from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean positionReset = false;
                    boolean isPlaying = false;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(svcPlaylist) == true) {
                        isPlaying = true;
                        if (playlist.isCurrentIndex(position) == false) {
                            isPlaying = false;
                        }
                    }
                    if (isPlaying == true) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                        }
                        positionReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                            positionReset = true;
                        }
                    }
                    if (positionReset == true) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the bound cache service, or to the cache service as a DELETE intent
            // while unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent =
                                    new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass; every group handled above returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Create the dialog that displays information about the selected track,
     * such as its title, artist, album title, etc., and the progress dialog
     * shown while that information is retrieved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog fills it
        // every time it is shown.
        Dialog dialog = null;

        if (id == DIALOG_FETCHING_TRACK_INFO) {
            ProgressDialog prog = new ProgressDialog(this);
            dialog = prog;
            prog.setMessage(getString(R.string.getting_track_info));
            prog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup and removes the dialog so
            // that it is built again next time. When no task is running, the cancel listener does
            // nothing.
            prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
            });
        } else if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater =
                    LayoutInflater.from(this);
            // trackInfoView is kept so that onPrepareDialog can fill its views and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both OK and cancel clear showingTrackInfo, which
                                    // onPrepareDialog needs before it fills the views and
                                    // onSaveInstanceState needs before it saves the scroll offset.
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
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The artist, album, year, stream and description sections each show their heading,
            // divider and text only when their text is non-empty. The title is always shown, with
            // a placeholder when it is empty.
            if ((showingTrackInfo == true) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = trackInfoTitle;
                    if ((titleText == null) || (titleText.length() == 0)) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }

                View viewSectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewSectionLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.GONE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewSectionHeading = trackInfoView.findViewById(R.id.album_heading);
                viewSectionLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.GONE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewSectionHeading = trackInfoView.findViewById(R.id.year_heading);
                viewSectionLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.GONE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewSectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewSectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.GONE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewSectionHeading = trackInfoView.findViewById(R.id.description_heading);
                viewSectionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so that it runs after
                        // layout. This happens only when the description section is shown.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewSectionHeading != null) {
                        viewSectionHeading.setVisibility(View.GONE);
                    }
                    if (viewSectionLine != null) {
                        viewSectionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // The pending item decides which lookup starts: live streams use MetadataFetchTask,
            // assets use AssetInfoTask, and every other item uses FileMetadataTask. Each task is
            // stored in metadataTask so that it can be cancelled.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream fetches stream metadata only when isNewUrl accepts its URI.
                // Otherwise the dialog opens with StreamMetadata.empty(), which shows the item's
                // own title.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri) == true) {
                        pendingTrackItem = item;
                        MetadataFetchTask.ResultListener streamInfoAction =
                                new MetadataResultListener(this, item);
                        MetadataFetchTask streamTask =
                                new MetadataFetchTask(streamInfoAction);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    InfoCallback trackInfoAction =
                            new TrackInfoCallback(this, item);

                    // retrieve metadata from the asset or the file
                    if (item.isAsset()) {
                        AssetInfoTask assetTask =
                            new AssetInfoTask(trackInfoAction);
                        metadataTask =
                            assetTask;

                        // An asset path is placed under the playlist folder, so folder "a" and uri
                        // "b.mp3" give "a/b.mp3". A null or empty folder leaves the uri as it is.
                        try {
                            String trackName = item.uri;
                            String playlistFolder = playlist.folder;
                            String path = trackName;
                            if (playlistFolder != null) {
                                if (playlistFolder.equals("") == false) {
                                    path = playlistFolder + "/" + path;
                                }
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask =
                            new FileMetadataTask(trackInfoAction);
                        metadataTask =
                            fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed in a posted runnable,
                // which runs after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /*
     * Shows the track info dialog for the given item and the stream metadata
     * that was retrieved for it.
     */
    void showTrackInfo(final AudioItem item,
                       final StreamMetadata streamInfo) {
        // Clears the lookup state right away, while the dialog swap below waits for the handler.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The swap runs on the handler's thread. The fetching dialog is removed first, then
            // the fields are filled, the scroll offset is reset to the top, and the info dialog is
            // shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: no task runs and no item is pending.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * A new info dialog opens at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * onPrepareDialog fills the info dialog's views when it is shown.
     */
    void prepareTrackInfoDialog() {
    }

    /*
     * Fills the track info fields from the item and, for an online stream,
     * from its metadata.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata streamInfo) {
        // For stream metadata, the title gets the stream title after a blank line, and the stream
        // section lists the status, the current and unique listeners, the peak, the maximum and
        // the bitrate, one per line. Artist, album and year are always cleared, and the
        // description comes from the item.
        String shoutcast;
        // The comparison with StreamMetadata.empty() is by reference, so only that instance, or
        // null, gives the plain title and an empty stream section.
        if ((streamInfo != null) && (streamInfo != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            String streamTitle = streamInfo.getTitle();
            if (streamTitle.length() > 0) {
                trackInfoTitle = item.title +
                        lineSeparator + lineSeparator +
                        streamTitle;
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status shows as online and zero as offline.
            shoutcast = getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
     * Given a particular audio item, returns the text that describes it, which
     * is used when sharing it.
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are non-empty, so title T with
        // artist A and year Y gives "T (A, Y)", and T alone gives "T". A URL item has its URI
        // appended after a space. With no title, the URI alone is used. The result always goes
        // through listening_to, even when the track text is empty.
        String track = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if ((hasAlbum == true) || (hasArtist == true) || (hasYear == true)) {
                    track = title + " (";
                    if (hasAlbum == true) {
                        track += album;
                        if (hasArtist == true) {
                            track += ", " + artist;
                        }
                        if (hasYear == true) {
                            track += ", " + year;
                        }
                    } else if (hasArtist == true) {
                        track += artist;
                        if (hasYear == true) {
                            track += ", " + year;
                        }
                    } else if (hasYear == true) {
                        track += year;
                    }
                    track += ")";
                } else {
                    track = title;
                }
                if (item.isUrl() == true) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null) {
                    if (filename.length() > 0) {
                        track = item.uri;
                    }
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /*
     * Display a toast message, reusing the same toast.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. The toast is created on first use and reused
        // afterwards.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Save the new shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        // Both playlists get the new mode. The local list is shuffled when the mode is SHUFFLE.
        // The service's copy is shuffled only when hasSameOrder reports that its order differs
        // from the local list.
        if (playlist != null) {
            // store shuffle in playlist
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matchesClientPlaylist = false;
                if (playlist != null) {
                    matchesClientPlaylist = serviceList.hasSameOrder(playlist);
                }
                if (matchesClientPlaylist == false) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The mode is stored by its constant name, and loadShuffleMode reads it back with valueOf.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /*
     * Update shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only recolors the current image to the active color. SEQUENTIAL and every
            // other mode also reset the image to the shuffle icon and use the inactive color.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Based on the repeat mode, update the repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            // ONE_TRACK uses the repeat-one icon and the other modes use the plain repeat icon.
            // ALL_TRACKS and ONE_TRACK end with the active color, and every other mode ends with
            // the inactive one.
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Save the new repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        // The service, the local playlist, the indicator and the preferences are updated in that
        // order. The service receives the mode through its own setRepeatMode call.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences pref = getSharedPreferences(UI_PREF_NAME, MODE_PRIVATE);
        return pref;
    }

    /*
     * Load and return the saved shuffle mode. If there isn't one found we
     * return the default entry, which is non-shuffle.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            // A missing preference gives SEQUENTIAL, so this returns null only when getPrefs
            // returns null. A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            String shuffleStr = pref.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
        }
        return shuffleMode;
    }

    /*
     * Load and return the saved repeat mode. If there isn't one found we return
     * the default entry.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String repeatStr = pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }
        return repeatMode;
    }

    /*
     * Get the current shuffle mode from the shared preferences; if there is
     * none, from the playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns a value whenever preferences exist, so the playlist, service and
        // SEQUENTIAL fallbacks apply only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
    }

    /*
     * Get the current repeat mode from the shared preferences; if there is
     * none, from the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the stored value or the OFF default wins; the playlist and service
        // fallbacks apply only when preferences are unavailable.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
    }

    /*
     * Save the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static current playlist, not through the
        // intent, so it is published before the request is sent. The manager writes it to
        // PLAYLIST_FILENAME.
        Intent intent =
                new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449893.PlaylistManager.action.SAVE", null, this,
                        Audio449893_PlaylistManager.class);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio449893_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /*
     * Hands the new playlist to the service, keeping the track that the
     * service is on when both playlists are the same.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over directly. When the service
        // holds a different playlist, the method returns without calling setPlaylist. Otherwise
        // the new list takes over the service's player state, and its current index may move to
        // the service's track first.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                // The check compares against the playlist field, which both callers have already
                // set to newPlaylist. For the same instance, no index search is needed.
                if (svcPlaylist.isSameInstance(playlist) == false) {
                    if (svcPlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // If the service list's current index is -1, or its item is not what the
                    // service is playing, the playing item is looked up in the new list, first by
                    // item and then by URI. For example, if index 3 holds Y while the service
                    // plays X, and X sits at 5 in the new list, then 5 becomes current.
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            (AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            trackIndex = newPlaylist.indexOf(svcItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex) == true) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /*
     * Shows the playlist in the list and starts an autoplay track if one is
     * pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and given the new playlist on later calls. The
        // scroll position is then restored in both cases.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio449893));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds more tightly than ||, this reads as "stopped, or paused on a
                // different playlist", so a service that is playing anything, or paused on this
                // list, is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay index is cleared whether or not the track was started.
                autoPlayTrack = -1;
            } else {
                // Without autoplay, the first track starts only when refreshPending is set. While
                // no service is bound the flag stays set, and onServiceConnected acts on it later.
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /*
     * Start the track that the user tapped or that was provided by an
     * autoplay request.
     */
    private void playTrackAt(int position) {
        // The local current index changes even when no play request follows.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        // The item is taken from the adapter at the same position. A null item or an unbound
        // service means no play request is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping trackTitleView makes updateSeekBarAndTimes rewrite the title from the
                // service.
                trackTitleView = null;

                // If the service reference exists but the bound flag is false, the play intent is
                // also used to bind again.
                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndTimes();
                }
            }
        }
    }

    /*
     * Show the pause button while playing and the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean activelyPlaying) {
        // Play and pause exclude each other: pause is shown only when playing is reported and the
        // service holds this playlist, and every other case shows play.
        boolean isPlaying = activelyPlaying;
        if (isPlaying == true) {
            if (isPlayingCurrent() == false) {
                isPlaying = false;
            }
        }
        // buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Return true if the service is using this activity's playlist.
     */
    private boolean isPlayingCurrent() {
        // The comparison uses isSamePlaylist, not reference equality. The result is false while no
        // service is bound or no playlist exists.
        boolean playingCurrent = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (playlist.isSamePlaylist(serviceList)) {
                    playingCurrent = true;
                }
            }
        }

        return playingCurrent;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Update the seek bar, the current time, the total time and the play and
     * pause buttons from the state of the service.
     */
    private void updateSeekBarAndTimes() {
        // The seek bar is looked up on every call. With the service on this playlist, the bar's
        // maximum is the duration and its progress the position, both in the service's units. A
        // position or duration of -1 shows 0:00, and an unprepared track only zeroes the bar.
        seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrent() == true)) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared() == true) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is rewritten from the service only when no title view is cached or
                    // the title shows the no-track text, so an error message already on screen
                    // stays there.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)) == true)) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String currentStr = TimeFormatter.format(progress);
                        setCurrentTime(currentStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationStr = TimeFormatter.format(duration);
                        setTotalTime(durationStr);
                    } else {
                        setTotalTime("0:00");
                    }
                    // Polling starts here with a one-second delay and is continued by
                    // progressRunnable while the service plays.
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. Only drags by the user seek, and only
                // while the service holds this playlist; the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrent() == true) {
                                audioService.seekTo(progress);
                            }
                            String currentStr = TimeFormatter.format(progress);
                            setCurrentTime(currentStr);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Idle state: the seek bar is disabled and zeroed, both times read 0:00, the title
                // shows no-track, blinking stops, and the rows are rebound.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Set the string in the currentTimeView.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /*
     * Set the string in the totalTimeView.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText keeps the last title even when no view exists, and it is saved across
        // recreation and compared with the no-track text elsewhere.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /*
     * Stop blinking the current time and make it visible again.
     */
    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up, because the blinker only affects
        // that view.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewUrl(String url) {
        // False for a null URL or for one equal to lastBadUrl.
        boolean newUrl = false;

        if (url != null) {
            if (url.equals(lastBadUrl) == false) {
                newUrl = true;
            }
        }

        return newUrl;
    }

    /*
     * Returns true if the cached file with the given name exists.
     */
    private boolean isCachedFilePresent(String filename) {
        // Returns false without a bound cache service or for a null or empty name. Otherwise the
        // path from getCacheFilePath is checked on disk.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /*
     * Show the refresh progress in the toolbar, or remember to do it once the
     * refresh menu item exists.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh action view shows the progress. Before onCreateOptionsMenu sets
        // refreshMenuItem, the request is recorded in startProgressPending and carried out there.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a stop that comes before the menu exists cancels a
     * deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private static boolean enabledByDefault = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /*
     * Return the array that holds the names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
     * This activity is not a detail activity so return false.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*
     * Returns a string that identifies the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /*
     * Returns a string that identifies the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio449893_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * In Android 6.0 and later it is necessary to explicitly request
     * permissions from the user. First you check if you have the appropriate
     * permission, and if not create a dialog that lets the user grant it to
     * you.
     */
    private void checkStoragePermission(int requestCode, int requestType) {
        // The request is recorded so that the rationale dialog and onRequestPermissionsResult can
        // finish it. With the permission already granted, the track is set at once and the pending
        // values are cleared. Otherwise a rationale dialog comes first when the platform asks for
        // one.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        String permissionString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionString) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString) == true) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The recorded code is reused as the permission request
                                        // code, and onRequestPermissionsResult maps it back to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio449893.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request code 1, 2 or 3 maps to sound type 1, 2 or 4, and requestType holds the
            // playlist position. Any other code sets nothing.
            int ringtoneType = -1;
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    ringtoneType = RINGTONE_STANDARD;
                    setAsRingtone(requestType, ringtoneType);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    ringtoneType = RINGTONE_NOTIFICATION;
                    setAsRingtone(requestType, ringtoneType);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    ringtoneType = RINGTONE_ALARM;
                    setAsRingtone(requestType, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /*
     * Handles the result from the permission requests done by
     * checkStoragePermission. If the permission was granted, the pending
     * track is set as the requested sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The position comes from pendingRequestType, not from the result. A denial or an empty
        // result only clears the pending values, and unknown codes go to the superclass.
        int ringtoneType = -1;
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ringtoneType = RINGTONE_STANDARD;
                    setAsRingtone(pendingRequestType, ringtoneType);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ringtoneType = RINGTONE_NOTIFICATION;
                    setAsRingtone(pendingRequestType, ringtoneType);
                }
                break;

            case REQUEST_PERMISSION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ringtoneType = RINGTONE_ALARM;
                    setAsRingtone(pendingRequestType, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /*
     * Asks the SetRingtoneService to set the track at the given position as
     * the given type of sound.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist present, a valid position
        // with an item, not a live stream, and telephony for the standard ringtone. Each failure
        // shows a toast and stops. The request goes to SetRingtoneService with the item, the
        // playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot take a standard ringtone, but it can still
                    // take notification and alarm sounds.
                    if (!hasTelephony() && (ringtoneType == RINGTONE_STANDARD)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /*
     * Returns the display name of the given type of sound.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three sound type constants are accepted; any other value throws before
        // getString is called.
        int resId;
        switch (ringtoneType) {
            case RINGTONE_STANDARD:
                resId = R.string.ringtone;
                break;
            case RINGTONE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Returns true if the device supports telephone functionality. If it does
     * not, then setting a ringtone does nothing; therefore, we should probably
     * disallow that operation.
     */
    private boolean hasTelephony() {
        // Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // having no telephony.
        boolean hasTelephony = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /*
     * Checks if we have permission to write settings, which is necessary if
     * we want to do operations like set ringtones. From Android 6.0 on the
     * user has to grant it in the system settings.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        // Below API level 23 (M) there is no runtime grant for writing settings, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /*
     * Asks the user to allow writing the system settings and opens the
     * settings screen for it.
     */
    private void requestWriteSettings(int requestCode, int requestType) {
        // The request is recorded before the dialog appears. OK opens the write-settings screen
        // for this package, while cancel, the negative button and back all clear the request.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.bravenix.degung.terbaik.terlengkap"));
                                // The result lands in onActivityResult under
                                // REQUEST_WRITE_SETTINGS, which continues the recorded request.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /*
     * Shows a dialog with the given message and OK and Cancel buttons.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the which argument; the cancel
        // listener covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
