/*
 * Runs one set of user-level tests against each of the nine audio screens. Each test starts with
 * that screen opened through the launcher, with its services bound, as ScreenHarness sets it up.
 * The tests drive the screen through row clicks, buttons, the options menu, row context menus, the
 * seek bar listener, dialogs and permission results, and call `run()` after each step so that
 * started service intents are delivered. They then check the views, the shared AudioService
 * instance, toasts, dialogs and the started intents. `playOrder` and the retry loops use Next to
 * read the order in which the playlist is played.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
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
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of every screen, each started as the launcher starts it and driven as a user would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenHarness
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each inner array is the single constructor argument for one run; the name pattern "{0}"
        // labels the run with the screen class.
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

    public ScreenJobsTest(Class<? extends AppCompatActivity> screenClass)
    {
        super(screenClass);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row's context menu through its view and selects the item with this title.
     */
    private void choose(int position, int titleId) throws Exception
    {
        // The row's own context-menu code fills this menu, as a long press would.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // Titles are compared as text with the resource string; if two items match, the last one
        // is chosen.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId)))
            {
                chosen = menu.getItem(i);
            }
        }
        // The message is the expected title, so a failure names the item that was missing.
        assertNotNull(screen.getString(titleId), chosen);
        // The item goes straight to the screen's handler, with no menu shown.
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
        // getNextStartedActivity removes the intent it returns, so each share is read exactly
        // once.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    @Test
    public void startShowsTheTitleAndUpReturnsToTheLauncher()
    {
        // The launcher's TITLES array shares its indexes with SCREENS, so the same index gives
        // this screen's title.
        int index = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
        assertEquals(screen.getString(MainActivity.TITLES[index]), screen.getSupportActionBar().getTitle());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up both starts the launcher and finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsThePlaylist()
    {
        // The array holds title and description pairs for the first four rows: row i uses entries
        // 2i and 2i+1, so row 2 is "Remote track" / "A file on the web".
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
        // With no row chosen, Play starts the first row; the harness's 60000 ms media info shows
        // as "1:00".
        click(R.id.play);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone A", shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentTitle());

        play(2);
        assertEquals("Remote track", text(R.id.track_title));
        // The remote file is played from the network, so the service reports that it is streaming.
        assertTrue(audio.isPlaying() && audio.isStreaming());
        play(3);
        assertEquals("Live stream", text(R.id.track_title));
        // The live stream's media info also says 60000 ms, yet its total time reads "0:00".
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
        // Stop is reached through the options menu; the second half of the test does the same
        // steps through the playing row's context menu.
        chooseOption(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        play(1);
        choose(1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        choose(1, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
        // Stopping puts the current time back to "0:00".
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
        // The listener is called directly with fromUser true. Since that call does not move the
        // bar itself, a progress of 30000 afterwards means the screen set it, and 30000 ms shows
        // as "0:30".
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
        // Shuffle and repeat are chosen before anything plays, and the service has them once
        // playback starts.
        play(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // a screen opened again shows them in its options menu
        Activity again = open();
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        // The menu is created and then prepared, in the order the framework uses before showing
        // it.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /**
     * The titles that play from the first row on, Next after Next, once through the playlist.
     */
    private List<String> playOrder() throws Exception
    {
        play(0);
        List<String> played = new ArrayList<>(List.of(text(R.id.track_title)));
        // Stops once as many titles as there are rows have been played: for four rows, the first
        // row and then three Next clicks.
        while (played.size() < rowCount())
        {
            click(R.id.next);
            played.add(text(R.id.track_title));
        }
        return played;
    }

    @Test
    public void shuffleOnPlaysAShuffledOrderAfterARestartAndARefresh() throws Exception
    {
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++)
        {
            listed.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // a shuffled order may come out as listed: each try shuffles anew
        List<String> played;
        int tries = 0;
        do
        {
            // Shuffle is turned on before the restart, so the new AudioService's order shows
            // whether the setting was kept.
            chooseOption(R.id.shuffle_mode_on);
            restart();
            played = playOrder();
        } while (played.equals(listed) && ++tries < 5);
        assertNotEquals(listed, played);

        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // Only screens whose options menu has a refresh item are tested for refresh.
        if (menu.findItem(R.id.refresh) != null)
        {
            tries = 0;
            do
            {
                chooseOption(R.id.refresh);
                played = playOrder();
            } while (played.equals(listed) && ++tries < 5);
            assertNotEquals(listed, played);
        }
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception
    {
        // The descriptor transform turns every asset into "asset", so this tag applies to the
        // first row's asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some artist");
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", dialogText(R.id.title_text).getText().toString());
        assertEquals("Some artist", dialogText(R.id.artist_text).getText().toString());
        assertEquals("A short high tone", dialogText(R.id.description_text).getText().toString());
        // The album line is hidden when the album tag is missing.
        assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());

        // Robolectric prepares a dialog only when it creates it: a new screen shows the next one
        screen = open();
        choose(3, R.string.audio_context_menu_track_info);
        // The stream's title is followed by the song from the harness's status page; its 12 and 9
        // become the listener counts.
        assertEquals("Live stream\n\nSome song", dialogText(R.id.title_text).getText().toString());
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString()
                .startsWith("Status: online\nCurrent listeners: 12 (9 unique)"));
    }

    @Test
    public void setsARingtoneThroughThePrompts() throws Exception
    {
        // Ringtones need mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the app may not modify system settings until the user allows it
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_DEFAULT leaves the write-settings permission not yet granted, which brings up the
        // prompt.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        choose(0, R.string.audio_context_menu_ringtone);
        // Modify system settings: OK opens the system screen, where the user allows it
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click handling start the settings screen.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode changes to allowed before the result comes back, as when the user allows it on
        // the system screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The result is matched to the settings intent that was started, which leads on to the
        // storage request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        // The toast names the row's title.
        assertEquals("Tone A set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception
    {
        choose(0, R.string.audio_context_menu_share);
        // Sharing an asset row gives only its title; sharing the playing remote track adds its
        // URL.
        assertEquals("Listening to Tone A", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        play(2);
        chooseOption(R.id.share);
        assertEquals("Listening to Remote track " + REMOTE, sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysAndDeletesARemoteTrack() throws Exception
    {
        // The download target comes from the cache registered in setUp; media info is added for it
        // so the player can prepare the local file.
        String path = AudioCacheService.getCache("audio_cache.dat").getTempPath(REMOTE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(2, R.string.audio_context_menu_download_and_play);
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        // After the download the track plays from the file, not as a stream.
        assertFalse(audio.isStreaming());
        assertTrue(new File(path).exists());

        // Seeking straight on the service puts the position at 30000 ms, so the next check shows
        // that play-from-beginning starts again near 0.
        audio.seekTo(30000);
        choose(2, R.string.audio_context_menu_play_from_beginning);
        assertTrue(audio.getCurrentPosition() < 1000);
        choose(2, R.string.audio_context_menu_delete_download);
        assertFalse(new File(path).exists());
        // Download without play writes the file again.
        choose(2, R.string.audio_context_menu_download);
        assertTrue(new File(path).exists());
    }

    @Test
    public void goToCurrentTrackAnswers() throws Exception
    {
        // Nothing has played in this test, so there is no current track to go to.
        chooseOption(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
