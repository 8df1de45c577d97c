/*
 * Shows one playlist of audio tracks defined in resource arrays, plays them through a bound
 * AudioService, and keeps per-track download and playback marks in step with a bound
 * AudioCacheService. onCreate either builds the playlist straight from the arrays or asks
 * Audio449888_PlaylistManager to load or expand a saved JSON copy, and that answer comes back as a
 * local broadcast to PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop unbinds and unregisters them. The playlist field, the two service
 * references and the stored shuffle and repeat modes are shared by the controls, menus and
 * receivers. Row context menus also start ringtone setting, sharing, downloads and a track-info
 * dialog.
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

import com.bravenix.degung.terbaik.terlengkap.AudioService.PlaybackState;
import com.bravenix.degung.terbaik.terlengkap.Playlist.RepeatMode;
import com.bravenix.degung.terbaik.terlengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons. Through refreshPlaylistView it is
 * also the item-click and context-menu listener of its PlaylistAdapter. Most playback commands
 * reach AudioService as startService intents built from the service's own action getters, while
 * the bound reference is used for queries and setters. Play, pause and stop are skipped while
 * audioService is still null.
 */
public class Audio449888 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Analytics reports the same string resource that onCreate sets as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio449888_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Resource id for the app name, -1 until onCreate resolves it once through
     * StringResolver.getDefault. The share actions turn it back into text when no track text can
     * be built.
     */
    private int appNameId = -1;
    /**
     * Holds the last palette swatch colour from onToolbarSwatchReady. It is only applied as the
     * music-controls background and stays unset when no swatch arrives.
     */
    private int toolbarColor;

    /**
     * Each of the three sound-slot codes is both the permissionType passed around this class and
     * the runtime-permission request code. onRequestPermissionsResult can therefore map the code
     * straight back to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 because
     * onActivityResult and onRequestPermissionsResult each switch on their own code.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The chosen sound slot and playlist row are kept in these two fields across the settings
     * screen and the permission dialog, since neither callback carries the row. -1 in both means
     * nothing is pending. The decline, cancel and finish paths put both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The positive and negative buttons share one click handler, which tells them apart by the
     * which argument. The cancel handler is separate because dismissing with back or an outside
     * touch fires no button, and callers use it to clear pending state.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Used before checkStoragePermission when the app may not yet change system settings. The slot
     * and row are stored first. OK opens the system write-settings screen for this package, and
     * the answer comes back in onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS. Cancel,
     * any other button or dismissing drops the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        String permissionRequestMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionRequestMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own switch
                        // rather than on a list of apps.
                        intent.setData(Uri.parse("package:com.bravenix.degung.terbaik.terlengkap"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The write-settings outcome is judged by calling canWriteSettings again, not by resultCode.
     * If the permission is now held and both a slot and a row are pending, the flow moves on to
     * the storage-permission step; otherwise the pending request is dropped. Other request codes
     * only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, once write-settings access is known. If
     * WRITE_EXTERNAL_STORAGE is missing, it asks for it with the slot code as request code and
     * returns; an explanation dialog comes first when the platform wants a rationale. The grant
     * then arrives in onRequestPermissionsResult. If the permission is already granted, the sound
     * is set at once. Example: the alarm entry on row 4 with storage granted runs setRingtone(4,
     * TYPE_ALARM) and clears both pending fields.
     */
    private void checkStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionRequestMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, not from the method
                                // argument, because this listener runs after the dialog closes.
                                // The field still holds the value stored at the top of the method.
                                ActivityCompat.requestPermissions(Audio449888.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // Without a rationale the system dialog is shown directly, and the pending fields
                // stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
                return;
            }
        }
        // Reached only with the permission already held. A type outside 1 to 3 sets nothing but
        // still clears the pending fields.
        switch (permissionType) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The result carries only the request code, so the row comes from pendingTrackIndex. One
     * permission is requested at a time, so only grantResults[0] is checked, and an empty array
     * counts as a denial. Codes other than 1 to 3 go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after any result, granted or not, so a later request starts from -1.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio449888_PlaylistManager, as a started service, to load the saved playlist file with
     * the given maximum age in milliseconds. PlaylistManagerReceiver handles the reply: a loaded
     * playlist replaces the field, and a not-loaded reply falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.action.LOAD",
                null, this, Audio449888_PlaylistManager.class);
        // This file name must match the one used by savePlaylist, expandPlaylist and the
        // download-and-play load intent, or the saved copy is not found.
        String playlistPath = "Audio449888_playlist.json";
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", playlistPath);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Row to start playing once both the playlist and the service are ready, or -1 for none.
     * onCreate fills it from the AutoPlayTrack extra only on a fresh start. Whichever of
     * onServiceConnected or refreshPlaylistView acts on it first sets it back to -1.
     */
    private int pendingAutoStartTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The inflated info layout is kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset. The text fields below are written by showTrackInfo and saved in the
     * instance bundle, so after a rotation the reopened dialog shows the same text at the same
     * scroll position.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open. Both of its close paths set it back to false.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up; a non-null value means a lookup is running. It is saved
     * in the bundle, and onCreate treats a restored one as a lookup that was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    BackgroundTask infoTask;
    /**
     * Compared against stream paths by isDifferentFromLastBad. It is volatile so that a value
     * written on another thread is seen by the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * One Toast is reused, so fast repeated mode toggles replace the message on screen instead of
     * queueing one toast after another.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing. The options-menu mode items pass null to change a mode
     * without a toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Default tints are white with alpha 0xdf, which is 223 of 255, or about 87 percent. iconColor
     * marks active controls and iconFilterColor marks the inactive shuffle and repeat states;
     * applyThemeColors replaces both.
     */
    private int iconColor = 0xdfffffff;
    private int iconFilterColor = 0xdfffffff;

    /**
     * With -1, the active colour comes from the toolbar theme's foreground; otherwise the given
     * text colour is used. The inactive colour is then derived from the active one through the
     * same toolbar theme, or equals it when the theme attribute is absent. Views missing from the
     * layout are skipped. The shuffle and repeat indicators get the inactive tint here and are set
     * per mode later by the indicator updaters.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            iconColor = toolbarTextColor;
        }
        // Starts from the active colour, so it still has a value when no toolbar theme exists.
        iconFilterColor = iconColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconFilterColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), iconColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconFilterColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconFilterColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * A swatch of -1 means no palette colour, so the controls keep their layout background. The
     * title colour is passed on even then, and a -1 there again makes applyThemeColors use the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleTextColor);
    }

    private LinearLayoutManager layoutManager;

    /**
     * Refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when the menu
     * drops the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh requested while refreshItem is still null. onCreateOptionsMenu starts the
     * progress once the item exists. The flag is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action. It is set for a playlist that the
     * playlist manager expands.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager's saved file rather than straight from
     * resources. Only in that case does onStop save it and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play row 0 once the playlist and the service are both ready. onCreate sets it
     * false, and the connection callback and refreshPlaylistView clear it after acting.
     */
    private boolean autoStartPending;
    /**
     * Set when the activity hands over a non-config instance, and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * The playlist shown in the list. It may be replaced by a loaded copy or by the service's own
     * instance, and many methods treat null as meaning no playlist yet.
     */
    private Playlist playlist;

    private AudioCacheApi cacheHandle;


    /**
     * serviceBinding is set before bindService, so onStart does not bind a second time while a
     * connection is still pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs when AudioService's binder arrives; the service object is read from the binder's
        // serviceReference. After the controls are refreshed, the playlists are reconciled. A
        // service with no playlist or an empty one is given this one. A service already holding
        // the same playlist is adopted, so this screen and the service share one object and its
        // current index. A service holding another playlist is left untouched. Pending auto-start
        // requests are then carried out.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            // A paused track of this playlist gets a blinking time label, the same as after a
            // Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Handing the playlist over also resets retryCount and turns auto-start off.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter recyclerAdapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A row from the launching intent takes priority over autoStartPending, which
                // plays row 0. Both are acted on only when this screen has a playlist.
                if (pendingAutoStartTrack >= 0) {
                    playTrackAt(pendingAutoStartTrack);
                    pendingAutoStartTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            // Indicators are redrawn last, because currentShuffleMode and currentRepeatMode can
            // fall back to the service's values.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once the cache service is bound, the cache file is selected and the per-screen file name
        // is passed to mergeAndDelete, then a CacheSyncTask runs. The task has to start after
        // cacheService is set, because doInBackground returns at once while it is null.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio449888_cache.dat");
            cacheTask = new CacheSyncTask();
            // doInBackground reads the playlist, the services and the recycler view through this
            // field, so it must be set before execute.
            cacheTask.activity = Audio449888.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Feature switches for the row context menu. Each one adds its menu entry in
     * onCreateItemContextMenu and also guards the matching branch in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to tell the placeholder apart from real
     * text.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Toggles the current-time label on each tick while a track is paused. stopBlinking stops it
     * and makes the label visible, because the stop can land on the hidden phase. Nothing toggles
     * until the label has been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Main-thread handler used to post info-dialog work from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it is playing, reposting itself on the seek bar. It
     * stops rescheduling as soon as isPlaying is false; refreshPlayerControls, including the call
     * from a Playing broadcast, starts it again. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    protected RecyclerView recyclerView;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart, then
     * unregistered and set to null in onStop. The null checks keep a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist object does not travel in the intent. It is placed in
     * Audio449888_PlaylistManager's static slot, and the SAVE intent only names the file, so
     * setLoadedPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.action.SAVE", null,
                this, Audio449888_PlaylistManager.class);
        String playlistPath = "Audio449888_playlist.json";
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", playlistPath);
        Audio449888_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row in activity-private preferences for restoreListScroll,
     * along with the playlist's player-state name and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. commit writes synchronously, so the values are saved before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompletelyVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePosition == -1) {
                firstCompletelyVisiblePosition = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. The playing flag is forced false when the service holds
     * another playlist, so this screen offers Play while another screen's audio runs. The buttons
     * are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Handles the music-control buttons by view id. Play, pause and stop need the bound service.
     * Previous and next drive the service only when it holds this playlist; otherwise they just
     * move this list's selection. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands this playlist to the service, so pressing play here takes over
                // from any other screen. It then sends the play action with the current row, or 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            Intent prevIntent;
            // isPlayingThisPlaylist also proves that audioService is non-null for the intent
            // below.
            if (isPlayingThisPlaylist()) {
                prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else {
                // When the service does not hold this playlist, only the local selection moves and
                // the list is redrawn; nothing starts playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            Intent nextIntent;
            if (isPlayingThisPlaylist()) {
                nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again on each call because onStop drops it. When the service holds this playlist,
     * the bar is enabled, filled from the prepared player and given a listener. Otherwise the
     * controls return to an idle state and the list is redrawn so no row stays marked.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is known yet, no status has
                    // been shown, or the no_track placeholder is showing. An error message or a
                    // restored status therefore stays on screen.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String seekText = "0:00";
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown; it is shown as 0:00 with the bar at its
                    // start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(seekText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");
                    // The once-a-second updater starts only while playing; a paused track keeps
                    // its last position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek. setProgress calls from the updater also fire this
                        // callback, but with fromUser false.
                        if (fromUser && audioService != null) {
                            // Checked again inside the listener because the listener outlives the
                            // state it was installed in. When the service holds another playlist,
                            // the label still follows the drag but the audio does not move.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar cannot be dragged, both times read 0:00 and the title shows
                // the no_track placeholder.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs the current-time view; without it the blinker keeps running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved text is right even before the
     * layout has a title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The central test for whether the service's playlist belongs to this screen. It uses
     * Playlist.isSamePlaylist rather than identity, and returns false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The music-controls stub must be inflated before the buttons are looked up. Passing
     * View.NO_ID to setInflatedId makes the inflated view keep the ID from its own layout.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        // Created here because onStart registers all receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio449888_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View viewInflated = viewStub.inflate();
            // If inflation returns no view, the stub is hidden so it takes no space.
            if (viewInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not alter its own size. The rows
        // come from the PlaylistAdapter that refreshPlaylistView sets.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 marks it as unresolved.
        if (appNameId == -1) {
            appNameId = StringResolver.getDefault(this);
        }

        // Set when a track-info lookup was running at save time. It makes the playlist load below
        // use a maximum age of 0.
        boolean restoring = false;
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match the ones written in onSaveInstanceState.
            lastBadUrl = inState.getString("LastBad7Html");
            pendingItem = inState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoring = true;
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString("StatusText");
            if (statusText != null) {
                // A restored status is shown at once, before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not start the same
        // track again.
        if (intent != null && inState == null) {
            pendingAutoStartTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // While the manager is still loading or expanding, no second request is sent, and its
        // broadcast arrives later. On a fresh start the expandable flags are worked out here, and
        // an expansion already in progress shows the refresh progress.
        if (Audio449888_PlaylistManager.isLoadingOrExpanding(this)) {
            if (inState == null) {
                playlistExpandable = needRefreshAction
                        = Playlist.isExpandable(this,
                                R.array.Audio449888_track_types,
                                R.array.Audio449888_track_files);
            }
            if (Audio449888_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            // With the manager idle, an expandable playlist is loaded from its saved file, while a
            // plain one is built at once from the four resource arrays.
            boolean playlistExpanded
                    = Playlist.isExpandable(this,
                            R.array.Audio449888_track_types,
                            R.array.Audio449888_track_files);
            playlistExpandable = playlistExpanded;
            if (playlistExpanded) {
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. A maximum age of 0 is passed
                // instead while the info dialog is showing or a lookup is being restored.
                long maxAgeMillis = (showingTrackInfo || restoring) ? 0 : 86400000; // 1 day
                loadPlaylist(maxAgeMillis);
            } else {
                // The builder takes track files, titles, descriptions and types from parallel
                // resource arrays. path and ownerClassName are set the same way as in
                // expandPlaylist, and the stored shuffle and repeat modes are applied before
                // build.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio449888/playlist_875867_671315_449888";
                builder = builder.fromResources(this,
                        R.array.Audio449888_track_files,
                        R.array.Audio449888_track_titles,
                        R.array.Audio449888_track_descriptions,
                        R.array.Audio449888_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                // Sets up the adapter for the new playlist. Auto-start does not happen here,
                // because the service is only bound later in onStart and audioService is still
                // null.
                refreshPlaylistView();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // displayRotation keeps the rotation at creation time, or stays -1 if no display is
            // returned.
            displayRotation = display.getRotation();
        }

        // Theme tints are applied after the controls stub has been inflated, so the buttons exist
        // to be tinted.
        applyThemeColors(-1);
    }

    /**
     * A delayed ad load fills the same content-ad container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the info-dialog and refresh state that onCreate reads back. TrackInfoScrollY is
     * written only while the dialog is showing and its scroll view exists, and onCreate reads 0
     * when the key is absent. GettingTrackInfo is written only when a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved whenever the screen loses focus, so restoreListScroll can return
     * to it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Lower-cases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Cancels a running info lookup with interruption and drops the references. Service unbinding
     * happens in onStop, not here.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The refresh item's action view shows the progress. If the menu has not been created yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing is skipped without a menu item, but the deferred request is cleared either way.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll, then handles auto-start
     * once the service is connected. A pending row, or row 0, plays only when the service is
     * stopped or is paused on a different playlist, so playback of this playlist is not restarted.
     * Example: launched with AutoPlayTrack 3 while the service is paused on this same playlist,
     * nothing plays and the pending row is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter recyclerAdapter =
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio449888);
                recyclerView.setAdapter(recyclerAdapter);
            } else {
                PlaylistAdapter recyclerAdapter = (PlaylistAdapter)
                        recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.setPlaylist(playlist);
                }
            }
            // Scroll is restored after the adapter holds the playlist, so the stored row index
            // exists.
            restoreListScroll();
            if (playlist != null && audioService != null) {
                if (pendingAutoStartTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-start is skipped while the service is playing anything, or is paused on
                    // this same playlist.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(pendingAutoStartTrack);
                    }
                    pendingAutoStartTrack = -1;
                } else {
                    // With no auto-start requested, the method ends here and autoStartPending is
                    // left as it is.
                    if (!autoStartPending) {
                        return;
                    }
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while metadata is being read.
     * DIALOG_TRACK_INFO shows the result. Both clear their state on close so a rotation does not
     * reopen them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog supplies the container. The
                // view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the task and removes the dialog.
                        // The next showDialog therefore builds a fresh one, and its prepare step
                        // starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it copies the saved text into the layout. For
     * the progress dialog it starts the background lookup, so reopening that dialog after a
     * rotation restarts a lookup that was running.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A missing title falls back to the track_has_no_title string. The artist, album,
                // year, stream-statistics and description sections each show their heading,
                // divider and text only when the text is non-empty, and hide all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.
                            findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.
                            findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.
                                            findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text, when the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried through MetadataFetchTask with the stream URI.
                    // Other items have their metadata read through an asset task or a file task.
                    if (item.type.isLiveStream()) { // internet stream
                        // A stream whose path equals lastBadUrl is not fetched again and shows
                        // empty metadata at once. A path of null also skips the fetch, because
                        // isDifferentFromLastBad returns false for it.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener callback = new Audio449888_MetadataResultListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            infoTask = fetchTask;
                            String[] params = new String[1];
                            params[0] = item.uri;
                            fetchTask.execute(params);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else { // local file -- read metadata
                        pendingItem = item;
                        InfoCallback callback = new Audio449888_TrackInfoCallback(this, item);
                        // The asset is opened here, and its descriptor is handed to the task.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // files in a sub-folder of the assets are addressed by folder and name
                                if (folder != null && !"".equals(folder)) {
                                    // For example, folder "f" and uri "a.mp3" give the asset path
                                    // "f/a.mp3".
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // file is on external storage
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            // The task is recorded in infoTask so a cancel or onDestroy can stop
                            // it.
                            infoTask = fileTask;
                            String[] params = new String[1];
                            params[0] = item.uri;
                            fileTask.execute(params);
                        }
                    }
                } else {
                    // With no pending item, for example after a cancel, the empty progress dialog
                    // is removed through a post, after the current show has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null path or one equal to lastBadUrl. When lastBadUrl is null, every non-null
     * path counts as different.
     */
    private boolean isDifferentFromLastBad(String path) {
        return path != null && !(path.equals(lastBadUrl));
    }

    /**
     * Called from the lookup callbacks. Task state is cleared at once, but the dialog switch is
     * posted to the main handler so it runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Empty metadata is matched by identity with StreamMetadata.empty(), so only
                    // that shared instance, or null, takes this branch. The stream-statistics text
                    // is then blank and its section is hidden.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // there is no StreamMetadata available
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The item title and the stream title are joined by two platform line
                        // separators. On a system whose separator is \n, title T and stream title
                        // S give "T\n\nS". An empty stream title leaves just the item title.
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getTitle().length() > 0
                                ? item.title + crlf + crlf + metadata.getTitle()
                                : item.title;
                        // A non-zero status is treated as online. Each following statistic
                        // is on its own line.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                crlf +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                crlf +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                crlf +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // Artist, album and year are always blank here, so the info dialog hides those
                    // sections for tracks shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup, so that a saved state does not start it again.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A newly opened info dialog starts at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: onPrepareDialog fills the info dialog when it is shown.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Binds AudioService only when it is neither bound nor binding. The cache service is bound in
     * each onStart and unbound in each onStop. The four receivers are registered with
     * CATEGORY_DEFAULT filters. If there is no service reference yet, refreshPlayerControls shows
     * the idle state until onServiceConnected runs it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services and unregisters all four receivers. titleView and
     * seekBar are dropped so the next start looks them up afresh, and the refresh progress is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio449888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only an expandable playlist is touched, and the ad is refreshed in that case. The manager's
     * stored status decides what happens: EXPANDED expands again from resources, SAVED reloads the
     * file with a one-day maximum age of 86,400,000 ms, and any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistState = Audio449888_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000; // 1 day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The running cache sync; onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Resolves the name through the cache service's path and checks that the file exists. Returns
     * false when the service is not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * This task brings the cache service's records in line with the files on disk and with what
     * the audio service is doing. With no audio service, a locked entry stays locked only while
     * storage is available and its file exists, otherwise it is unlocked. An unlocked DOWNLOADED
     * entry becomes locked if its file exists, or is reset to NONE if not. The loop checks
     * isCancelled on every item so a cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute.
         */
        Audio449888 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The playlist and audio service are read once at the start, so later changes to those
            // fields do not affect this pass.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist == null || activity.cacheService == null) {
                return changed;
            }
            // allowDownload comes from storage availability and decides whether a cached file may
            // count as present. allowQueue decides whether queued downloads are queued again.
            boolean allowDownload = NetworkUtils.isStorageAvailable();
            boolean allowQueue = NetworkUtils.isDownloadAllowed();
            // Without an audio service, only the lock and downloaded states are reconciled, and
            // playback marks are left alone.
            if (audioService == null) {
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        if (activity.cacheService.isDownloaded(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.locked) {
                                if (allowDownload && activity.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.cacheService.setLocked(key, false);
                            } else {
                                // An unlocked entry in any state other than DOWNLOADED is skipped
                                // and does not count as a change.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowDownload && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setLocked(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                // With a service present, isThisPlaylist tells whether the service's current item
                // belongs to this list. Otherwise AudioItem.empty() is used as the current track
                // in the comparisons below.
                boolean isThisPlaylist
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem trackItem = isThisPlaylist
                        ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        boolean isThisTrack = item.isSameAs(trackItem);
                        if (activity.cacheService.isDownloaded(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // The lock and downloaded handling matches the no-service branch,
                            // except that a locked entry whose file is present is not skipped
                            // here, so its playback mark is still checked.
                            if (cacheItem.locked) {
                                if (!(allowDownload && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.cacheService.setLocked(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowDownload && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setLocked(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items that are downloadable and not live streams are queued
                            // again when downloads are allowed. PLAYING or STREAMING rows that are
                            // not the service's current track in this list become STOPPED.
                            if (allowQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !isThisTrack)) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track in this list gets STREAMING or PLAYING while
                        // playing and PAUSED while paused, and keeps its mark when stopped.
                        // Example: the service is paused on row 2 of this list, and row 5 is
                        // downloaded and marked PLAYING. Row 5 becomes STOPPED and row 2 becomes
                        // PAUSED.
                        if (isThisPlaylist && isThisTrack) {
                            CacheItem.CacheState status;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(key, status);
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both take the playlist from the
     * manager's static slot, reapply the stored shuffle and repeat modes, sync the service's
     * position into it and redraw. Only LOADED also saves it back and refreshes the controls.
     * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. The service counts as this screen's when
                // it has no playlist, or one that matches the old field.
                boolean isThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio449888_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes come from the preferences, not the file, so a toggle made while
                    // the file was loading is kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService also hands the new list to the service, keeping its
                    // current track.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back right away with the reapplied modes.
                    savePlaylist();
                    // Repeats the hand-over, with a retry-count reset, for a service that was this
                    // screen's before the swap.
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState()
                            == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, expandPlaylist rebuilds the playlist from resources,
                // and its result comes back as EXPANDED.
                expandPlaylist();
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio449888_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Ends the refresh progress even when the slot held no playlist.
                stopRefreshing();
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for any other text. A missing extra is skipped.
                String str = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS");
                if (str != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(str);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service holds this playlist, so another screen's playback does not drive this one. After a
     * state change the list is redrawn so the row marks follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATE");
                intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState = PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    // Stopped resets the bar and the time, shows Play, ends blinking and blanks
                    // the title unless the no_track placeholder is showing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new track's text, with the
                    // position at 0:00.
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
                    // Playing goes through refreshPlayerControls, which reads the duration and
                    // starts the once-a-second updater.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only after the seek bar has been looked up. A missing position extra
                // counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Real text is blanked while the
                // service is stopped and the title holds something other than the placeholder,
                // matching the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        PlaybackState playbackState = audioService.getState();
                        if (playbackState == PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Rebuilds the playlist through the manager. A builder with the same path, modes and owner as
     * onCreate's, but without resource contents, goes into the manager's static slot. The intent
     * carries the four resource array ids and the file name, and asks for a save after expanding.
     * The result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh progress runs in the
     * meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.bravenix.degung.terbaik.terlengkap.Audio449888.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio449888_PlaylistManager.class);
        int filesResId = R.array.Audio449888_track_files;
        int namesResId = R.array.Audio449888_track_titles;
        int descriptionsResId = R.array.Audio449888_track_descriptions;
        int typesResId = R.array.Audio449888_track_types;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio449888/playlist_875867_671315_449888";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio449888_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID", namesResId);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        String playlistPath = "Audio449888_playlist.json";
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", playlistPath);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Scrolls to the row stored by saveListState, or row 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds this screen's own object, the index search is
                // skipped. If the service holds a different playlist, it is left untouched and the
                // method returns before the hand-over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first by equality and then by URI. Example: a service index of -1,
                    // with the current item at row 6 of the new list, gives 6. The result is
                    // applied only if isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, which saveListState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            // The list is handed over even when the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is rejected.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Telephony is assumed when TelephonyManager is unavailable. The result is false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasCellularService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    /**
     * Before Android 6.0 there is no runtime write-settings switch, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Selects the row in the playlist, then plays it through the service if the adapter has an
     * item at that index. The title view is dropped so the next title goes through a fresh lookup.
     * If the service is not bound, the play intent is also used to bind and onServiceConnected
     * refreshes the controls; otherwise they are refreshed now.
     */
    private void playTrackAt(int where) {
        if (playlist != null) {
            playlist.setCurrentIndex(where);
        }
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(where) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", where);
                startService(playIntent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Final step of setting a sound. It checks, in order, that external storage is mounted, that
     * there is a playlist, that the row is valid, that the item is not a live stream, and that
     * telephony exists. The telephony check applies to the phone ringtone only, so notification
     * and alarm sounds work without it. Each failure shows a long toast. On success,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeString;
    }

    /**
     * Share builds its text from the service's now-playing text while the service is prepared,
     * otherwise from the playlist's current item. It falls back to the listening_to string with
     * the app name. The repeat items count as handled only when there is a playlist. Refresh saves
     * the list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            handled = true;
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                // For a URL item, a text N becomes N, a space, then the URI. With N empty, only
                // the URI remains.
                if (currentItem != null && currentItem.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StringResolver.resolve(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            handled = true;
            // The list position is saved first, because expansion replaces the adapter's playlist
            // and refreshPlaylistView then scrolls to the stored row.
            saveListState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu is prepared, checks the submenu entries that match the stored modes. A
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                boolean checked;
                int resId;
                ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    checked = true;
                    item.setChecked(checked);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode repeatMode = currentRepeatMode();
                int resId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                repeatModeItem = repeatModeMenu.findItem(resId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private int displayRotation = -1;


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean showShareAction = true;

    /**
     * Share is promoted to an always-visible action with its icon, or removed when showShareAction
     * is false. The refresh action is kept only when needRefreshAction is set. A refresh requested
     * before the menu existed starts here, now that refreshItem is known. Otherwise refreshItem is
     * cleared, so startRefreshing goes back to deferring.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The service's copy is reshuffled only when it does not share this list's play order, so this
     * list is not shuffled twice. The mode is stored by its enum name, and loadShufflePref reads it
     * back with valueOf.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles this list right away.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(toastText);
    }

    /**
     * Applies the mode to the service through its setter and to this playlist, redraws the
     * indicator, and stores the mode by enum name for loadRepeatModePref.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(toastText);
    }

    /**
     * Builds a row's context menu. The group id says which action an entry is, and the item id
     * carries the row index, which onContextItemSelected reads back. Groups 6 info, 1 ringtone
     * (telephony only), 2 notification, 3 alarm and 4 share are added here.
     * PlaylistAdapter.addPlaybackItems adds the playback and download entries, given whether this
     * row is the service's current track and the current playback state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                      final int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // only offer "Set as Phone Ringtone" on devices with telephony
            if (hasCellularService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // current is true only when the service holds this playlist and this row is its current
        // index.
        boolean current = isPlayingThisPlaylist() && audioService.getPlaylist().isCurrentIndex(index);
        // Without a service the row is treated as stopped; without a bound cache service no cache
        // entry is passed.
        PlaybackState state = audioService != null ? audioService.getState() : PlaybackState.Stopped;
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : null;
        PlaylistAdapter.addPlaybackItems(menu, index, item, current, state, cacheItem);
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the row index in the item
     * id. An item id of -1, or an unknown group, goes to super; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 4: // share
                    if (shareEnabled) {
                        Intent activityIntent = null;
                        int stringRes = 0;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StringResolver.resolve(this, appNameId));
                                }
                                activityIntent = new Intent(Intent.ACTION_SEND);
                                activityIntent.setType("text/plain");
                                activityIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                stringRes = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            stringRes = R.string.error_no_playlist;
                        }
                        if (stringRes != 0) {
                            Toast.makeText(this, stringRes, Toast.LENGTH_LONG).show();
                        }
                        if (activityIntent != null) {
                            startActivity(activityIntent);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm share one path. It goes straight to the
                        // storage check when settings may be written, and through the
                        // write-settings screen first otherwise.
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // The info dialog's prepare step reads pendingItem, so it is set
                            // before showDialog.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // play
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Download and play: the cache service is given a PendingIntent that
                            // plays the row through AudioService when fired. It carries this
                            // playlist's id, the manager prefix, the title, and a further
                            // PendingIntent that reloads the saved playlist file.
                            // RequestCodes.next gives each PendingIntent its own request code, so
                            // two requests do not match and replace each other.
                            int pendingIntentRequestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio449888_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                    Audio449888_PlaylistManager.createLoadIntent(this,
                                            "Audio449888_playlist.json");
                            PendingIntent playlistIntent =
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                    playlistIntent);

                            PendingIntent playPi = PendingIntent.getService(
                                    this, pendingIntentRequestCode, playIntent, 0);
                            if (playPi != null) {
                                // A bound cache service gets the request directly. Otherwise a
                                // DOWNLOAD intent carries the URI, the autoplay flag and the play
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false,
                                            true, playPi);
                                } else {
                                    Intent downloadIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT", playPi);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    // Plain download: queued on the bound cache service, or else sent as a
                    // DOWNLOAD intent without autoplay.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancel works only through a bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 19: // delete download
                    // Delete uses the bound cache service, or else a DELETE intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent removeIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", item.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when the service holds this playlist
                        // and the row is its current track, so a row never controls another
                        // screen's audio.
                        boolean itemCanPause = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (itemCanPause) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean itemCanStop = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (itemCanStop) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the service's current row of this playlist, playback seeks to 0 and the
                // cached progress is reset. For any other row only the cached progress is reset,
                // and only with a bound cache service. The list is redrawn when either of these
                // happened.
                case 18: // restart
                    if (audioService != null && playlist != null) {
                        boolean itemCanRestart = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        boolean changed = false;
                        if (itemCanRestart) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setDownloadProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds share text from an item. Album, artist and year follow the title in parentheses, in
     * that order, comma-separated, with empty ones skipped: title T, album A and year Y give "T
     * (A, Y)". A URL item gets its URI after a space. With no title the URI alone is used, and
     * with neither the title is empty. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
                title += " (";
                if (haveAlbum) {
                    title += album;
                    if (haveArtist) {
                        title += ", " + artist;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.isUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity-private preferences that saveListState uses.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is stored, and null only when there is no preferences
     * object. valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
     * name.
     */
    private ShuffleMode loadShufflePref() {
        ShuffleMode shuffleMode;
        SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(name);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint, and SHUFFLE gets the active tint.
     * Other values fall back to the inactive look.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleTint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleTint = iconFilterColor;
                    break;
                case SHUFFLE:
                    shuffleTint = iconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconFilterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when loadShufflePref returns null.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode loadRepeatModePref() {
        RepeatMode repeatMode;
        SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * OFF shows the repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon with
     * the active tint, and ALL_TRACKS shows the repeat icon with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatTint;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatTint = iconFilterColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatTint = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatTint = iconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconFilterColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(repeatTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses the same order as currentShuffleMode: the preference, then the playlist, then the
     * service, then OFF.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
}
