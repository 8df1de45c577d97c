/*
 * setUp starts a local HttpServer on a free port and makes it the HTTP proxy, so requests for
 * example.com URLs reach its handler. The handler serves BODY as audio, a 404 for paths ending in
 * missing.mp3, and text/html for paths ending in page.mp3. bind creates a service through
 * Robolectric and takes the instance out of its ServiceBinder. runWorkers then drains the intents
 * the service started, running each IntentService inline and collecting the PLAY intents instead.
 * tearDown destroys every created service and clears the proxy properties so later tests are
 * unaffected.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads as the screens drive AudioCacheService, with its workers run on the intents it starts
 * and the data's example.com URLs served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String TRACK = "http://example.com/audio/remote_track.mp3";
    /**
     * The content is only compared byte for byte, never decoded as audio.
     */
    private static final byte[] BODY = "not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            boolean found = !path.endsWith("missing.mp3");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            exchange.getResponseBody().write(found ? BODY : new byte[0]);
            exchange.close();
        });
        server.start();
        // With these properties HttpURLConnection sends every http request to this server;
        // example.com is never resolved, and getPath still yields "/audio/...".
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // as a screen's onCreate does; a new process has no cache maps yet
        NetworkUtils.init(app);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // AsyncTasks run inline, so their work is done by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown()
    {
        for (ServiceController<AudioCacheService> service : services)
        {
            service.destroy();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private AudioCacheService create()
    {
        // The controller is kept so tearDown can destroy it and so the instance stays strongly
        // reachable.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /**
     * Binds a new service instance and selects the files as the screens do.
     */
    private AudioCacheService bind()
    {
        // The binder holds only a weak reference; the controller list keeps the instance alive so
        // get() is not null.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) create().onBind(new Intent())).serviceReference.get();
        service.selectFile("audio_cache.dat");
        service.mergeAndDelete("Audio449887_cache.dat");
        return service;
    }

    /**
     * Runs every worker intent started so far, and those they lead to; returns the PLAY intents.
     */
    @SuppressWarnings("unchecked")
    private List<Intent> runWorkers() throws Exception
    {
        List<Intent> others = new ArrayList<>();
        for (Intent intent; ; )
        {
            // Idling first lets posted work start its services before the queue is checked.
            ShadowLooper.idleMainLooper();
            // getNextStartedService removes the intent it returns, so each intent is handled once
            // and the loop ends when none are left.
            if ((intent = shadowOf(app).getNextStartedService()) == null)
            {
                return others;
            }
            // "Player" is not a real class, so PLAY intents are recorded rather than run.
            if ("PLAY".equals(intent.getAction()))
            {
                others.add(intent);
            }
            else
            {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // Any other intent is run through a full IntentService lifecycle; services that it
                // starts are picked up on the next pass.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            }
        }
    }

    private PendingIntent playIntent()
    {
        // The intent only needs to be recognisable by its action.
        Intent play = new Intent("PLAY").setClassName(app, "Player");
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadAndPlayKeepsTheTrackInTheIndexUntilDeleted() throws Exception
    {
        AudioCacheService service = bind();
        service.download(TRACK, false, true, playIntent());
        List<Intent> started = runWorkers();

        // Exactly one PLAY shows the pending intent was sent once, after the download finished.
        assertEquals(1, started.size());
        assertEquals("PLAY", started.get(0).getAction());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(TRACK).state);
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getFilePath(TRACK)).toPath()));

        // a new process: the record comes back from the index file, also for AudioService
        services.remove(0).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        service = bind();
        runWorkers();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(cache.isFileCached(TRACK));
        assertTrue(new File(cache.getFilePath(TRACK)).exists());

        // The path is read before deletion so the file can be checked afterwards.
        String path = service.getFilePath(TRACK);
        assertTrue(service.deleteItem(TRACK));
        runWorkers();
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(TRACK));
        // After deletion the record stays, but in the READY state.
        assertEquals(CacheItem.CacheState.READY, service.getItem(TRACK).state);
    }

    @Test
    public void aCachedTrackPlaysAndIsDeletedOffline() throws Exception
    {
        AudioCacheService service = bind();
        service.queueDownload(TRACK);
        // queueDownload leads to no PLAY intent.
        assertTrue(runWorkers().isEmpty());
        assertTrue(service.isFileCached(TRACK));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the cached file must still be used.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        service.download(TRACK, false, true, playIntent());
        assertEquals(1, runWorkers().size());
        // The service leaves the foreground once the offline play request is handled.
        assertTrue(shadowOf(service).isForegroundStopped());

        String path = service.getFilePath(TRACK);
        service.deleteItem(TRACK);
        runWorkers();
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelledAndFailingDownloadsEndCancelledAndError() throws Exception
    {
        AudioCacheService service = bind();
        // Drains the workers that bind started, so the next started service is the download.
        runWorkers();
        service.download(TRACK, false, true, playIntent());
        service.cancelDownload(TRACK);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The cancel intent reaches the same downloader through onStartCommand before
        // onHandleIntent handles the download, as if it arrived while the download waited.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.onHandleIntent(download);
        assertTrue(runWorkers().isEmpty());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(TRACK).state);

        // A 404 and a text/html response both have to end in ERROR with no cached file.
        for (String uri : new String[] {"http://example.com/audio/missing.mp3", "http://example.com/audio/page.mp3"})
        {
            service.queueDownload(uri);
            runWorkers();
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isFileCached(uri));
        }
        // Cancelled and failed downloads leave nothing behind in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void aDownloadAskedForBeforeTheScreenBindsIsKept() throws Exception
    {
        Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra("com.bravenix.degung.terbaik.terlengkap.extra.FROM_URI", TRACK);
        AudioCacheService service = create();
        // The DOWNLOAD intent arrives before any file is selected, as when it is sent before a
        // screen binds.
        service.onStartCommand(intent, 0, 1);
        service.selectFile("audio_cache.dat");
        runWorkers();
        // The request is carried out once selectFile runs and the workers have finished.
        assertTrue(service.isFileCached(TRACK));
    }
}
