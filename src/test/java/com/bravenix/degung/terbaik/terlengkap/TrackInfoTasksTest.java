/*
 * Tests the stream metadata task and the tag tasks. MetadataFetchTask fetches from a local server,
 * set as the HTTP proxy, whose status and page each fetch sets. Tags come from Robolectric's
 * retriever shadow. The listener records each result or error code in order and keeps the URL for
 * codes -1 and -3. `run` waits for a task's background work and then idles the main looper, so its
 * callback has reached the listener before the asserts.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    private static final String STREAM = "http://radio.example.com:8000/stream";

    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, so both are volatile.
     */
    private volatile int status;
    private volatile String page;

    /** What reached the listener, in order. */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Set only by the listener, and reset by hand before each failing case.
     */
    private String lastBadUrl;

    /** Records as the screens' stream helpers do: codes -1 and -3 mark the URL as bad. */
    private final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
    {
        @Override
        public void onResult(StreamMetadata metadata)
        {
            calls.add(metadata);
        }

        @Override
        public void onError(String url, int code)
        {
            // The tests show -3 for a page that has no status line, -1 for a 404 and -2 when
            // nothing answers; only -2 leaves the URL unmarked.
            if (code == -3 || code == -1)
            {
                lastBadUrl = url;
            }
            calls.add(code);
        }
    };

    @Before
    public void startServer() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Fetching the stream URL reaches this handler, so the task asks for /7.html on the
        // stream's host.
        server.createContext("/7.html", exchange ->
        {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer()
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private <R> void run(AsyncTask<?, ?, R> task) throws Exception
    {
        // get waits for the background work (and throws after 20 s), and idling then runs the
        // result callback posted to the main looper.
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private void fetch(String url, int status, String page) throws Exception
    {
        this.status = status;
        this.page = page;
        // Cleared each time, so that a check sees only this fetch's calls.
        calls.clear();
        run(new MetadataFetchTask(listener).execute(url));
    }

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception
    {
        // The first six numbers fill the fields and the rest is the title, commas included: 12
        // current, 1 status, 40 peak, 100 max, 9 unique, 128 bitrate.
        fetch(STREAM, 200, "<html><body>12,1,40,100,9,128,Artist - Song, live, at last</body></html>");
        assertEquals(1, calls.size());
        StreamMetadata m = (StreamMetadata) calls.get(0);
        assertEquals("Artist - Song, live, at last", m.getTitle());
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128),
                Arrays.asList(m.currentListeners, m.status, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
        assertNull(lastBadUrl);
    }

    @Test
    public void failuresReportAndStillEndWithEmpty() throws Exception
    {
        fetch(STREAM, 200, "<html><body>Not a status line</body></html>");
        // A failure reports its code first, then still gives an empty result.
        assertEquals(Arrays.asList(-3, StreamMetadata.empty()), calls);
        assertEquals(STREAM, lastBadUrl);

        lastBadUrl = null;
        fetch(STREAM, 404, "<html><body><h1>404 Not Found</h1></body></html>");
        assertEquals(Arrays.asList(-1, StreamMetadata.empty()), calls);
        assertEquals(STREAM, lastBadUrl);

        // No answer: nothing listens on the port. The URL is not marked, so a later try may work.
        lastBadUrl = null;
        // Without the proxy host, the request goes straight to the closed port.
        System.clearProperty("http.proxyHost");
        int port;
        // The socket is opened only to get a free port and is closed at once, so nothing listens
        // there.
        try (ServerSocket closed = new ServerSocket(0))
        {
            port = closed.getLocalPort();
        }
        fetch("http://127.0.0.1:" + port + "/stream", 200, "");
        assertEquals(Arrays.asList(-2, StreamMetadata.empty()), calls);
        assertNull(lastBadUrl);
    }

    @Test
    public void tagTasksReadTheTagsOrGiveNull() throws Exception
    {
        List<TrackInfo> infos = new ArrayList<>();
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio449887/playlist_875867_671315_449887/tone_a.wav");
        // The key is the asset's descriptor, offset and length, which is what the task passes to
        // the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The listener is the list's add, so each result, null included, is appended.
        run(new AssetInfoTask(infos::add).execute(afd));
        TrackInfo info = infos.get(0);
        assertEquals(Arrays.asList("Artist", "Album", "1999"), Arrays.asList(info.artist, info.album, info.year));

        // The platform's retriever throws for a file it cannot read.
        String missing = "/sdcard/missing.mp3";
        // The shadow throws this exception for the missing path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        run(new FileMetadataTask(infos::add).execute(missing));
        // A second entry that is null shows the failing read still gave exactly one result.
        assertEquals(2, infos.size());
        assertNull(infos.get(1));
    }
}
