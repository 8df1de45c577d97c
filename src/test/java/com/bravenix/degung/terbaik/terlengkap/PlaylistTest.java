/*
 * Unit tests of Playlist and its helpers. Most use the four-item playlist that build makes from
 * the Audio449884 arrays, whose item 3 is a live stream. They cover stepping the play order under
 * repeat and shuffle modes, and writing and reading the JSON file with missing and corrupt files
 * told apart. They also expand feed entries fetched through a loopback HTTP proxy, and check
 * PlaylistAdapter's rows and click delivery in a measured and laid-out RecyclerView.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.app.Application;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new playlist, so one test's modes and order never leak into another.
     */
    private Playlist build()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio449884/playlist_875867_671315_449884";
        builder.ownerClassName = "Audio449884";
        return builder.fromResources(app, R.array.Audio449884_track_files, R.array.Audio449884_track_titles,
                R.array.Audio449884_track_descriptions, R.array.Audio449884_track_types).build();
    }

    @Test
    public void playOrderFollowsShuffleAndRepeatAtTheEnds()
    {
        Playlist playlist = build();
        assertEquals(0, playlist.getCurrentIndex());
        // At index 0, previous reports false. From the last index 3 with repeat OFF, a track end
        // also reports false and the index stays at 3.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 3 when the track ends, but a MANUAL advance from the last track
        // still reports false.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: a track end at 3 goes to 0, and previous from 0 goes back to
        // 3.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffle();
        // getItem still answers by list position after shuffling, so item 0 stays Tone A.
        assertEquals("Tone A", playlist.getItem(0).title);
        HashSet<Integer> played = new HashSet<Integer>();
        while (playlist.previous());
        do played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, played.size());

        // a shuffle puts the current track first, so playing on from it reaches every track
        for (int i = 0; i < 10; i++)
        {
            // Starts from each index in turn, 0 to 3, then 0 to 3 and 0 to 1, so each start
            // position is shuffled more than once.
            playlist.setCurrentIndex(i % 4);
            playlist.shuffle();
            played.clear();
            do played.add(playlist.getCurrentIndex());
            while (playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(4, played.size());
        }
    }

    @Test
    public void fileIsWrittenAndReadBackAndFailuresAreToldApart() throws Exception
    {
        Playlist playlist = build();
        playlist.timestamp = 1234L;
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).write(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "p.json");
        // open reads the timestamp before read builds the playlist, so freshness can be checked
        // without loading items.
        assertEquals(1234L, loader.timestamp);
        Playlist read = loader.read(app);
        // The read-back playlist keeps the same items, the same shuffled order and the current
        // index 2.
        assertTrue(read.isSamePlaylist(playlist) && read.hasSameOrder(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertTrue(read.getItem(3).type.isLiveStream());

        // A missing file throws FileNotFoundException. A truncated document throws some other
        // IOException, so callers can tell "absent" from "unreadable".
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().open(app, "missing.json"));
        OutputStream out = app.openFileOutput("bad.json", 0);
        out.write("{\"timestamp\":".getBytes());
        out.close();
        IOException e = assertThrows(IOException.class, () -> new Playlist.PlaylistLoader().open(app, "bad.json"));
        assertFalse(e instanceof FileNotFoundException);
    }

    @Test
    public void expansionReplacesEachFeedByItsEpisodesAndSkipsAFailingOne() throws Exception
    {
        assertFalse(Playlist.isExpandable(app, R.array.Audio449884_track_types, R.array.Audio449884_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio449892_track_types, R.array.Audio449892_track_files));

        // Three RSS items, the middle one without an enclosure. The expected result keeps only the
        // two with audio URLs.
        String rss = "<rss><channel><title>Feed</title>"
                + "<item><title>One</title><description>First</description>"
                + "<enclosure url=\"http://example.com/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://example.com/2.mp3\"/></item></channel></rss>";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange ->
        {
            exchange.sendResponseHeaders(200, rss.length());
            exchange.getResponseBody().write(rss.getBytes());
            exchange.close();
        });
        server.start();
        // Routes plain HTTP through the loopback server. The finally block restores the properties
        // and stops the server even when an assertion fails.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try
        {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio449892", "folder");
            // The feed at gone.xml has no server context, so its fetch gets a 404. The playlist
            // still builds with the asset first and the working feed's two episodes. Types
            // "podcast" and "PODCAST" are both treated as feeds.
            expander.expand(new String[] {"a.wav", "http://example.com/gone.xml", "http://example.com/feed.xml"},
                    new String[] {"A", "Gone", "Feed"}, new String[] {"", "", ""},
                    new String[] {"asset", "podcast", "PODCAST"});
            Playlist playlist = expander.build();
            assertEquals(3, playlist.size());
            assertEquals("a.wav", playlist.getUri(0));
            AudioItem one = playlist.getItem(1);
            assertEquals("One First http://example.com/1.mp3", one.title + " " + one.description + " " + one.uri);
            assertTrue(one.isDownloadable() && playlist.getItem(2).isDownloadable());
            assertEquals("Two", playlist.getItem(2).title);

            // After cancel, build returns null rather than a partial playlist.
            expander.cancel();
            assertNull(expander.build());
        }
        finally
        {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void adapterShowsRowsAndHandsAClickToTheListener()
    {
        Playlist playlist = build();
        List<Integer> clicks = new ArrayList<Integer>();
        Context screen = new ContextThemeWrapper(app, R.style.AppTheme);
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new PlaylistAdapter(screen, clicks::add, null, playlist, R.layout.audio_list_row_audio449884));
        // Without an exact measure and layout pass the RecyclerView creates no children. In 480 ×
        // 800 all four rows are created.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(4, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Tone B", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short low tone", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // Clicking the second row hands its position, 1, to the listener.
        row.performClick();
        assertEquals(List.of(1), clicks);
    }
}
