/*
 * Sets up the Robolectric screen tests so that each test starts with one screen open, reached
 * through the launcher as a user would reach it. A local HTTP server answers from `pages` by
 * request path alone and is set as the HTTP proxy, so requests for the data's hosts come to it.
 * The player shadow is told that every test source lasts 60000 ms, and AsyncTasks run inline. One
 * AudioService and one AudioCacheService are created and their binders are registered for binding.
 * `run()` then hands each started intent to those same instances, so a screen's bound calls and
 * its start commands reach one shared state. Tear-down stops the screens first, then destroys the
 * services, clears the proxy and stops the server.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The set-up of the screen tests: a screen opened as the launcher opens it, its services bound,
 * the intents it starts run in them, and the data's example.com URLs served on 127.0.0.1.
 */
@Config(qualifiers = "h1000dp")
abstract class ScreenHarness
{
    /**
     * Package prefix, used to build the cache service's full action name when its binding is
     * registered.
     */
    static final String X = "com.bravenix.degung.terbaik.terlengkap.";
    /**
     * Registered with the player shadow in setUp and served under the path
     * /audio/remote_track.mp3, so this URL both prepares and downloads.
     */
    static final String REMOTE = "http://example.com/audio/remote_track.mp3";
    static final String STREAM = "http://radio.example.com:8000/stream";

    /** What the server answers by path: content type and body */
    final Map<String, String[]> pages = new HashMap<>();

    {
        // Keys are paths only, so the host and port of a requested URL play no part: a request for
        // the stream's port-8000 host is answered here as well.
        pages.put("/audio/remote_track.mp3", new String[] {"audio/mpeg", "not really audio"});
        pages.put("/podcast/feed.xml", new String[] {"application/rss+xml", "<rss version=\"2.0\"><channel>"
                + "<item><title>Episode 1</title><description>The first episode</description>"
                + "<enclosure url=\"http://example.com/podcast/episode1.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>"});
        // The live stream's status page. The track-info test reads 12 listeners, 9 unique and the
        // song title "Some song" from this line.
        pages.put("/7.html", new String[] {"text/html", "<html><body>12,1,40,100,9,128,Some song</body></html>"});
    }

    final Class<? extends AppCompatActivity> screenClass;
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    /**
     * The controllers keep the services alive until tear-down or restart; `audio` and `cache` are
     * the instances that both the bindings and `run()` use.
     */
    ServiceController<AudioService> audioController;
    ServiceController<AudioCacheService> cacheController;
    AudioService audio;
    AudioCacheService cache;
    AppCompatActivity screen;
    /** Screens opened; stopped after each test, so that no receiver of theirs stays registered */
    final List<ActivityController<?>> opened = new ArrayList<>();

    ScreenHarness(Class<? extends AppCompatActivity> screenClass)
    {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String[] page = pages.get(exchange.getRequestURI().getPath());
            // An unknown path gets an empty body, status 404 and a text/html type.
            byte[] body = (page != null) ? page[1].getBytes("UTF-8") : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", (page != null) ? page[0] : "text/html");
            // With a length of 0 (the empty 404 body), HttpServer sends chunked encoding, and the
            // response ends when the exchange is closed.
            exchange.sendResponseHeaders((page != null) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only clients that follow the standard proxy properties are routed to this server; the
        // properties are cleared in tearDown so later test classes are not affected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // Robolectric keys a descriptor by its object: every asset is "asset" here
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // With the descriptor transform above, the single "asset" entry covers every asset file,
        // whatever its offset.
        for (String source : new String[] {"asset", REMOTE, STREAM, "http://example.com/podcast/episode1.mp3"})
        {
            // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay; the screen
            // tests expect the seek bar's maximum to be 60000 and the total time to read "1:00".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // AsyncTasks then finish on the calling thread, so their results are already posted when
        // `run()` idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // a new process has no cache maps yet
        AudioCacheService.registerCache("audio_cache.dat", null);

        // The bindings must be registered before `open()`, because the screen binds while it is
        // being set up.
        bindAudioService();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Only a bind intent with this action, class and component receives the cache binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));

        screen = open();
    }

    @After
    public void tearDown()
    {
        // Screens are closed first, so that they leave the services while those are still alive.
        closeScreens();
        cacheController.destroy();
        audioController.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Each opened controller is taken through pause, stop and destroy in the order it was opened;
     * clearing the list means a restart does not stop the same screen twice.
     */
    private void closeScreens()
    {
        for (ActivityController<?> controller : opened)
        {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /**
     * Creates an AudioService instance, which the screens opened from now on bind.
     */
    void bindAudioService()
    {
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // This registration is by component name, so any bind to AudioService gets this binder,
        // whatever its action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    /**
     * Ends the screens and AudioService, as the end of the process does, and opens the screen
     * again with a new AudioService.
     */
    void restart() throws Exception
    {
        closeScreens();
        // Only the audio service is replaced: the cache service instance and its binder carry over
        // the restart.
        audioController.destroy();
        bindAudioService();
        screen = open();
    }

    /**
     * Opens the launcher, clicks the screen's row and builds the screen from the intent started.
     */
    AppCompatActivity open() throws Exception
    {
        // Every call builds a new launcher, whose row click yields the intent for the screen.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The row's position is the screen's index in MainActivity.SCREENS; a class that is not
        // listed gives -1.
        int index = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // No row view is passed; the position doubles as the id.
        list.performItemClick(null, index, index);
        // The intent the launcher started, with whatever extras it added, is the one the screen is
        // built from.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends AppCompatActivity> controller =
                Robolectric.buildActivity(screenClass, intent).setup();
        opened.add(controller);
        // Delivers the service intents that the screen's set-up started before the test looks at
        // it.
        run();
        return controller.get();
    }

    /**
     * Runs the service intents started so far, and those they lead to, in the service instances.
     */
    @SuppressWarnings("unchecked")
    void run() throws Exception
    {
        // Idling first lets main-looper work from the previous intent start more services; the
        // loop ends only when an idle leaves no started service queued.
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
                // Every start command is given flags 0 and start id 1.
                audio.onStartCommand(intent, 0, 1);
            }
            else if (type == AudioCacheService.class)
            {
                cache.onStartCommand(intent, 0, 1);
            }
            else
            {
                // Any other started service is treated as an IntentService: a new instance is
                // created for each intent, handles that one intent and is destroyed.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            }
        }
    }

    void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        // Clicks and menu choices are followed by `run()`, so the services have acted before the
        // test asserts.
        run();
    }

    void chooseOption(int id) throws Exception
    {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    int rowCount()
    {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    View row(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition has a holder only for rows that are laid out; the
        // h1000dp height in the class's @Config gives the tests' rows room.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

}
