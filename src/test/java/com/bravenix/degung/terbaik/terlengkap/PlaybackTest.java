/*
 * Runs AudioService under Robolectric with fake media players. setUp registers media info for each
 * data source the playlist uses and records every ShadowMediaPlayer created. It also records the
 * service's local broadcasts, then binds the service and hands it a playlist built from resource
 * arrays. Each test pushes action intents through onStartCommand and idles the main looper, so
 * queued preparation, player callbacks and broadcasts have all run. The test then checks the heard
 * broadcasts, the playlist and service state, and the shadows of players, notifications and the
 * content resolver.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven by the intents and calls of a bound screen, and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Package name with its trailing dot. Every action, extra key and class name below is built by
     * appending to it.
     */
    private static final String X = "com.bravenix.degung.terbaik.terlengkap.";
    /**
     * Must match the remote item's uri in the track arrays: the third played player is asserted to
     * have this data source.
     */
    private static final String REMOTE = "http://example.com/audio/remote_track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each local broadcast as the last part of its action, "=" and its first extra */
    private final List<String> heard = new ArrayList<>();
    /**
     * Shadows in creation order. Tests fire completion on the newest one and count them to see how
     * many players an action sequence made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Playlist playlist;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp()
    {
        // Robolectric keys a descriptor by its object: every asset is "asset" here
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every source gets a 60000 ms duration and a zero preparation delay, so prepare finishes
        // within the next idle and getDuration reports 60000.
        for (String source : new String[] {"asset", REMOTE, "http://radio.example.com:8000/stream"})
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // a new process has no cache maps yet: nothing is downloaded
        AudioCacheService.registerCache("audio_cache.dat", null);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"broadcast.STATE_CHANGED", "broadcast.POSITION_CHANGED",
                "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.ERROR", "SetRingtoneService.RINGTONE_SET",
                "SetRingtoneService.ERROR"})
        {
            filter.addAction(X + action);
        }
        // A filter must contain every category an intent carries, so adding CATEGORY_DEFAULT keeps
        // broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle extras = intent.getExtras();
                String action = intent.getAction();
                // Only the first key the extras' key set yields is read. For example, an ERROR
                // broadcast with its message becomes "ERROR=Unable to play Tone B", and a
                // broadcast with no extras is just its action tail.
                heard.add(action.substring(action.lastIndexOf('.') + 1)
                        + (extras == null ? "" : "=" + extras.get(extras.keySet().iterator().next())));
            }
        }, filter);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio449884/playlist_875867_671315_449884";
        // The notification's content intent is asserted to open this class, so it must be the
        // fully qualified name.
        builder.ownerClassName = X + "Audio449884";
        playlist = builder.fromResources(app, R.array.Audio449884_track_files, R.array.Audio449884_track_titles,
                R.array.Audio449884_track_descriptions, R.array.Audio449884_track_types).build();

        // create() runs only onCreate. onBind is called directly and the service is taken from the
        // binder, so tests call its methods the way a bound screen would.
        controller = Robolectric.buildService(AudioService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(X + "audio.action.START"));
        service = (AudioService) binder.serviceReference.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown()
    {
        controller.destroy();
    }

    /**
     * Start id is always 1. A negative index leaves TRACK_INDEX out for actions that work on the
     * current track. The idle makes sure everything the action queued has run before the caller
     * asserts.
     */
    private void send(String action, int index)
    {
        Intent intent = new Intent(X + "audio.action." + action, null, app, AudioService.class);
        if (index >= 0)
        {
            intent.putExtra(X + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTrackIsPlayedPausedResumedSoughtSteppedAndStopped()
    {
        // The title broadcast comes first, then Preparing, then Playing once the zero-delay
        // prepare completes in send's idle.
        send("PLAY", 0);
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED=Tone A", "STATE_CHANGED=Preparing", "STATE_CHANGED=Playing"),
                heard);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(60000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The pending intent is unwrapped through its shadow to read the intent it will fire.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(X + "Audio449884", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        heard.clear();
        // Resuming after PAUSE broadcasts only Playing, so the paused player is reused. NEXT and
        // PREVIOUS each go through Preparing with a new player. Counted with the first PLAY, that
        // gives the three players asserted below.
        send("PAUSE", -1);
        send("PLAY", 0);
        service.seekTo(500);
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        send("STOP", -1);
        assertEquals(List.of("STATE_CHANGED=Paused", "STATE_CHANGED=Playing", "POSITION_CHANGED=500",
                "NOW_PLAYING_TEXT_CHANGED=Tone B", "STATE_CHANGED=Preparing", "STATE_CHANGED=Playing",
                "NOW_PLAYING_TEXT_CHANGED=Tone A", "STATE_CHANGED=Preparing", "STATE_CHANGED=Playing",
                "STATE_CHANGED=Stopped"), heard);
        assertEquals(3, players.size());
        assertSame(playlist, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        // Once stopped, the position reads -1 rather than the last seek.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // stopped, it ends itself once no screen is bound
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.onUnbind(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void thePlayersNotificationStaysWhileTheDownloadListIsSaved()
    {
        // Plays index 1, whose title "Tone B" must still be on notification id 1 after the saver
        // has run and been destroyed.
        send("PLAY", 1);
        // as the system runs the saver: onStartCommand, onHandleIntent on its thread, then it stops
        Intent save = new Intent(app, AudioCacheSaver.class);
        // Same file name that setUp registered with AudioCacheService.
        save.putExtra(X + "extra.FILENAME", "audio_cache.dat");
        IntentServiceController<AudioCacheSaver> saver = Robolectric.buildIntentService(AudioCacheSaver.class, save)
                .create();
        saver.get().onStartCommand(save, 0, 1);
        // IntentService keeps its worker looper in the private mServiceLooper field. Idling that
        // looper runs the onHandleIntent that onStartCommand queued.
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).idle();
        saver.destroy();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Tone B", shadowOf(shadowOf(manager).getNotification(1)).getContentTitle());
    }

    @Test
    public void theEndOfTheLastTrackStopsRepeatsOrWrapsByRepeatMode()
    {
        // Each mode starts the last of the four tracks, index 3, and then fires completion on the
        // player that PLAY just created. OFF ends Stopped at 3, ONE_TRACK plays 3 again, and
        // ALL_TRACKS wraps to 0.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values())
        {
            service.setRepeatMode(mode);
            send("PLAY", 3);
            players.get(players.size() - 1).invokeCompletionListener();
            ShadowLooper.idleMainLooper();
            // The mode's name is the assertion message, so a failure shows which mode broke.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? AudioService.PlaybackState.Stopped
                    : AudioService.PlaybackState.Playing, service.getState());
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 3, playlist.getCurrentIndex());
        }
    }

    @Test
    public void anAssetAndARemoteItemReachThePlayerAndAMissingAssetIsAnError()
    {
        send("PLAY", 0);
        // Asset descriptors all map to "asset" through the transform set in setUp, so this only
        // proves an asset descriptor reached the player.
        assertEquals(DataSource.toDataSource("asset"), players.get(0).getDataSource());
        assertFalse(service.isStreaming());
        send("PLAY", 2);
        assertEquals(DataSource.toDataSource(REMOTE), players.get(1).getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());

        // Pointing the folder at a nonexistent asset directory makes item 1 unopenable. The
        // service ends stopped and its last broadcast is the error naming the track.
        playlist.folder = "missing";
        send("PLAY", 1);
        assertTrue(service.isStopped());
        assertEquals("ERROR=Unable to play Tone B", heard.get(heard.size() - 1));
    }

    @Test
    public void playAfterDownloadLoadsThePlaylistThroughItsManagerAndPlays() throws Exception
    {
        // The playlist is saved to the file that the manager's load intent names, then taken off
        // the service. The service can get it back only through the PLAY intent's extras.
        new Playlist.PlaylistLoader(playlist).write(app, "Audio449884_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "extra.TRACK_INDEX", 1);
        play.putExtra(X + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Audio449884_PlaylistManager.getActionPrefix());
        play.putExtra(X + "extra.TITLE", "Tone B");
        play.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio449884_PlaylistManager.createLoadIntent(app, "Audio449884_playlist.json"), 0));
        // With no playlist, the service fires PLAYLIST_LOAD_INTENT. Robolectric records the
        // service start on the application shadow rather than running it.
        service.onStartCommand(play, 0, 1);

        Intent load = shadowOf(app).getNextStartedService();
        // Running the manager's load by hand sends its loaded broadcast. After the idle, the
        // service must be playing TRACK_INDEX 1 of a playlist with the same id.
        Robolectric.buildIntentService(Audio449884_PlaylistManager.class, load).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    /**
     * handleIntent runs the service's onHandleIntent on the test thread. The idle then delivers
     * its toast and broadcast.
     */
    private void setSound(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(X + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(X + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra(X + "SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception
    {
        // External storage is marked mounted before the service writes the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setSound(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE);
        ContentResolver resolver = app.getContentResolver();
        // The RINGTONE system setting is read back as the content uri of the row the service
        // inserted.
        Uri uri = Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE));
        Cursor row = resolver.query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(row.moveToFirst());
        // Expects relative path Ringtones, display name "Tone A.wav", and the ringtone flag set
        // with the alarm flag clear, joined with spaces into one string.
        assertEquals("Ringtones Tone A.wav 1 0", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2)
                + " " + row.getInt(3));
        byte[] asset = app.getAssets().open(playlist.folder + "/tone_a.wav").readAllBytes();
        // The inserted media must be a byte-for-byte copy of the asset tone_a.wav.
        assertArrayEquals(asset, resolver.openInputStream(uri).readAllBytes());
        assertEquals("Tone A set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("RINGTONE_SET"), heard);
    }
}
