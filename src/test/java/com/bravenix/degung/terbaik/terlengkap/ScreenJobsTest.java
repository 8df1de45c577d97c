package com.bravenix.degung.terbaik.terlengkap;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of every screen, each started as the launcher starts it and driven as a user would,
 * with the services' intents run and the data's example.com URLs served on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenJobsTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
                {Audio449884.class},
                {Audio449887.class},
                {Audio449888.class},
                {Audio449889.class},
                {Audio449890.class},
                {Audio449891.class},
                {Audio449892.class},
                {Audio449893.class},
                {Audio449894.class},
        });
    }

    static final String X = "com.bravenix.degung.terbaik.terlengkap.";
    static final String REMOTE = "http://example.com/audio/remote_track.mp3";
    static final String STREAM = "http://radio.example.com:8000/stream";

    /** What the server answers by path: content type and body */
    static final Map<String, String[]> PAGES = new HashMap<>();

    static
    {
        PAGES.put("/audio/remote_track.mp3", new String[] {"audio/mpeg", "not really audio"});
        PAGES.put("/podcast/feed.xml", new String[] {"application/rss+xml", "<rss version=\"2.0\"><channel>"
                + "<item><title>Episode 1</title><description>The first episode</description>"
                + "<enclosure url=\"http://example.com/podcast/episode1.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>"});
        PAGES.put("/7.html", new String[] {"text/html", "<html><body>12,1,40,100,9,128,Some song</body></html>"});
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    private AppCompatActivity screen;
    /** Screens opened; stopped after each test, so that no receiver of theirs stays registered */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public ScreenJobsTest(Class<? extends AppCompatActivity> screenClass)
    {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String[] page = PAGES.get(exchange.getRequestURI().getPath());
            byte[] body = (page != null) ? page[1].getBytes("UTF-8") : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", (page != null) ? page[0] : "text/html");
            exchange.sendResponseHeaders((page != null) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // Robolectric keys a descriptor by its object: every asset is "asset" here
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[] {"asset", REMOTE, STREAM})
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // a new process has no cache maps yet
        AudioCacheService.registerCache("audio_cache.dat", null);

        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));

        screen = open();
    }

    @After
    public void tearDown()
    {
        for (ActivityController<?> controller : opened)
        {
            controller.pause().stop().destroy();
        }
        cacheController.destroy();
        audioController.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Opens the launcher, clicks the screen's row and builds the screen from the intent started.
     */
    private AppCompatActivity open() throws Exception
    {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        int index = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        list.performItemClick(null, index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends AppCompatActivity> controller =
                Robolectric.buildActivity(screenClass, intent).setup();
        opened.add(controller);
        run();
        return controller.get();
    }

    /**
     * Runs the service intents started so far, and those they lead to, in the service instances.
     */
    @SuppressWarnings("unchecked")
    private void run() throws Exception
    {
        for (Intent intent; ; )
        {
            ShadowLooper.idleMainLooper();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
            {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class)
            {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (type == AudioCacheService.class)
            {
                cache.onStartCommand(intent, 0, 1);
            }
            else
            {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            }
        }
    }

    private void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        run();
    }

    private void chooseOption(int id) throws Exception
    {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds the row's context menu through its view and selects the item with this title.
     */
    private void choose(int position, int titleId) throws Exception
    {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId)))
            {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(titleId), chosen);
        screen.onContextItemSelected(chosen);
        run();
    }

    private void play(int position) throws Exception
    {
        row(position).performClick();
        run();
    }

    private TextView dialogText(int id)
    {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private Intent sharedText()
    {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    @Test
    public void startShowsTheTitleAndUpReturnsToTheLauncher()
    {
        int index = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
        assertEquals(screen.getString(MainActivity.TITLES[index]), screen.getSupportActionBar().getTitle());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsThePlaylist()
    {
        String[] rows = {"Tone A", "A short high tone", "Tone B", "A short low tone", "Remote track",
                "A file on the web", "Live stream", "A live radio stream"};
        for (int i = 0; i < 4; i++)
        {
            assertEquals(rows[2 * i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(rows[2 * i + 1], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
        }
    }

    @Test
    public void playsAssetsRemoteFilesAndLiveStreams() throws Exception
    {
        click(R.id.play);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone A", shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentTitle());

        play(2);
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(audio.isPlaying() && audio.isStreaming());
        play(3);
        assertEquals("Live stream", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void pausesResumesAndStops() throws Exception
    {
        play(0);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        chooseOption(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        play(1);
        choose(1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        choose(1, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousStepThroughThePlaylist() throws Exception
    {
        play(0);
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void theSeekBarSeeks() throws Exception
    {
        play(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        run();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKept() throws Exception
    {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        play(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // a screen opened again shows them in its options menu
        Activity again = open();
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some artist");
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", dialogText(R.id.title_text).getText().toString());
        assertEquals("Some artist", dialogText(R.id.artist_text).getText().toString());
        assertEquals("A short high tone", dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());

        // Robolectric prepares a dialog only when it creates it: a new screen shows the next one
        screen = open();
        choose(3, R.string.audio_context_menu_track_info);
        assertEquals("Live stream\n\nSome song", dialogText(R.id.title_text).getText().toString());
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString()
                .startsWith("Status: online\nCurrent listeners: 12 (9 unique)"));
    }

    @Test
    public void setsARingtoneThroughThePrompts() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the app may not modify system settings until the user allows it
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        choose(0, R.string.audio_context_menu_ringtone);
        // Modify system settings: OK opens the system screen, where the user allows it
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals("Tone A set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception
    {
        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        play(2);
        chooseOption(R.id.share);
        assertEquals("Listening to Remote track " + REMOTE, sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysAndDeletesARemoteTrack() throws Exception
    {
        String path = AudioCacheService.getCache("audio_cache.dat").getTempPath(REMOTE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(2, R.string.audio_context_menu_download_and_play);
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertTrue(new File(path).exists());

        audio.seekTo(30000);
        choose(2, R.string.audio_context_menu_play_from_beginning);
        assertTrue(audio.getCurrentPosition() < 1000);
        choose(2, R.string.audio_context_menu_delete_download);
        assertFalse(new File(path).exists());
        choose(2, R.string.audio_context_menu_download);
        assertTrue(new File(path).exists());
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception
    {
        chooseOption(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
