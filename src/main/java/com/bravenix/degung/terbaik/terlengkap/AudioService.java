package com.bravenix.degung.terbaik.terlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The service that plays a playlist. The screens start it with the actions below and bind to it
 * for its state; it shares the Playlist object that a screen hands it and reports by local
 * broadcast. It runs in the foreground while a track is prepared or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public static enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.bravenix.degung.terbaik.terlengkap.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.bravenix.degung.terbaik.terlengkap.extra.";
    private static final String BROADCAST_PREFIX = "com.bravenix.degung.terbaik.terlengkap.broadcast.";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The live instance, for the playlist managers' calls from their worker threads */
    private static volatile AudioService instance;

    /** Set to 0 by the screens; nothing reads it */
    int retryCount;

    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile String nowPlayingText;
    private boolean bound;

    private MediaPlayer player;
    private LocalBroadcastManager localBroadcastManager;
    private Handler mainHandler;

    /** A play-after-download request that waits for its playlist to be loaded */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver pendingLoadReceiver;

    /**
     * Plays the track that a play-after-download request waits for, once the playlist manager has
     * read its playlist. Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service != null && loaded != null)
        {
            service.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * The managers pass the playlist as it was before expansion; the screen hands the expanded one
     * over with setPlaylist, so there is nothing to do here.
     */
    static void onPlaylistExpanded(Playlist source)
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            Playlist held = playlist;
            if (playlistId != null && (held == null || !playlistId.equals(held.id)))
            {
                loadAndPlay(intent, playlistId, index);
            }
            else
            {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action))
        {
            Playlist held = playlist;
            if (held != null && held.advance(Playlist.AdvanceReason.MANUAL))
            {
                prepare(held.getCurrentItem());
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            Playlist held = playlist;
            if (held != null && held.previous())
            {
                prepare(held.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Every bind gets a binder around this service, whatever the intent's action.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent)
    {
        bound = true;
    }

    /**
     * The screens never stop the service: it stops itself once it is stopped and unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        bound = false;
        if (state == PlaybackState.Stopped)
        {
            stopSelf();
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        cancelPendingLoad();
        instance = null;
        super.onDestroy();
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Holds the object itself: the screen and the service share its index and order.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * @return the position in ms, or -1 if no track is prepared
     */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length in ms, or -1 if no track is prepared or it is a live stream
     */
    public int getDuration()
    {
        return (isPrepared() && !isLiveStream()) ? player.getDuration() : -1;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist held = playlist;
        return (held != null) ? held.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        Playlist held = playlist;
        if (held != null)
        {
            held.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist held = playlist;
        return (held != null) ? held.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens pass false: playback goes on from track to track as the playlist says.
     */
    public void setAutoStart(boolean autoStart)
    {
    }

    /**
     * @return true if a track is playing or paused, so that its position and length are known
     */
    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    /**
     * @return true if the current track comes from the network rather than an asset or a
     * downloaded file
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * Seeks within a prepared track that is no live stream, then broadcasts POSITION_CHANGED.
     */
    public void seekTo(int position)
    {
        if (isPrepared() && !isLiveStream())
        {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private boolean isLiveStream()
    {
        AudioItem item = currentItem;
        return item != null && item.type.isLiveStream();
    }

    /**
     * Resumes the paused track at the index, or plays the track at the index (-1: the playlist's
     * current track).
     */
    private void play(int index)
    {
        Playlist held = playlist;
        if (held == null)
        {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0)
        {
            index = held.getCurrentIndex();
        }
        AudioItem item = held.getItem(index);
        if (item == null)
        {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        if (state == PlaybackState.Paused && index == held.getCurrentIndex() && AudioItem.areSame(currentItem, item))
        {
            resume();
            return;
        }
        held.setCurrentIndex(index);
        prepare(item);
    }

    /**
     * Sets the item's source on a new player and prepares it; onPrepared starts it.
     */
    private void prepare(AudioItem item)
    {
        releasePlayer();
        currentItem = item;
        setNowPlayingText(TextUtils.isEmpty(item.title) ? getString(R.string.no_track) : item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            streaming = false;
            if (item.isAsset())
            {
                String folder = playlist.folder;
                String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
            {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                if (cache != null && cache.isFileCached(item.uri))
                {
                    player.setDataSource(cache.getFilePath(item.uri));
                }
                else
                {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            setState(PlaybackState.Preparing);
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            stop();
            broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on as the playlist's repeat mode says, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        Playlist held = playlist;
        if (held != null && held.advance(Playlist.AdvanceReason.TRACK_ENDED))
        {
            prepare(held.getCurrentItem());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        String title = nowPlayingText;
        stop();
        broadcastError(getString(R.string.unable_to_play_track, title));
        return true;
    }

    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume()
    {
        if (state == PlaybackState.Paused)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Releases the player and leaves the foreground; the playlist stays.
     */
    private void stop()
    {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        if (!bound)
        {
            stopSelf();
        }
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps a play-after-download request and has the playlist manager load the playlist; see
     * onPlaylistLoaded. A manager's NOT_LOADED or ERROR broadcast ends the wait.
     */
    private void loadAndPlay(Intent intent, String playlistId, int index)
    {
        cancelPendingLoad();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null)
        {
            setNowPlayingText(title);
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pendingLoadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                cancelPendingLoad();
                broadcastError(getString(R.string.error_no_playlist));
            }
        };
        localBroadcastManager.registerReceiver(pendingLoadReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            cancelPendingLoad();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void playLoadedPlaylist(Playlist loaded)
    {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId))
        {
            int index = pendingIndex;
            cancelPendingLoad();
            playlist = loaded;
            play(index);
        }
    }

    private void cancelPendingLoad()
    {
        pendingPlaylistId = null;
        if (pendingLoadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    /**
     * The notification opens the screen that owns the playlist.
     */
    private Notification buildNotification()
    {
        Intent open = new Intent();
        open.setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Updates the shared playlist before the broadcast: the screens redraw their rows from it.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        Playlist held = playlist;
        if (held != null)
        {
            held.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
