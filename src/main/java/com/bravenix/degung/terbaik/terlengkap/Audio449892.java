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

public class Audio449892 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// This package prefix is for the name of the playlist
	static final String PLAYLIST_PACKAGE_PREFIX = "Audio449892/playlist_875867_671315_449892";
	// Name of the file where the playlist is saved
	private static final String PLAYLIST_FILENAME = "Audio449892_playlist.json";

    private static boolean defaultEnabled = true;

    // Keys for bundle data
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Last bad url whose track info was checked
    private static final String KEY_LAST7_BAD_HTML = "LastBad7Html";

    // Saved status text
    private static final String KEY_STATUS_TEXT = "StatusText";

    // The stream url that was last checked
    volatile String lastBadUrl;

    // Saved track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Will be false if the playlist cannot be refreshed or is not refreshable
    private boolean playlistExpandable;

    // Options menu item used to refresh the playlist
    private MenuItem refreshMenuItem;

    // Application name string ID
    int appNameId = -1;
    
    // Flag that's set to true if the activity is recreating because of a
    // configuration change
    private boolean retainingConfig;

    // Request codes for the ringtone, notification sound and alarm sound permissions
    static final int UNABLE_TO_SET_RINGTONE_DIALOG = 1;
    /**
     * These codes serve as both permission request codes and pending operation codes;
     * handleStoragePermission and onRequestPermissionsResult switch on them.
     */
    static final int UNABLE_TO_SET_NOTIFICATION_SOUND_DIALOG = 2;
    static final int UNABLE_TO_SET_ALARM_SOUND_DIALOG = 3;

    // Get track info dialog
    static final int TRACK_INFO_DIALOG = 2;

    // Retrieving track info progress dialog
    static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;

    // Playlist display container.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The playlist
    private Playlist playlist;

    // Temporary storage for an item whose track info is being retrieved
    AudioItem pendingTrackInfoItem;

    // Task that retrieves info about a track
    BackgroundTask trackInfoTask;

    // Track info dialog
    boolean showingTrackInfo;

    // Checks whether the parent is reachable
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Indicates if we need to start progress when the options menu is prepared
    private boolean refreshPending;

    // Indicates if we need to show the refresh menu item
    private boolean refreshNeeded;

    /** The playlist save/load manager receiver */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info dialog view
    private View trackInfoView;

    // The task to sync the cache with the playlist
    private CacheSyncTask cacheSyncTask;

    /**
     * Set only by cacheServiceConnection. When it is null, the cache actions start
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheApi pendingCacheItem;

    // The audio service that plays the tracks, and its service receiver
    private AudioService audioService;
    private Audio449892.AudioServiceReceiver audioServiceReceiver;

    // The setRingtone service receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // The audio cache service receiver
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // The rotation of the display when the activity was created
    private int displayRotation = -1;

	// Strings and colors
    private int toolbarColor;
	private int normalColor = -536870913;
	private int activeColor = -536870913;
	
	// Indicates whether we are bound to the audio service
	private boolean serviceBound = false;

	// Indicates whether we are attempting to bind to the audio service
	private boolean serviceBinding = false;

	// The status text displayed as the track title
	private String statusText;

	// The UI elements
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

    // Play/pause ImageButtons
    private ImageButton playButton;
    private ImageButton pauseButton;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Indicates whether ringtone menu item is enabled
	private boolean ringtoneEnabled = true;

	// Indicates whether notification menu item is enabled
	private boolean notificationEnabled = true;

	// Indicates whether alarm menu item is enabled
	private boolean alarmEnabled = true;

	// Indicates whether share menu item is enabled
	private boolean shareEnabled = true;

	// Indicates whether share toolbar menu item is enabled
	private boolean shareMenuEnabled = true;

	// Toast used by showToast
	private Toast toast = null;

	// Indicates whether the blinker is making the time visible
	private boolean blinkVisible = false;

	// Track to auto-play
	private int autoPlayTrack = -1;

	// Whether auto-play is pending
	private boolean autoPlayPending;

	// Main looper handler
	private final Handler handler = new Handler();

    // The pending request code
    private int pendingRequestCode = -1;

    // The track index waiting for the pending request
    private int pendingPermissionCode = -1;

    // The player type
    private PlayerType playerType = PlayerType.STREAM;

    // What to group views in a context menu by
    private static final int MENU_NONE = 0;
    /**
     * Group ids route context menu selections in onContextItemSelected, while the item id carries
     * the track index.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK = 6;
    private static final int GROUP_ID_CACHE_AND_PLAY = 11;
    private static final int GROUP_ID_CACHE_QUEUE = 12;
    private static final int GROUP_ID_CACHE_DEQUEUE = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_CACHED = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_CACHE_DELETE = 19;

	// The audio service connection
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Called when bound to the audio service
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// We've bound
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Update the playback UI
			updatePlaybackUi();

			// Start the blinker if paused
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			// Sync the in-memory playlist with the one in the audio service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already has a non-empty playlist that is the
				// same as the in-memory one, use the service's playlist;
				// otherwise give the service the in-memory playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A non-empty service playlist that is not this one is kept, so playback
					// started from another playlist continues.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The activity adopts the service's object, so both share one current
						// index and state. The service is then reset as for a new playlist.
						playlist = servicePlaylist;

						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);

					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}

				// Handle auto-play immediately
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Update the UI
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Called when unbound from the audio service
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes here; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    // The audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Called when bound to the audio cache service
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio449892_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio449892.this;
            cacheSyncTask.execute();
        }

        // Called when unbound from the audio cache service
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Any item waiting on the cache service is dropped along with the connection.
            pendingCacheItem = null;
        }
    };

	// Progress blinker
	private Blinker progressBlinker = new Blinker(new Runnable() {

		// Makes the current time visible/invisible depending on whether blinkVisible
		// is true/false
		@Override
		public void run() {
			// Each run flips the visibility, so the time blinks at the rate the Blinker calls
			// this.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time, and repeats every second while playing
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			// Do nothing if disconnected from the audio service
			if (audioService != null) {

				// Make sure the seek bar is present
				if (seekBar != null) {

					// Update the seek bar and current time
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position, and the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Loop back to check status if playing
					if (audioService.isPlaying()) {
						// Reposts itself every 1000 ms while the service reports playing. The loop
						// ends on the first tick after playback stops, and updatePlaybackUi starts
						// it again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    // Requests the storage permission if needed, then sets the media
    private void handleStoragePermission(int requestCode, int resourceId) {

        // Remember the request code and resource ID
        pendingRequestCode = requestCode;
        // The permission result arrives later, in onRequestPermissionsResult or via
        // onActivityResult. These fields carry the operation and the track index until then;
        // pendingPermissionCode holds the index despite its name. -1 means nothing is pending.
        pendingPermissionCode = resourceId;

        // If we need to request the storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Let the user know why it's needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The user previously denied the permission
                // But before we ask again let the user know why it's needed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            // OK - request the permission with the original request code
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code is reused, so the result reaches the
                                // matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio449892.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            // Cancel the original operation
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }

                        return;
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        return;
                    }
                });
            }
            else {
                // Haven't asked the user before; request the permission with the original request code
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }

        // We already have the permission
        else {
            // Request codes 1 to 3 map to the three RingtoneManager types. Any other code does
            // nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case UNABLE_TO_SET_RINGTONE_DIALOG:
                    setMediaAs(resourceId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case UNABLE_TO_SET_NOTIFICATION_SOUND_DIALOG:
                    setMediaAs(resourceId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case UNABLE_TO_SET_ALARM_SOUND_DIALOG:
                    setMediaAs(resourceId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

	// Loads the playlist from the saved-state file
	// Specify maxAge in milliseconds (0 means use file regardless of age)
	private void loadPlaylist(long maxAge) {

		// Create the intent to load the playlist
		Intent startIntent = new Intent(
				"com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.action.LOAD", null, this,
				Audio449892_PlaylistManager.class);
		startIntent.putExtra(
				"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		startIntent
				.putExtra(
						"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);

		// Start the playlist manager, it will create or load a playlist
		startService(startIntent);
	}

	// Shows track info for an item
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		// These are cleared before posting. onSaveInstanceState then no longer records the item as
		// pending, and cancelling the progress dialog finds no task to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Show the track info on the main thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Remove the progress dialog
					removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);

					// Set the strings for the dialog
					String lineEnd = System.getProperty("line.separator");

					// If the metadata is good, include the song title if available
					if (metadata != null && metadata != StreamMetadata.empty()) {
						// The stream's song title is appended after a blank line only when the
						// metadata is usable; otherwise the plain item title is shown.
						if (metadata.getTitle().length() > 0)
							trackInfoTitle = item.title + lineEnd + lineEnd
									+ metadata.getTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero status shows as online. Current listeners, peak, max and
						// bitrate each get their own line.
						trackInfoShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineEnd
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ lineEnd
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ lineEnd
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ lineEnd
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					else { // not a good stream
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	// Ends the track info lookup, so a state save no longer restarts it
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	// A new track info dialog opens scrolled to the top
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// Nothing to do: onPrepareDialog fills the track info dialog when it is shown
	void prepareTrackInfoDialog() {
	}

	// Update the shuffle indicator on the music controls
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
			case SHUFFLE:
				color = normalColor;
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = activeColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// Save new shuffle mode to the in-memory playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// If now shuffled, generate a new shuffle order
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Set it in the audio service
		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// If now shuffled and the audio service playlist is not the same as
			// the in-memory playlist, generate a new shuffle order
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// After onServiceConnected both fields may be the same object, already shuffled
				// above; a second shuffle would replace that order.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The key is "PLAYLIST_MODE" although it holds the shuffle mode;
				// loadShuffleModePref reads the same key.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show the message if we have one
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Update the repeat indicator on the music controls
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = activeColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = normalColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = normalColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the repeat mode
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// Set it in the audio service
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Save new repeat mode to the in-memory playlist
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show the message if we have one
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// A general-purpose OK/Cancel alert dialog
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	// Checks whether the url differs from the last one that was checked
	private boolean isDifferentFromLastBad(final String url) {
		// A null url always gives false.
		return url != null && !url.equals(lastBadUrl);
	}

	// Utility method to update buttons based on playback status
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only when playback is active on this activity's playlist.
		isPlaying = (isPlaying && isCurrentPlaylistPlaying());

		// Hide/show the play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);

		// Hide/show the pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton
					.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
	}

	// Asks the user to grant the WRITE_SETTINGS permission
	private void handleWriteSettingsPermission(final int requestCode,
			final int resourceId) {

		// Remember the request code and resource ID
		pendingRequestCode = requestCode;
		pendingPermissionCode = resourceId;

		// Let the user know why it's needed
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

						// OK - open the system settings to grant the permission
						case DialogInterface.BUTTON_POSITIVE: {
							Intent grant = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write-settings page for this app only.
							grant.setData(Uri
									.parse("package:com.bravenix.degung.terbaik.terlengkap"));
							// 50 must match the check in onActivityResult.
							startActivityForResult(grant, 50);
							break;
						}

						// Cancel the original operation
						default: {
							pendingRequestCode = -1;
							pendingPermissionCode = -1;
							break;
						}
						}

						return;
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						return;
					}
				});
	}

	// Show short duration toast
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast object is created once and reused; only its text changes between messages.
			if (toast == null)
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Sets the track title
	private void setTrackTitle(String title) {
		// statusText is saved in the instance bundle and compared with no_track by the receivers
		// and updatePlaybackUi.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Sets the total time text
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	// Sets the current time text
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	// Plays a track at a specified index
	private void playTrackAt(int index) {
		// Without an adapter item or a bound service, only the in-memory index moves and nothing
		// plays.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem = (adapter != null) ? ((AudioItem) adapter
				.getItem(index)) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);

			Intent startIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			startIntent
					.putExtra(
							"com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX",
							index);
			startService(startIntent);
			// Clearing the cached view makes updatePlaybackUi look it up again. Its trackTitleView
			// == null test then passes, so the title is replaced with the service's now-playing
			// text.
			trackTitleView = null;

			// Bind to the audio service if not already bound
			if (!serviceBound) {
				// While unbound, the UI update waits for onServiceConnected. The same intent both
				// starts and binds the service.
				serviceBinding = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// Obtains and displays the playlist
	private void expandPlaylist() {

		// Start the playlist manager service to expand the playlist from the
		// arrays
		Intent startIntent = new Intent(
				"com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio449892_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_PACKAGE_PREFIX;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The playlist to fill is handed to the manager before startService, so it is in place
		// when the EXPAND intent is handled.
		Audio449892_PlaylistManager.setCurrentPlaylist(builder.build());
		startIntent
				.putExtra(
						"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio449892_track_files);
		startIntent
				.putExtra(
						"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio449892_track_titles);
		startIntent
				.putExtra(
						"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio449892_track_descriptions);
		startIntent
				.putExtra(
						"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio449892_track_types);
		startIntent
				.putExtra(
						"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILENAME);
		startIntent
				.putExtra(
						"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(startIntent);
		// The progress is hidden again on PLAYLIST_EXPANDED, or on an ERROR with status
		// ERROR_EXPANDING.
		showRefreshItem();
	}

	// Refreshes the adapter
	// Should only be called after the playlist has been updated or loaded
	private void refreshAdapter() {

		if (recyclerView == null)
			return;

		// Set up the adapter if it doesn't already exist
		if (recyclerView.getAdapter() == null) {

			// Create and set the recycler adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio449892));
		}

		// Otherwise just update it
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the list scroll position
		restoreListScroll();

		// Handle auto-play
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or is paused on a different
			// playlist, so running playback of this playlist is not restarted. autoPlayTrack is
			// consumed even when nothing is played.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean isSamePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist))
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	// Gets the shared preferences of the audio activities
	private SharedPreferences getPreferences2() {

		// Name of the preferences file
		final String PREFERENCES_NAME = "com.bravenix.degung.terbaik.terlengkap.AudioActivity";

		// Get the existing preferences
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	// Gets the repeat mode: saved preference, playlist, service, or the default (in that order)
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatModePref falls back to OFF when nothing is stored. So the playlist, service
		// and default branches are reached only when getPreferences2 returns null.
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	// Gets the shuffle mode: saved preference, playlist, service, or the default (in that order)
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	// Gets the saved repeat mode
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs=getPreferences2();
		// The mode is stored as the enum name. valueOf throws IllegalArgumentException for a name
		// that is not a Playlist.RepeatMode constant, so renaming a constant breaks reading values
		// already saved.
		return (prefs!=null)?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
	}

	// Gets the saved shuffle mode
	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs=getPreferences2();
		// The same rule holds for "PLAYLIST_MODE": the name written by setShuffleMode must still
		// be a Playlist.ShuffleMode constant.
		return (prefs!=null)?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
	}

	// Restores position in the list
	private void restoreListScroll() {
		int index = 0;
		// getPreferences(MODE_PRIVATE) is this activity's own file, separate from the shared file
		// of getPreferences2 that holds the modes. "listIndex" lives only here.
		SharedPreferences savedSettings = this.getPreferences(MODE_PRIVATE);
		if (savedSettings!=null) {
			index = savedSettings.getInt("listIndex", 0);
			
			// Restore the list state
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	// Save the current list state
	private void saveListState() {
		if (layoutManager != null) {

			// Get the first fully visible view and save its index
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The position is -1 when no row is fully visible, as with an empty list or a row
			// taller than the screen. It is saved as 0, so restoreListScroll always gets a valid
			// start.
			if (index == -1)
				index = 0;
			SharedPreferences savedSettings = this.getPreferences(MODE_PRIVATE);
			if (savedSettings!=null) {
				SharedPreferences.Editor editor = savedSettings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Also save the player state and current track
					if (playlist != null) {
						// The player state and current track are written next to the list index in
						// this activity's own preferences.
						String state = playlist.playerState.name();
						int currentTrack = playlist.getCurrentIndex();
						editor.putString("playerState", state);
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	// Returns true if the audio service is using this activity's playlist
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this activity's playlist, whether playing, paused or
		// stopped; it says nothing about active playback. The receivers, seek bar and prev/next
		// buttons all depend on it.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService
						.getPlaylist());
	}

	// Brings the newly loaded playlist in line with the one the audio service is using
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Copies the index and player state into newPlaylist, then hands it to the service. It
		// returns early only when the service holds some other playlist. If the service has no
		// playlist, the new one is handed over with no index change.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isSameInstance(playlist)) {

					// Leave the service alone if it's using another playlist
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Use the service playlist's index if it matches the item
					// the service is playing, otherwise look the item up in the
					// new playlist, first by item, then by URI
					int current = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 3 but it is playing item X, and X sits at
					// index 5 in the new playlist, so index 5 becomes current. The lookup goes by
					// item first, then by URI. If neither finds it, current stays -1, isValidIndex
					// rejects it, and newPlaylist keeps its own index.
					if (current == -1
							|| !AudioItem.areSame(
									servicePlaylist
											.getItem(current),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							current = newPlaylist.indexOf(item);
							if (current == -1) {
								current = newPlaylist
										.indexOfUri(item.uri);
							}
						}
						else {
							current = -1;
						}
					}
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				newPlaylist.playerState = audioService
						.getState();
			}
			// This is also reached when the service has no playlist at all, so a fresh service
			// receives this activity's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	//
	// Methods that relate to ContextMenuListener
	//

	// Builds the context menu for a row in the recycler
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int track) {
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The menu item id carries the track index and the group id carries the action.
				// onContextItemSelected reads both back, so the two must stay in step.
				menu.add(GROUP_ID_TRACK, track, MENU_NONE,
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry appears only when isNonGsmPhone is true, the same test setMediaAs
			// applies to ringtones.
			if (ringtoneEnabled && isNonGsmPhone())
				menu.add(GROUP_ID_RINGTONE, track, MENU_NONE,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(GROUP_ID_NOTIFICATION_SOUND, track, MENU_NONE,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(GROUP_ID_ALARM_SOUND, track, MENU_NONE,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(GROUP_ID_SHARE, track, MENU_NONE,
						R.string.audio_context_menu_share);

			// Playback and download items, groups 11 to 19
			if (item != null)
				PlaylistAdapter.addPlaybackItems(menu, track, item,
						isCurrentPlaylistPlaying() && playlist.isCurrentIndex(track),
						(audioService != null) ? audioService.getState() : AudioService.PlaybackState.Stopped,
						(audioCacheService != null) ? audioCacheService.getItem(item.uri) : null);
		}
	}

	//
	// Methods that relate to ItemClickListener
	//

	// Called when an item is clicked
	@Override
	public void onItemClick(int position) {

		// Might be an empty adapter
		if (position < 0)
			return;

		// Play the clicked on track.
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	//
	// Methods that relate to AndromoActivity
	//

	// Indicates whether the toolbar is enabled
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Specifies the names of the parent classes
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Indicates whether the activity handles a custom window color
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Indicates whether the parent can be reached
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Gets the activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics() {

		// AudioActivities are reported as "Audio"
		return "Audio";
	}

	// Returns the type of the activity
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Returns the activity title for analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio449892_activity_title);
	}

	// Returns the event name for analytics
	private static String getAnalyticsEventName() {

		// Generate an event name of the form "audio_event"
		return "Audio".toLowerCase() + "_event";
	}

	//
	// Async task to sync the cache metadata with the playlist
	//

    final class CacheSyncTask extends AsyncTask {

		// The activity where this task was started
		Audio449892 activity;

		// Read the cache metadata on a background thread
		@Override
		protected Object doInBackground(Object[] args) {

			// Skip if the playlist or cache service doesn't exist
			boolean changed = false;
			// activity must be assigned before execute. This method runs off the main thread and
			// works on the playlist and audio service references taken once at its start.
			final Playlist syncPlaylist = activity.playlist;
			final AudioService syncAudioService = activity.audioService;
			if (syncPlaylist != null && activity.audioCacheService != null) {
				boolean storageReadable = NetworkUtils.isStorageAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				// If the audio service is bound, also update the state of the
				// item it's playing
				if (syncAudioService != null) {
					boolean isSamePlaylist = syncPlaylist
							.isSamePlaylist(syncAudioService
									.getPlaylist());
					// When the service plays another playlist, an empty item stands in. Every use
					// of isCurrentItem is also gated by isSamePlaylist.
					AudioItem currentItem = isSamePlaylist ? syncAudioService
							.getCurrentItem() : AudioItem.empty();
					int count = syncPlaylist.size();
					// isCancelled is checked for each item, so cancel(true) from onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								// A downloaded flag is kept only while storage is readable and the
								// named cache file exists; otherwise it is cleared.
								if (cacheItem.locked) {
									if (!(storageReadable
											&& activity.audioCacheService != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0 && new File(
											activity.audioCacheService.getCacheFilePath(cacheItem.filePath))
											.exists())) {
										activity.audioCacheService
												.setLocked(uri, false);
										changed = true;
									}
								}
								else {
									// For a DOWNLOADED state without the flag, the flag is
									// restored if the file exists; otherwise the state falls back
									// to NONE. Either way the row changes.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReadable
												&& activity.audioCacheService != null
												&& cacheItem.filePath != null
												&& cacheItem.filePath.length() > 0
												&& new File(activity.audioCacheService
														.getCacheFilePath(cacheItem.filePath))
														.exists()) {
											activity.audioCacheService.setLocked(
													uri, true);
										}
										else {
											activity.audioCacheService
													.setStatus(uri,
															CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED item goes back into the queue only when downloads are
								// allowed and the item is a cacheable non-stream file.
								if (downloadAllowed
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING state left on an item the service is
									// not playing is reset to STOPPED.
									if (!(isSamePlaylist && isCurrentItem)) {
										activity.audioCacheService
												.setStatus(uri,
														CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// If it's the item being played, make sure
							// the cache state is correct
							if (isSamePlaylist && isCurrentItem) {
								if (syncAudioService.isPlaying()) {
									if (syncAudioService
											.isStreaming()) {
										activity.audioCacheService
												.setStatus(uri,
														CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService
												.setStatus(uri,
														CacheItem.CacheState.PLAYING);
									}
								}
								else if (syncAudioService
										.isPaused()) {
									activity.audioCacheService
											.setStatus(uri,
													CacheItem.CacheState.PAUSED);
								}
								else {
									// A stopped current item keeps its cache state and does not
									// count as a change.
									continue;
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the download flags are reconciled; play
					// states are left as they are.
					int count = syncPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								if (cacheItem.locked) {
									if (!(storageReadable
											&& activity.audioCacheService != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0 && new File(
											activity.audioCacheService.getCacheFilePath(cacheItem.filePath))
											.exists())) {
										activity.audioCacheService
												.setLocked(uri, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageReadable
												&& activity.audioCacheService != null
												&& cacheItem.filePath != null
												&& cacheItem.filePath.length() > 0
												&& new File(activity.audioCacheService
														.getCacheFilePath(cacheItem.filePath))
														.exists()) {
											activity.audioCacheService.setLocked(
													uri, true);
										}
										else {
											activity.audioCacheService
													.setStatus(uri,
															CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		// Process the background result on the UI thread
		@Override
		protected void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			// One notifyDataSetChanged covers all changes. Nothing is redrawn after cancellation
			// or when nothing changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
		}

		// Nothing to do when cancelled
		@Override
		protected void onCancelled() {
		}
	};

	/**
	 * Handles a message from the audio service notifying the UI of a status change
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the action
			String action = intent.getAction();

			// Ignore broadcasts when the service plays another playlist
			if (!isCurrentPlaylistPlaying())
				return;

			// If the state changed
			if ("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf below throws on a null or unknown state name, so the STATE extra must be
				// a PlaybackState constant.
				String stateName = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATE");
				intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);

				// Update the UI
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
							progressBlinker.start();
						break;
					case Stopped:

						// The seek bar may not have been looked up yet
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						// Reset the UI
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped clears the title, except when it already reads no_track, which
						// stays visible.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:

						// There are other state changes, but we don't do
						// anything with them.
						break;
				}

				// Update the recycler adapter if it exists
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			// If the position changed
			else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {

				// Get the new position and update the UI
				if (seekBar != null) {
					// A missing position extra resets the bar and time to 0.
					int position = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			// If the text changed
			else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Get and display the text
				String text = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					// This matches the Stopped case: while stopped, any text other than no_track
					// is replaced by an empty title.
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
				return;
			}

			// If the track changed there is nothing to do
			else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// If there was an error
			else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR".equals(action)) {

				// Update the UI text
				String text = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
				return;
			}
		}
	}

	/**
	 * Handles a message from the audio cache service notifying the UI of a file cache status
	 * change
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// Handles broadcasts when the receiver is active
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Listener for the set ringtone messages.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		// Handles the broadcast message
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the action
			String action = intent.getAction();

			// If setting the ringtone succeeded
			if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			// If setting the ringtone failed
			else if ("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles a message from the Audio playlist manager process.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		// Handles broadcasts when the receiver is active
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the action
			String action = intent.getAction();

			// If the playlist was loaded successfully, update the adapter and
			// save it immediately
			if ("com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// playerAttached is computed before the playlist field is replaced, so it compares
				// the service with the old playlist. It is true when the service has no playlist
				// or is on the old one. Only then is the service switched to the new object below.
				boolean playerAttached = (audioService != null && (audioService
						.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist)));
				// Both modes are read before the field changes, so the user's current choice ends
				// up on the new playlist, not the modes stored in the loaded file. getRepeatMode
				// and getShuffleMode fall back to the playlist field.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio449892_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist and make sure we're using it for the
					// ongoing activity
					savePlaylist();
					if (playerAttached) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null)
								progressBlinker.start();
						}
					}
				}
				return;
			}

			// If the file wasn't loaded, then expand it
			else if ("com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist was loaded, so it is rebuilt from the resource arrays and the
				// refresh progress starts.
				expandPlaylist();
				return;
			}

			// The playlist was expanded: replace the playlist,
			// update the adapter and hide the refresh progress
			else if ("com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// This uses the same order as the loaded case: attachment and modes are taken from
				// the old playlist before the expanded one replaces it.
				boolean playerAttached = (audioService != null && (audioService
						.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio449892_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playerAttached) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Hide the refresh progress
				hideRefreshItem();

				return;
			}

			// If the file was saved after expanding
			else if ("com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

				// Nothing to do.
				return;
			}

			// If there was an error
			else if ("com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				// Get the playlist status if possible
				String statusName = intent
						.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name. Any status other than
					// ERROR_EXPANDING is ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:

							// If we were refreshing the list, hide the progress
							hideRefreshItem();
							break;
						default:
							break;
					}
				}

				return;
			}
		}
	}

    // Starts the service that sets a track as ringtone, notification or alarm sound
    private void setMediaAs(int resourceId, final int ringtoneType) {

        // If there is no external storage the ringtone cannot be set
        if (!isExternalStorageMounted())
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        else {

            // Can't be done if playlist is not available
            if (playlist != null) {

                // If the item doesn't exist, the ringtone can't be set
                AudioItem item = playlist.isValidIndex(resourceId) ? playlist.getItem(resourceId) : null;
                // resourceId is a track index in the playlist; an index outside the playlist gives
                // this error toast. The checks run in order: storage, playlist, item, stream, then
                // phone radio for ringtones only. The first failing check shows its toast.
                if (item == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else {

                    // Streams cannot be set as ringtones
                    if (item.type.isLiveStream())
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getMediaTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    // A ringtone can't be set on a device without a phone
                    else if (!isNonGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    // The item can be set
                    else {

                        // Start the service that sets the item
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                        startIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(startIntent);
                    }
                }
            }

            // Can't set a ringtone without a playlist
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return;
    }

    // Gets the display name of a ringtone type
    private String getMediaTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted, and setMediaAs passes nothing
                // else.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    // Returns true unless the device reports that it has no phone radio
    private boolean isNonGsmPhone() {

        // Get the telephone manager if possible
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	// Indicates whether system settings may be written
	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime check for writing system settings, so it counts as
		// granted.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System
				.canWrite(this) : true;
	}

	// Indicates whether external storage is mounted
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	// Shows the refresh progress, or remembers to do so once the menu item exists
	private void showRefreshItem() {
		boolean needProgress;
		// The menu item exists only after onCreateOptionsMenu, which runs after onCreate. Until
		// then refreshPending carries the request, and onCreateOptionsMenu calls this again.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		else {
			needProgress = true;
		}
		refreshPending = needProgress;
	}

	// Hides the refresh progress
	private void hideRefreshItem() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}

	// Updates the seek bar, times, title and play/pause buttons
	private void updatePlaybackUi() {

		// Update the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The bar is looked up on every call because onStop clears the field. When the service is
		// not on this playlist, the bar is disabled and the controls reset to no_track.
		if (seekBar != null)
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's range is the track duration, so progress values, seekTo positions
					// and getCurrentPosition share one unit.
					seekBar.setMax(audioService.getDuration());

					// Update the track title if not already done
					if (trackTitleView == null
							|| statusText == null
							|| statusText
									.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Update the seekbar and current time string
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Update the total time string
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					// If playing, keep the seekbar updated
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// Set up the seek bar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Seeks to the new position
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls made by progressUpdater and
						// the broadcasts. Without it, every tick would seek the player to where it
						// already is.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					// Nothing to do when tracking starts
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Nothing to do when tracking stops
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update the Play/Pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
	}

	// Save the playlist
	private void savePlaylist() {

		// Create the intent to save the playlist
		Intent startIntent = new Intent(
				"com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.action.SAVE", null,
				this, Audio449892_PlaylistManager.class);
		startIntent.putExtra(
				"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// Same handoff as expandPlaylist: the playlist is set on the manager before the SAVE
		// intent starts.
		Audio449892_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	// Stops the blinker and shows the current time
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//
	// Override methods called for lifecycle events
	//

	// Creates the activity view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Sets up the activity
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// This must be set before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio449892_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set in the music_controls layout on the inflated view instead of
			// overriding it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Set up the control buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the playlist view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; recyclerView is used below and in many handlers
		// without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name id as not yet resolved.
		if (appNameId == -1)
			appNameId = StringResolver.getDefault(this);

		// Restore the saved state
		boolean restoringTrackInfo;
		if (bundle != null) {
			// A pending track info fetch counts as restoring too, which later makes the playlist
			// load accept a file of any age.
			restoringTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = bundle.getString(KEY_LAST7_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = bundle.getString(KEY_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = bundle.getBoolean(KEY_REFRESH_PENDING);
			refreshNeeded = bundle.getBoolean(KEY_REFRESH_NEEDED);
			playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}

		// Get the track to auto-play, if any
		Intent intent = getIntent();
		if (intent != null && bundle == null) {
			// -1 means no track was requested. autoPlayPending always starts false here.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load or build the playlist
		if (!Audio449892_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio449892_track_types,
					R.array.Audio449892_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 h (24 × 60 × 60 × 1000). While track info is showing or being
				// fetched, maxAge 0 accepts the saved file at any age.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built right away from the same four resource arrays
				// and shown at once, without the manager service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_PACKAGE_PREFIX;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio449892_track_files,
						R.array.Audio449892_track_titles,
						R.array.Audio449892_track_descriptions,
						R.array.Audio449892_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// The playlist manager is already running here, so no load or build starts; the
			// playlist is left to its broadcasts, handled by PlaylistManagerReceiver. After
			// recreation the flags come from the bundle, and only a fresh start recomputes them.
			if (bundle == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio449892_track_types,
						R.array.Audio449892_track_files);
			if (Audio449892_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes applyThemeColors take the control colors from the toolbar theme.
		applyThemeColors(-1);
	}

	// Handles activity result
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handle the WRITE_SETTINGS permission result
		if (requestCode == 50) {
			// 50 is the request code of the settings screen opened in
			// handleWriteSettingsPermission. The permission is checked directly instead of through
			// resultCode, and a refusal drops the pending operation.
			if (canWriteSettings()) {

				// Complete deferred operation, if there is one
				if (pendingRequestCode != -1 && pendingPermissionCode != -1)
					handleStoragePermission(pendingRequestCode, pendingPermissionCode);
			}
			else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Creates the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or remove the share item
		if (shareMenuEnabled) {

			// Set up the share button
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);

			}
		}

		// Otherwise remove it
		else
			menu.removeItem(R.id.share);

		// If the refresh menu item should appear
		if (refreshNeeded) {

			// Get the refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show the refresh progress immediately if needed
			if (refreshPending)
				showRefreshItem();
		}

		// Otherwise remove it
		else {
			// With the field null, showRefreshItem only records refreshPending and hideRefreshItem
			// leaves the menu alone.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Create the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Reloads the content ad
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Handles options item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		String message = null;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		// Handle the menu item selection
		switch (item.getItemId()) {
		case R.id.share: {
			String nowPlaying = "";
			// When the service is active, its now-playing text is shared, plus the URI when the
			// item allows it. Otherwise the playlist's current item is shared.
			if (audioService != null && audioService.isPrepared()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0
						&& !text.equals(getString(R.string.no_track)))
					nowPlaying = getString(R.string.listening_to,
							text);
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isUrl()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item1.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(item1);
				}
			}
			message = null;
			// buildNowPlayingText always wraps its result in listening_to. So this fallback to the
			// app name is reached only when the service branch found nothing or there is no
			// current track.
			if (nowPlaying.length() == 0) {
				message = getString(
						R.string.listening_to, StringResolver.resolve(this,
								appNameId));
			}
			result = true;
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, (message != null) ? message
					: nowPlaying);
			startActivity(shareIntent);
			break;
		}
		case R.id.goto_current_track: {
			message = getString(
					R.string.no_current_track);
			result = true;
			if (message != null)
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.stop: { // stop playing
			if (audioService != null)
				startService(new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass()));
			result = true;
			break;
		}
		// The list position is saved first, so refreshAdapter can scroll back to the same row once
		// the expanded playlist arrives.
		case R.id.refresh: {

			// Make sure the list state is saved
			saveListState();

			// Expand the playlist, which refreshes it
			expandPlaylist();
			result = true;

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			break;
		}
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	// Saves the list state when paused
	@Override
	public void onPause() {
		super.onPause();
		// The list index and player state are saved on every pause, so the scroll position
		// survives leaving the screen.
		saveListState();
		retainingConfig = false;
	}

	// Creates the track info dialogs
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case GET_TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(
					this);
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling clears the pending item too, so onSaveInstanceState does
							// not bring the fetch back after recreation.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
							}
						}
					});
			dialog = progressDialog;
			break;
		case TRACK_INFO_DIALOG:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// Clearing the flag stops onSaveInstanceState from bringing
									// the dialog back after recreation.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// Fills the track info dialog or starts retrieving the track info
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Update the fields with the track info
		if (id == TRACK_INFO_DIALOG) {
			// The dialog is filled only while showingTrackInfo is set; its OK and cancel listeners
			// clear it.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			// Title
			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			// Artist
			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Shoutcast stream metadata
			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			// Description
			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the dialog has laid out its content;
					// before layout there is nothing to scroll.
					if (scrollView != null)
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
			else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}

		// Obtain track metadata for the pending item
		else if (id == GET_TRACK_INFO_PROGRESS_DIALOG) {

			// Get it
			final AudioItem item = pendingTrackInfoItem;
			// A progress dialog with no pending item, as after a cancel, is removed on the next
			// handler turn rather than during its own preparation.
			if (item == null) {
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
						}
					});
			}
			else {
				// For a stream whose URL equals lastBadUrl, no fetch is made and the dialog shows
				// with empty metadata. A null URL also skips the fetch.
				if (item.type.isLiveStream()) {

					// Only fetch the stream metadata if the URL differs from the last bad one
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask streamTask = new MetadataFetchTask(new Audio449892_MetadataResultListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item,
								StreamMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					Audio449892_TrackInfoCallback fileListener = new Audio449892_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
							// or empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						}
						catch (IOException e) {
							// openFd fails for missing assets and for assets stored compressed.
							// The task and pending item are dropped, the progress dialog is
							// removed and a toast says that no info could be had.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoErrorRunnable(this));
						}
					}
					else {
						FileMetadataTask fileTask = new FileMetadataTask(fileListener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
		}
	}

	// Checks the current shuffle and repeat modes in the options menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set the shuffle mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The checked entry mirrors the saved mode; any mode other than SEQUENTIAL checks
				// shuffle_mode_on.
				MenuItem subMenuItem = shuffleSubMenu
						.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		// Set the repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ALL_TRACKS or ONE_TRACK checks repeat_mode_off.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(menuId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Binds to the audio service and registers the receivers
	@Override
	public void onStart() {
		super.onStart();

		// Get the player type from the preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if not bound or binding
		if (!serviceBound && !serviceBinding) {
			// serviceBinding stops a second bindService while a connection is still pending.
			// onStop resets both flags after unbinding.
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.bravenix.degung.terbaik.terlengkap.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra(
					"com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		cacheServiceBinding = true;
		bindService(new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Register to receive message from the audio service
		if (audioServiceReceiver == null) {
			// Each receiver is registered once per start. onStop unregisters it and nulls the
			// field, which lets the next onStart register it again.
			IntentFilter filter = new IntentFilter(
					"com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register to receive messages from setting the ringtone
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Register to receive messages from the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449892.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Register to receive messages from the audio cache service
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Update the player display
		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Saves the state before the activity is recreated
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Save the item whose track info is being retrieved
		if (pendingTrackInfoItem != null)
			bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);

		// Save the URL that was last checked
		bundle.putString(KEY_LAST7_BAD_HTML, lastBadUrl);

		// Save the showingTrackInfo state
		bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save the pending refresh state
		bundle.putBoolean(KEY_REFRESH_PENDING, refreshPending);
		bundle.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
		bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Save the status text
		bundle.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Called if the activity gets restarted
	@Override
	protected void onRestart() {
		super.onRestart();
		// Non-expandable playlists are built in onCreate and need nothing here.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio449892_PlaylistManager.getStatus(this);
			// On restart, an expanded playlist is expanded again, and a saved one is reloaded if
			// it is under 24 h (86400000 ms) old.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	// Stop the app
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is saving it
		if (playlistExpandable
				&& !Audio449892_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			// cancel(true) makes the loop in doInBackground stop at its next isCancelled check,
			// and a cancelled task gives no result to onPostExecute.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind from the audio cache service
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		// Receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// UI
		trackTitleView = null;
		// Both views are looked up again after the next start.
		seekBar = null;

		// Hide the refresh progress
		hideRefreshItem();
	}

	// Cleans up
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			// A running track info task is cancelled when the activity goes away.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Saves configuration info when the activity is recreated
	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Flag that we are retaining instance values
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Handle context menu item selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackId = item.getItemId();

		// The item id is the track index set in onRowContextMenu; the group id picks the action.
		if (trackId != -1) {
			switch (item.getGroupId()) {

			//
			// Ringtone
			//
			case GROUP_ID_RINGTONE:
				if (ringtoneEnabled) {
					// WRITE_SETTINGS is asked for first. When onActivityResult sees it granted, it
					// goes on to the storage permission with the same codes, so both are held
					// before setMediaAs runs.
					if (!canWriteSettings())
						handleWriteSettingsPermission(UNABLE_TO_SET_RINGTONE_DIALOG, trackId);
					else {
						handleStoragePermission(UNABLE_TO_SET_RINGTONE_DIALOG, trackId);
					}
				}
				break;

			//
			// Notification sound
			//
			case GROUP_ID_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (!canWriteSettings())
						handleWriteSettingsPermission(UNABLE_TO_SET_NOTIFICATION_SOUND_DIALOG,
								trackId);
					else {
						handleStoragePermission(UNABLE_TO_SET_NOTIFICATION_SOUND_DIALOG, trackId);
					}
				}
				break;

			//
			// Alarm sound
			//
			case GROUP_ID_ALARM_SOUND:
				if (alarmEnabled) {
					if (!canWriteSettings())
						handleWriteSettingsPermission(UNABLE_TO_SET_ALARM_SOUND_DIALOG,
								trackId);
					else {
						handleStoragePermission(UNABLE_TO_SET_ALARM_SOUND_DIALOG, trackId);
					}
				}
				break;

			//
			// Share item
			//
			case GROUP_ID_SHARE:
				if (shareEnabled) {
					Intent startIntent = null;
					if (playlist != null) {
						AudioItem itemToShare = playlist.getItem(trackId);
						if (itemToShare != null) {
							String message = buildNowPlayingText(itemToShare);
							if (message.length() == 0)
								message = getString(R.string.listening_to, StringResolver.resolve(this, appNameId));
							startIntent = new Intent(android.content.Intent.ACTION_SEND);
							startIntent.setType("text/plain");
							startIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (startIntent != null)
						startActivity(startIntent);
				}
				break;

			//
			// Show track info
			//
			case GROUP_ID_TRACK:
				if (playlist != null) {
					AudioItem itemToShow = playlist.getItem(trackId);
					if (itemToShow != null) {
						pendingTrackInfoItem = itemToShow;
						showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;

			//
			// Cache the item and play it once it's cached
			//
			case GROUP_ID_CACHE_AND_PLAY:
				if (playlist != null) {
					final AudioItem cacheItem = playlist.getItem(trackId);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {

						// Build the intent that plays the item once it's cached
						int resumeCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						final String title = cacheItem.title;
						Intent startIntent2 = new Intent(
								"com.bravenix.degung.terbaik.terlengkap.audio.action.PLAY",
								null, this,
								AudioService.class);
						startIntent2
								.putExtra(
										"com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX",
										trackId);
						startIntent2.putExtra(
								"com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE",
								0);
						if (currentPlaylist != null) {
							startIntent2.putExtra(
									"com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						startIntent2
								.putExtra(
										"com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
										Audio449892_PlaylistManager
												.getActionPrefix());
						if (title != null && !title.isEmpty())
							startIntent2.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TITLE",
									title);
						Intent loadIntent = Audio449892_PlaylistManager
								.createLoadIntent(this, PLAYLIST_FILENAME);
						startIntent2
								.putExtra(
										"com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this,
												RequestCodes.next(),
												loadIntent, 0));
						// resumeCode and the load intent's code are both taken from
						// RequestCodes.next(). With flags 0, a PendingIntent whose intent differs
						// only in extras would match an earlier one and keep its old extras;
						// distinct codes prevent that.
						PendingIntent intent2 = PendingIntent.getService(
								this, resumeCode, startIntent2, 0);
						if (intent2 != null) {

							// Start playing the selected item as soon as it's cached
							if (audioCacheService != null) {
								// With the cache service bound, the download is requested
								// directly. Otherwise the same request goes out as a DOWNLOAD
								// intent that carries the autoplay PendingIntent.
								audioCacheService.download(cacheItem.uri, false,
										true, intent2);
							}
							else {
								Intent cacheIntent = new Intent(
										"com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI",
										cacheItem.uri);
								cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY",
										true);
								cacheIntent
										.putExtra(
												"com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT",
												intent2);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			//
			// Queue for caching
			//
			case GROUP_ID_CACHE_QUEUE:
				if (playlist != null) {
					AudioItem queueItem = playlist.getItem(trackId);
					if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.queueDownload(queueItem.uri);
						else {
							Intent cacheIntent = new Intent(
									"com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI",
									queueItem.uri);
							cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
					}
				}
				break;

			//
			// Dequeue for caching
			//
			case GROUP_ID_CACHE_DEQUEUE:
				if (playlist != null && audioCacheService != null) {
					AudioItem dequeueItem = playlist.getItem(trackId);
					if (dequeueItem != null) {
						audioCacheService.cancelDownload(dequeueItem.uri);
					}
				}
				break;

			//
			// Play the track
			//
			case GROUP_ID_PLAY:
			case GROUP_ID_PLAY_CACHED:
				playTrackAt(trackId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			//
			// Pause the track if it's the current one
			//
			case GROUP_ID_PAUSE:
				// Pause and stop act only on the track the service is currently playing from this
				// playlist.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackId)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					startService(new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;

			//
			// Stop the track if it's the current one
			//
			case GROUP_ID_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackId)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					startService(new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;

			//
			// Go back to the start of the track
			//
			case GROUP_ID_REWIND:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the track the service is playing from this playlist, the player seeks to
					// 0 and the cached position resets. For any other track only the cached
					// position resets, which needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackId)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setDownloadProgress(playlist.getUri(trackId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setDownloadProgress(playlist.getUri(trackId), 0);
						changed = true;
					}
					if (changed) {

						// Update the playlist adapter
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			//
			// Delete from cache
			//
			case GROUP_ID_CACHE_DELETE:
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(trackId);
					if (deleteItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteItem(deleteItem.uri);
						else {
							Intent cacheIntent = new Intent(
									"com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI",
									deleteItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	// Builds the now playing text from the title, artist, album and year
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Example: title "Song" with artist "A" and album "B" gives "Song (A, B)".
					// With only album "B" it gives "Song (B)"; with none, "Song" is unchanged.
					// isUrl then appends a space and the URI.
					String nowPlaying2 = title + " (";
					if (hasArtist) {
						nowPlaying2 += artist;
						if (hasAlbum) {
							nowPlaying2 += ", " + album;
						}
						if (hasYear) {
							nowPlaying2 += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlaying2 += album;
						if (hasYear) {
							nowPlaying2 += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying2 += year;
					}
					title = nowPlaying2 + ")";
				}

				// Append the URI if it should be shared
				nowPlaying = item.isUrl()
						? ((title.length() > 0) ? title + " " : title) + item.uri
						: title;
			}

			// Without a title use the URI
			else {
				// Without a title the URI is used; with neither, the text is empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					nowPlaying = item.uri;
			}
		}

		// The result always passes through listening_to, so even an empty text yields a non-empty
		// string.
		return getString(R.string.listening_to, nowPlaying);
	}

    // Handle request permission results
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle various requests
        switch(requestCode) {
            // Set ringtone permission
            case UNABLE_TO_SET_RINGTONE_DIALOG: {

                // If the permission was granted, handle the media request now.
                if (grantResults.length > 0) {
                    // pendingPermissionCode holds the track index saved by
                    // handleStoragePermission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setMediaAs(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }

            // Set notification sound permission
            case UNABLE_TO_SET_NOTIFICATION_SOUND_DIALOG: {

                // If the permission was granted, handle the media request now.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setMediaAs(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }

            // Set alarm sound permission
            case UNABLE_TO_SET_ALARM_SOUND_DIALOG: {

                // If the permission was granted, handle the media request now.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setMediaAs(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }

            // Base method handles other requests
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending codes are cleared after every result, granted or not, including requests passed
        // to the base class.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

	// Apply theme colors
	private void applyThemeColors(int trackColor) {

		// Use the given color, or derive one from the toolbar theme
        if (trackColor == -1) {
            // -1 means no explicit color. normalColor then comes from the toolbar theme, or keeps
            // its initial value when the theme attribute is 0.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this,
						toolbarTheme));
        } else {
            normalColor = trackColor;
        }
		activeColor = normalColor;

		// Derive the indicator color from the toolbar theme
		int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		// The shuffle and repeat indicators use activeColor, derived from normalColor through the
		// toolbar theme. Without a theme both colors are equal.
		if (toolbarTheme != 0)
			activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					normalColor);

		// Get the controls and apply colors
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(normalColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(normalColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(normalColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(normalColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(normalColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(normalColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(normalColor);
	}

	// Handles the music control buttons
	@Override
	public void onClick(View view) {
		String message = null;
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {

				// Play the current track of the playlist
				if (audioService != null) {
					// The service is given this playlist before play. TRACK_INDEX falls back to 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent startIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					startIntent.putExtra(
							"com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra(
							"com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE",
							0);
					startService(startIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service is on another playlist, prev and next only move this playlist's
				// index and redraw; nothing plays.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else {
					if (playlist != null) {

						// Move to the previous track and notify the list
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else {
					if (playlist != null) {

						// Move to the next track and notify the list
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(
									R.string.audio_shuffle_is_on));
				else
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(
									R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch (repeatMode) {
				case OFF:
					message = getString(
							R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							message);
					break;
				case ONE_TRACK:
					message = getString(
							R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							message);
					break;
				case ALL_TRACKS:
					message = getString(
							R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF,
							message);
					break;
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int itemColor, int statusBarColor) {

		// Apply the toolbar color to the music controls
		if (itemColor != -1) {
			// -1 means no toolbar color, and the controls keep their background. applyThemeColors
			// treats a -1 status bar color as a request to use the theme.
			toolbarColor = itemColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(statusBarColor);
	}
}
