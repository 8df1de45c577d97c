package com.bravenix.degung.terbaik.terlengkap;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: opens the launcher, or with -Dscreen=Audio4498xx that
 * screen as the launcher opens it, and prints the texts the window shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty())
        {
            Class<?> screenClass = Class.forName(Start.class.getPackage().getName() + "." + screen);
            int position = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            list.performItemClick(null, position, position);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            bind(activity.getApplication(), "audio.action.START", AudioService.class);
            bind(activity.getApplication(), "AudioCache.action.START", AudioCacheService.class);
            activity = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), intent).setup().get();
            runPlaylistManager(activity.getApplication());
        }

        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    /**
     * Robolectric runs no service by itself: a screen's bind with this action gets the binder of
     * a new instance of the service.
     */
    private static void bind(Application app, String action, Class<? extends Service> serviceClass)
    {
        Intent intent = new Intent(Start.class.getPackage().getName() + "." + action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass),
                Robolectric.buildService(serviceClass, intent).create().get().onBind(intent));
    }

    /**
     * A screen whose arrays name a podcast feed gets its rows from its PlaylistManager: runs the
     * manager intents the screen starts (load, then expand). The web is a local server whose every
     * page is an empty feed, so no outside address is called and the feed's row gives no episode.
     */
    @SuppressWarnings("unchecked")
    private static void runPlaylistManager(Application app) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            byte[] feed = "<rss/>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try
        {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                String name = intent.getComponent().getClassName();
                if (name.endsWith("_PlaylistManager"))
                {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                            .create().handleIntent().destroy();
                    ShadowLooper.idleMainLooper();
                }
            }
        }
        finally
        {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    private static void print(View view)
    {
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
