/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of playback controls. Playback
 * runs through a bound AudioService, cache downloads through a bound AudioCacheService, and
 * playlist loading, expanding and saving through Audio449884_PlaylistManager. onStart binds both
 * services and registers four local broadcast receivers, and onStop unbinds and unregisters them.
 * The playlist is built from resource arrays in onCreate or taken from the manager's static
 * current playlist after a LOADED or EXPANDED broadcast, and each new playlist is reconciled with
 * whatever the service is playing. Shuffle and repeat choices are kept in shared preferences and
 * override the playlist's own modes. Context menu entries, told apart by group ID, set ringtones
 * through a write-settings and storage permission chain, share, manage cache downloads, and open a
 * track info dialog that background metadata tasks fill through a Handler.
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
 * The activity is its own click listener for the control buttons, its own row-click listener and
 * its own context-menu builder. onCreate sets it on each button, and refreshPlaylistAdapter passes
 * it three times to the PlaylistAdapter constructor.
 */
public class Audio449884 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Values 1 to 3 name the kind of sound to set and also serve as runtime-permission request
     * codes. requestStorageThenSetRingtone and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value sets
     * nothing.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * ringtone chain, so it must differ from the three permission codes above.
     */
    private static final int FILE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Dialog IDs passed to showDialog and removeDialog. onCreateDialog builds each one,
     * onPrepareDialog fills it, and any other ID goes to the superclass.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Key under which saveListState stores the name of the playlist's playerState, next to
     * listIndex and currentTrack, in the per-activity preferences.
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. onCreate and onRestart pass it to loadPlaylistFile as
     * the maximum playlist age.
     */
    private static final long MILLISECS_PER_DAY = ((long)24 * 60 * 60 * 1000);

    private static boolean enabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable queries it with the key
     * material.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // Index into Playlist of track for which we need to request permission to write to external storage
    private int pendingTrackIndex = -1;

    // Request code of the pending permission request
    private int permissionRequestCode = -1;

    /**
     * The background fetch for the track info dialog. onPrepareDialog sets it, the result
     * callbacks and the progress dialog's cancel listener clear it, and onDestroy cancels it if it
     * is still running.
     */
    BackgroundTask pendingTask;
    /**
     * Saved as GettingTrackInfo in onSaveInstanceState. After a rotation onCreate restores it, and
     * the progress dialog shown again starts a new fetch for the same item.
     */
    AudioItem pendingItem;
    /**
     * URL whose status page could not be read. hasNewUrl compares against it, so a live stream
     * that failed with code -1 or -3 is not queried again. It is volatile, so a write from any
     * thread is seen by later reads, and it survives rotation under the LastBad7Html key.
     */
    volatile String lastBadUrl;

    /**
     * Views found on first use by the setter helpers. onStop sets titleView and seekBar back to
     * null, so the next start looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * seekBar is looked up again on every updatePlaybackUi call. Its max is the track duration, so
     * progress values are positions in the units the service reports.
     */
    private SeekBar seekBar;

    /**
     * updatePlayPauseButtons shows one of these two buttons and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG. It is kept so onPrepareDialog can fill its
     * rows and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Resource ID used for the fallback share text. It stays -1 until onCreate asks StringResolver
     * for the default.
     */
    int appNameId = -1;
    /**
     * Last toolbar swatch color other than -1, applied as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Tints for active and inactive controls. applyToolbarTheme overwrites both from the toolbar
     * theme, and the shuffle and repeat indicators pick one of them according to their mode.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast creates this toast once and reuses it, so a new message replaces the text of the
     * same toast instead of stacking a second one.
     */
    private Toast toast = null;

    // Receiver for Intents from AudioService
    private AudioServiceReceiver audioReceiver;
    /**
     * The receivers exist only between onStart and onStop. The null checks in onStart keep a
     * second start from registering duplicates, and onStop unregisters each one and sets it to
     * null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     * LocalBroadcastManager delivers only broadcasts sent within this process.
     */
    private LocalBroadcastManager broadcastManager;

    // Send intents to this service to play, pause, seek, etc., audio
    private AudioService audioService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. audioService itself is
     * not cleared on disconnect, so most code checks the reference rather than this flag.
     */
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from issuing a second bindService while a connection is still
     * pending. onStop clears both flags whenever a bind was requested or a connection was made.
     */
    private boolean bindRequested = false;

    /**
     * Set when the cache service connects and null until then. Several context menu actions send
     * an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Records the cache binding; onStop unbinds the cache service whatever this flag says.
     */
    private boolean cacheBound;

    /**
     * A new sync task is started each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * All fixed to true here. They gate the ringtone, notification, alarm and share entries of the
     * row context menu, and whether share shows as a toolbar action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;

    // Name of item for status text
    private String statusText;

    // Save track info values in case we need to re-display dialog during rotation
    String trackInfoTitle;
    /**
     * Each is set by setTrackInfo or by the metadata callback in onPrepareDialog, and read by
     * onPrepareDialog. All are saved in the instance state so the dialog can be rebuilt after
     * rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is reset to 0 for each new dialog, captured
     * in onSaveInstanceState while the dialog shows, and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Dialogs shown
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cachedInfo;

    /**
     * The blinker flips this on each run, so the current time alternates between visible and
     * invisible.
     */
    private boolean progressVisible = false;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Track info
     * results pass through it before any dialog is touched.
     */
    private final Handler handler = new Handler();

    // The Playlist used by the RecyclerView
    private Playlist playlist;

    // The RecyclerView and objects it needs
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveListState and restoreListScroll use it to store and restore the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Kept only when needRefreshAction is set. Expanding its action view shows refresh progress,
     * and collapsing it hides the progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu carries it out once refreshMenuItem is found, and the value survives
     * rotation.
     */
    private boolean startProgressWhenReady;

    // Whether the refresh action is shown in the options menu
    private boolean needRefreshAction;

    /**
     * True when the resource track arrays make the playlist expandable. Such playlists are loaded,
     * expanded and saved through Audio449884_PlaylistManager instead of being built in onCreate.
     */
    private boolean playlistExpandable;

    // Set to true to play the first track once the service and playlist are ready
    private boolean autoPlayPending;

    // Set to track to play when we get a service connection callback
    private int autoPlayTrack = -1;

    // Set to true in onRetainCustomNonConfigurationInstance(), set to false in onPause()
    private boolean retainedInstance;

    // Rotation of the display (actual value, such as Surface.ROTATION_90)
    private int displayRotation = -1;

    /**
     * Executes when our Service connection callback runs
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs once the bind completes. The binder is cast to ServiceBinder and its reference is
        // read, so audioService may still be null here, and every later step checks for that.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are drawn before the playlist swap below. If the service is paused on
            // our playlist, the time display also starts blinking.
            updatePlaybackUi();

            // If we're playing the current playlist and it's paused, blink the progress
            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
            }

            // When both a playlist and a service exist there are three cases. If the service holds
            // the same non-empty playlist, its instance replaces ours so both share one order and
            // current index. If it holds none or an empty one, ours is handed over. If it holds a
            // different playlist, that one is left alone so the other playback continues.
            if (playlist != null)
            {
                // If the AudioService has a playlist, use its current order for our Playlist
                if (audioService != null)
                {
                    // Get the playing playlist from the service
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            // Every hand-over of a playlist to the service also resets retryCount
                            // and turns auto start off, as playTrackAt and the context menu
                            // handlers do.
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);

                            // It matches. Swap in the service's playlist and update the display
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                    }

                    // Play specified track, or the first track, if an autoplay
                    // item is pending
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        // Play the first track
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Update the shuffle and repeat indicators to match the
            // playlist selection (not the player)
            updateShuffleIndicator(getShuffleMode());
            // The indicators use getShuffleMode and getRepeatMode, which read the saved
            // preferences first, so the saved choice overrides the service's own settings.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. The old audioService reference stays until onDestroy, and
            // a later playTrackAt sees serviceBound false and binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // Uses the same binder pattern as the audio service connection. cachedInfo is cleared
            // again on disconnect.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Both cache-file calls are made before the sync task starts, so the task works on the
            // service state they leave.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio449884_cache.dat");

            // The activity field must be set before execute, because doInBackground reads the
            // playlist, the audio service and the cache service through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio449884.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag and the cached info are reset; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cachedInfo = null;
        }
    };

    // Blinks the current time while paused
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run swaps the visibility. With progressVisible false the time is hidden and the
            // flag becomes true, so the next run shows it again. stopProgressBlink ends the cycle
            // and forces the view visible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    // Update the progress bar while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reads the position from the service and schedules itself again 1000 ms later only
            // while the service is playing, so the loop ends by itself on pause or stop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then reads
                    // 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        String label = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(label);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        String label = "0:00";
                        setCurrentTimeText(label);
                    }

                    // Update the SeekBar once a second
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reads our stored preferences
     */
    private SharedPreferences getPrefs()
    {
        // A named preference file, separate from the getPreferences store used for list scroll. It
        // holds the REPEAT_MODE and PLAYLIST_MODE keys written by setRepeatMode and
        // setPlaylistMode.
        return getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved RepeatMode, or the RepeatMode of the playlist or service.
     *
     * @return the RepeatMode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatModePref returns OFF when nothing is stored, so the playlist and service
        // fallbacks below run only when getPrefs yields null.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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
     * Returns the saved ShuffleMode, or the ShuffleMode of the playlist or service.
     *
     * @return the ShuffleMode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: saved preference, then playlist, then service, then
        // SEQUENTIAL. Because loadShuffleModePref has a default, the later steps run only when
        // there are no preferences.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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

    /**
     * Returns the saved RepeatMode setting.
     *
     * @return RepeatMode.OFF if none saved, otherwise the saved setting
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf needs the stored text to be an exact constant name and throws
            // IllegalArgumentException otherwise. setRepeatMode writes the value with name(), so a
            // value written there reads back unchanged.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    /**
     * Returns the saved ShuffleMode setting.
     *
     * @return ShuffleMode.SEQUENTIAL if none saved, otherwise the saved setting
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String shuffleModeString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // setPlaylistMode stores this value with name(); an unknown name makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * Restores the saved scroll position
     */
    private void restoreListScroll()
    {
        // This reads the same per-activity store that saveListState writes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Falls back to row 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list scroll position
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) comes back when no row is fully visible, as with an empty list or a
            // row taller than the view. It is stored as 0, so the saved index is never negative.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    // The player state and current index are written only when there is a
                    // playlist. commit writes synchronously before returning.
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service is loaded with our playlist
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and holds a playlist that isSamePlaylist matches to
        // ours. When false, most controls and service broadcasts are ignored or handled locally.
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if we can set the ringtones
     *
     * @return true if we can set the ringtones
     */
    private boolean canWriteSettings()
    {
        boolean result = false;
        // From API 23, writing system settings such as the default ringtone needs a grant from the
        // settings screen, which Settings.System.canWrite reports. Earlier versions need only the
        // manifest permission, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Returns true if this is a phone
     *
     * @return true if this is a phone
     */
    private boolean hasTelephony()
    {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            // If no manager exists then assume we're on a phone
            result = true;
        }
        else
        {
            // PHONE_TYPE_NONE means the device has no phone radio; any other type, such as GSM or
            // CDMA, counts as a phone. The result hides the ringtone menu entry and blocks setting
            // a ringtone in setRingtoneFromItem.
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                {
                    result = false;
                    break;
                }
                default:
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns true if external storage is mounted. This is required for setting ringtones.
     *
     * @return true if external storage is mounted
     */
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts. A read-only mount (MEDIA_MOUNTED_READ_ONLY) or removed
        // storage returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds share text for a row. With a title, any non-empty album, artist and year follow in
     * parentheses in that order; for example title Song, album Live, year 1999 and no artist give
     * Song (Live, 1999). A URL item then gets a space and its uri. Without a title only the uri is
     * used, and the result always passes through the listening_to format.
     */
    private String describeTrack(AudioItem item)
    {
        String info = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of the three parts is present, so a
                // lone title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String description = title + " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";

                    title = description;
                }

                info = title;

                if (item.isUrl())
                {
                    if (info.length() > 0)
                    {
                        info += " ";
                    }

                    info += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    info = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, info);
    }

    /**
     * Stores the request code and row first, because the dialog listeners,
     * onRequestPermissionsResult and onActivityResult read them later. Without
     * WRITE_EXTERNAL_STORAGE it asks for the permission, after an explanation when Android says
     * one is due. With the permission, the sound is set at once and the pending state is cleared.
     */
    private void requestStorageThenSetRingtone(int permissionRequestCode, int trackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true after the user has denied once without
            // choosing not to be asked again. In that case a confirm dialog explains first, and
            // only its OK button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation dialog
                String requestExplanation = getString(R.string.file_save_permission_request);

                // Create the listener for Yes/No responses
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio449884.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio449884.this.permissionRequestCode);
                                break;
                            }

                            // Cancel, or any other button, drops the pending request so a later
                            // permission result has nothing to act on.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Do nothing and forget it
                                Audio449884.this.permissionRequestCode = -1;
                                Audio449884.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Dismissing the dialog with back or an outside tap clears the same state as
                // Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio449884.this.permissionRequestCode = -1;
                        Audio449884.this.pendingTrackIndex = -1;
                    }
                };

                // Show the confirmation dialog
                showConfirmDialog(requestExplanation, listener, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (permissionRequestCode)
            {
                // Permission already granted: the code chosen in onContextItemSelected selects the
                // sound type directly, and a code other than 1 to 3 sets nothing.
                case RINGTONE_REQUEST_CODE:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_REQUEST_CODE:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_REQUEST_CODE:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The pending state is cleared here only on the granted path. The other paths clear it
            // in the dialog listeners or in onRequestPermissionsResult.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist
     */
    private void loadPlaylistFile(long maxPlaylistAgeMillis)
    {
        // Asks Audio449884_PlaylistManager to read Audio449884_playlist.json with the given
        // maximum age. PlaylistManagerReceiver listens for PLAYLIST_LOADED, which adopts the
        // manager's current playlist, and PLAYLIST_NOT_LOADED, which starts an expansion. onCreate
        // passes 0 when restoring state or showing track info, and MILLISECS_PER_DAY otherwise.
        Intent loadPlaylistIntent = new Intent(
                "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.action.LOAD", null,
                this, Audio449884_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio449884_playlist.json");
        loadPlaylistIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillis);

        this.startService(loadPlaylistIntent);
    }

    /**
     * Stores the values shown in the track info dialog
     *
     * @param item the item the info applies to
     * @param info the shoutcast info, or null
     */
    private void setTrackInfo(AudioItem item, StreamMetadata info)
    {
        // Fills the dialog fields from the playlist item plus, for a live stream, its stream
        // metadata. For example, item title Radio and stream title Morning Show give Radio, two
        // line separators, then Morning Show; an empty stream title leaves just Radio.
        String shoutcast;
        // An info object equal by reference to StreamMetadata.empty() is treated like null.
        if ((info != null) && (info != StreamMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getTitle()
                    : item.title;
            // Builds five lines joined with the platform line separator: online or offline by
            // status != 0, current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString((info.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // Artist, album and year are emptied, so onPrepareDialog hides those sections for streams
        // and for items shown with empty metadata.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the given item on the UI thread
     *
     * @param item the item the info applies to
     * @param info the shoutcast info, or null
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        // Clears the fetch state at once and posts the dialog work to the handler's looper thread.
        // There, removeDialog discards the progress dialog, so its next showing builds a new one,
        // before the info dialog appears.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Displays a Yes/No dialog
     *
     * @param message the message to display in the dialog
     * @param listener to be executed when yes or no are pressed
     * @param cancelListener called when the user doesn't hit Yes or No
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument. A dismissal
        // without a button goes to the cancel listener instead.
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);

        confirmDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the Play and Pause buttons based on the current
     * playback state
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The service's playing flag counts only when it plays this activity's playlist, so while
        // another playlist plays, this screen still shows Play.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        // Update the play/pause button(s)
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cached file at the given path exists
     */
    private boolean cachedFileExists(String path)
    {
        // False when the cache service is unbound or the path is null or empty. Otherwise the
        // service maps the path to a cache file, which must exist on disk.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * A null URL never counts as new. Any other URL is new unless it equals lastBadUrl.
     */
    private boolean hasNewUrl(String url)
    {
        // Example: with lastBadUrl null, every non-null url is new; once a failed fetch stores a
        // url, that same url is no longer new.
        boolean newPage = (url != null);
        if (newPage)
        {
            if (url.equals(lastBadUrl))
            {
                // We're on the same page
                newPage = false;
            }
        }

        return newPage;
    }

    /**
     * Used from API 23 when system settings can't be written yet. It stores the request, shows an
     * explanation, and on OK opens the system write-settings screen for this package.
     * onActivityResult then continues with requestStorageThenSetRingtone if access was granted.
     */
    private void requestSettingsThenSetRingtone(int requestType, int trackIndex)
    {
        permissionRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        String requestExplanation = getString(R.string.write_settings_permission_request);

        // Create the listener for Yes/No responses
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.bravenix.degung.terbaik.terlengkap"));
                        startActivityForResult(intent, FILE_SETTINGS_REQUEST_CODE);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Show the confirmation dialog
        showConfirmDialog(requestExplanation, listener, cancelListener);
    }

    /**
     * Brings the newly loaded playlist in line with the one the service is playing,
     * then hands it to the service
     *
     * @param newPlaylist the newly loaded playlist
     */
    private void reconcilePlaylist(Playlist newPlaylist)
    {
        // Makes a newly loaded playlist agree with the service before handing it over. With no
        // service playlist, the new one is handed over directly. If the service holds a different
        // instance that is also a different playlist, the method returns without touching the
        // service. Otherwise it finds the service's current item in the new playlist, copies the
        // player state and passes the playlist to the service with retryCount reset.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is playing in the new playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the item at that index matches the
                    // item it is playing. If not, the playing item is searched for in the new
                    // playlist, first as an item and then by uri; -1 means not found. Example: the
                    // service's index 3 holds track B while it plays track C, so C is looked up,
                    // say at index 5, and 5 becomes current.
                    if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Make sure that the playlist we're going to assign to the service
                // matches its state
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0))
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

    /**
     * An argument of -1 means the active color is taken from the toolbar theme's foreground;
     * without a toolbar_theme attribute the previous selectedColor stays. The inactive color is
     * then derived from the active one, or equals it when the theme is missing. Transport buttons
     * and time labels take the active tint, and shuffle and repeat take the inactive one until
     * their indicators update.
     */
    private void applyToolbarTheme(int selectedColor)
    {
        if (selectedColor == -1)
        {
            // getAttrResourceId returns 0 when the theme has no toolbar_theme attribute, and only
            // a non-zero ID is turned into a themed context.
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                selectedColor = ThemeUtils.getForegroundColor(themeContext);
                this.selectedColor = selectedColor;
            }
        }
        else
        {
            this.selectedColor = selectedColor;
        }

        // Set to the active color first, so a missing theme leaves both tints equal.
        unselectedColor = this.selectedColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);

            // The inactive tint is computed from the final active color, so a swatch color passed
            // in also changes the shuffle and repeat tint.
            int disabledColor = ThemeUtils.getInactiveColor(themeContext, this.selectedColor);
            unselectedColor = disabledColor;
        }

        // Apply theme to music controls
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.selectedColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(this.selectedColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.selectedColor);
        }
    }

    /**
     * Checks in this order: writable external storage, a loaded playlist, a valid row, not a live
     * stream, and for TYPE_RINGTONE a phone radio. Each failure shows a long toast naming the
     * problem. Otherwise SetRingtoneService receives the item, the playlist folder and the type,
     * and it reports back to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                        : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Can't set ringtones from live streams
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only a ringtone needs a phone radio; notification and alarm sounds can
                        // be set on devices without one.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the text for the total playback time
     *
     * @param text text to set
     */
    private void setTotalTimeText(String text)
    {
        // Looks the view up once and keeps it; if the layout has no time_total, the call has no
        // effect.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the selected track
     *
     * @param position the position within Playlist to play
     */
    private void playTrackAt(int position)
    {
        // The playlist's current index is set first, so the service, which receives this playlist
        // below, starts from the same row as the track index extra.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, not the playlist, so without an adapter nothing plays.
        // recyclerView must already exist, which onCreate ensures.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position)
                : null;
        if (item != null)
        {
            // Send the Play intent to the service
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);

                // Playback starts through an intent to the service's own class, carrying its play
                // action and the row index.
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());

                playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Dropping titleView makes updatePlaybackUi fetch the new now-playing text,
                // because it keeps an existing title only while titleView is set.
                titleView = null;

                // If the service connection was lost or released, bind again and mark the request,
                // so onStart skips a duplicate bind and onStop unbinds. The connection callback
                // then refreshes the UI; when already bound, the UI is refreshed now.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName()
    {
        return ("Audio" + "_event").toLowerCase();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns the descriptive name of the specified ringtone type
     *
     * @param ringtoneType the ringtone type
     * @return the name
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        // Only the three RingtoneManager types have labels. Any other value throws
        // IllegalArgumentException, so callers must pass one of those three.
        int labelResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                labelResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                labelResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                labelResId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(labelResId);
    }

    /**
     * statusText is recorded even when no title view exists. It is saved in the instance state and
     * compared against no_track by the broadcast handlers.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.bravenix.degung.terbaik.terlengkap.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean isDescendant = navigationHelper.isReachable(this, "material");
        return isDescendant;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sends an Intent to the playlist manager service to expand the playlist
     */
    private void expandPlaylist()
    {
        // Builds a new playlist with the track path, automatic expansion and the current shuffle
        // and repeat modes. It is set as the manager's static current playlist before startService
        // sends EXPAND with the file, title, description and type arrays. PLAYLIST_EXPANDED in
        // PlaylistManagerReceiver picks up the result, and SAVE_AFTER_EXPANDING asks for it to be
        // written to the same JSON file.
        Intent refreshIntent = new Intent(
                "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio449884_PlaylistManager.class);
        Playlist.PlaylistBuilder factory = new Playlist.PlaylistBuilder(this);
        factory.path = "Audio449884/playlist_875867_671315_449884";
        factory.expandMode = Playlist.ExpandMode.AUTOMATIC;
        factory.shuffleMode = getShuffleMode();
        factory.repeatMode = getRepeatMode();
        factory.ownerClassName = this.getClass().getName();
        Audio449884_PlaylistManager.setCurrentPlaylist(factory.build());

        refreshIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio449884_track_files);
        refreshIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio449884_track_titles);
        refreshIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio449884_track_descriptions);
        refreshIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio449884_track_types);
        refreshIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio449884_playlist.json");
        refreshIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(refreshIntent);
        // Refresh progress stays shown until PLAYLIST_EXPANDED, or an ERROR broadcast with
        // ERROR_EXPANDING, hides it.
        showRefreshAction();
    }

    /**
     * (re)creates our PlaylistAdapter
     */
    private void refreshPlaylistAdapter()
    {
        // Does nothing until onCreate has found the RecyclerView.
        if (recyclerView == null)
        {
            // Doesn't exist yet; do nothing
        }
        else
        {
            // The adapter is created once, with this activity as click, item and context-menu
            // listener; later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio449884));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore our scroll position
            restoreListScroll();

            // Pending autoplay is handled here only when both a playlist and a service exist;
            // otherwise the flags wait for onServiceConnected.
            if ((playlist != null) && (audioService != null))
            {
                if (autoPlayTrack >= 0)
                {
                    // Play only if we're stopped, or paused on a different playlist
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Plays only if the service is stopped, or paused on another playlist, so
                    // opening the screen does not interrupt playback or a paused track of this
                    // playlist. autoPlayTrack is cleared whether or not it played.
                    if (audioService.isStopped() || ((audioService.isPaused()) && (!currentPlaylist)))
                    {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    // Play only if we're stopped, or paused on a different playlist
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused()) && (!currentPlaylist)))
                    {
                        playTrackAt(0);
                    }
                }
                else
                {
                    // With nothing pending, return before autoPlayPending is cleared.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio449884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String description = "Audio";
        return description;
    }

    /**
     * Shows the refresh progress, or remembers to show it once the menu item exists
     */
    private void showRefreshAction()
    {
        // expandActionView on the refresh item shows its progress view. Without a menu yet, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu, so a menu created later does not show progress.
        startProgressWhenReady = false;
    }

    /**
     * Updates the playback UI with information from the AudioService
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Not our playlist: disable seeking, zero both times, show Play and no_track, stop
            // blinking, and redraw the rows so none shows a playing or paused state.
            if ((audioService == null) || (!isPlayingCurrentPlaylist()))
            {
                // Not playing, or not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopProgressBlink();

                // Force the list to redraw to update playing/paused indicators
                // and related text
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Playing the current playlist
                seekBar.setEnabled(true);

                // Update the controls depending on the state
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();

                    // Set the seekbar maximum according to the track duration
                    seekBar.setMax(duration);

                    // Keeps the title already shown unless titleView was dropped, no text is set,
                    // or the text is no_track. playTrackAt drops titleView so a new track's text
                    // is fetched.
                    if ((titleView != null) && (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                    {
                        // Already have a track title
                    }
                    else
                    {
                        String audioTitle = audioService.getNowPlayingText();
                        setTrackTitleText(audioTitle);
                    }

                    String time;
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 shows as 0 and 0:00, and a duration of -1 below shows as
                    // 0:00 too.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    if (duration != -1)
                    {
                        time = TimeFormatter.format(duration);
                    }
                    else
                    {
                        time = "0:00";
                    }

                    setTotalTimeText(time);

                    // Starts the once-a-second updater again, since binding may finish after
                    // playback has already begun and nothing else would start it.
                    if (audioService.isPlaying())
                    {
                        // Start the progress updater to update the SeekBar.
                        // We have to do this here because we may not have been
                        // bound to the service until now
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Nothing is playing
                    seekBar.setProgress(0);
                }

                // Handle user moving slider around
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only drags by the user act; progress set by code also calls this, with
                    // fromUser false. The service seeks only while it plays our playlist, but the
                    // time label follows the thumb either way.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // Only seek if we're playing the current playlist
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                String time = TimeFormatter.format(progress);
                                setCurrentTimeText(time);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Reached only while the service plays our playlist, so its playing flag alone
                // picks the button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Sets the playlist as the manager's static current playlist, then sends SAVE for
     * Audio449884_playlist.json. The static set comes before startService. The PLAYLIST_SAVED
     * broadcast is received, but its handler does nothing.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.action.SAVE", null,
                this, Audio449884_PlaylistManager.class);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio449884_playlist.json");

        // Save the current playlist so it's picked up by the Playlist Manager service
        Audio449884_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Updates the Shuffle indicator icon
     *
     * @param shuffleMode the shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL restores the plain shuffle icon with the inactive tint. SHUFFLE keeps the
        // current icon and uses the active tint. Any other mode gets the plain icon and the
        // inactive tint, and returns before the shared tint step.
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    // Tint the icon with the unselected color
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = unselectedColor;
                    break;
                }

                case SHUFFLE:
                {
                    // Tint the icon with the selected color
                    color = selectedColor;
                    break;
                }

                default:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the Repeat indicator icon based on the current RepeatMode
     *
     * @param repeatMode the repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat icon in the inactive tint, and ONE_TRACK the repeat-one icon
        // in the active tint. ALL_TRACKS shows the plain icon in the active tint, because the tint
        // applied after the switch replaces any filter set inside it.
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = unselectedColor;
                    break;
                }

                case ONE_TRACK:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;
                }

                default:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops blinking the current time and shows it
     */
    private void stopProgressBlink()
    {
        // Does nothing until setCurrentTimeText has looked up currentTimeView.
        if ((progressBlinker != null) && (currentTimeView != null))
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Executes when the user clicks a playlist row.
     *
     * @param position the position within the playlist adapter
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other row is played through playTrackAt.
        if (position < 0)
        {
            // Do nothing;
            return;
        }

        // Start playing the clicked item
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the music control bar. Play, pause and stop need the bound service. Prev and next
     * act through the service only while it plays our playlist, and otherwise just move this
     * playlist's cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            switch (viewId)
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play hands our playlist to the service first, even if it held another.
                        // It then starts the playlist's current row, or row 0 without a playlist,
                        // with player type 0.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                Audio449884.this,
                                audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex()
                                : 0;
                        playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio449884.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio449884.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                case R.id.prev:
                {
                    // While the service plays our playlist it changes tracks itself. Otherwise
                    // only the local cursor moves and the list is redrawn, so the next Play starts
                    // from the new row.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                                Audio449884.this, audioService.getClass());
                        startService(previousIntent);
                    }
                    else
                    {
                        // Change the playlist before we start playing
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                Audio449884.this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        // Change the playlist before we start playing
                        if (playlist != null)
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Toggle shuffle
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL, each with a toast.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Toggle between repeat modes
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each.
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }

                    break;
                }

                default:
                {
                    // Unknown; do nothing
                    break;
                }
            }
        }
    }

    /**
     * Each entry's item ID is the row position and its group ID is the action, which
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. PlaylistAdapter.addPlaybackItems adds the playback and cache entries. An
     * invalid row gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                // Get the title of the current item
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Only show ringtone item when on a phone
                if (ringtoneAllowed && hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                if (item != null)
                {
                    // The playback entries are told whether this row is the service's current
                    // track in our playlist, the service state (Stopped when unbound), and the
                    // cache entry for the uri (null without the cache service).
                    PlaylistAdapter.addPlaybackItems(menu, position, item,
                            isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position),
                            (audioService != null) ? audioService.getState() : AudioService.PlaybackState.Stopped,
                            (audioCacheService != null) ? audioCacheService.getItem(item.uri) : null);
                }
            }
        }
    }

    /**
     * onCreateDialog runs only the first time an ID is shown, or again after removeDialog;
     * onPrepareDialog runs on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int whichButton)
                            {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // skips filling and the saved instance state records the dialog as
                                // closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption
                // allowed, clears the pending state and removes the dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs every time a dialog is shown. For the info dialog it writes the saved fields into
     * trackInfoView; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Filled only while showingTrackInfo is set. Callers set it before showDialog, and
                // onCreate restores it after rotation.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty or null title shows track_has_no_title.
                            String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                            textView.setText(text);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, divider line and text are shown together when
                        // its value is non-empty and hidden together otherwise. Album, year,
                        // stream info and description below follow the same pattern.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog has laid out
                                // its text. trackInfoScrollY is applied only when there is a
                                // description.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                // There are three fetch routes: live streams query stream metadata, bundled assets
                // are read through an asset file descriptor, and other items are read by uri. Each
                // ends by showing TRACK_INFO_DIALOG.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream's Shoutcast info is only fetched when its URL differs from
                        // lastBadUrl. Otherwise the dialog opens with empty stream info.
                        if (hasNewUrl(item.uri))
                        {
                            // Get the shoutcast info of the live stream
                            pendingItem = item;
                            // On success the stream metadata goes to showTrackInfo, which posts to
                            // the handler. On error, only codes -1 and -3 record the URL in
                            // lastBadUrl.
                            MetadataFetchTask.ResultListener shoutcastListener = new MetadataFetchTask.ResultListener()
                            {
                                @Override
                                public void onResult(StreamMetadata info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // -1 and -3: the URL has no status page, so it is not asked again
                                    if ((code == -1) || (code == -3))
                                    {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            // pendingTask is set before execute, so cancelling the progress dialog
                            // or onDestroy can stop the fetch.
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.uri});
                            return;
                        }

                        // A URL that failed before goes straight to the dialog with empty stream
                        // info, which setTrackInfo treats like null.
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    pendingItem = item;
                    InfoCallback metadataListener = new InfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata)
                        {
                            // The metadata callback clears the fetch state at once and posts the
                            // dialog work to the handler's thread.
                            pendingTask = null;
                            pendingItem = null;
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    // Title and description come from the playlist item. If the
                                    // tag read returns null, so do album, artist and year.
                                    trackInfoTitle = item.title;
                                    // A null metadata result falls back to the item's own album,
                                    // artist and year. A non-null result replaces them, even where
                                    // its fields are null.
                                    trackInfoAlbum = (metadata != null) ? metadata.album : item.album;
                                    trackInfoArtist = (metadata != null) ? metadata.artist : item.artist;
                                    trackInfoYear = (metadata != null) ? metadata.year : item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    };

                    if (item.isAsset())
                    {
                        // Read the metadata of the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        pendingTask = assetTask;
                        try
                        {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the uri: folder music
                            // and uri track1.mp3 give music/track1.mp3, and a null or empty folder
                            // uses the uri alone.
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch then shows the dialog with empty info.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }

                            return;
                        }
                    }

                    // Read the metadata from the URL
                    FileMetadataTask urlTask = new FileMetadataTask(metadataListener);
                    // Items that are neither assets nor live streams are read by uri in
                    // FileMetadataTask.
                    pendingTask = urlTask;
                    urlTask.execute(new String[] {item.uri});
                    return;
                }

                // With no pending item, removal of the progress dialog is posted instead of done
                // inside this prepare call.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * BroadcastReceiver that handles broadcast intent status notifications from our AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every service broadcast is dropped unless the bound service plays this activity's
            // playlist, which also covers the time before the connection is made.
            String action = intent.getAction();

            // If the service is not running the current playlist, don't
            // process any actions
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or an
                // unknown name.
                String playbackString = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATE");
                intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackString);
                // Paused shows Play and blinks the time. Playing refreshes the whole UI, which
                // also restarts the updater. Preparing shows the coming title and resets the time.
                // Stopped zeroes everything and blanks the title unless it shows no_track.
                switch (playbackState)
                {
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }

                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopProgressBlink();
                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }

                        updatePlayPauseButtons(true);

                        stopProgressBlink();

                        // Reset the progress bar to the beginning
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) Audio449884.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopProgressBlink();

                        // Clear the title unless it shows "no track"
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Force the list to redraw to update playing/paused indicators
                // and related text
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so their playing and paused indicators
                // follow.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // Applied only once seekBar has been found; the position defaults to 0 when the
                // extra is missing.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.bravenix.degung.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise, while the service is stopped and a real
                // title is showing, the title is blanked, matching the Stopped handling above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                // Stopped; clear the text
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                // Update the title display
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // An ERROR broadcast puts its message in the title line; a null message
                    // changes nothing.
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * BroadcastReceiver that handles broadcast intent status notifications from our SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * BroadcastReceiver that handles broadcast intent status notifications from our PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Update the service only if it has no playlist or is playing ours
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // updateService was decided against the previous playlist, before it is replaced
                // below. The modes are read from the saved settings and applied to the loaded
                // playlist, so the UI choice overrides the loaded playlist's own modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager delivers its result through the static current playlist, not through
                // the intent.
                Playlist loadedPlaylist = Audio449884_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Match the loaded playlist options to our UI settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order is: reconcile with the service, refresh the adapter and
                    // indicators, save the result, hand it to the service if the service had none
                    // or played ours, then redraw the controls and blink if paused.
                    reconcilePlaylist(playlist);

                    // Reload the adapter and update the shuffle and repeat buttons
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            AudioService.PlaybackState playerState = audioService.getState();
                            if (playerState == AudioService.PlaybackState.Paused)
                            {
                                if (progressBlinker != null)
                                {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved file, so the playlist is built by expanding the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Update the service only if it has no playlist or is playing ours
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as a load, except that nothing is saved here, because expandPlaylist
                // asked the manager to save after expanding. The refresh progress is hidden
                // whether or not a playlist came back.
                Playlist expandedPlaylist = Audio449884_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // Match the saved playlist options to our UI settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconcilePlaylist(playlist);

                    // Reload the adapter and update the shuffle and repeat buttons
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                        "com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
                    // action here, and it hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for notifications from our AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Executes when the user clicks a context menu item for a given row.
     *
     * @param menuItem the menu item clicked
     *
     * @return true if handled, false if not
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item ID carries the row and the group ID the action, as set in
        // onCreateItemContextMenu and PlaylistAdapter.addPlaybackItems. Known groups return true
        // to end dispatch; any other group goes to the superclass.
        boolean processed = false;
        int position = menuItem.getItemId();
        if (position != -1)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                // Group numbers must stay in step with the menu.add calls in
                // onCreateItemContextMenu and PlaylistAdapter.addPlaybackItems.
                case 1:
                {
                    // Ringtone
                    processed = true;

                    // The sound entries check write-settings access first. With it, the storage
                    // permission step runs; without it, the settings screen is requested, and
                    // onActivityResult returns to the storage step.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSetRingtone(RINGTONE_REQUEST_CODE, position);
                        }
                        else
                        {
                            requestSettingsThenSetRingtone(RINGTONE_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case 2:
                {
                    // Notification
                    processed = true;
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSetRingtone(NOTIFICATION_REQUEST_CODE, position);
                        }
                        else
                        {
                            requestSettingsThenSetRingtone(NOTIFICATION_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case 3:
                {
                    // Alarm
                    processed = true;
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSetRingtone(ALARM_REQUEST_CODE, position);
                        }
                        else
                        {
                            requestSettingsThenSetRingtone(ALARM_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case 4:
                {
                    // Share
                    Intent shareIntent = null;

                    processed = true;

                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                            {
                                // Send a share intent
                                String place = describeTrack(item);

                                // If the description comes back empty, a generic "listening to"
                                // text built from appNameId is shared instead.
                                if (place.length() == 0)
                                {
                                    String station = StringResolver.resolve(this, this.appNameId);
                                    place = this.getString(R.string.listening_to, station);
                                }

                                // Sent as a plain-text ACTION_SEND intent, and the system picks
                                // the receiving app.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, place);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                case 6:
                {
                    // Track info
                    processed = true;

                    AudioItem item = (playlist != null) ? playlist.getItem(position)
                            : null;
                    if (item != null)
                    {
                        // Only pendingItem is set here. Showing the progress dialog calls
                        // onPrepareDialog, which reads it and starts the fetch.
                        pendingItem = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }

                    break;
                }

                case 11:
                {
                    // Download and play
                    processed = true;

                    if (playlist != null)
                    {
                        // Get the item that was clicked
                        AudioItem item = playlist.getItem(position);
                        // Needs a downloadable item that is not a live stream; otherwise the entry
                        // does nothing.
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
                        {
                            // Builds a PLAY intent for AudioService carrying the row, player type
                            // 0, playlist ID, manager action prefix, title, and a PendingIntent
                            // that reloads the playlist. That intent is wrapped in a PendingIntent
                            // and given to the cache service with the download request as its
                            // autoplay intent.
                            int requestCode = RequestCodes.next();

                            // Set the audioService to start playing the specified track
                            Playlist autoPlayPlaylist = playlist;
                            String autoPlayTitle = item.title;

                            Intent autoPlayIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                            if (autoPlayPlaylist != null)
                            {
                                autoPlayIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_ID",
                                        autoPlayPlaylist.id);
                            }

                            autoPlayIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio449884_PlaylistManager.getActionPrefix());

                            if (autoPlayTitle != null)
                            {
                                if (!autoPlayTitle.isEmpty())
                                {
                                    autoPlayIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TITLE",
                                            autoPlayTitle);
                                }
                            }

                            // Add a PendingIntent that reloads the playlist
                            Intent playlistLoadIntent = Audio449884_PlaylistManager.createLoadIntent(this,
                                    "Audio449884_playlist.json");
                            // Each PendingIntent gets its own RequestCodes.next() value, because
                            // PendingIntents with equal intents and request codes resolve to one
                            // and the same token.
                            autoPlayIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pendingIntent != null)
                            {
                                // Bound: call the cache service directly. Unbound: start it with a
                                // DOWNLOAD intent carrying the uri, AUTOPLAY true and the play
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Download via service
                                    Intent cacheStartIntent = new Intent(
                                            "com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    cacheStartIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI",
                                            item.uri);
                                    cacheStartIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", true);
                                    cacheStartIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(cacheStartIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    break;
                }

                case 12:
                {
                    // Download
                    processed = true;

                    // Add the selected item to the download queue
                    if (playlist != null)
                    {
                        // Get the item that was clicked
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
                        {
                            Intent downloadIntent = null;
                            // Bound: queue the download directly. Unbound: start the cache service
                            // with DOWNLOAD and AUTOPLAY false.
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(item.uri);
                            }
                            else
                            {
                                downloadIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);
                            }

                            if (downloadIntent != null)
                            {
                                this.startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                case 13:
                {
                    // Cancel
                    processed = true;

                    // Cancel the outstanding download via AudioCacheService
                    if (playlist != null)
                    {
                        // Cancelling works only while the cache service is bound; there is no
                        // intent route here.
                        if (audioCacheService != null)
                        {
                            // Get the item that was clicked
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                            {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }

                    break;
                }

                // Both play groups start the row through playTrackAt.
                case 14:
                case 15:
                {
                    // Play
                    processed = true;
                    this.playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    // Pause
                    processed = true;

                    // Pause and stop act only when this row is the service's current track in our
                    // playlist, so one row's entry cannot stop playback of another.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio449884.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                }

                case 17:
                {
                    // Stop
                    processed = true;

                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio449884.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                case 18:
                {
                    // Reset the position
                    processed = true;

                    // For the current track: seek to 0 and zero its download progress. For any
                    // other row only the stored progress is zeroed, which needs the cache service.
                    // The rows are redrawn when either happened.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean deleted = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                            }

                            deleted = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                            deleted = true;
                        }

                        if (deleted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19:
                {
                    // Delete the cached file
                    processed = true;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            Intent deleteIntent = null;
                            // Unbound: start the cache service with DELETE and the uri. Bound:
                            // delete directly.
                            if (audioCacheService == null)
                            {
                                deleteIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", item.uri);
                            }
                            else
                            {
                                audioCacheService.deleteItem(item.uri);
                            }

                            if (deleteIntent != null)
                            {
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        return (processed) ? true
                : super.onContextItemSelected(menuItem);
    }

    /**
     * Executes when the user taps a menu item
     *
     * @param item the item selected
     *
     * @return true if processed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat entries need a playlist and count as handled only then; otherwise the item falls
        // through to the superclass.
        boolean processed = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;
            }

            case R.id.refresh:
            {
                processed = true;

                // Saves the scroll position and state before expanding, so refreshPlaylistAdapter
                // can restore the row afterwards.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.stop:
            {
                processed = true;
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            case R.id.share:
            {
                processed = true;

                String description = "";

                Intent shareIntent = null;

                // Share the item the service is playing, if any
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    // While the service has a prepared track, its now-playing text is shared
                    // unless it is empty or equals no_track, and a URL item adds a space and its
                    // uri. Otherwise the playlist's current item is described, and an empty result
                    // falls back to the app name from appNameId.
                    String place = audioService.getNowPlayingText();

                    if ((place != null) && (place.length() > 0))
                    {
                        String noTrack = getString(R.string.no_track);
                        if (!place.equals(noTrack))
                        {
                            place = getString(R.string.listening_to, place);

                            description = place;
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isUrl())
                        {
                            if (description.length() > 0)
                            {
                                description += " ";
                            }

                            description += currentItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        // -1 means the playlist has no current row, so the description stays empty
                        // and the fallback text is used.
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1)
                        {
                            // Not playing anything, so share the playlist's current item
                            description = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                if (description.length() == 0)
                {
                    String tune = StringResolver.resolve(this, this.appNameId);
                    description = this.getString(R.string.listening_to, tune);
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);

                break;
            }

            case R.id.goto_current_track:
            {
                processed = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            default:
            {
                break;
            }
        }

        return processed ? true
                : super.onOptionsItemSelected(item);
    }

    /**
     * Sets the shuffle mode of our playlist and the service's playlist, and saves it
     *
     * @param playlistMode the ShuffleMode to apply to the Playlist
     * @param userMessage  the message to show, or null
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String userMessage)
    {
        // Sets the mode on our playlist and shuffles it for SHUFFLE. The service playlist is
        // shuffled only if its order then differs from ours, so one that already matches is not
        // shuffled again; without our playlist it is always shuffled for SHUFFLE.
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            if ((playlistMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        // The indicator and the saved PLAYLIST_MODE follow the request even when neither playlist
        // exists, so getShuffleMode returns it from then on.
        updateShuffleIndicator(playlistMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Tell the user
        if ((userMessage != null) && (userMessage.length() > 0))
        {
            showToast(userMessage);
        }
    }

    /**
     * Sets the repeat mode of the service and our playlist, and saves it
     *
     * @param repeatMode  the repeat mode to apply to the Playlist
     * @param userMessage the message to show, or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage)
    {
        // Sets the service first, then our playlist, the indicator and the saved REPEAT_MODE,
        // which getRepeatMode reads back.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Tell the user
        if ((userMessage != null) && (userMessage.length() > 0))
        {
            showToast(userMessage);
        }
    }

    /**
     * Executes when we start the activity
     */
    @Override
    public void onStart()
    {
        // Binds the audio service once per start: bindRequested blocks a second bind while a
        // connection is pending, and a connected service is not bound again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                Intent bindIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.START", null, this,
                        AudioService.class);
                bindIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);

                bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound on every start without a guard, and onStop always unbinds it.
        bindService(new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register receivers
        if (audioReceiver == null)
        {
            // The filter lists every action AudioServiceReceiver handles; actions outside the
            // filter never reach it.
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Shows the idle controls until onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    /**
     * Executes when this activity stops
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the current playlist, in case we need it
        if (playlistExpandable)
        {
            // An expandable playlist is saved on stop unless the manager is saving or expanding
            // it.
            boolean playlistSaved = Audio449884_PlaylistManager.isSavingOrExpanding(this);
            if (!playlistSaved)
            {
                savePlaylistFile();
            }
        }

        // Stops the cache sync so it no longer reads the services after they are unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested)
        {
            // Unbinding also covers a bind that is still pending. Both flags reset so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Unregister receivers
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear stored UI elements
        titleView = null;
        // Views are looked up again after the next start.
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cleans up our resources
     */
    @Override
    public void onDestroy()
    {
        // Cancels a running track info fetch and drops the service reference; the binding was
        // already released in onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Mark the current shuffle state
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle submenu entry that matches the saved mode: off for SEQUENTIAL, on
        // otherwise.
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int matchId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(matchId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        // Mark the current repeat state
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS map to their own entries; OFF and any other mode check
                // repeat_mode_off.
                int matchId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        matchId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        matchId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(matchId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Grant results are empty when the request was interrupted, so each case checks the length
        // before reading index 0. pendingTrackIndex was stored when the request was made. Both
        // pending fields are cleared afterwards, whatever the outcome.
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: the result code is ignored and canWrite is
        // checked again. With access and a stored request, the storage permission step continues;
        // otherwise the request is dropped.
        if (requestCode == FILE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestStorageThenSetRingtone(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Executes when the user taps a Back button
     */
    @Override
    public void onBackPressed()
    {
        // Have super handle it
        super.onBackPressed();
    }

    /**
     * (Re)starts this activity
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: EXPANDED status expands again, SAVED reloads a
        // file up to a day old, and any other status leaves the playlist as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio449884_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio449884_activity_title);

        // Stub in the bottom toolbar containing the play controls
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // Inflates the music controls layout into the stub; with NO_ID the inflated root keeps
            // its own ID.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View boundControls = musicControlsStub.inflate();
            if (boundControls == null)
            {
                // Failed to inflate, hide the stub
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick; buttons missing from the layout are
        // skipped.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Set up our RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used here without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = StringResolver.getDefault(this);
        }

        boolean restoredState;
        // A pending track info fetch in the bundle marks a restored state. Together with
        // showingTrackInfo, it makes the playlist load below accept a file of any age.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These key names must match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoredState = true;
            }
            else
            {
                restoredState = false;
            }

            // Restore track info dialog values from Bundle
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore our state
            String statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back through setTrackTitleText, so statusText is restored as
            // well.
            if (statusText != null)
            {
                this.setTrackTitleText(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore the expandable status
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoredState = false;
        }

        // See if we were started with a track to autoplay
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not replay AutoPlayTrack.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        boolean needPlaylistAdapter = false;
        // If the manager is already loading or expanding, no second request is made; the receiver
        // picks up its result.
        boolean isPlaylistExpanding = Audio449884_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistExpanding)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio449884_track_types,
                    R.array.Audio449884_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Read the playlist from file
                long maxLoadTime;
                // Example: after a rotation during a track info fetch, restoredState is true and
                // maxLoadTime is 0; a fresh open passes 86,400,000 ms.
                if ((!restoredState) && (!showingTrackInfo))
                {
                    maxLoadTime = MILLISECS_PER_DAY;
                }
                else
                {
                    maxLoadTime = 0;
                }

                loadPlaylistFile(maxLoadTime);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the saved modes, and its adapter is created below.
                Playlist.PlaylistBuilder factory = new Playlist.PlaylistBuilder(this);
                factory.path = "Audio449884/playlist_875867_671315_449884";
                Playlist.PlaylistBuilder arrayFactory = factory.fromResources(this, R.array.Audio449884_track_files,
                        R.array.Audio449884_track_titles,
                        R.array.Audio449884_track_descriptions,
                        R.array.Audio449884_track_types);
                arrayFactory.expandMode = Playlist.ExpandMode.AUTOMATIC;
                arrayFactory.shuffleMode = getShuffleMode();
                arrayFactory.repeatMode = getRepeatMode();
                arrayFactory.ownerClassName = this.getClass().getName();
                playlist = arrayFactory.build();

                // Need to create the list here
                needPlaylistAdapter = true;
            }
        }
        else
        {
            // We may have already finished expanding and have the playlist in memory
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio449884_track_types,
                        R.array.Audio449884_track_files);
                // Expandable status is recomputed only on a fresh start; a restored start keeps
                // the value from the bundle.
                needRefreshAction = playlistExpandable;
            }

            // While the manager is still expanding, refresh progress is shown, or deferred until
            // the menu exists.
            if (Audio449884_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        if (needPlaylistAdapter)
        {
            refreshPlaylistAdapter();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads a content ad into contentAdLayout; onDelayedAdLoad does the same again later.
        AdManager.loadContentAd(this, adContentLayout);

        // Records the display's rotation at creation in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the control tints from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction set, share appears as an always-visible action with its icon;
        // otherwise it is removed.
        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Save the refresh menu item so we can show progress on it
        if (this.needRefreshAction)
        {
            // The refresh item is kept for progress display only when needed, and a deferred
            // showRefreshAction request is carried out now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            // Without a refresh action the menu entry is removed and no reference is kept, so
            // showRefreshAction only records its request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list state when the activity pauses
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // List state is saved on every pause, so the next start restores the same row.
        saveListState();

        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Executes when we come back into view.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match the reads in onCreate.
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        // Save whether the track info is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog is showing. Otherwise
        // TrackInfoScrollY is not written, and onCreate reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save dialog state whether it's showing or not
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the menu state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the playlist state
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor)
    {
        // -1 means no swatch color, so the bar background is left alone; applyToolbarTheme also
        // treats a themeColor of -1 as taking the color from the theme.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(themeColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheServiceConnection before execute. The task reads the activity's playlist and
         * both services through it from the background thread.
         */
        Audio449884 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist and audio service are read once at the start; the cache service field
            // is read again on each use.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                // With the audio service, each item goes through a lock check, a queue and
                // stale-state pass, and a current-track pass. Without it, only the lock check
                // runs.
                if (audioService != null)
                {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when the service plays another playlist,
                    // and isCurrent is used only together with playingCurrent.
                    AudioItem currentItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Items that are not downloaded skip the cache checks and go straight
                            // to the current-track pass.
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Lock check: a locked entry whose file is gone, or whose storage
                                // is unavailable, is unlocked. An unlocked DOWNLOADED entry is
                                // locked when its file exists and reset to NONE when it does not.
                                if (cacheItem.locked)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setLocked(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queue pass: QUEUED entries are queued again while downloads are
                                // allowed, for downloadable items that are not live streams. Stale
                                // pass: PLAYING or STREAMING entries that are not the service's
                                // current track become STOPPED.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingCurrent || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Current track: STREAMING or PLAYING while playing, chosen by
                            // isStreaming, and PAUSED while paused. In any other state the item is
                            // left as it is.
                            if (playingCurrent && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    changed = false;
                    // Without the service the same lock check runs; entries that are already
                    // consistent continue without marking a change.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.locked)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setLocked(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setLocked(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when any cache entry was changed; onPostExecute reads it as a Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when some entry changed and the task was not cancelled, so the
            // list shows the new cache states.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
