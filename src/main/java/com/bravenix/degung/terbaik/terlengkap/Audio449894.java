/*
 * Runs a screen that lists audio tracks and controls their playback through a bound playback
 * service. It also offers per-track actions: setting a track as a ringtone, notification or alarm
 * sound, sharing it, showing track info, and downloading or deleting cached copies. onStart binds
 * the playback and cache services and registers four local broadcast receivers, and onStop undoes
 * each of these, so the service references are only dependable between the two calls. Playlists
 * that can expand are loaded, expanded and saved by a separate playlist manager service. That
 * service hands its result back through a static loaded-playlist slot and a broadcast; other
 * playlists are built directly from resource arrays. Track info is fetched by background tasks
 * started when the progress dialog is prepared, and shuffle and repeat modes persist in shared
 * preferences.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own click listener for the transport buttons, and it is the item-click and
 * context-menu listener for the PlaylistAdapter it creates. The playlist field is shared with the
 * bound AudioService: several paths hand it over with setPlaylist or replace it with the service's
 * instance.
 */
public class Audio449894 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Stored under "PlaylistIsExpandable" in the instance state. onStop reads it to decide whether
	 * to save through the playlist manager, and onRestart reads it to decide whether to reload or
	 * re-expand.
	 */
	private boolean playlistExpandable;         // Saved when changing orientation

	// State
	private boolean autoPlayFirst;              // Play first track automatically
	/**
	 * Read from the launching intent's "AutoPlayTrack" extra only on a fresh start. It is reset to
	 * -1 once refreshPlaylistAdapter or the service connection has acted on it.
	 */
	private int autoPlayTrack = -1;             // If >= 0, play this track automatically
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
	 */
	private boolean configChanging;
	/**
	 * Mirrors the text setTrackTitle last put in the title view. It is saved across rotation, and
	 * callers compare it with the no_track string to decide whether a title may be overwritten or
	 * blanked.
	 */
	private String statusText;
	/**
	 * Declared volatile and package-visible. It is saved under its own key in onSaveInstanceState
	 * and restored in onCreate.
	 */
	volatile String lastBadUrl;                // Compared with track URLs before fetching stream metadata
	boolean showingTrackInfo;                   // True to re-display track info on rotation
	int trackInfoScrollY;                       // Scroll position of track info panel
	String trackInfoTitle;                      // Current track's title
	/**
	 * The album, artist and year fields are blanked by fillTrackInfo for stream results. Any field
	 * that is null or empty hides its heading, rule and text in the info dialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;                  // Current track's shoutcast data
	String trackInfoDescription;                // Current track's description
	/**
	 * Non-null while a lookup is pending. It is saved as a parcelable, and a restored value makes
	 * onCreate treat the activity as if the info dialog was showing.
	 */
	AudioItem trackInfoItem;                    // When getting metadata
	/**
	 * Cancelled and cleared in onDestroy and when the user cancels the progress dialog.
	 */
	BackgroundTask trackInfoTask;               // The task that finds it
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set only
	 * for playlists that can expand.
	 */
	private boolean needRefreshAction;          // True if menu needs refresh item
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists, so
	 * onCreateOptionsMenu can start the progress once the item is found.
	 */
	private boolean progressOnReady;            // True to start progress when refresh action ready

	/**
	 * May be replaced by the playlist manager's loaded instance or by the service's own instance
	 * when the two are the same logical playlist. Code that holds an older reference can therefore
	 * see stale state.
	 */
	private Playlist playlist;

	// Views
	protected RecyclerView recyclerView;
	/**
	 * Used by saveListPosition and restoreListPosition to keep the first fully visible row across
	 * visits.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Looked up lazily, both here and in updatePlayPauseButtons. At most one of the two is visible
	 * at a time.
	 */
	private ImageButton playButton, pauseButton;
	private TextView trackTitleView;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed. The progress helpers check it before use.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
	 * onSaveInstanceState for the scroll position.
	 */
	private View trackInfoView;

	// Cache Service
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Set before bindService is called, so onStop unbinds even if onServiceConnected never
	 * arrived.
	 */
	private boolean cacheBindRequested;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingLoader;
	/**
	 * A new task is started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Audio Service
	private boolean serviceBound = false;
	/**
	 * Both flags are cleared in onStop after unbinding, so the next onStart binds again.
	 */
	private boolean bindRequested = false;  // Prevents multiple bind requests
	/**
	 * Null until onServiceConnected and after onDestroy. Nearly every playback action checks it
	 * first and does nothing when it is missing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Receivers
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Obtained in onCreate. All four receivers register with it, so they only receive broadcasts
	 * sent through the same in-process manager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Options menu
	private boolean ringtoneEnabled = true;
	/**
	 * When any of these option flags is false, the matching context-menu entry is not added and
	 * its handler in onContextItemSelected breaks out without acting.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Miscellaneous
	private static boolean enabled = true;
	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;           // Current rotation
	/**
	 * Uses 1 for ringtone, 2 for notification and 3 for alarm, matching the context-menu groups.
	 * The value is -1 when nothing is pending, and it is always reset together with
	 * pendingTrackIndex.
	 */
	private int permissionRequestCode = -1;     // Which permission check initiated request?
	/**
	 * The playlist index waiting for a permission grant; -1 otherwise.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * showToast reuses one Toast, so each new message replaces the text of the previous one.
	 */
	private Toast toast = null;                 // Any message
	/**
	 * Static, so every instance shares one checker. isParentReachable queries it with "material".
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	/**
	 * Filled in onCreate from StringResolver.getDefault when still -1. It names the app in share
	 * text when no track description is available.
	 */
	int appNameId = -1;
	/**
	 * A starting color kept until applyThemeColors replaces it. inactiveColor starts with the same
	 * value.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, so the time flashes
	 * while paused. It is started on the Paused state, and stopTitleBlink stops it and forces the
	 * label visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// The label is shown when the flag is true and hidden when it is false, and then
				// the flag flips. Starting from false, the ticks run hide, show, hide and so on.
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Blink phase used by the Blinker runnable; its starting value only affects the first tick.
	 */
	private boolean titleBlinkOn = false;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	/**
	 * Created with the activity, on the thread that constructs it. Dialog removal and display are
	 * posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the service position once per second and moves the seek bar and label. It reposts
	 * itself only while the service reports playing, so a pause or stop ends the loop;
	 * refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// -1 means the position is unknown. The bar still receives -1 and the label shows
				// 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Post self
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Playlist Manager
	private void savePlaylist()
	{
		// The live playlist is placed in the manager's static slot before the service starts,
		// because the SAVE action reads it from there. The result comes back as a PLAYLIST_SAVED
		// broadcast.
		final Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.action.SAVE", null,
				this, Audio449894_PlaylistManager.class);
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", "Audio449894_playlist.json");
		Audio449894_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A NOT_LOADED answer makes
	 * the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Try to load playlist file
		final Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.action.LOAD", null,
				this, Audio449894_PlaylistManager.class);
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", "Audio449894_playlist.json");
		// With a maximum age of 0, onCreate passes this value when track info was showing;
		// otherwise it passes one day.
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a playlist carrying only the path, modes and owner class, and places it in the static
	 * slot. The resource array IDs travel in the intent so the manager fills in the tracks.
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status later hides the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio449894_PlaylistManager.class);
		// Not built with fromResources. The track arrays are handed to the manager below instead.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same path string is used when the playlist is built in onCreate; keep the two
		// identical.
		builder.path = "Audio449894/playlist_875867_671315_449894";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// getShuffleMode and getRepeatMode read preferences first, so the expanded playlist starts
		// with the user's saved modes.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();   // For serializing with Json
		// Must happen before startService, since the EXPAND action works on whatever playlist is
		// in this slot.
		Audio449894_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449894_track_files);
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449894_track_titles);
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449894_track_descriptions);
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449894_track_types);
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", "Audio449894_playlist.json");
		// Asks the manager to write the expanded result to the same JSON file that loadPlaylist
		// reads, so the expansion is kept.
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// If the menu is not built yet, this only sets progressOnReady.
		showRefreshProgress();
	}

	// Audio Service
	private void initAudioService() {
		// The two flags stop a second bind while one is already pending or established.
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.START", null, this, AudioService.class);
			// Player type 0 is also sent with the play intents from onClick and the
			// download-and-play path.
			intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Row taps arrive here from PlaylistAdapter with the row's playlist index.
	 */
	@Override
	public final void onItemClick(int i)
	{
		// Negative indexes, such as -1 for no position, are ignored.
		if (i < 0)
		{
			return;
		}

		playTrack(i);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Item IDs carry the playlist index, so every handler in onContextItemSelected knows which row
	 * was pressed.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
	{
		// Builds nothing for a missing playlist or an out-of-range index, so the menu stays empty.
		if (playlist == null || !playlist.isValidIndex(listIndex))
		{
			return;
		}

		final AudioItem audioItem = playlist.getItem(listIndex);

		// Context menu
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// Context menu items carry two values: the group id selects the action and the item id
			// holds the playlist index. onContextItemSelected reads both back, so these group
			// numbers must stay in step with its switch cases (1 ringtone, 2 notification, 3
			// alarm, 4 share, 6 track info, 11 to 19 playback and downloads).
			menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			// Used when the index is valid but the playlist returns no item.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices that report a phone type.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
		}

		// Reports Stopped when the service is not bound, so the playback entries show the idle
		// choices.
		AudioService.PlaybackState state = (audioService != null) ? audioService.getState() : AudioService.PlaybackState.Stopped;
		// The adapter adds the play, pause, stop and download entries. It uses whether this row is
		// the current track of the service's playlist, the service state, and the row's cache
		// entry, which is null when the cache service is not bound.
		PlaylistAdapter.addPlaybackItems(menu, listIndex, audioItem,
				isCurrentPlaylistPlaying() && playlist.isCurrentIndex(listIndex), state,
				(audioCacheService != null) ? audioCacheService.getItem(audioItem.uri) : null);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio449894_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Decided by the shared themeChecker for the "material" theme.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the one requestSettingsPermission uses to open the system write-settings
	 * screen. On return, a grant resumes the pending action through the storage-permission step,
	 * while a refusal drops the pending pair. The super call runs for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Returning from WRITE_SETTINGS system dialog
			if (canWriteSettings())
			{
				// Both values are needed: the dialog listeners reset them to -1 on cancel, and
				// this guard then skips the action.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					applyWithStoragePermission(permissionRequestCode, pendingTrackIndex);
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		final int viewId = v.getId();

		if (viewId == R.id.play)
		{
			// Hands our playlist to the service first, so the play intent's TRACK_INDEX refers to
			// this list. Without a playlist the index falls back to 0.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// retryCount is reset before every user-started play, pause, stop or reset.
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service holds our playlist, the service moves to the previous track.
			// Otherwise only our cursor moves and the list is redrawn so the highlight follows,
			// without starting playback.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Neither the service nor the list scroll position is touched here.
				playlist.previous();

				// Refresh since current track changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// recyclerView is set in onCreate. The adapter can still be null before the first
				// playlist arrives.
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
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				// Refresh since current track changed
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
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, with any other mode treated like SHUFFLE and
			// turned off. setShuffleMode persists the choice and shows the toast.
			Playlist.ShuffleMode newShuffleMode = getShuffleMode();
			if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new state. For
			// example, one tap while OFF gives ONE_TRACK and "repeating current song".
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item ID is the playlist index set in onCreateItemContextMenu. -1 marks entries that were
	 * not built there, and these go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every handled group returns true at the end, even when a disabled flag makes it break
		// out early.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		case 1: // Set ringtone
		{
			if (!ringtoneEnabled)
			{
				break;
			}
			// Ringtone, notification and alarm all use two gates. First WRITE_SETTINGS is checked,
			// through the system settings screen if needed, then storage permission through
			// applyWithStoragePermission, and only then setAsSound runs. The group number doubles
			// as the permission request code.
			if (canWriteSettings())
			{
				applyWithStoragePermission(1, trackIndex);
			}
			else
			{
				requestSettingsPermission(1, trackIndex);
			}
			break;
		}
		case 2: // Set notification sound
		{
			if (!notificationEnabled)
			{
				break;
			}
			if (canWriteSettings())
			{
				applyWithStoragePermission(2, trackIndex);
			}
			else
			{
				requestSettingsPermission(2, trackIndex);
			}
			break;
		}
		case 3: // Set alarm sound
		{
			if (!alarmEnabled)
			{
				break;
			}
			if (canWriteSettings())
			{
				applyWithStoragePermission(3, trackIndex);
			}
			else
			{
				requestSettingsPermission(3, trackIndex);
			}
			break;
		}
		case 4: // Share
		{
			if (!shareEnabled) {
				break;
			}

			// intent stays null when the playlist or the item is missing, in which case only a
			// toast appears.
			Intent intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String shareText = describeTrack(audioItem);
					// describeTrack already wraps its text in listening_to. This fallback uses the
					// same string with the app name instead.
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, StringResolver.resolve(this, appNameId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			if (intent != null)
			{
				startActivity(intent);
			}

			break;
		}
		case 6: // Show track Info
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Only the item is stored here. onPrepareDialog for dialog 3 picks it up and
					// starts the matching lookup task.
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}
		case 11: // Download and play
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets a fresh request code. getService with flags 0
					// returns an existing PendingIntent whose code and intent match, and extras
					// are not part of that match, so reusing codes could fire an earlier track's
					// play intent.
					final int requestCode = RequestCodes.next();

					// The play intent records this playlist's id and the manager's action prefix
					// alongside the track index.
					Playlist ePlaylist = this.playlist;
					String trackTitle = audioItem.title;

					Intent playIntent = new Intent("com.bravenix.degung.terbaik.terlengkap.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
					if (ePlaylist != null)
					{
						playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_ID", ePlaylist.id);
					}
					playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio449894_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
					{
						playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TITLE", trackTitle);
					}
					// The load intent for the saved JSON playlist travels as a second
					// PendingIntent with its own code.
					Intent loadIntent = Audio449894_PlaylistManager.createLoadIntent(this, "Audio449894_playlist.json");
					playIntent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					// This PendingIntent goes with the download request as the action tied to the
					// finished download.
					final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// When no PendingIntent comes back, the user sees that the audio service could
					// not be started.
					if (pendingIntent != null)
					{
						// When bound, the cache service takes the request directly. Otherwise a
						// DOWNLOAD intent with AUTOPLAY true and this PendingIntent starts the
						// cache service.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", true);
							intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 12: // Queue download
		{
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				// Only downloadable items that are not live streams can be queued. Other rows do
				// nothing.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Unbound, the request goes as a DOWNLOAD intent with AUTOPLAY false; bound,
					// it goes straight into the cache service's queue.
					if (audioCacheService == null)
					{
						Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						audioCacheService.queueDownload(audioItem.uri);
					}
				}
			}
			break;
		}
		case 13: // Cancel download
		{
			// Cancelling needs a bound cache service, so without one nothing happens.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		// Both playback groups, 14 and 15, start the pressed row.
		case 14:
		case 15: // Play
		{
			playTrack(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case 16: // Pause
		{
			// Acts only when the pressed row is the current track of the playlist the service
			// holds; pausing another row does nothing.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.retryCount = 0;
				// Turning off auto start keeps the service from resuming on its own after this
				// user action.
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case 17: // Stop
		{
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case 18: // Reset
		{
			// The current track is rewound to 0 and its download progress is cleared. For any
			// other row only the download progress is cleared, and only when the cache service is
			// bound.
			if (audioService != null && playlist != null)
			{
				boolean reset = false;
				// Same test as pause and stop: the same logical playlist and the current index.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
					}
					reset = true;
				}
				else if (audioCacheService != null)
				{
					// Reset download progress
					audioCacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
					reset = true;
				}

				// The list is redrawn only when something was reset, so rows show the cleared
				// progress.
				if (reset)
				{
					// Refresh
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19: // Delete cached file
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Unbound, a DELETE intent starts the cache service; bound, the item is
					// deleted directly.
					if (audioCacheService == null)
					{
						Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
					{
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item); // Unexpected group ID
		}

		return true;
	}

	/**
	 * onCreate inflates the controls, wires listeners, and restores saved fields. It then either
	 * builds the playlist now or asks the manager to load it, and applies theme colors; service
	 * binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers every receiver with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio449894_activity_title);

		// Initialize audio controls view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub can be missing from the layout. In that case the controls below are simply not
		// found and stay null.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the ID from its own layout instead of giving it
			// a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				// Hide
				stub.setVisibility(View.GONE);
			}
		}

		// A button found earlier is kept, so repeated lookups are skipped.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// Initialize click listener
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			// Initialize click listener
			pauseButton.setOnClickListener(this);
		}

		// Initialize click listener
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Get a reference to the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The rows do not change the RecyclerView's own size, which lets it skip layout passes
		// when the data changes.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled once, and kept for the share fallback text.
		if (appNameId == -1)
		{
			// Populate if needed
			appNameId = StringResolver.getDefault(this);
		}

		// Also becomes true when a lookup was in progress at save time, since a restored
		// trackInfoItem counts as info showing.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup resumes when the restored dialog 3 is prepared again.
			if (trackInfoItem != null)
			{
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title, such as an error message, before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// These three flags only come from saved state. On a fresh start they are computed
			// below.
			progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		{
			Intent intent = getIntent();
			// Only a fresh start reads the extras, so rotation does not replay the requested
			// track.
			if (intent != null && savedInstanceState == null)
			{
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
		}

		// Always cleared here, so in the shown code only autoPlayTrack can request a first play.
		autoPlayFirst = false;

		// While the manager is loading or expanding, no new request is sent. The running one
		// reports back through the playlist manager receiver registered in onStart.
		if (!Audio449894_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Decided from the track type and file arrays together.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio449894_track_types, R.array.Audio449894_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The playlist manager checks the saved playlist's age
				final long maxAgeMillisecs = (!showingTrackInfo && !wasShowingTrackInfo)
						? 86400000L : 0L;
				// The age limit is 0 when track info was or is showing, otherwise 86400000 ms,
				// which is one day. For example, reopening after rotation with the info dialog
				// open passes 0.
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// Playlists that cannot expand are built from the resource arrays right away, and
				// the list is filled in the same call.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio449894/playlist_875867_671315_449894";
				// The path string matches the one in expandPlaylist.
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio449894_track_files,
						R.array.Audio449894_track_titles,
						R.array.Audio449894_track_descriptions,
						R.array.Audio449894_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = this.getClass().getName();   // For serializing with Json

				// Save new playlist to local field
				playlist = trackBuilder.build();

				// Runs with the service usually not yet bound, so auto-play is left to
				// onServiceConnected.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On rotation these flags came from saved state, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio449894_track_types, R.array.Audio449894_track_files);
			}

			// Re-shows refresh progress for an expansion that outlived the previous instance.
			if (Audio449894_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys control our streaming volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Prepare ad layout
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize last rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The window manager's default display can be null, and then displayRotation stays -1.
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 shows progress while info is fetched. Both are
		// managed dialogs, created once here and refreshed by onPrepareDialog on each show.
		switch (id) {
		case 2:
		{
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag on both OK and cancel stops the dialog from
							// reopening after rotation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			return dialog;
		}
		case 3: // Getting Track Info
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling interrupts the task. removeDialog discards the managed dialog, so
					// the next showDialog(3) builds a new one and its prepare step starts a fresh
					// lookup.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled)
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

		// The refresh item exists only when the playlist can expand. Deferred progress from
		// showRefreshProgress starts here once the item is known.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressOnReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels a pending info lookup so it cannot reach a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Unbinding already happened in onStop; this only drops the reference.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays false for the shuffle items and unknown IDs, so the superclass also handles them.
		boolean wasHandled = false;

		// Handle item selection
		switch (item.getItemId())
		{
		// This item shows only a "no current track" toast.
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			wasHandled = true;
			break;
		}
		case R.id.refresh:
		{
			// (Re)expand playlist
			saveListPosition();
			// The list position is saved first so restoreListPosition can return to it after the
			// refreshed playlist arrives.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			wasHandled = true;
			break;
		}
		case R.id.repeat_mode_all:
		{
			// The repeat items act only when a playlist exists, and are left to the superclass
			// otherwise.
			if (playlist != null)
			{
				final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeatMode, null);
				wasHandled = true;
			}
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeatMode, null);
				wasHandled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeatMode, null);
				wasHandled = true;
			}
			break;
		}
		case R.id.share:
		{
			// Share
			String shareText = "";
			// Prefers what the service is actually playing. For example, now-playing text "X" on a
			// URL item with uri "u" gives listening_to("X") followed by " u". The no_track
			// placeholder is never shared as a title.
			if (audioService != null && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				// Only URL items add their address; local files and assets add nothing.
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUrl())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// When the service is not prepared, our own current item is described instead.
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, StringResolver.resolve(this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			wasHandled = true;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(newShuffleMode, null);
			wasHandled = false; // Also handle normally (i.e. check radio menu item)
			break;
		}
		case R.id.shuffle_mode_on:
		{
			final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(newShuffleMode, null);
			wasHandled = false; // Also handle normally (i.e. check radio menu item)
			break;
		}
		// Stops through the service when bound; the item counts as handled either way.
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			wasHandled = true;
			break;
		}
		default:
			wasHandled = false;
			break;
		}

		// The superclass runs only when nothing here claimed the item.
		return wasHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause so the list reopens at the same row.
		saveListPosition();

		// Clears the flag set by onRetainCustomNonConfigurationInstance.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing of a managed dialog, including after rotation. Dialog 2 is
		// filled from the trackInfo fields; dialog 3 starts the lookup for trackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {

		case 2: // Show track info
		{
			// Skips filling when the dialog is being restored after the user already closed it, or
			// when no view was inflated yet.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				// An empty or missing title shows the track_has_no_title string.
				titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title));
			}
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// The same rule holds for artist, album, year, stream data and description: a
			// non-empty value shows heading, rule and text, and an empty one hides all three.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.VISIBLE);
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
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.VISIBLE);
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
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.VISIBLE);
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
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeadingView != null)
				{
					shoutcastHeadingView.setVisibility(View.VISIBLE);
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
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The saved scroll position is applied only when a description is shown,
					// because that section is what makes the panel scroll.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Restore scroll position once the view is laid out
						scrollView.post(new Runnable() {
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
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}

			break;
		}
		case 3: // Getting Track Info
		{
			// Copied to a local before use, since the cancel listener and showTrackInfo reset the
			// field.
			final AudioItem audioItem = trackInfoItem;
			// No item means nothing to look up, for example a restored progress dialog whose
			// lookup already ended. Its removal is posted instead of being done inside this
			// callback.
			if (audioItem == null) {
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
				return;
			}

			// Live streams query stream metadata from their URL; other items read tags from an
			// asset or a file.
			if (audioItem.type.isLiveStream())
			{
				// A live stream whose URL equals lastBadUrl is not fetched again. An empty
				// metadata result is shown instead.
				if (isDifferentFromLastBad(audioItem.uri))
				{
					// Stream metadata task
					trackInfoItem = audioItem;
					// The listener is given this activity and the item, and it handles the task's
					// result.
					final MetadataFetchTask.ResultListener callback = new Audio449894_MetadataResultListener(this, audioItem);

					MetadataFetchTask task = new MetadataFetchTask(callback);
					trackInfoTask = task;
					// The URL is passed as the task's only parameter; the dialog stays up until
					// the listener acts.
					task.execute(new String[]{audioItem.uri});
					// Wait for callback to handle result
					return;
				}

				// Display empty result
				showTrackInfo(audioItem, StreamMetadata.empty());
				// A URL equal to lastBadUrl, or a null URL, gets the empty result without a fetch.
				return;
			}

			trackInfoItem = audioItem;

			// The same callback type serves both the asset and the file task.
			final InfoCallback callback = new Audio449894_TrackInfoCallback(this, audioItem);

			if (audioItem.isAsset())
			{
				// Get info from asset file descriptor
				AssetInfoTask task = new AssetInfoTask(callback);
				// Set before opening the descriptor, so the catch block can clear it.
				trackInfoTask = task;
				try
				{
					String fileName = audioItem.uri;
					// Asset paths are relative to the asset root. Folder "f" and uri "a.mp3" give
					// "f/a.mp3"; an empty or null folder leaves the uri unchanged.
					String folderName = this.playlist.folder;
					if (folderName != null && !"".equals(folderName))
					{
						fileName = folderName + "/" + fileName;    // Must contain path from asset root
					}
					// openFd throws IOException when the asset is missing or cannot be opened as a
					// descriptor, for example a compressed asset.
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
					// Wait for callback to handle result
				}
				catch (IOException e)
				{
					// The lookup is abandoned: the progress dialog is removed and a toast says
					// that no info could be had.
					e.printStackTrace();
					// Both fields are cleared so a later state save does not restart this failed
					// lookup.
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null)
					{
						handler.post(new Audio449894_TrackInfoErrorToast(this));
					}
				}
				return;
			}

			// Get from file
			FileMetadataTask task = new FileMetadataTask(callback);
			// Plain files pass their uri to the file metadata task.
			trackInfoTask = task;
			task.execute(new String[]{audioItem.uri});
			// Wait for callback to handle result
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem sub;
		SubMenu subMenu;

		// Checks the radio item that matches the current shuffle mode each time the menu is shown.
		sub = menu.findItem(R.id.shuffle_mode);
		if (sub != null)
		{
			subMenu = sub.getSubMenu();
			if (subMenu != null)
			{
				// Check item for current shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Only SEQUENTIAL maps to off; every other shuffle mode checks on.
				int menuResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(menuResId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		sub = menu.findItem(R.id.repeat_mode);
		if (sub != null)
		{
			subMenu = sub.getSubMenu();
			if (subMenu != null)
			{
				// Check item for current repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat defaults to the off item; ONE_TRACK and ALL_TRACKS pick their own items.
				int menuResId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					menuResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuResId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeItem = subMenu.findItem(menuResId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Codes 1, 2 and 3 are the ones applyWithStoragePermission requests with. A grant runs
		// setAsSound for pendingTrackIndex with the matching RingtoneManager type; a denial or an
		// empty result array does nothing.
		switch (requestCode)
		{
		case 1:
		{
			// If request is granted, perform action
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
		{
			// If request is granted, perform action
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3:
		{
			// If request is granted, perform action
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared after every result, including codes passed to the
		// superclass.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists check the manager's status here. For EXPANDED the playlist is
		// expanded again; for SAVED it is reloaded with a one-day age limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			// Other statuses lead to no request.
			PlaylistStatus status = Audio449894_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only while a lookup is pending. Its presence on restore reopens the info flow.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// The keys written here must match the ones onCreate reads.
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the info dialog shows.
		// Otherwise the last stored trackInfoScrollY is not saved again.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// Lets a new instance finish refresh progress that was deferred because the menu was not
		// ready yet.
		outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service
		initAudioService();

		// Set before the bind call, like bindRequested, so onStop's unbind check also covers a
		// bind still in progress.
		cacheBindRequested = true;
		bindService(new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START", null, this, AudioCacheService.class),
				audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered at most once per start, guarded by null. onStop unregisters
		// and nulls all four, so the two must stay paired.
		if (audioServiceReceiver == null)
		{
			// These five playback actions are handled by AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR");
			// The same default category is added to every filter here.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Receivers
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			// The cache receiver listens for a single action, STATUS_CHANGE.
			IntentFilter intentFilter = new IntentFilter("com.bravenix.degung.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Refresh display in case state changed while we were away from it
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding, so two writes of the same file
		// cannot overlap.
		if (playlistExpandable && !Audio449894_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling stops the loop at its next isCancelled check, and onPostExecute then skips
		// the redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never arrived.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Same pattern for the cache service. The cached audioCacheService reference is kept.
		if (cacheBound || cacheBindRequested)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Both views are looked up again on next use. refreshPlaybackUi finds the seek bar itself,
		// and setTrackTitle finds the title view.
		trackTitleView = null;
		seekBar = null;

		// Collapses the action view and clears progressOnReady.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int i, int i2)
	{
		// A first argument of -1 leaves the toolbar color and the controls' background unchanged.
		if (i != -1)
		{
			toolbarColor = i;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// The second argument goes to applyThemeColors, where -1 means "derive from the toolbar
		// theme".
		applyThemeColors(i2);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Async tasks
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache service connection before execute. The task reads the activity's fields
		 * from its background thread.
		 */
		Audio449894 activity;

		@Override
		protected final Object doInBackground(Object[] objectArray)
		{
			// Becomes the task result: true when any cache entry changed, so the list needs a
			// redraw.
			boolean syncedCacheWithPlaylist = false;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			// Nothing is synced without both a playlist and a bound cache service; the result is
			// then false.
			if (playlist != null && audioCacheService != null)
			{
				// allowCache decides whether a downloaded file may stay locked; allowAutoDownload
				// decides whether queued items start.
				final boolean allowCache = NetworkUtils.isStorageAvailable();
				final boolean allowAutoDownload = NetworkUtils.isDownloadAllowed();
				int size;

				// With a bound playback service the pass also mirrors its state onto the current
				// item's entry; without one it only locks and unlocks.
				if (audioService != null)
				{
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Uses AudioItem.empty() when this playlist is not the service's, so the
					// current-item checks below compare against that item.
					final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					size = playlist.size();
					boolean changed = false;
					// The loop checks isCancelled before every item, so onStop can end it early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							final String url = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentItem);

							// Only entries the cache reports as downloaded are locked, unlocked,
							// queued or stopped.
							if (audioCacheService.isDownloaded(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A locked entry is unlocked when caching is not allowed, it has
								// no file path, or its file is gone. An unlocked DOWNLOADED entry
								// is locked when its file exists and reset to NONE otherwise. For
								// example, a DOWNLOADED entry whose file was deleted becomes NONE.
								if (cacheItem.locked)
								{
									// Unlock if appropriate
									boolean downloaded = allowCache && audioCacheService != null && cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0 &&
											(new File(audioCacheService.getCacheFilePath(cacheItem.filePath))).exists();
									if (!downloaded)
									{
										audioCacheService.setLocked(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Lock if appropriate
									boolean downloaded = allowCache && audioCacheService != null && cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0 &&
											(new File(audioCacheService.getCacheFilePath(cacheItem.filePath))).exists();
									if (downloaded)
									{
										audioCacheService.setLocked(url, true);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// A QUEUED entry starts downloading only when downloads are
								// allowed and the item can be downloaded and is not a live stream.
								if (allowAutoDownload && cacheItem.state == CacheItem.CacheState.QUEUED)
								{
									// Download if appropriate
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
								{
									// Prevent item remaining in playing/streaming state
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										// A PLAYING or STREAMING entry that is no longer the
										// service's current item is moved to STOPPED, so stale
										// rows stop showing as active.
										audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left as it is otherwise.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

					// A playlist with nothing to change yields false and skips the redraw.
					syncedCacheWithPlaylist = changed;
				}
				else
				{
					// Unlock items no longer allowed or available
					size = playlist.size();
					// Same lock and unlock rules as above, without the playback-state steps.
					boolean changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							final String url = track.uri;
							if (audioCacheService.isDownloaded(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.locked)
								{
									boolean downloaded = allowCache && audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											(new File(audioCacheService.getCacheFilePath(cacheItem.filePath))).exists();
									if (!downloaded)
									{
										audioCacheService.setLocked(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Lock if appropriate
									boolean downloaded = allowCache && audioCacheService != null &&
												cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
												(new File(audioCacheService.getCacheFilePath(cacheItem.filePath))).exists();
									if (downloaded)
									{
										audioCacheService.setLocked(url, true);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
					syncedCacheWithPlaylist = changed;
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			// Returned boxed as a Boolean; onPostExecute unboxes it.
			return syncedCacheWithPlaylist;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			// The unboxing always receives a value, because doInBackground returns a boolean.
			Boolean syncedCacheWithPlaylist = (Boolean) o;

			// A cancelled task leaves the list untouched.
			if (!isCancelled())
			{
				if (syncedCacheWithPlaylist)
				{
					if (activity.recyclerView != null)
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
	}

	// Service classes
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the cache STATUS_CHANGE action.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles state, position, now-playing text and error broadcasts from the playback
			// service.
			String action = intent.getAction();

			// Broadcasts are dropped unless the service holds our logical playlist, so playback of
			// another playlist does not touch this screen.
			if (!Audio449894.this.isCurrentPlaylistPlaying())
			{
				return;
			}

			// Service state changed
			if ("com.bravenix.degung.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.STATE");
				intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.PLAYER_TYPE", 0);

				// Handle new playback state
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				// Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
				// name.
				switch (playbackState)
				{
				case Preparing:
				{
					// Update UI
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// updatePlayPauseButtons(true) shows the pause button while preparing.
					updatePlayPauseButtons(true);
					stopTitleBlink();

					if (seekBar != null)
					{
						// The bar and the label restart at zero for the new track.
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}

				case Stopped:
				{
					// Rewinds the bar and label; the stop blanks the title unless it already shows
					// no_track.
					resetSeekBarUi();

					// Update UI
					updatePlayPauseButtons(false);
					stopTitleBlink();

					// A title still showing no_track is left alone; any other title is blanked.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;
				}

				case Playing:
				{
					// Update UI
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();

					break;
				}

				case Paused:
				{
					// Update UI
					updatePlayPauseButtons(false);

					// The elapsed time flashes while paused. The other playback states stop the
					// blink.
					if (blinker != null)
					{
						blinker.start();
					}
					break;
				}

				default:
					break;
				}

				// Notify data set changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn after any state broadcast, so row indicators follow
				// playback.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			// Display just the current playback position
			else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update seek bar UI
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0.
					int seekPosition = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}

			else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackText = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While the service is stopped, a new
				// non-empty text blanks the title instead, unless it already reads no_track.
				if (trackText == null || trackText.length() == 0)
				{
					trackText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							trackText = "";
						}
					}
				}
				setTrackTitle(trackText);
			}

			else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.bravenix.degung.terbaik.terlengkap.broadcast.ERROR".equals(action))
			{
				// Only non-null messages replace the title.
				String errorMessage = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's load, expand, save and error broadcasts.
			String action = intent.getAction();

			if ("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// autoStart is true when the service is bound and either has no playlist or holds
				// the same logical playlist as ours. It is false when unbound or when the service
				// plays a different playlist.
				final boolean autoStart = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Get shuffle and repeat modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the field is replaced, so the loaded playlist takes the user's
				// current modes instead of the ones stored in the file.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager leaves its result in the static slot; a null slot means the
				// broadcast is ignored.
				Playlist thePlaylist = Audio449894_PlaylistManager.getLoadedPlaylist();
				if (thePlaylist != null)
				{
					// Save loaded playlist to local field for use in this activity
					playlist = thePlaylist;

					// Preserve repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries over the service's current track and player state when the service
					// holds another instance of the same playlist.
					syncPlaylistWithAudioService(playlist);

					refreshPlaylistAdapter();

					// Handle shuffle mode
					updateShuffleIndicator(getShuffleMode());

					// Handle repeat mode
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded playlist back, now carrying the current modes and index.
					savePlaylist();

					// Reached only with a bound service, since autoStart is false otherwise.
					if (autoStart)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					// If audio player is paused and current playlist, blink
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist was loaded, the tracks are expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handling as PLAYLIST_LOADED, except that nothing is saved here, because the
				// expand request already asked the manager to save. The refresh progress is hidden
				// even when the slot is empty.
				final boolean autoStart = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Get shuffle and repeat modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist thePlaylist = Audio449894_PlaylistManager.getLoadedPlaylist();
				if (thePlaylist != null)
				{
					// Save loaded playlist to local field for use in this activity
					playlist = thePlaylist;

					// Preserve repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithAudioService(playlist);

					refreshPlaylistAdapter();

					// Handle shuffle mode
					updateShuffleIndicator(getShuffleMode());

					// Handle repeat mode
					updateRepeatIndicator(getRepeatMode());

					// Hands the expanded playlist to the service without starting playback.
					if (autoStart)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Ends the progress shown by expandPlaylist.
				hideRefreshProgress();
			}
			else if ("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.bravenix.degung.terbaik.terlengkap.Audio449894.PlaylistManager.broadcast.ERROR".equals(action)) {

				// A missing STATUS extra is ignored. Otherwise Enum.valueOf throws for a name that
				// is not a PlaylistStatus.
				String s = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// Only ERROR_EXPANDING needs handling, since it ends the refresh progress.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(s);
					switch (errorStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for the ringtone-set and error actions.
			String action = intent.getAction();
			if (!"com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Builds "Title (album, artist, year) url", leaving out empty parts. For example, title "A",
	 * artist "B" and url "u" give "A (B) u". An empty title leaves just the URL. The result is
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(final AudioItem audioItem)
	{
		String trackText = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				// An empty string counts the same as a missing field.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details are joined in album, artist, year order with ", ". For example, album
				// "L" and year "Y" without an artist give "T (L, Y)".
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)
						{
							details += ", " + artist;
						}
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}

				// URL items add their address after a space. A local file or asset shows only the
				// decorated title.
				if (audioItem.isUrl())
				{
					// The title is never empty on this path, so a space always separates title and
					// address.
					trackText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				}
				else
				{
					trackText = title;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				// Without a title, the uri alone is described, and null or empty gives "".
				trackText = audioItem.uri;
			}
		}

		// Wrapped in listening_to even when trackText is empty.
		return getString(R.string.listening_to, trackText);
	}

	private void applyWithStoragePermission(final int requestCode, final int trackIndex)
	{
		// Recorded before any dialog or request, because the permission result only carries the
		// request code and the index must be read back from this field.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Storage permission is checked only after write-settings is known to be granted, so both
		// gates stand before setAsSound.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, a dialog explains first, and the
			// request is made only from its positive button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the field rather than the parameter, so the request
									// code is whatever is pending when the user taps.
									ActivityCompat.requestPermissions(Audio449894.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The grant result arrives in onRequestPermissionsResult under the same code.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Already granted: the action runs right away, and the pending pair is cleared afterwards.
		switch (requestCode)
		{
		case 1:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@SuppressLint("NewApi")
	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime check for writing settings, so the answer is true.
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/*
	 * Shows a dialog to request permission; the click listener handles
	 * both buttons.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener clickListener,
									  final DialogInterface.OnCancelListener cancelListener
	)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestSettingsPermission(final int requestCode, final int trackIndex) {

		// Stored so onActivityResult can resume the action after the system screen returns.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the write-settings screen for this app's package. Request code
							// 50 matches the check in onActivityResult.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bravenix.degung.terbaik.terlengkap"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			// The Toast is created once, with empty text, and later calls only change its text.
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

	private void applyThemeColors(int themeColor)
	{
		// Get drawable colors
		if (themeColor == -1)
		{
			// A zero resource ID means the theme has no toolbar_theme attribute. activeColor then
			// keeps its previous value.
			final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = themeColor;
			}
		}
		else
		{
			activeColor = themeColor;
		}

		// The inactive color falls back to the active one when no toolbar theme is found.
		inactiveColor = activeColor;

		final int inactiveColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (inactiveColorId != 0)
		{
			// The inactive shade is derived from the active color inside the toolbar theme's
			// context.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveColorId), activeColor);
		}

		// Set drawable colors to theme color
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// The play, pause, previous and next icons and the title and time labels take the active
		// color. The shuffle and repeat indicators take the inactive one until their update
		// methods tint them again.
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	private void setAsSound(int trackIndex, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid index with an
		// item, not a live stream, then a phone for ringtones. Each failure shows its own toast,
		// and only a full pass starts SetRingtoneService.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				// Out-of-range indexes are treated the same as a missing item.
				AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// On devices without a phone type, only the ringtone case is refused;
						// notification and alarm sounds still go through.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							// No phone service
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// The service receives the item, the playlist folder needed to locate
							// assets, and the RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.bravenix.degung.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time)
	{
		// Looked up once and then reused.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void playTrack(int trackIndex)
	{
		// The cursor moves first, so the list highlight changes even when playback cannot start.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// Get selected item
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so a playlist without an adapter yet cannot play.
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		// Without a bound service, only the cursor changes.
		if (audioItem == null || audioService == null) {
			return;
		}

		// Play service on selected track
		audioService.setPlaylist(playlist);
		// Auto start is turned off so the service only plays because of this explicit intent.
		audioService.retryCount = 0;
		audioService.setAutoStart(false);
		// The play intent carries the index; the service already holds our playlist from
		// setPlaylist.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Forces setTrackTitle to look the title view up again.
		trackTitleView = null;

		// Reached only with audioService still set. This happens after onStop or a dropped
		// connection has cleared serviceBound, so the play intent itself is used to bind again.
		// The UI then refreshes in onServiceConnected.
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		// With a live binding, the seek bar and title update at once.
		refreshPlaybackUi();
	}

	private void setCurrentTimeText(String time)
	{
		// Looked up lazily; the Blinker also uses this field.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private static String getEventName()
	{
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(final int type)
	{
		// Starts at the ringtone label, and the switch replaces it for each known type.
		int resourceId = R.string.ringtone;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE: // 1
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION: // 2
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM: // 4
			resourceId = R.string.alarm_sound;
			break;
		default:
			// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resourceId);
	}

	private void setTrackTitle(String trackText)
	{
		// Stored before the view is looked up, so the status text survives rotation even when the
		// view is missing.
		statusText = trackText;

		// The view is cached in a field, and onStop and playTrack clear it.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackText);
		}
	}

	private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata)
	{
		String shoutcast;
		// Compared by identity with StreamMetadata.empty(), so only that exact empty instance
		// takes the plain branch.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			// Uses the platform line separator between the item title and the stream title, and
			// between the stream fields.
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty stream title is added under the item title after a blank line. For
			// example, "Radio" and "Song" give "Radio", an empty line, then "Song".
			trackInfoTitle = metadata.getTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + metadata.getTitle() : audioItem.title;
			// Five lines: online when status is non-zero, otherwise offline; current and unique
			// listeners; peak listeners; maximum listeners; then bitrate.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			// Without metadata only the item title and description are shown.
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream lookups never fill artist, album or year, so those rows are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
	{
		// The lookup state is cleared at once, before the posted work runs, so a state save in
		// between does not restart it.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// The dialog swap is posted through the handler, so it runs on the thread that created
			// the activity.
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					// Fills the fields before showDialog(2), since onPrepareDialog reads them.
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Ends the lookup, so a state save no longer restarts it.
	 */
	void clearTrackInfo()
	{
		// Clears the fields that onSaveInstanceState saves and onCreate restores as a pending
		// lookup.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A new info dialog opens scrolled to the top.
	 */
	void refreshTrackInfoViews()
	{
		// A new info dialog opens at the top, instead of at the previous track's saved position.
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do: onPrepareDialog fills the info dialog when it is shown.
	 */
	void prepareTrackInfoDialog()
	{
	}

	private void syncPlaylistWithAudioService(Playlist newPlaylist)
	{
		// Callers assign the playlist field to newPlaylist before calling. The instance test below
		// therefore compares the service's playlist with the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist just receives the new one.
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// If the service already holds this very instance, there is nothing to carry over.
				if (!servicePlaylist.isSameInstance(playlist))
				{
					// A service playing a different logical playlist is left untouched, and the
					// method returns before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's own index is reused when it still points at the item the
					// service is playing.
					int index = servicePlaylist.getCurrentIndex();
					// Otherwise the playing item is looked up in the new playlist, first as an
					// item and then by uri. For example, a track that moved from row 3 to row 5
					// after re-expansion is found at 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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
					// An index of -1 or one out of range leaves the new playlist's cursor where it
					// was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so saveListPosition records it.
				newPlaylist.playerState = audioService.getState();
			}
			// Both the same-instance case and the carried-over case end with the service holding
			// the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Update playlist and service
		if (playlist != null)
		{
			// Turning shuffle on reshuffles our playlist right away, while turning it off only
			// changes the mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service's copy is updated separately, since it may be a different instance.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// It is shuffled again only when its order differs from ours. When both fields point
			// at one instance, the shuffle above already made the orders equal, so it is not
			// shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		// Update drawable
		updateShuffleIndicator(shuffleMode);

		// Save mode
		SharedPreferences preferences = getAudioPreferences();
		// Stored under "PLAYLIST_MODE", which loadShuffleMode reads back.
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode right after already sees the new
				// value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Update player
		if (audioService != null)
		{
			// The service is updated before the playlist, and both take the same mode.
			audioService.setRepeatMode(repeatMode);
		}
		// Update playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update drawable
		updateRepeatIndicator(repeatMode);

		// Save mode
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored under "REPEAT_MODE", which loadRepeatMode reads back.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// The indicator is looked up on every call and may be missing from the layout.
		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int colorFilter;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = inactiveColor;
				break;
			// SHUFFLE keeps whatever icon is set and only switches to the active tint.
			case SHUFFLE:
				colorFilter = activeColor;
				break;
			// Any other mode shows the plain icon with the inactive tint.
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
		// active color, and ALL_TRACKS the repeat icon in the active color.
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			int colorFilter;
			// Modes outside the three known ones fall back to the plain repeat icon with the
			// inactive tint.
			switch (repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				colorFilter = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The adapter is created once, and later calls only swap in the playlist. A requested track
	 * plays when the service is stopped, or when it is paused on another playlist. autoPlayTrack
	 * is cleared either way.
	 */
	private void refreshPlaylistAdapter()
	{
		// Called before onCreate has found the RecyclerView, it does nothing.
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter receives this activity as context, item-click listener and context-menu
		// listener.
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio449894);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			// An adapter that already exists only swaps in the current playlist.
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Restore list position
		restoreListPosition();

		// Play specified or first track if nothing playing
		if (playlist != null && audioService != null)
		{
			// Needs both the playlist and a bound service; otherwise the request waits for
			// onServiceConnected.
			if (autoPlayTrack >= 0)
			{
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A stopped service plays the track. A service paused on another playlist plays it
				// too, and one playing or paused on our playlist keeps going untouched.
				if (!audioService.isStopped()) {
					if (audioService.isPaused() && !isCurrentPlaylist) {
						playTrack(autoPlayTrack);
					}
				}
				else
				{
					playTrack(autoPlayTrack);
				}
				// Clear
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				// Same rule as above, applied to the first row.
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (!audioService.isStopped()) {
					if (audioService.isPaused() && !isCurrentPlaylist) {
						playTrack(0);
					}
				}
				else
				{
					playTrack(0);
				}
			}

			// Clear
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Shared by every activity that opens the same preferences name, so the modes persist
		// across screens.
		return getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// loadRepeatMode falls back to OFF when nothing is stored. The playlist and service
		// fallbacks apply only when the preferences object is null.
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		// null comes only from a missing preferences object.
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

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: the stored value first, then the playlist, then the
		// service, then SEQUENTIAL.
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
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			// With nothing stored, the OFF name is returned.
			String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws if the stored string is not a RepeatMode name.
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			// With nothing stored, SEQUENTIAL is used; an unknown stored name makes valueOf throw.
			String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return shuffleMode;
	}

	private void restoreListPosition()
	{
		int listIndex = 0;

		// getPreferences gives storage private to this activity, separate from
		// getAudioPreferences.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Defaults to row 0 when nothing was saved.
			listIndex = preferences.getInt("listIndex", 0);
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
			// Get first completely visible item
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and it is saved as
			// row 0.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			// Uses the same activity-private preferences that restoreListPosition reads.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The player state name and current index are stored with the list
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds our logical playlist, whatever its playback state,
		// including paused or stopped.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDifferentFromLastBad(final String url)
	{
		// A null URL counts as not different, so no fetch is started for it. For example, with
		// lastBadUrl null, any non-null URL counts as different.
		return url != null && !url.equals(lastBadUrl);
	}

	private boolean hasTelephony()
	{
		// Ringtones are offered only when the phone type is not NONE.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			// No phone service, so a ringtone can't be set
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		// With no TelephonyManager available, the device is assumed to have a phone.
		return true;
	}

	private static boolean isExternalStorageMounted() {
		// Is external storage mounted?
		String state = Environment.getExternalStorageState();
		// Any state other than mounted, including read-only, counts as not available.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private void showRefreshProgress()
	{
		// Expands the refresh action view now if possible; otherwise progressOnReady defers it to
		// onCreateOptionsMenu.
		boolean wait = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			wait = false;
		}
		// Becomes true only when the menu item is not yet known.
		progressOnReady = wait;
	}

	private void hideRefreshProgress()
	{
		// Collapses the refresh action view when the item exists.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag stops a later menu build from restarting the progress.
		progressOnReady = false;
	}

	private void refreshPlaybackUi()
	{
		// Re-found on every call, since onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The active branch runs only when the service holds our playlist; otherwise
			// everything is reset to its idle look.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				// An unprepared service leaves only the bar at 0, without changing the labels.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when there is no title view yet, no
					// status, or the no_track placeholder. An error message or stream text shown
					// earlier is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// -1 means the position is unknown and shows as 0:00.
					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 shows 0:00 as the total.
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Update progress in case playback in progress
					if (audioService.isPlaying())
					{
						// Starts the once-per-second progress loop; the loop ends by itself when
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// Unprepared: the bar stays enabled but shows no progress.
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; progress set by the code is ignored. The label
						// follows the drag even when seeking is not possible.
						if (fromUser && audioService != null)
						{
							// Checked again at drag time, since the service may have switched to
							// another playlist.
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				// Set play/pause
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Not playing or different playlist
				seekBar.setEnabled(false);
				// The idle state shows 0:00 for both times and no_track as the title.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();
				// The list is redrawn so no row keeps a playing indicator.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBarUi()
	{
		// Update seek bar UI
		if (seekBar == null)
		{
			// Looked up only when the field is empty.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		// The elapsed-time label is reset even when there is no seek bar.
		setCurrentTimeText("0:00");
	}

	private void stopTitleBlink()
	{
		// Only possible once the time label has been looked up.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			// Forced visible because the blinker may stop during a hidden phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only for our own playlist. For example, when the service plays another
		// playlist, this screen shows play.
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Service connections
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service, and its get() may give null. Later
			// steps check audioService before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// Set before refreshPlaybackUi, which reads the service through
			// isCurrentPlaylistPlaying.
			serviceBound = true;

			// Refresh last track label and seek bar
			refreshPlaybackUi();

			// Restores the pause blink when reconnecting to a service paused on our playlist.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Reconciles playlists only when both sides exist.
			if (playlist != null && audioService != null)
			{
				// Transfer our playlist to service if it is a new playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it. If that playlist matches ours
				// logically, we adopt the service's instance so both share one cursor and state.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// A non-empty service playlist of a different list is left alone, and ours is
					// not handed over.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Put service playlist in our playlist field
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Set our playlist and don't auto-start
					audioService.setPlaylist(playlist);
					// An empty or missing service playlist is replaced by ours, with auto start
					// off so nothing begins playing.
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}

				// A track requested by the launching intent plays now that the service is bound.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					// Clear
					autoPlayTrack = -1;
					// Both requests are cleared together so the first row is not also played.
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					// Plays the first row when autoPlayFirst was set.
					playTrack(0);
					// Clear
					autoPlayFirst = false;
				}
			}

			// Handle shuffle mode
			updateShuffleIndicator(getShuffleMode());

			// Handle repeat mode
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes. audioService keeps its reference, which playTrack relies on
			// to bind again.
			serviceBound = false;
		}

	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service reference comes through the binder's serviceReference, in the same
			// way as the playback service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Both cache-file calls run before the sync task starts, so the task works on their
			// result.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio449894_cache.dat");

			// A new task for each connection; onStop cancels the previous one.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio449894.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The cache reference itself is kept.
			cacheBound = false;
			pendingLoader = null;
		}

	};

}
