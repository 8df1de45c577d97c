/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the intent's action string, and reports each outcome as a local broadcast.
 * Every status change goes through setStatus, which keeps it in a field and also writes it to
 * private shared preferences, so the static helpers such as isLoadingOrExpanding can read the last
 * status from any context. A loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE later read, so EXPAND needs an earlier LOAD or setCurrentPlaylist call to have a source.
 * CANCEL is acted on in onStartCommand, on the main thread, by flagging the running loader and
 * expander and stopping the service.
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

public class Audio449890_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread after a load or
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio449890_PlaylistManager() {
		super("Audio449890_PlaylistManager");
	}

	/**
	 * The maximum age is put in as 0, which turns off the age check in loadPlaylist, so any file
	 * timestamp is accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.action.LOAD", null, context,
				Audio449890_PlaylistManager.class);
		i.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, and also when the loader reports
	 * cancelled or failed after open; in that last case the status is left unchanged, still
	 * LOADING when called from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long lastModifiedMillis;
				long currentTimeMillis;

				currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					lastModifiedMillis = loader.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future.
					if (maxAgeMillis > 0 && (currentTimeMillis - lastModifiedMillis < 0 || currentTimeMillis - lastModifiedMillis > maxAgeMillis)) {
						// Example: with maxAgeMillis 86,400,000 (one day) and a file last modified
						// 90,000,000 ms ago, the age exceeds the limit, so the status becomes
						// STALE and the file is never read.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return "com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
	 * The new loader replaces the field, so a CANCEL arriving during the write flags this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!(playlist != null && filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is updated before the write to preferences, so broadcastError, which reads the
	 * field, always reports the status just set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i;

		i = new Intent();
		i.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The first parameter is the preferences key, not a status. commit writes synchronously, so
	 * the value is stored before setStatus returns and a static status check made right after sees
	 * it.
	 */
	private void saveStatus(String status, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(status, value.name());
				spe.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; every caller
	 * sets that status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i;

		i = new Intent();
		i.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a write in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.action.LOAD".equals(action)) {
				String filename = null;
				Playlist playlist = null;
				Intent iBroadcast;

				// LOADING is stored before the filename is checked, so status readers see the job
				// as soon as it starts.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than one day (86,400,000 ms) are reported as
				// STALE.
				long maxAgeMillis = intent.getLongExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000l * 60l * 60l * 24l);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins even when a playlist was read, and the result is then
					// dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							iBroadcast = new Intent();
							iBroadcast.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_LOADED");
							iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver that calls
							// getCurrentPlaylist gets this playlist.
							currentPlaylist = playlist;
							iBroadcast.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
							iBroadcast.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(iBroadcast);
						}
					} else {
						iBroadcast = new Intent();
						iBroadcast.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader failed or was cancelled without an exception.
						iBroadcast.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.STATUS", status.name());
						iBroadcast.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(iBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.action.EXPAND".equals(action)) {
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				boolean error = false;
				// Taken once into a local, so a setCurrentPlaylist call during the expansion
				// cannot change the source halfway.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist destinationPlaylist;

				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Each resource id defaults to 0; getStringArray with id 0 throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra(
							"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveAfterExpandingFilename = intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here; a null filename with the flag set
					// passes and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(saveAfterExpandingFilename)) && intent.getBooleanExtra(
							"com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						destinationPlaylist = null;
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) {
									String[] files, titles, descriptions, trackTypes;

									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);

									// The source's folder and its expand, shuffle and repeat modes are
									// handed to the expander unchanged.
									expander.folder = sourcePlaylist.folder;
									expander.expandMode = sourcePlaylist.expandMode;
									expander.shuffleMode = sourcePlaylist.shuffleMode;
									expander.repeatMode = sourcePlaylist.repeatMode;

									destinationPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING, not as an error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (destinationPlaylist == null) {
						error = true;
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (destinationPlaylist != null) {
							Intent iBroadcast;

							iBroadcast = new Intent();
							iBroadcast.setAction("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist here means a later SAVE writes the
							// expanded playlist.
							currentPlaylist = destinationPlaylist;
							iBroadcast.putExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID",
									destinationPlaylist.id);
							broadcastManager.sendBroadcast(iBroadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(destinationPlaylist, saveAfterExpandingFilename);
						}
					}
				} else {
					error = true;
				}

				// Covers both a missing source playlist and an expansion that built nothing.
				if (error) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again once its inputs are checked, or ERROR_SAVING if
				// they fail.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.bravenix.degung.terbaik.terlengkap.PlaylistManager.extra.FILENAME"));
			} else if ("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here, since onStartCommand already acted on CANCEL.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, not in onHandleIntent, because intents run one after another
			// on the worker thread, so a queued CANCEL would only run after the job it should
			// stop.
			if ("com.bravenix.degung.terbaik.terlengkap.Audio449890.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
