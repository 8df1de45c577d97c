/*
 * Runs one parameterized test for each of three screens whose arrays include a podcast feed,
 * through ScreenHarness. The members app, pages, screen, screenClass, open, row, rowCount and
 * chooseOption are inherited from the harness. The test checks the rows shown after the feed has
 * been expanded and saved. It then changes the feed body held in pages in place and checks that a
 * reopened screen shows the saved rows until the Refresh menu option fetches the feed again.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Playlist refresh on the screens whose arrays name a podcast feed, started from the launcher.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistRefreshTest extends ScreenHarness
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
                {Audio449892.class},
                {Audio449893.class},
                {Audio449894.class},
        });
    }

    public PlaylistRefreshTest(Class<? extends AppCompatActivity> screenClass)
    {
        super(screenClass);
    }

    /**
     * The title and description of every row the screen shows.
     */
    private List<String> rows()
    {
        // Each entry is title and description joined by ": ", for example "Tone A: A short high
        // tone", read from rows 0 to rowCount() - 1.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++)
        {
            rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText() + ": "
                    + ((TextView) row(i).findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    @Test
    public void theFeedIsExpandedSavedLoadedAgainAndRefreshed() throws Exception
    {
        List<String> expanded = new ArrayList<>(List.of("Tone A: A short high tone", "Tone B: A short low tone",
                "Remote track: A file on the web", "Live stream: A live radio stream",
                "Episode 1: The first episode"));
        assertEquals(expanded, rows());
        // The expanded playlist must already be saved under the screen's simple class name.
        assertTrue(new File(app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").exists());

        // the feed gets a new episode: a screen opened again shows the saved file, Refresh the feed
        String[] feed = pages.get("/podcast/feed.xml");
        // Element 1 of the stored page is its body. Editing it in place changes what the next
        // fetch of the feed path returns.
        feed[1] = feed[1].replace("</channel>", "<item><title>Episode 2</title><description>The second episode"
                + "</description><enclosure url=\"http://example.com/podcast/episode2.mp3\" type=\"audio/mpeg\"/>"
                + "</item></channel>");
        screen = open();
        // The reopened screen still shows five rows, so it read the saved file and not the changed
        // feed.
        assertEquals(expanded, rows());
        chooseOption(R.id.refresh);
        expanded.add("Episode 2: The second episode");
        // After Refresh, the new episode is appended after the existing rows.
        assertEquals(expanded, rows());
    }
}
