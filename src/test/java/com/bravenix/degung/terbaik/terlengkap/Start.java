package com.bravenix.degung.terbaik.terlengkap;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
            bind(AudioService.class, "audio.action.START");
            bind(AudioCacheService.class, "AudioCache.action.START");
            activity = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), intent).setup().get();
        }

        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    /**
     * Robolectric hands a screen's bindService a null binder unless it is told which one to give:
     * the screen gets the service's own, as on a device.
     */
    private static void bind(Class<? extends Service> serviceClass, String action)
    {
        Service service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent("com.bravenix.degung.terbaik.terlengkap." + action, null, service, serviceClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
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
