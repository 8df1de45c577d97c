/*
 * Exercises every screen's playlist manager by loading its IntentService class by name and running
 * each action synchronously. A loopback HttpServer is set as the JVM's HTTP proxy, so the podcast
 * feed request from an expand is answered locally with a two-item RSS whatever host the feed URL
 * names. A local receiver turns each manager broadcast into a short "ACTION=value" string. The
 * single test asserts those strings in order and then reads the saved playlist file back.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Each screen's playlist manager: LOAD of a missing, a stale and a fresh file, EXPAND of a podcast
 * feed (served on 127.0.0.1) with the save after it, SAVE, and an EXPAND after a CANCEL, by the
 * broadcasts the screens read.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String X = "com.bravenix.degung.terbaik.terlengkap.";
    private static final String EXTRA = X + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<>();
        // One parameter per screen suffix, nine in all. Each becomes the screen name used for
        // class, action prefix and file names.
        for (String number : new String[] {"84", "87", "88", "89", "90", "91", "92", "93", "94"})
        {
            screens.add(new Object[] {"Audio4498" + number});
        }
        return screens;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    /** Each broadcast as the last part of its action, "=" and its STATUS or PLAYLIST_ID */
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    /** Whether run hands the manager a CANCEL before the job */
    private boolean cancelFirst;

    public PlaylistManagerTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        String rss = "<rss><channel><item><title>One</title><enclosure url=\"http://example.com/1.mp3\"/></item>"
                + "<item><title>Two</title><enclosure url=\"http://example.com/2.mp3\"/></item></channel></rss>";
        // Port 0 lets the system pick a free port, which is then written into http.proxyPort.
        // tearDown clears both properties so later tests do not route through a stopped server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Through a proxy the request names an absolute URL, and the context is matched on its
        // path, so any host serving /podcast/feed.xml gets this RSS.
        server.createContext("/podcast/feed.xml", exchange ->
        {
            exchange.sendResponseHeaders(200, rss.length());
            exchange.getResponseBody().write(rss.getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // Broadcast actions carry the screen's own prefix, so the receiver hears only the manager
        // under test.
        String prefix = X + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Status wins over playlist id. A broadcast with neither, such as PLAYLIST_SAVED,
                // is heard as "PLAYLIST_SAVED=null".
                heard.add(intent.getAction().substring(prefix.length()) + "="
                        + (status != null ? status : intent.getStringExtra(EXTRA + "PLAYLIST_ID")));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void run(String action, boolean expand) throws Exception
    {
        Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(
                X + screen + "_PlaylistManager");
        Intent intent = new Intent(X + screen + ".PlaylistManager.action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        if (expand)
        {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio449892_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio449892_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio449892_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio449892_track_types);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent).create();
        if (cancelFirst)
        {
            // CANCEL goes through onStartCommand on the same service instance before handleIntent,
            // so the manager has it before the job starts.
            service.get().onStartCommand(new Intent(X + screen + ".PlaylistManager.action.CANCEL", null, app, manager), 0, 1);
        }
        service.handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadExpandAndSaveBroadcastWhatTheScreensRead() throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = screen;
        builder.ownerClassName = X + screen;
        Playlist shell = builder.build();
        String file = screen + "_playlist.json";

        // No file yet gives NOT_FOUND. A file stamped 2 × 86400000 ms, two days, in the past gives
        // STALE. A fresh stamp loads and reports X plus the screen name, the shell's
        // ownerClassName. Expand then broadcasts EXPANDED and, because it saves after expanding,
        // one SAVED. SAVE adds the second SAVED.
        run("LOAD", false);
        shell.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(shell).write(app, file);
        run("LOAD", false);
        shell.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(shell).write(app, file);
        run("LOAD", false);
        run("EXPAND", true);
        run("SAVE", false);
        assertEquals(List.of("PLAYLIST_NOT_LOADED=NOT_FOUND", "PLAYLIST_NOT_LOADED=STALE", "PLAYLIST_LOADED=" + X + screen,
                "PLAYLIST_EXPANDED=" + X + screen, "PLAYLIST_SAVED=null", "PLAYLIST_SAVED=null"), heard);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, file);
        Playlist saved = loader.read(app);
        // Six items are what the saved file holds after the feed entry is replaced by the two RSS
        // items, with "Two" last.
        assertEquals(6, saved.size());
        assertEquals("Two", saved.getItem(5).title);
        assertEquals(screen, saved.folder);

        // a CANCEL that comes before the EXPAND ends it as cancelled, with one error
        heard.clear();
        cancelFirst = true;
        run("EXPAND", true);
        assertEquals(List.of("ERROR=CANCELLED_EXPANDING"), heard);
    }
}
