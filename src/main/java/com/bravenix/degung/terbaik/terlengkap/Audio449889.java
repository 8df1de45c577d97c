/*
 * Shows one fixed playlist of audio tracks in a RecyclerView above a bar of player controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is built directly from resource arrays when it is not expandable. Otherwise it
 * comes from Audio449889_PlaylistManager, which loads, expands and saves a JSON file, hands the
 * playlist over through its static current-playlist slot and reports by local broadcast. onStart
 * binds both services and registers four local receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters, so broadcast-driven updates happen only between those two calls.
 * Shuffle and repeat modes are persisted in shared preferences, and the stored values override the
 * playlist's own.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every user action on the list or the bar is routed
 * back into this instance.
 */
public class Audio449889 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Mirrors the audio service's local broadcasts onto the control bar. Every action is ignored
     * unless this screen's playlist is the one the service currently holds, so playback of another
     * screen's playlist never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;
            if ("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATE");
                intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs the extra to be an exact constant name; an unknown
                // name throws IllegalArgumentException and a missing extra throws
                // NullPointerException, both on the main thread.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Playing:
                    // isPlaybackStarted always returns true, so every Playing broadcast rebuilds
                    // the whole player view: seek bar range, position, times, title and the
                    // one-second progress ticker.
                    if (isPlaybackStarted()) {
                        Audio449889.this.updatePlayerView();
                    }
                    setPlayPauseVisibility(true);
                    stopBlinking();
                    break;
                case Paused:
                    // Paused shows the play button and starts the blinker, which toggles the
                    // current-time text on and off until stopBlinking is called.
                    setPlayPauseVisibility(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                case Stopped:
                    // seekBar is set to null in onStop, so it is looked up again here before being
                    // reset.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    setPlayPauseVisibility(false);
                    stopBlinking();
                    // The title is cleared only when it is not already the no-track text, so that
                    // text stays visible after a stop instead of being blanked.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Preparing:
                    // While a track prepares, the title switches to the new now-playing text and
                    // the pause button is shown, so the user can act before audio starts.
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    setPlayPauseVisibility(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                default:
                    break;
                }

                // Any state change redraws every row, because the adapter shows per-row indicators
                // for the current item; recyclerView is assumed set, which onCreate does before
                // any receiver is registered.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units the seek bar receives as its maximum from
                    // getDuration; a missing extra moves the bar to 0.
                    int position = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isProgressIdle();
                }
            }

            else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingChanged();
                // This local shadows the field of the same name; Audio449889.this.statusText is
                // the title currently shown. A missing or empty text becomes the no-track string.
                // If the service is stopped and the shown title is not already the no-track text,
                // the new text is replaced by an empty string, e.g. shown "Listening to A", stop,
                // then "B" arrives: the title becomes "".
                String statusText = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio449889.this.statusText != null) {
                        if (!Audio449889.this.statusText.equals(getString(R.string.no_track)))
                            statusText = "";
                    }
                }

                setTrackTitle(statusText);
            } else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title; a broadcast without a
                // message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the results of LOAD, EXPAND and SAVE requests sent to Audio449889_PlaylistManager.
     * The playlist itself never travels in the intent; it is read from the manager's static
     * getCurrentPlaylist slot, so the receiver must run after the manager has stored it there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: the service receives the new
                // playlist only if it holds none or holds the same playlist as the old one, so a
                // service busy with another screen's playlist is left alone.
                boolean update = (audioService != null &&
                                  (audioService.getPlaylist() == null ||
                                   audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // Modes are resolved before the replacement so the loaded playlist takes the
                // user's stored shuffle and repeat choices rather than whatever was saved with the
                // file.
                final Playlist.RepeatMode repeatMode = Audio449889.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio449889.this.getShuffleMode();
                Playlist playlist = Audio449889_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the playing track's index into the new playlist before
                    // the list is rebuilt from it, so the highlighted row stays on the sounding
                    // track.
                    mergePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(Audio449889.this.getShuffleMode());
                    updateRepeatIcon(Audio449889.this.getRepeatMode());
                    // A loaded playlist is written back through the manager's SAVE action; the
                    // expanded branch below skips this because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (update) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    if (isPlaybackStarted()) {
                        Audio449889.this.updatePlayerView();
                    }
                    // isProgressIdle returns false without side effects.
                    isProgressIdle();
                    // Restarts the blinking time display when the service is paused on this
                    // playlist, since a fresh playlist view would otherwise show a steady time.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                    Audio449889.notifyListChanged();
                }
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports nothing loaded, the playlist is rebuilt from the
                // resource arrays through expandPlaylist, which also starts the refresh spinner;
                // the reply arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as the loaded branch, but without a save and without refreshing the
                // player view. stopRefreshing runs even when no playlist came back, so the spinner
                // never stays on after an expand reply.
                boolean update = (audioService != null &&
                                  (audioService.getPlaylist() == null ||
                                   audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                final Playlist.RepeatMode repeatMode = Audio449889.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio449889.this.getShuffleMode();
                Playlist playlist = Audio449889_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(Audio449889.this.getShuffleMode());
                    updateRepeatIcon(Audio449889.this.getRepeatMode());
                    if (update) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    Audio449889.notifyListChanged();
                }
                stopRefreshing();
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // ends the refresh spinner, and other error statuses change nothing on screen.
                String statusText = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every cache status broadcast is handled the same way, without reading the intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            Audio449889.notifyListChanged();
        }
    }

    /**
     * Background pass run each time the cache service connects. For each playlist item it
     * reconciles the cache record with the file on disk and with what the audio service is doing,
     * and returns whether anything changed so onPostExecute redraws the list once. activity must
     * be assigned before execute(), and its fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio449889 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] param) {
            boolean changed = false;
            Playlist currentPlaylist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && activity.cacheService != null) {
                // allowSave gates locking: a downloaded file is kept locked only while storage is
                // usable. autoQueue gates restarting downloads that were left QUEUED.
                final boolean allowSave = NetworkUtils.isStorageAvailable();
                final boolean autoQueue = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    // isPlaying here means this playlist is the one loaded in the service, not
                    // that audio is sounding; when it is false the comparison item is
                    // AudioItem.empty().
                    boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem audioItem = (isPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Checking isCancelled on every item lets the cancel(true) in onStop end
                        // the loop early; records already changed stay changed.
                        if (isCancelled())
                            break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String identifier = item.uri;
                            boolean current = item.isSameAs(audioItem);
                            if (activity.cacheService.isDownloaded(identifier)) {
                                CacheItem cacheItem = activity.cacheService.getItem(identifier);
                                // A locked entry stays locked only while storage is usable and its
                                // file still exists; otherwise it is unlocked. An unlocked
                                // DOWNLOADED entry is locked if its file exists, or reset to NONE
                                // if not, e.g. a cached file deleted from outside turns DOWNLOADED
                                // into NONE.
                                if (cacheItem.locked) {
                                    if (!(allowSave && activity.isFileCached(cacheItem.filePath))) {
                                        activity.cacheService.setLocked(identifier, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowSave && activity.isFileCached(cacheItem.filePath)) {
                                        activity.cacheService.setLocked(identifier, true);
                                    } else {
                                        activity.cacheService.setStatus(identifier, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is re-queued only for downloadable, non-live
                                // items when downloads are allowed. A PLAYING or STREAMING mark on
                                // any item that is not the service's current item of this playlist
                                // is reset to STOPPED.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream())
                                            activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !current)) {
                                    activity.cacheService.setStatus(identifier, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service. When the service is neither playing nor paused,
                            // continue skips setting changed and leaves that record as it is.
                            if (isPlaying && current) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(identifier, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(identifier, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(identifier, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the lock and file checks run; no playback
                    // marks are written and nothing is queued.
                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String identifier = item.uri;
                            if (activity.cacheService.isDownloaded(identifier)) {
                                CacheItem cacheItem = activity.cacheService.getItem(identifier);
                                if (cacheItem.locked) {
                                    if (allowSave && activity.isFileCached(cacheItem.filePath)) {
                                        // A locked entry whose file still exists needs no change.
                                        continue;
                                    }
                                    activity.cacheService.setLocked(identifier, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowSave && activity.isFileCached(cacheItem.filePath)) {
                                        activity.cacheService.setLocked(identifier, true);
                                    } else {
                                        activity.cacheService.setStatus(identifier, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object param) {
            // Runs on the main thread; the list is redrawn only when the pass finished uncancelled
            // and reported a change.
            boolean changed = ((Boolean)param).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * One checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared checker, keyed by the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio449889_activity_title); }

    private static boolean ready = true;

    /**
     * Yields "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
    /**
     * Always true, so callers that test it always take their update branch.
     */
    private static boolean isPlaybackStarted() { return true; }

    /**
     * The ringtone action (a CONTEXT_ constant) and playlist index held while a permission dialog
     * or the system settings screen is open; -1 in either means nothing is pending. Every outcome
     * path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the cache service's path for it; before the service connects it returns false without
     * touching the disk.
     */
    private boolean isFileCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * String id for the default share name, resolved once in onCreate; -1 until then.
     */
    int defaultNameId = -1;

    /**
     * Builds "title (album, artist, year)" from only the non-empty parts, appends the URI for URL
     * items, falls back to the bare URI when there is no title, and wraps the result in the
     * listening_to string. For example title "A", album "", artist "B", year "1999" gives "A (B,
     * 1999)"; with no title and URI "x.mp3" the inner text is "x.mp3".
     */
    private String getNowPlayingText(AudioItem item) {
        String statusText = "";
        if (item != null) {
            final String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean useAlbum = (album != null && album.length() > 0);
                final boolean useArtist = (artist != null && artist.length() > 0);
                final boolean useYear = (year != null && year.length() > 0);
                statusText = nowPlaying;
                if (useAlbum || useArtist || useYear) {
                    statusText += " (";
                    if (useAlbum) {
                        statusText += album;
                        if (useArtist) {
                            statusText += ", " + artist;
                        }
                        if (useYear) {
                            statusText += ", " + year;
                        }
                    } else if (useArtist) {
                        statusText += artist;
                        if (useYear) {
                            statusText += ", " + year;
                        }
                    } else if (useYear) {
                        statusText += year;
                    }
                    statusText += ")";
                }

                if (item.isUrl())
                    statusText = ((statusText.length() > 0) ? statusText + " " : statusText) + item.uri;
            } else {
                final String resourceName = item.uri;
                if (resourceName != null && resourceName.length() > 0) {
                    statusText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, statusText);
    }

    /**
     * Gate for the ringtone, notification and alarm actions. With storage permission missing it
     * either shows an explanation first (when the system advises it) or asks directly, using the
     * CONTEXT_ constant as request code so onRequestPermissionsResult can route the answer. With
     * permission present it maps CONTEXT_RINGTONE, CONTEXT_NOTIFICATION and CONTEXT_ALARM (1, 2,
     * 3) to ringtone types 1, 2 and 4 and acts at once.
     */
    private void requestStoragePermission(final int ringtoneType, final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case Dialog.BUTTON_POSITIVE:
                                {
                                    // pendingRequestCode still equals ringtoneType here, since it
                                    // was set at the top and only the negative or cancel paths
                                    // clear it.
                                    ActivityCompat.requestPermissions(Audio449889.this,
                                                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                      pendingRequestCode);
                                }
                                break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Declining clears the pending action so a later permission
                                    // result cannot act on a stale index.
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  ringtoneType);
            }
        } else {
            switch (ringtoneType) {
            case CONTEXT_RINGTONE:
                setRingtone(itemIndex, 1);
                break;
            case CONTEXT_NOTIFICATION:
                setRingtone(itemIndex, 2);
                break;
            case CONTEXT_ALARM:
                setRingtone(itemIndex, 4);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved JSON playlist, passing maxAge in milliseconds;
     * the reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Audio449889_PlaylistManager.class);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", "Audio449889_playlist.json");
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Tints for active and inactive controls, used until applyThemeColor replaces them.
     */
    private int themeColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * audioServiceBound turns true only in onServiceConnected, while bindRequested is true from
     * the bindService call on. onStop unbinds when either is set, so a bind still in flight is
     * released too.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; it is set only for expandable playlists.
     */
    private boolean refreshAvailable;
    private boolean playlistIsExpandable;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so posted runnables run where dialog and view
     * calls are allowed.
     */
    private final Handler handler = new Handler();

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queuing; null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Track-info dialog state; these fields are written to the instance state bundle and read back
     * in onCreate, so an open dialog keeps its text and scroll offset across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    BackgroundTask trackInfoTask;
    /**
     * Volatile because it may be read and written from task callbacks as well as the main thread.
     */
    volatile String lastBadUrl;

    /**
     * A null URL is never new; when lastBadUrl is null every non-null URL is new.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * The lookup is over: no task runs and no item is pending.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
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

    /**
     * Clears the task fields at once, then posts the dialog work to the handler so it runs on the
     * main thread whether this is called from a task callback or directly. With metadata, the
     * title becomes the item title, a blank line and the stream title, and the stream block lists
     * status, current and unique listeners, peak, maximum and bitrate on separate lines.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // The comparison with StreamMetadata.empty() is by reference, so only that
                    // exact value takes the plain-title branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getTitle().length() > 0) ? item.title + lineSeparator + lineSeparator +
                                 metadata.getTitle() : item.title;
                        shoutcastInfo = getString((metadata.status != 0) ?
                                                       R.string.metadata_status_online :
                                                       R.string.metadata_status_offline) + lineSeparator +
                                         getString(R.string.metadata_current_listeners,
                                                   Integer.valueOf(metadata.currentListeners),
                                                   Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                                         getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator +
                                         getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator +
                                         getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so sections from a previous lookup do not
                    // reappear; onPrepareDialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and this screen's
     * playlist is the active one, play in every other case. The buttons are looked up lazily and
     * may be absent, in which case nothing happens.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean showPause = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (showPause) {
            if (playButton != null)
                playButton.setVisibility(View.GONE);
        } else {
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (showPause) {
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else {
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE is drawn in the active tint; every other mode resets the drawable and uses the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffle) {
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies the mode to this screen's playlist, shuffling it, and to the service's playlist. The
     * service copy is reshuffled only when its order differs from this screen's, so a shared
     * instance is not shuffled twice. The mode is then stored with commit(), which writes
     * synchronously, and the optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !audioPlaylist.hasSameOrder(currentPlaylist))
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffle);
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio449889.PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the active tint, and
     * OFF or any other value the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeat) {
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            } break;
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            } break;
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            } break;
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            } break;
            }
        }
    }

    /**
     * The service gets the mode first so playback follows it immediately, then the playlist, the
     * icon and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeat;
        updateRepeatIcon(repeat);
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio449889.REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
            new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private Toast toast = null;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * A textColor of -1 means take the foreground color of the toolbar theme; any other value is
     * used as given. iconColor is then a derived inactive shade when a toolbar theme exists, or
     * equal to themeColor when it does not. Called with -1 from onCreate and with the swatch's
     * text color from onToolbarSwatchReady.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = textColor;
        }
        iconColor = themeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(themeColor);
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheApi cacheApi;
    private Audio449889.CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown by the adapter; after onServiceConnected it may be the very instance the
     * service plays from, so index and order changes are shared.
     */
    private Playlist currentPlaylist;

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and type 1 (ringtone) only on devices with a phone. The item, playlist folder
     * and type go to SetRingtoneService. Only types 1, 2 and 4 may reach the toast messages, since
     * getTypeName throws for any other value.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist != null) {
            AudioItem item = (currentPlaylist.isValidIndex(itemIndex)) ? currentPlaylist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On connect the view is refreshed and the blinker resumes if paused. A service with no or an
     * empty playlist receives this screen's playlist; a service already holding the same playlist
     * has its instance adopted here and in the adapter, so both sides share one object. Pending
     * autoplay requests run once afterwards. setAutoStart gets false, because notifyListChanged
     * returns false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder iservice) {
            audioService = (AudioService)((ServiceBinder)iservice).serviceReference.get();
            audioServiceBound = true;
            updatePlayerView();
            isProgressIdle();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(notifyListChanged());
                } else {
                    if (currentPlaylist.isSamePlaylist(audioPlaylist)) {
                        currentPlaylist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(notifyListChanged());
                        Audio449889.notifyListChanged();
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                Audio449889.notifyListChanged();
                // An autoplay index from the launch intent wins over autoPlayFirst; both are
                // cleared after use so a reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(Audio449889.this.getShuffleMode());
            updateRepeatIcon(Audio449889.this.getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * On connect the cache service is pointed at the shared audio_cache.dat file, mergeAndDelete
     * is called with this screen's own cache file name, and a fresh CacheSyncTask is started;
     * onStop cancels it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder iservice) {
            cacheService = (AudioCacheService)((ServiceBinder)iservice).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio449889_cache.dat");
            Audio449889.notifyListChanged();
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio449889.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // cacheService keeps its reference after a disconnect; only the flags and cacheApi are
            // reset.
            cacheServiceBound = false;
            cacheApi = null;
            Audio449889.notifyListChanged();
        }
    };

    /**
     * From Android 6.0 (M) the system tracks write-settings access per app; earlier versions grant
     * it with the app, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Always false; call sites that pass its value along pass false.
     */
    private static boolean notifyListChanged() {
        return false;
    }

    /**
     * When preferences are available the stored mode, or SEQUENTIAL when none is stored, always
     * wins; the playlist and service fallbacks apply only when getPlayerPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPlayerPreferences();
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(Audio449889.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same precedence as getShuffleMode: the stored repeat mode or OFF, with playlist and service
     * fallbacks only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPlayerPreferences();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(Audio449889.REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A named file shared by anything that opens the same name, unlike getPreferences in
     * saveListState, which is private to this activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Always false with no side effects.
     */
    private static boolean isProgressIdle() {
        return false;
    }

    /**
     * Always true with no side effects.
     */
    private static boolean isNowPlayingChanged() {
        return true;
    }

    // Hands the updated playlist to the service, keeping the track that is currently playing selected.
    private void mergePlaylist(Playlist updatedPlaylist) {
        if (audioService == null || updatedPlaylist == null)
            return;
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.checkState();
            // When the service holds a different instance, it continues only if it is the same
            // playlist. The service's index is kept if its item matches the playing item;
            // otherwise the playing item is searched in the new list, first as an item, then by
            // URI. Example: service on "b.mp3" at index 3, new list has it at 5, so index 5
            // becomes current. If nothing is found, -1 is invalid and the index is left alone.
            if (!audioPlaylist.isSameInstance(this.currentPlaylist)) {
                if (!audioPlaylist.isSamePlaylist(updatedPlaylist))
                    return;
                int index = audioPlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        index = updatedPlaylist.indexOf(playingItem);
                        if (index == -1)
                            index = updatedPlaylist.indexOfUri(playingItem.uri);
                    } else {
                        index = -1;
                    }
                }
                if (updatedPlaylist.isValidIndex(index)) {
                    updatedPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist records the service's playback state, which saveListState later
            // stores.
            updatedPlaylist.playerState = audioService.getState();
        }
        // Reached when the service had no playlist, when it held this screen's instance, or after
        // the index merge; the early return above skips it for unrelated playlists.
        audioService.setPlaylist(updatedPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Reports false only when a TelephonyManager exists and says the device has no phone radio; a
     * missing manager counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value, for example 3,
     * throws IllegalArgumentException.
     */
    private String getTypeName(int itemType) {
        String typeName = "";
        switch (itemType) {
        case 1:
            typeName = getString(R.string.ringtone);
            break;
        case 2:
            typeName = getString(R.string.notification_sound);
            break;
        case 4:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(itemType));
        }

        return typeName;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the options menu exists
     * refreshMenuItem is null, so the request is remembered in refreshPending and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean restart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            restart = false;
        }
        refreshPending = restart;
    }

    /**
     * Also clears a remembered request, so a spinner asked for before the menu existed does not
     * appear later.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the largest age a saved playlist may have on a
     * normal load.
     */
    private static final long PLAYLIST_MAX_AGE_MS = 24 * 60 * 60 * 1000L;

    /**
     * Index requested through the launch intent's AutoPlayTrack extra; -1 means none. It is
     * consumed by refreshPlaylistView or onServiceConnected, whichever can play first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private boolean retainingConfig;

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its player state and current index in this activity's private preferences;
     * restoreListIndex scrolls back to that row. Called from onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            final SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is shown and the service holds the same
     * playlist; controls and broadcasts act only in that case.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Looks up the seek bar fresh on every call. When this playlist is active and the track
     * prepared, it sets range, position and both times, fills the title if none is shown, and
     * starts the one-second ticker while playing. The seek listener acts only on user drags, and
     * seeks only while this playlist is active. Otherwise every control resets to zero and the
     * no-track title.
     */
    private void updatePlayerView() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String text;
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none yet, so the bar and clock show zero.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    text = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                int total = audioService.getDuration();
                // A duration of -1 likewise shows "0:00".
                text = (total != -1) ? TimeFormatter.format(total) : "0:00";
                setTotalTime(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) { }
            });
            setPlayPauseVisibility(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so no row keeps a now-playing mark once this playlist is no
            // longer active.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Group ids for context menu entries, with the playlist position as item id. CONTEXT_RINGTONE,
     * CONTEXT_NOTIFICATION and CONTEXT_ALARM double as permission request codes.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_SHOUTCAST = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_PLAY_FROM_BEGINNING = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Views looked up lazily; seekBar and trackTitleView are nulled in onStop so the next start
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Title last set through setTrackTitle, kept even when the view is missing; comparisons with
     * the no-track text decide whether incoming titles may overwrite it, and it is saved with the
     * instance state.
     */
    private String statusText;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible; blinkVisible holds the
     * state to apply next.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service is playing, so the ticker ends by itself
     * when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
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
            } else {
                isProgressIdle();
            }
        }
    };

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // The field is updated before the view lookup so the title survives even while no view is
        // available.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Forces the time text visible after stopping, so it is never left hidden halfway through a
     * blink; nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter, hands this playlist to
     * the service with autostart off and sends a play intent carrying the index. trackTitleView is
     * nulled so the next title update looks the view up again. If the service is not bound yet,
     * the same intent is used to bind; otherwise the player view is refreshed now. With no service
     * nothing plays, though the index has already moved.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                final Intent intent = new Intent(audioService.getPlayAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerView();
                }
            }
        }
    }

    /**
     * Stores an empty playlist shell (path, modes, owner) in the manager's static slot, then asks
     * the manager to fill it from the four resource arrays and save it to the JSON file. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio449889_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio449889/playlist_875867_671315_449889";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio449889_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio449889_track_files);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio449889_track_titles);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio449889_track_descriptions);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio449889_track_types);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                        "Audio449889_playlist.json");
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then restores the
     * scroll position. Autoplay runs only with the service bound: it plays when the service is
     * stopped, or paused on another playlist. Example: autoPlayTrack 2 while the service plays
     * another playlist, so nothing starts and the request is dropped. Without a service the
     * request is kept for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        currentPlaylist,
                                                        R.layout.audio_list_row_audio449889));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListIndex();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !playlistActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playlistActive) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when none was saved.
     */
    private void restoreListIndex() {
        final SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Request code for the write-settings screen, distinct from the CONTEXT_ codes 1 to 3 used for
     * storage permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means the swatch has no color and the control bar keeps its own; the text
     * color is always passed on, where -1 is resolved from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, which can come from rows without a position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        Audio449889.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as group id and the row position as item id, so
     * onContextItemSelected can recover both. The ringtone entry appears only on devices with a
     * phone; notification, alarm and share depend only on their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            PlaylistAdapter.addPlaybackItems(menu, position, item,
                                             isPlaylistActive() && currentPlaylist.isCurrentIndex(position),
                                             (audioService != null) ? audioService.getState() : AudioService.PlaybackState.Stopped,
                                             (cacheService != null) ? cacheService.getItem(item.uri) : null);
        }
    }

    /**
     * Order matters: controls are inflated and wired first, then the list, then saved state (which
     * can mark track info as pending), then the launch intent, and only then is the playlist built
     * or requested, since the load's max age depends on that state. A manager already loading or
     * expanding is not asked again; only the spinner is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio449889_activity_title);
        ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id.
            toolbarStub.setInflatedId(ViewStub.NO_ID);
            View toolbarView = toolbarStub.inflate();
            if (toolbarView == null) {
                toolbarStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultNameId == -1)
            defaultNameId = StringResolver.getDefault(this);
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the state was saved also counts as pending track
            // info.
            if (gettingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation after rotation does not start
        // playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Audio449889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio449889_track_types,
                                                         R.array.Audio449889_track_files);
            if (playlistIsExpandable) {
                refreshAvailable = true;
                // Passes a max age of 0 instead of PLAYLIST_MAX_AGE_MS while track info is
                // showing or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_AGE_MS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the manager service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio449889/playlist_875867_671315_449889";
                builder = builder.fromResources(this,
                                                R.array.Audio449889_track_files,
                                                R.array.Audio449889_track_titles,
                                                R.array.Audio449889_track_descriptions,
                                                R.array.Audio449889_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flag is worked out again only on a fresh
            // launch; after recreation the saved flags are used.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                                                             R.array.Audio449889_track_types,
                                                             R.array.Audio449889_track_files);
                refreshAvailable = playlistIsExpandable;
            }
            if (Audio449889_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyThemeColor(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it on each
     * showing; OK and cancel clear showingTrackInfo so a closed dialog is not reopened after
     * recreation. Cancelling the progress dialog cancels the running lookup and clears its state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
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
     * For the info dialog, each section (artist, album, year, stream, description) is shown only
     * when its text is non-empty, and the description's scroll offset is restored by a post so it
     * applies after layout. For the progress dialog it starts the lookup that will later call
     * onTrackInfoLoaded.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                   trackInfoTitle :
                                   getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfoItem;
            // With no item to look up, the progress dialog is removed through a post rather than
            // directly.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            if (item.type.isLiveStream()) {
                // Stream metadata is fetched only when the URI differs from lastBadUrl; otherwise
                // the info dialog opens with empty metadata.
                if (isNewUrl(item.uri)) {
                    gettingTrackInfoItem = item;
                    MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio449889_MetadataResultListener(this, item));
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[] { item.uri });
                } else {
                    onTrackInfoLoaded(item, StreamMetadata.empty());
                }
                return;
            }
            gettingTrackInfoItem = item;
            InfoCallback listener = new Audio449889_TrackInfoCallback(this, item);
            // Assets are opened through the playlist folder: folder "tracks" and URI "a.mp3" give
            // "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                    String audioFile = item.uri;
                    String playlistFolder = currentPlaylist.folder;
                    String assetPath = (playlistFolder != null && !"".equals(playlistFolder)) ?
                            playlistFolder + "/" + audioFile : audioFile;
                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                } catch (IOException e) {
                    // If the asset cannot be opened, the lookup state is cleared and a fallback
                    // runnable for the item is posted in its place.
                    e.printStackTrace();
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Audio449889_TrackInfoFallback(this, item));
                    }
                }
                return;
            }
            // Items that are neither live streams nor assets are looked up by their URI as files.
            FileMetadataTask fileTask = new FileMetadataTask(listener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[] { item.uri });
        }
    }

    /**
     * Share is pinned as an always-visible action, or removed. Refresh is kept only for expandable
     * playlists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Any shuffle mode other than SEQUENTIAL checks the "on" entry; repeat defaults to the "off"
     * entry unless the mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu menuList = shuffleMenuItem.getSubMenu();
            if (menuList != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = menuList.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu menuList = repeatMenuItem.getSubMenu();
            if (menuList != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem menuItem = menuList.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position first, because expanding rebuilds the adapter's playlist
     * and restoreListIndex scrolls back afterwards. The shuffle entries leave handled false, so
     * the base class also receives them. Repeat changes only with a playlist present.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int selectedItem = item.getItemId();
        switch (selectedItem) {
        case R.id.refresh:
        {
            saveListState();
            expandPlaylist();
            Audio449889.getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        break;
        case R.id.shuffle_mode_on:
        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode mode = (selectedItem == R.id.shuffle_mode_on) ?
                                             Playlist.ShuffleMode.SHUFFLE :
                                             Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        }
        break;
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all:
        case R.id.repeat_mode_off:
        {
            if (currentPlaylist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                switch (selectedItem) {
                case R.id.repeat_mode_single:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    break;
                case R.id.repeat_mode_all:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                case R.id.repeat_mode_off:
                    mode = Playlist.RepeatMode.OFF;
                    break;
                }
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        break;
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        break;
        case R.id.stop:
        {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        break;
        // Share text comes from the service when a track is prepared, with the URI appended for
        // URL items; otherwise from the playlist's current item; otherwise from the default name.
        case R.id.share:
        {
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared()) {
                String statusText = audioService.getNowPlayingText();
                if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, statusText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += currentItem.uri;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StringResolver.resolve(this, defaultNameId));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        }
        break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Item id -1 marks entries without a row position, which the base class handles. Track info
     * only records the item and opens the progress dialog, whose onPrepareDialog starts the
     * lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == CONTEXT_TRACK_INFO) {
            if (currentPlaylist != null) {
                AudioItem trackInfoItem = currentPlaylist.getItem(itemIndex);
                if (trackInfoItem != null) {
                    gettingTrackInfoItem = trackInfoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Only some of the actions are reported to analytics.
        boolean trackEvent = false;
        switch (groupId) {
        // If write-settings access is already granted, the storage permission gate runs next;
        // otherwise the system settings screen is opened first and onActivityResult continues with
        // the storage gate.
        case CONTEXT_RINGTONE:
            if (showRingtoneMenu) {
                if (canWriteSettings()) {
                    requestStoragePermission(CONTEXT_RINGTONE, itemIndex);
                } else {
                    requestWriteSettingsPermission(CONTEXT_RINGTONE, itemIndex);
                }
            }
            break;
        case CONTEXT_NOTIFICATION:
            if (showNotificationMenu) {
                if (canWriteSettings()) {
                    requestStoragePermission(CONTEXT_NOTIFICATION, itemIndex);
                } else {
                    requestWriteSettingsPermission(CONTEXT_NOTIFICATION, itemIndex);
                }
            }
            break;
        case CONTEXT_ALARM:
            if (showAlarmMenu) {
                if (canWriteSettings()) {
                    requestStoragePermission(CONTEXT_ALARM, itemIndex);
                } else {
                    requestWriteSettingsPermission(CONTEXT_ALARM, itemIndex);
                }
            }
            break;
        case CONTEXT_SHARE:
        {
            if (showShareMenu) {
                Intent intent = null;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null) {
                        String shareText = getNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, StringResolver.resolve(this, defaultNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
        break;
        // Builds a PendingIntent that will later play this index of this playlist, carrying a
        // nested PendingIntent that reloads the playlist file. Each takes its own code from
        // RequestCodes.next(), so neither replaces the other or an older one. The download goes
        // through the bound cache service, or through a DOWNLOAD intent with autoplay when the
        // service is not bound.
        case CONTEXT_DOWNLOAD_AND_PLAY:
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int pendingIntentRequestCode = RequestCodes.next();
                    Playlist playlist = currentPlaylist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio449889_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TITLE", title);
                    }
                    Intent loadPlaylistIntent = Audio449889_PlaylistManager.createLoadIntent(this, "Audio449889_playlist.json");
                    playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                                 RequestCodes.next(),
                                                                 loadPlaylistIntent,
                                                                 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode,
                                                                           playIntent, 0);
                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", true);
                            intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        trackEvent = true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Without a bound cache service the download is requested by intent with autoplay off;
        // otherwise it is queued directly.
        case CONTEXT_DOWNLOAD:
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.queueDownload(audioItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it the menu action does nothing.
        case CONTEXT_CANCEL_DOWNLOAD:
            if (currentPlaylist != null && cacheService != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case CONTEXT_PLAY:
        case CONTEXT_PLAY_SHOUTCAST:
            playTrack(itemIndex);
            trackEvent = true;
            break;
        case CONTEXT_PAUSE:
            // Pause and stop apply only when the chosen row is the current track of the active
            // playlist, so they never affect another screen's playback.
            if (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case CONTEXT_STOP:
            if (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // On the current track of the active playlist this seeks to 0 and resets download
        // progress. On any other row it only resets download progress, and only with the cache
        // service bound. The list is redrawn when either happened.
        case CONTEXT_PLAY_FROM_BEGINNING:
        {
            boolean startPlayback = false;
            if (audioService != null && currentPlaylist != null) {
                if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setDownloadProgress(currentPlaylist.getUri(itemIndex), 0);
                    }
                    startPlayback = true;
                } else if (cacheService != null) {
                    cacheService.setDownloadProgress(currentPlaylist.getUri(itemIndex), 0);
                    startPlayback = true;
                }
                if (startPlayback) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;
        // Deletion goes through the bound cache service, or through a DELETE intent when the
        // service is not bound.
        case CONTEXT_DELETE:
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                if (audioItem != null) {
                    if (cacheService == null) {
                        Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            Audio449889.getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service while this playlist is active, and otherwise only move the local current
     * index and redraw. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int buttonId = view.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX",
                                (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                Audio449889.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is handed over through the manager's static slot, not the intent, so the slot
     * must be set before the SAVE request is processed; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Audio449889_PlaylistManager.class);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                        "Audio449889_playlist.json");
        Audio449889_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * For expandable playlists only: an EXPANDED status re-runs the expansion, a SAVED status
     * reloads the file with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio449889_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MS);
            }
        }
    }

    /**
     * bindRequested keeps a second bind from being issued while the first is still connecting.
     * Each receiver is created and registered only when null, and onStop nulls them, so each start
     * registers exactly one of each. The closing updatePlayerView shows the idle state until the
     * service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            cacheBindRequested = true;
            bindService(new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerView();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The sync task is
     * cancelled before unbinding, since it reads the cache service. Views are nulled so the next
     * start looks them up again, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio449889_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position even when the activity is later killed without
        // reaching onStop.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live dialog view at save time, so a rotation reopens the
     * description where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running lookup and clears audioService, so callbacks that arrive later see no
     * service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Records the pending action, then offers the system write-settings screen for this app's
     * package: URI. Its result comes back to onActivityResult under REQUEST_WRITE_SETTINGS;
     * declining or cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case Dialog.BUTTON_POSITIVE:
                        {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bravenix.degung.terbaik.terlengkap"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * After the settings screen closes, access is checked again: if granted and an action is
     * pending, the storage permission gate runs; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code is the CONTEXT_ constant set by requestStoragePermission, and
     * CONTEXT_RINGTONE, CONTEXT_NOTIFICATION and CONTEXT_ALARM map to ringtone types 1, 2 and 4.
     * An empty result array, which means the request was interrupted, or a denial does nothing.
     * The pending action is cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, 1);
                break;
            case CONTEXT_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, 2);
                break;
            case CONTEXT_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
}
