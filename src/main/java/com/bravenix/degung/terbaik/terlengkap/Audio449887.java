/*
 * Runs one audio playlist screen: a track list with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar, a track-info dialog, and a long-press menu for ringtones, sharing,
 * downloads and playback. Playback goes through a bound AudioService and download state through a
 * bound AudioCacheService. The playlist is either built from resource arrays or loaded, expanded
 * and saved as JSON by the Audio449887_PlaylistManager service, whose results arrive as local
 * broadcasts. The playlist, audioService and cacheService fields are the shared state every
 * handler reads, and most actions first ask whether the service holds this same playlist. onCreate
 * decides where the playlist comes from, onStart binds both services and registers four receivers,
 * and onStop saves an expandable playlist and undoes the bindings and registrations.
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
 * The three interfaces route button clicks to onClick, row taps to onItemClick and row
 * long-presses to onCreateItemContextMenu; refreshPlaylistView passes this activity to the adapter
 * for all three roles.
 */
public class Audio449887 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent named
     * "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name used as fallback share text; -1 means not yet resolved, and
     * onCreate fills it from StringResolver.getDefault.
     */
    int appNameId = -1;
    /**
     * Remember which ringtone action (1 ringtone, 2 notification sound, 3 alarm) and which track
     * index are waiting while the settings screen or a permission dialog is open; -1 means nothing
     * is pending. Every path that ends a request, granted or refused, sets both back to -1.
     */
    private int
            pendingPermissionRequest = -1,
            pendingPermissionTrack = -1;

    private PlayerType sourceType = PlayerType.STREAM;
    private static boolean initialized = true;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart creates and
     * registers it when the field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created lazily by showToast and reused, so each new message updates the same toast instead
     * of making another one.
     */
    private Toast toast = null;

    /**
     * themeColor tints the music-controls background. defaultIconColor tints active controls and
     * text, and selectedIconColor tints the shuffle and repeat indicators in their off state.
     * applyThemeColors replaces the starting values during onCreate.
     */
    private int
            themeColor,
            defaultIconColor = 0xdfffffff,
            selectedIconColor = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * bindRequested stays true from bindService until onStop, so onStart does not bind a second
     * time while a connection is pending. The allowed flags gate both the long-press menu entries
     * and their handlers, and shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean
            serviceBound = false,
            bindRequested = false,

            ringtoneAllowed = true,
            notificationAllowed = true,
            alarmAllowed = true,
            shareAllowed = true,
            shareMenuEnabled = true;

    /**
     * Created on the main thread when the activity is constructed. showTrackInfo and
     * onPrepareDialog post their dialog changes through it, so those changes run on that thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Set up in onCreate with a LinearLayoutManager; listLayoutManager is kept so the first fully
     * visible row can be saved and restored.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * The list this screen shows. It stays null until onCreate builds it from resources or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it. onServiceConnected may swap it
     * for the service's own instance when both describe the same playlist, after which both sides
     * share one object with one current index and one set of modes.
     */
    private Playlist playlist;
    /**
     * Read from the binder's serviceReference in onServiceConnected and cleared in onDestroy; it
     * can be null even after a connection, so every use checks it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; several context actions fall back to start-service
     * intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBound is true from connection until disconnect or onStop. cacheBindRequested is true
     * from the bindService call in onStart until onStop, so onStop unbinds even when the
     * connection never completed.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheApi pendingLoad;

    /**
     * The toolbar refresh item, kept only when refreshActionNeeded was true at menu creation.
     * While it is null, showRefreshAction only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressStartPending records a spinner request made before the menu existed, so
     * onCreateOptionsMenu can replay it. refreshActionNeeded keeps the refresh item in the menu
     * for expandable playlists. Both go into the saved state together with playlistExpandable and
     * come back in onCreate.
     */
    private boolean
            progressStartPending,
            refreshActionNeeded;

    /**
     * Content of the track-info dialog (id 2): showTrackInfo fills these, onPrepareDialog reads
     * them, and onSaveInstanceState stores them so a recreated activity shows the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;

    /**
     * updateSeekBar looks seekBar up again on each call, and onStop clears it; the Stopped
     * broadcast looks it up when it is missing.
     */
    private SeekBar seekBar;
    /**
     * Filled on first use by setCurrentTime and setTotalTime.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Besides caching the view, a null value tells updateSeekBar to replace the title with the
     * service's now-playing text; playTrackAt clears it for that reason.
     */
    private TextView trackTitleView;
    /**
     * Looked up in onCreate or on first use by updatePlayButtons; only one of the two is visible
     * at a time.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first finds both playlist and service uses it and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The lookup running behind the progress dialog (id 3). It is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo and clearTrackInfo.
     */
    BackgroundTask infoTask;
    /**
     * Inflated by onCreateDialog(2) and read again by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private int displayRotation = -1;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. It is saved so that
     * onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being looked up. It is saved under "GettingTrackInfo" so that a
     * restored progress dialog can start the lookup again in onPrepareDialog.
     */
    AudioItem pendingTrack;
    /**
     * The address isNewUrl compares against. It is volatile, so a write from another thread is
     * seen by the next read here, and it travels through the saved state under the key written in
     * onSaveInstanceState.
     */
    volatile String lastBadUrl;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing. Other code
     * compares it with the no_track string to tell that placeholder from real text.
     */
    private String statusText;
    /**
     * playlistExpandable means Playlist.isExpandable reported that the resource arrays need the
     * playlist manager, so loading, saving and refreshing go through that service.
     * playFirstTrackPending asks for track 0 to start once both playlist and service are present;
     * onCreate sets it to false.
     */
    private boolean playlistExpandable, playFirstTrackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean
            retainingConfig;

    /**
     * Background pass that reconciles the cache service's records for every track with the files
     * on storage and with what the service is playing. It returns true when any record changed, so
     * onPostExecute redraws the list. The caller sets activity before execute, and the task reads
     * the activity's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio449887 activity;

        @Override
        protected final Boolean doInBackground(Object ... params)
        {
            boolean hasModifiedItem = false;

            // Copied into locals once, so the whole pass works on one playlist and one service
            // reference even if the fields are reassigned meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (activity.cacheService != null))
            {
                // Storage and download availability are read once before the loop. Without
                // storage, every locked record is unlocked and every downloaded one is reset.
                final boolean fileExists = NetworkUtils.isStorageAvailable();
                final boolean networkAvailable = NetworkUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    // isLoaded means the service holds this same playlist. Otherwise
                    // AudioItem.empty() is compared as the current item, and every status change
                    // tied to the current track below also requires isLoaded.
                    boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentItem = ((isLoaded) ? audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = playlist.size();
                    // The loop checks isCancelled on each step, so a cancel from onStop ends it
                    // before the next track.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        // A null entry is skipped and does not end the pass.
                        if (item == null) { continue; }

                        String mediaId = item.uri;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only tracks the cache service reports as downloaded have their records
                        // checked against storage.
                        if (activity.cacheService.isDownloaded(mediaId))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaId);
                            // A locked record whose file is gone, or whose storage is unavailable,
                            // is unlocked; a locked record whose file exists is left as it is.
                            if (cacheItem.locked)
                            {
                                if (!(fileExists && activity.isCachedFilePresent(cacheItem.filePath)))
                                {
                                    activity.cacheService.setLocked(mediaId, false);
                                    hasModifiedItem = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An unlocked DOWNLOADED record becomes locked when its file is
                                // present and drops to NONE when it is not; either way the list
                                // needs a redraw. For example, a DOWNLOADED track whose file was
                                // deleted ends as NONE.
                                if (fileExists && activity.isCachedFilePresent(cacheItem.filePath))
                                {
                                    activity.cacheService.setLocked(mediaId, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
                                }
                                hasModifiedItem = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // When downloads are allowed, a QUEUED record is queued again, but
                            // only for downloadable tracks that are not live streams.
                            if (networkAvailable && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING record is set to STOPPED unless the
                                // service holds this playlist and this is its current track, which
                                // clears playing marks left on other rows.
                                if (!isLoaded || !isCurrentItem)
                                {
                                    activity.cacheService.setStatus(mediaId, CacheItem.CacheState.STOPPED);
                                    hasModifiedItem = true;
                                }
                            }
                        }

                        // The current track takes its status from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and no change while stopped.
                        // This runs whether or not the track was downloaded.
                        if (isLoaded && isCurrentItem)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(mediaId, CacheItem.CacheState.STREAMING);
                                    hasModifiedItem = true;
                                }
                                else
                                {
                                    activity.cacheService.setStatus(mediaId, CacheItem.CacheState.PLAYING);
                                    hasModifiedItem = true;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                activity.cacheService.setStatus(mediaId, CacheItem.CacheState.PAUSED);
                                hasModifiedItem = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the storage checks run, so no playing or
                    // paused status is written.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) { continue; }

                        String mediaId = item.uri;

                        if (activity.cacheService.isDownloaded(mediaId))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaId);
                            if (cacheItem.locked)
                            {
                                // A locked record whose file is present needs nothing, and the
                                // loop moves on to the next track.
                                if (fileExists && activity.isCachedFilePresent(cacheItem.filePath))
                                {
                                    continue;
                                }

                                activity.cacheService.setLocked(mediaId, false);
                                hasModifiedItem = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (fileExists && activity.isCachedFilePresent(cacheItem.filePath))
                                {
                                    activity.cacheService.setLocked(mediaId, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
                                }
                                hasModifiedItem = true;
                            }
                        }
                    }
                }
            }

            return hasModifiedItem;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Redraws only when the pass changed something, was not cancelled, and the list view
            // still exists.
            if (!isCancelled() && result && (activity.trackList != null))
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the audio service when binding completes and lines it up with this screen's
     * playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // The binder exposes the service through serviceReference; the result may be null,
            // which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar, times, title and play buttons are refreshed from the new service
            // before the playlist is reconciled.
            updateSeekBar();

            // Restarts the blinking elapsed time when the service is paused on this playlist.
            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            // There are three cases. A service with no playlist, or an empty one, gets this
            // screen's list without auto-start. A service already holding the same playlist keeps
            // its instance, which this screen and its adapter then adopt, so both share the
            // current index and state. A service holding another list is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play or play-first request starts here, without the stopped check
                // refreshPlaylistView applies, when the playlist was already present as the
                // service arrived.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                }
                else if (playFirstTrackPending)
                {
                    playTrackAt(0);
                    playFirstTrackPending = false;
                }
            }

            // The icons show the stored modes, falling back to the playlist's or the service's
            // values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    /**
     * Receives the cache service, selects the shared cache file, merges in the older file named
     * after this screen, and then starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            String oldFileName = "Audio449887_cache.dat";
            cacheService.mergeAndDelete(oldFileName);

            // A fresh task is created for each connection; onStop cancels it and clears the field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio449887.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingLoad = null;
        }

    };

    /**
     * Builds the share text for a track. When it has a title, the non-empty artist, album and year
     * follow in brackets, separated by commas, and a track whose isUrl is true also gets its uri
     * appended. Without a title the uri alone is used, and the result is passed through the
     * listening_to format string. For example, title "T", artist "R", no album and year "1999"
     * give "T (R, 1999)".
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String trackTitle = null;
        if (currentItem != null)
        {
            String author = currentItem.title;
            if ((author != null) && (author.length() > 0))
            {
                String
                        reciter = currentItem.artist,
                        album = currentItem.album,
                        year = currentItem.year;

                boolean
                        hasReciter = ((reciter != null) && (reciter.length() > 0)),
                        hasAlbum = ((album != null) && (album.length() > 0)),
                        hasYear = ((year != null) && (year.length() > 0));
                // Brackets appear only when at least one of the three parts is present; a title
                // alone stays bare.
                if (hasReciter || hasAlbum || hasYear)
                {
                    String authorInfo = (author + " (");
                    if (hasReciter)
                    {
                        authorInfo += reciter;

                        if (hasAlbum)
                        {
                            authorInfo += (", " + album);
                        }

                        if (hasYear)
                        {
                            authorInfo += (", " + year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        authorInfo += album;

                        if (hasYear)
                        {
                            authorInfo += (", " + year);
                        }
                    }
                    else if (hasYear)
                    {
                        authorInfo += year;
                    }

                    author = (authorInfo + ")");
                }

                // For address-based items the uri follows after a space, as in "T (R)" plus a
                // space plus the address.
                if (currentItem.isUrl())
                {
                    if (author.length() > 0)
                    {
                        author += " ";
                    }

                    author += currentItem.uri;
                }

                trackTitle = author;
            }
            else
            {
                // Without a title the uri is used when it is non-empty; when both are missing, the
                // format receives "".
                String trackTitle1 = currentItem.uri;
                if ((trackTitle1 != null) && (trackTitle1.length() > 0))
                {
                    trackTitle = currentItem.uri;
                }
            }
        }

        if (trackTitle == null)
        {
            trackTitle = "";
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Records the pending action and then takes one of three routes. If storage write permission
     * is already granted, the action runs at once. Otherwise the permission is requested directly,
     * or a rationale dialog is shown first and its OK button makes the same request. Codes 1, 2
     * and 3 map to ringtone, notification and alarm, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when shouldShowRequestPermissionRationale is true.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int choice)
                            {
                                switch (choice)
                                {
                                    // The cancel button shares this listener and lands in
                                    // default, which drops the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio449887.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }

                        });
            }
            else
            {
                // Without a rationale, the request goes straight to the system dialog with the
                // same code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // With the permission already held, the action runs now and the pending pair is
            // cleared. Codes other than 1 to 3 do nothing here.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for the saved JSON file and passes maxAgeMillis
     * along. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to launchPlaylistExpand.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.action.LOAD",
                null,
                this,
                Audio449887_PlaylistManager.class);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio449887_playlist.json");
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise the path
     * is resolved through the cache service and checked on disk.
     */
    private boolean isCachedFilePresent(String path)
    {
        return ((cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getCacheFilePath(path)).exists());
    }

    /**
     * True for any non-null address that differs from lastBadUrl. onPrepareDialog uses it to
     * decide whether stream metadata is fetched again.
     */
    private boolean isNewUrl(String url)
    {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * Receives the result of a finished lookup. It clears infoTask and pendingTrack at once, then
     * on the main thread removes the progress dialog, fills the dialog fields and shows dialog 2.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        infoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String shoutcastInfo;
                    // Stream metadata adds the server's title and a block of statistics, one per
                    // line: online or offline status, current and unique listeners, peak
                    // listeners, maximum listeners, and bitrate.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        String NEWLINE = System.getProperty("line.separator");
                        String title = metadata.getTitle();

                        // A non-empty stream title goes under the item title after a blank line;
                        // for example, item "Radio" and stream title "Song" give "Radio", a blank
                        // line, then "Song".
                        if (title.length() > 0)
                        {
                            trackInfoTitle = (item.title + NEWLINE + NEWLINE + title);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online.
                        int statusResId = ((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = getString(statusResId) + NEWLINE;

                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + NEWLINE;

                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + NEWLINE;

                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + NEWLINE;

                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else
                    {
                        // Without metadata, only the item title is shown and the statistics
                        // section stays hidden.
                        trackInfoTitle = item.title;

                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are blanked, so onPrepareDialog hides their sections
                    // and no text from an earlier dialog remains.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only when it is true.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup, so a state save no longer restarts it.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        pendingTrack = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: onPrepareDialog fills the info dialog when it is shown.
     */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Shuffle on tints the indicator with defaultIconColor. Sequential, and any other mode, sets
     * the shuffle drawable and tints it with selectedIconColor. A missing button is ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (button != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * icon, stores the mode under PLAYLIST_MODE, and shows message when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Turning shuffle on reshuffles the list at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = shuffleMode;

                // The service's list is reshuffled only when its order differs from this
                // playlist's. When both fields hold the same instance, the shuffle above already
                // applied, so it is not shuffled twice.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    if (playlist != null)
                    {
                        if (!servicePlaylist.hasSameOrder(playlist))
                        {
                            servicePlaylist.shuffle();
                        }
                    }
                    else
                    {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes the value to storage before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. ALL_TRACKS and OFF share the repeat drawable and
     * differ only in tint: defaultIconColor when on and selectedIconColor when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = ((ImageView)findViewById(R.id.indicator_repeat));
        if (view != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, updates the icon, persists the
     * mode under REPEAT_MODE, and shows message when it is non-empty. The service is told through
     * its setRepeatMode method, whereas setPlaylistMode writes the service playlist's field
     * directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives;
     * dismissing the dialog by cancel goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Looks the view up on first use and ignores the call when the layout has no such view.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist;
     * otherwise the play button shows. For example, a service playing another list leaves the play
     * button showing here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null)
        {
            int visibility = ((isPlaying) ? View.GONE : View.VISIBLE);
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
        {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            int visibility = ((isPlaying) ? View.VISIBLE : View.GONE);
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException; the callers here pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeString;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeString = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeString = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeString = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(typeString);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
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
     * A widgetColor of -1 asks for the foreground color of the toolbar theme; when that theme
     * attribute is missing, defaultIconColor keeps its previous value. selectedIconColor is then
     * derived from defaultIconColor as the theme's inactive shade. Play, pause, previous, next,
     * the title and both time labels take defaultIconColor, while the shuffle and repeat
     * indicators take selectedIconColor until their update methods retint them.
     */
    private void applyThemeColors(int widgetColor)
    {
        if (widgetColor == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                widgetColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
                defaultIconColor = widgetColor;
            }
        }
        else
        {
            defaultIconColor = widgetColor;
        }

        selectedIconColor = defaultIconColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            selectedIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), defaultIconColor);
        }

        ImageView playView = ((ImageView)findViewById(R.id.play));
        if (playView != null)
        {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = ((ImageView)findViewById(R.id.pause));
        if (pauseView != null)
        {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = ((TextView)findViewById(R.id.track_title));
        if (titleView != null)
        {
            titleView.setTextColor(defaultIconColor);
        }

        TextView currentView = ((TextView)findViewById(R.id.time_current));
        if (currentView != null)
        {
            currentView.setTextColor(defaultIconColor);
        }

        ImageView prevView = ((ImageView)findViewById(R.id.prev));
        if (prevView != null)
        {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = ((ImageView)findViewById(R.id.next));
        if (nextView != null)
        {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = ((ImageView)findViewById(R.id.indicator_shuffle));
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = ((ImageView)findViewById(R.id.indicator_repeat));
        if (repeatView != null)
        {
            repeatView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = ((TextView)findViewById(R.id.time_total));
        if (totalView != null)
        {
            totalView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the pending action and asks the user to open the system write-settings screen for
     * this package. onActivityResult with code 50 then checks the grant and continues to
     * checkStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface,
                                              int choice)
                    {
                        switch (choice)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the platform screen where write-settings access for this
                                // package is granted; its result returns with request code 50.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bravenix.degung.terbaik.terlengkap"));

                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }

                });
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, an item that is
     * not a live stream and, for ringtones only, a device with phone service. It shows a long
     * toast and stops at the first failure. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type. For example, on a device without phone service a notification
     * sound passes while a ringtone is refused.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        boolean hasExternalStorage = isStorageMounted();

        if (hasExternalStorage)
        {
            if (playlist != null)
            {
                AudioItem item = ((playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));

                        Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
                        if (toast != null)
                        {
                            toast.show();
                        }

                        return;
                    }

                    boolean hasDataService = hasCellular();
                    if (!hasDataService && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
                        if (toast != null)
                        {
                            toast.show();
                        }

                        return;
                    }

                    Intent outState = new Intent(this, SetRingtoneService.class);
                    outState.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                    outState.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    outState.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(outState);
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
                    if (toast != null)
                    {
                        toast.show();
                    }
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);

                Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
                if (toast != null)
                {
                    toast.show();
                }
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));

            Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
            if (toast != null)
            {
                toast.show();
            }
        }
    }

    /**
     * Like setCurrentTime, looks the view up on first use.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter, gives the service this
     * playlist and sends a play intent carrying the index. Nothing is sent when the adapter has no
     * item at that index or no service is bound. Starting by intent keeps the service running
     * apart from the binding. If the activity is not yet bound, a binding is requested too;
     * otherwise the seek bar refreshes at once.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
        AudioItem item = ((adapter != null) ? ((AudioItem)adapter.getItem(trackIndex)) : null);
        if ((item == null) || (audioService == null))
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the cached title view makes the next updateSeekBar replace the title with the
        // service's now-playing text.
        trackTitleView = null;

        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * statusText is updated even without a view, so later comparisons and the saved state see it.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;

        if (trackTitleView == null)
        {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * Starts the playlist manager's EXPAND action. A playlist built from the path, the current
     * modes and the owner class is handed over through setLoadedPlaylist, the four resource arrays
     * name the tracks, and the manager saves the JSON file afterwards. The refresh spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void launchPlaylistExpand()
    {
        Intent intent = new Intent(
                "com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio449887_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio449887/playlist_875867_671315_449887";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist workPlaylist = builder.build();

        Audio449887_PlaylistManager.setLoadedPlaylist(workPlaylist);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio449887_track_files);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio449887_track_titles);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio449887_track_descriptions);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio449887_track_types);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio449887_playlist.json");
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * restores the scroll position. A pending auto-play or play-first request starts only when the
     * service is stopped, or paused on another playlist; either way the request is then dropped.
     * For example, autoPlayTrack 3 while the service plays this list leaves playback alone and
     * resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio449887));
        }
        else
        {
            PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isLoaded))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstTrackPending = false;
            }
            else if (playFirstTrackPending)
            {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isLoaded))
                {
                    playTrackAt(0);
                }

                playFirstTrackPending = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list scroll position goes
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode gives OFF when nothing was stored, so the playlist, service and OFF
     * fallbacks here apply only when it returns null, which happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same order for shuffle: the stored mode, then the playlist, then the service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * In this class the stored value is written only by setRepeatMode from mode.name(), and
     * valueOf turns it back into the constant; a missing key reads as OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }

        return repeatMode;
    }

    /**
     * Same as above for shuffle, with SEQUENTIAL when the key is missing; the value is written by
     * setPlaylistMode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(repeatString);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the stored first row, or to row 0 when none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null)
            {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, writing a -1 result (no fully visible row) as 0. With a
     * playlist it also stores the playlist's player state and current index. Nothing is written
     * before the layout manager exists.
     */
    private void saveListScroll()
    {
        if (listLayoutManager != null)
        {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if ((playlist != null))
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one by isSamePlaylist, whether
     * it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands the loaded playlist to the service, keeping the current track when the service plays the same list
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service holds another instance, a different playlist makes the method
                // return without changes. For the same playlist, the service's index is kept if it
                // still points at the service's current item; otherwise the current item is looked
                // up in the new list, first by item and then by uri. For example, if the service's
                // index 5 no longer matches and the item is found at 2, the new list's current
                // index becomes 2.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's own index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state whether or not the two were
                // the same instance.
                newPlaylist.playerState = audioService.getState();
            }

            // A service with no playlist also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Negative indexes are ignored; any other index plays that row through playTrackAt.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's group id selects the action in
     * onContextItemSelected (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 to 19
     * playback and downloads), and its item id carries the track index. An invalid index gets an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists; a null item gets the generic
                // header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with phone service, matching the check in
            // setRingtone.
            if (ringtoneAllowed && hasCellular())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Without a service, the playback entries are built as if stopped. The current-track
            // flag needs the service to hold this playlist and the row to be the playlist's
            // current index, and the cache record is passed when it is known.
            AudioService.PlaybackState state = ((audioService != null) ?
                    audioService.getState() : AudioService.PlaybackState.Stopped);
            PlaylistAdapter.addPlaybackItems(menu, index, item,
                    (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)), state,
                    (((cacheService != null) && (item != null)) ? cacheService.getItem(item.uri) : null));
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, picks up auto-play from
     * a fresh launch intent, and then obtains the playlist. When the playlist manager is idle, an
     * expandable playlist is loaded from its saved JSON and any other playlist is built from the
     * resource arrays at once. When the manager is busy, its result arrives later by broadcast.
     * Theme colors are applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio449887_activity_title);

        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares for its root instead of assigning a
            // new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        trackList = ((RecyclerView) findViewById(R.id.recycler));
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relaying out itself on adapter changes.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (appNameId == -1)
        {
            appNameId = StringResolver.getDefault(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // The info dialog counts as pending when it was showing or a lookup was under way.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;

        // The manager is not busy with this playlist, so this screen starts the work itself.
        if (!Audio449887_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio449887_track_types,
                    R.array.Audio449887_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // Normally a saved playlist is accepted up to 86400000 ms (24 hours) old; a max
                // age of 0 is passed when an info dialog was open or pending. The refresh item is
                // kept for expandable playlists.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {
                // A plain playlist is built synchronously from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio449887/playlist_875867_671315_449887";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio449887_track_files,
                        R.array.Audio449887_track_titles,
                        R.array.Audio449887_track_descriptions,
                        R.array.Audio449887_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is worked out again; after recreation the saved
            // values stand. The spinner shows while the manager is still expanding.
            if (savedInstanceState == null)
            {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio449887_track_types, R.array.Audio449887_track_files);
            }

            if (Audio449887_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Code 50 is the return from the write-settings screen. With the grant in place and an action
     * pending, the flow moves on to the storage permission step; without the grant, the pending
     * action is dropped. Every code still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
                {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 run the matching setRingtone for the pending track when the first result is
     * a grant. An empty result array, which the platform delivers when the request is interrupted,
     * or a refusal does nothing. Other codes go to super, and the pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, refreshes ads and reads the manager's last status when the
     * activity comes back. EXPANDED runs a new expansion, SAVED reloads the saved file with the
     * 24-hour limit, and other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio449887_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                launchPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListScroll();
        retainingConfig = false;
    }

    /**
     * Cancels a running info lookup and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Loads the content ad into the same layout again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is the track-info dialog built on trackInfoView; its OK button and a cancel both
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * lookup and removes the dialog. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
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

            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;

                            // Removing the dialog discards it, so the next request builds a new
                            // one.
                            removeDialog(3);
                        }
                    }

                });

                dialog = pd;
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
     * Fills dialog 2 from the trackInfo fields and starts the lookup for dialog 3. This runs every
     * time either dialog is shown, including when the framework shows managed dialogs again after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Each section (heading, divider line and text) is shown only when its text is
                // non-empty and hidden otherwise; an empty title shows the track_has_no_title
                // string instead.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView title = ((TextView)trackInfoView.findViewById(R.id.title_text));
                    if (title != null)
                    {
                        title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading),
                            lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = ((TextView)trackInfoView.findViewById(R.id.album_text));
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = ((TextView)trackInfoView.findViewById(R.id.year_text));
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = ((TextView)trackInfoView.findViewById(R.id.description_text));

                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs after this method returns and the
                            // view holds its new text.
                            final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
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
                }

                break;
            }

            case 3:
            {
                // Without a pending track there is nothing to look up, so the progress dialog is
                // removed on a later turn of the main thread.
                final AudioItem item = pendingTrack;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }

                        });
                    }

                    return;
                }

                // Live streams get server metadata. A stream whose address equals lastBadUrl
                // skips the fetch, and the dialog opens with no stream info.
                if (item.type.isLiveStream())
                {
                    String url = item.uri;
                    if (isNewUrl(url))
                    {
                        // pendingTrack is set again, so a state save during the fetch keeps the
                        // track.
                        pendingTrack = item;

                        // The fetch result reaches showTrackInfo through this listener.
                        Audio449887_MetadataResultListener processor = new Audio449887_MetadataResultListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(processor);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[] { url });
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Other items are looked up from the asset file or from the uri, and
                    // pendingTrack is kept so a state save can restart the lookup.
                    pendingTrack = item;

                    Audio449887_TrackInfoCallback loader = new Audio449887_TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(loader);
                        infoTask = assetTask;

                        try
                        {
                            String assetFileName = item.uri;
                            // Asset paths join the playlist folder and the file name; for example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3", and an empty or
                            // null folder uses the name alone.
                            String assetFolder = playlist.folder,
                                    assetPath = (((assetFolder != null) && !"".equals(assetFolder)) ?
                                            (assetFolder + "/" + assetFileName) : assetFileName);

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            // If openFd fails, the lookup is abandoned: the progress dialog is
                            // removed and a toast says that no info could be had.
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Audio449887_TrackInfoErrorToast(this));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(loader);
                        infoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }

                break;
            }
        }
    }

    /**
     * A themeColor of -1 leaves the controls background unchanged; the widget color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor,
                                        int widgetColor)
    {
        if (themeColor != -1)
        {
            this.themeColor = themeColor;

            LinearLayout view = ((LinearLayout) findViewById(R.id.music_controls));
            if (view != null)
            {
                view.setBackgroundColor(this.themeColor);
            }
        }

        applyThemeColors(widgetColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the info dialog state, the pending lookup, the status text and the refresh flags for
     * onCreate. The scroll offset is read from the dialog only while it is showing; otherwise the
     * key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null)
            {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration change in progress until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pins the share item to the toolbar when enabled and removes it otherwise. The refresh item
     * is kept only when refreshActionNeeded, and a spinner request made before the menu existed is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the current modes: shuffle counts as on for anything but
     * SEQUENTIAL, and repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int optionId = item.getItemId();
        switch (optionId)
        {
            // This entry shows only the no_current_track toast.
            case R.id.goto_current_track:
            {
                String message = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                if (toast != null)
                {
                    toast.show();
                }

                handled = true;
                break;
            }

            // Saves the list position first, so the refreshed list returns to the same row.
            case R.id.refresh:
            {
                saveListScroll();
                launchPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // When the service is prepared, the share text comes from it: its now-playing text
            // wrapped in listening_to unless that text equals no_track, plus the address for
            // address-based items. Otherwise the playlist's current item goes through
            // buildNowPlayingText. An empty result falls back to listening_to with the app name.
            // For example, a prepared service with now-playing "Song" and an item that is not an
            // address gives listening_to("Song").
            case R.id.share:
            {
                String currentTrack = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0))
                    {
                        final boolean notLoading = ((title != null) && !title.equals(getString(R.string.no_track)));

                        if (notLoading)
                        {
                            title = getString(R.string.listening_to, title);

                            currentTrack = title;
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isShareable = ((currentItem != null) && currentItem.isUrl());
                    if (isShareable)
                    {
                        String fileNameAndParams = currentItem.uri;

                        if (currentTrack.length() > 0)
                        {
                            currentTrack += " ";
                        }

                        currentTrack += fileNameAndParams;
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        currentTrack = buildNowPlayingText(currentItem);
                    }
                }

                if (currentTrack.length() == 0)
                {
                    currentTrack = getString(R.string.listening_to, StringResolver.resolve(this,
                            appNameId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);

                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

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

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            }

            // Stop is sent only when a service is bound, but the entry counts as handled either
            // way.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this playlist to the service and starts at the playlist's current index, or at 0
     * without a playlist. Previous and next go to the service only when it holds this playlist;
     * otherwise they move this playlist's own index and redraw the list, and without a playlist a
     * toast reports the problem. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View clickedView)
    {
        if (clickedView != null)
        {
            int id = clickedView.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);

                    Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
                    if (toast != null)
                    {
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String message = getString(R.string.error_no_playlist);

                    Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
                    if (toast != null)
                    {
                        toast.show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode)
                {
                    case SEQUENTIAL:
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }

                    case SHUFFLE:
                    default:
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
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

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the track index, and the group id picks the action set up in
     * onCreateItemContextMenu. INVALID_POSITION and unknown groups go to super; every known group
     * returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == AdapterView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Each ringtone type needs two grants in turn: write-settings first, through the
            // settings screen, then storage write permission, after which setRingtone runs. For
            // example, with both already granted, checkStoragePermission calls setRingtone
            // immediately.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    boolean canSetRingtone = canWriteSettings();
                    if (!canSetRingtone)
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                        break;
                    }

                    checkStoragePermission(1, trackIndex);
                }
                break;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    boolean canSetRingtone = canWriteSettings();
                    if (!canSetRingtone)
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                        break;
                    }

                    checkStoragePermission(2, trackIndex);
                }
                break;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    boolean canSetRingtone = canWriteSettings();
                    if (!canSetRingtone)
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                        break;
                    }

                    checkStoragePermission(3, trackIndex);
                }
                break;
            }

            case 4:
            {
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null)
                        {
                            String currentTrack = buildNowPlayingText(item1);
                            if (currentTrack.length() == 0)
                            {
                                currentTrack = getString(R.string.listening_to,
                                        StringResolver.resolve(this, appNameId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
                        }
                        else
                        {
                            String message = getString(R.string.error_could_not_get_selected_item);

                            Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
                            if (toast != null)
                            {
                                toast.show();
                            }
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);

                        Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
                        if (toast != null)
                        {
                            toast.show();
                        }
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
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        pendingTrack = item1;
                        showDialog(3);
                    }
                }

                break;
            }

            // Download and play, for a downloadable track that is not a live stream. A
            // PendingIntent is built that tells AudioService to play this track index; it carries
            // the playlist id, the manager's action prefix, the title, and a second PendingIntent
            // that reloads the playlist JSON. It is passed to the cache service as the auto-play
            // target of the download; without a bound cache service the same request goes out as a
            // DOWNLOAD intent.
            case 11:
            {
                boolean isStream = (playlist != null);
                if (isStream)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    isStream = ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream());
                    if (isStream)
                    {
                        // Fresh request codes keep these PendingIntents apart, since matching
                        // intents with the same request code resolve to the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = null;

                        Playlist playlist = this.playlist;
                        String fileName = item1.title;
                        {
                            Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                            {
                                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio449887_PlaylistManager.getActionPrefix());
                            if ((fileName != null) && !fileName.isEmpty())
                            {
                                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TITLE", fileName);
                            }

                            Intent loadIntent = Audio449887_PlaylistManager.createLoadIntent(this,
                                    "Audio449887_playlist.json");
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));

                            autoPlayIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                        }

                        if (autoPlayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item1.uri,
                                        false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", item1.uri);

                                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            String message = getString(R.string.error_unable_to_start_audio_service);

                            Toast toast = Toast.makeText(Audio449887.this, message, Toast.LENGTH_LONG);
                            if (toast != null)
                            {
                                toast.show();
                            }
                        }
                    }
                }
                break;
            }

            // Queues a download without auto-play, either directly or through a DOWNLOAD intent.
            case 12:
            {
                boolean isStream = (playlist != null);
                if (isStream)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    isStream = ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream());
                    if (isStream)
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(item1.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", item1.uri);

                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
            {
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }

            // Both play entries start the row through playTrackAt.
            case 14: // fall-through
            case 15:
            {
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause item
            case 16:
            {
                Intent intent = null;

                // Pausing applies only to the service's current track in this playlist; the retry
                // count and auto-start are reset before the intent goes out.
                boolean isPlaying = (((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist())));
                if (isPlaying && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }

                if (intent != null)
                {
                    startService(intent);
                }
                break;
            }

            // Stop item
            case 17:
            {
                Intent intent = null;

                // Stop follows the same rule as pause: only the current track of the playlist the
                // service holds.
                boolean isPlaying = (((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist())));
                if (isPlaying && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }

                if (intent != null)
                {
                    startService(intent);
                }
                break;
            }

            // Rewind. For the current track of the held playlist, the service seeks to 0 and the
            // cache progress is reset. For other tracks only the cache progress is reset, and only
            // when the cache service is bound. The list redraws after either change.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean updated = false;

                    if (isPlaying && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setDownloadProgress(
                                    playlist.getUri(trackIndex), 0);
                        }

                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setDownloadProgress(
                                playlist.getUri(trackIndex), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete cached file
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        // Deletion goes through the bound cache service or, without one, through a
                        // DELETE intent.
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(item1.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", item1.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Binds to the audio service once, binds the cache service and registers the four local
     * receivers; onStop undoes all of it. The null checks keep a repeated onStart from registering
     * twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The stored player type is read again on every start.
        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent startIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound in onStop.
        cacheBindRequested = true;
        bindService(new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Refreshes the controls from whatever service reference is still held.
        updateSeekBar();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        int titleResId = R.string.Audio449887_activity_title;

        String activityTitle = getString(titleResId);
        return activityTitle;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Counts the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager at all it also returns true.
     */
    private boolean hasCellular()
    {
        final TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount counts as
     * unavailable.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Class names used for parent navigation, taken from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the sync pass. It then unbinds both services whether or not their connections completed,
     * unregisters all four receivers, forgets the cached title and seek bar views, and hides the
     * spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio449887_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // serviceBound and bindRequested are reset together, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = bindRequested = false;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist with the stored modes,
     * hand it to the service and redraw. A load also saves the playlist again and refreshes the
     * seek bar, while an expansion hides the spinner. PLAYLIST_NOT_LOADED starts an expansion, and
     * an ERROR carrying status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isCurrentAudioService;
            if ("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the old one, in which case the service follows the new list below.
                isCurrentAudioService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio449887_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // The stored modes override whatever the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (isCurrentAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // Resumes the blink when the service is paused on this list.
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                launchPlaylistExpand();
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isCurrentAudioService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio449887_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra is the name of a PlaylistStatus constant.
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
     * Drops every broadcast while the service holds a different playlist; otherwise keeps the
     * controls in step with the service's state, position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATE");
                intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows the now-playing text, the pause button and zero progress.
                // Playing restarts the seek bar updates. Paused shows the play button and starts
                // the blinking time. Stopped resets progress and time, and clears the title unless
                // it already shows no_track. Any state change redraws the list.
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }

                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopTitleBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are shown only once the seek bar has been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. A non-empty text received while the service is
                // stopped becomes "" unless the title already shows no_track. For example, "Song"
                // arriving while stopped, with the title showing an older name, gives a blank
                // title.
                String nowPlaying = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying != null) && (nowPlaying.length() != 0))
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title; a missing message leaves the title
                // as it is.
                String errorMessage = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Shows the service's position every 1000 ms while it plays. Once the service is no longer
     * playing after an update, the loop stops, and updateSeekBar or a Playing broadcast starts it
     * again. A position of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        String currentTime = TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist and starts its SAVE
     * action for the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.bravenix.degung.terbaik.terlengkap.Audio449887.PlaylistManager.action.SAVE",
                null,
                this,
                Audio449887_PlaylistManager.class);

        final String fileName = "Audio449887_playlist.json";
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", fileName);

        Audio449887_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that, it records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the action view if present and clears any recorded request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    // Blinks the elapsed time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the elapsed-time label between visible and invisible; nothing happens
            // before the label has been looked up.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }

    });

    /**
     * Looks up the seek bar again and enables it only when the service holds this playlist. Once
     * the track is prepared, it sets the maximum to the duration, fills the current and total
     * times, starts the one-second updater while playing, and attaches a listener. Without that,
     * every control returns to zero, "0:00" and the no_track title, and the list redraws.
     */
    private void updateSeekBar()
    {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar == null)
        {
            return;
        }

        boolean enabled = ((audioService != null) && isCurrentPlaylistPlaying());
        seekBar.setEnabled(enabled);

        if (enabled)
        {
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached, no status was stored, or the title shows no_track, so an error message
                // already shown stays.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String currentTime;
                int track = audioService.getCurrentPosition();
                // A position or duration of -1 shows as "0:00".
                if (track != -1)
                {
                    seekBar.setProgress(track);
                    currentTime = TimeFormatter.format(track);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTime(currentTime);

                String totalTime;
                int totalTrack = audioService.getDuration();
                if (totalTrack != -1)
                {
                    totalTime = TimeFormatter.format(totalTrack);
                }
                else
                {
                    totalTime = "0:00";
                }

                setTotalTime(totalTime);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service still holds this playlist; the time
            // label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean isUser)
                {
                    if (isUser && (audioService != null))
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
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

            updatePlayButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setProgress(0);
            updatePlayButtons(false);

            String totalTime = "0:00",
                    currentTime = totalTime;
            setCurrentTime(currentTime);
            setTotalTime(totalTime);

            String title = getString(R.string.no_track);
            setTrackTitle(title);

            stopTitleBlink();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Visibility the next blink step applies; it flips after each step.
     */
    private boolean
            titleBlinkVisible = false;

    /**
     * Set when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Stops the blinker and leaves the elapsed time visible; it does nothing before the label has
     * been looked up.
     */
    private void stopTitleBlink()
    {
        if ((blinkController != null) && (currentTimeView != null))
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
