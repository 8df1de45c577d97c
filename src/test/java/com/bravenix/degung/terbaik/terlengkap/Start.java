package com.bravenix.degung.terbaik.terlengkap;

import android.app.Activity;
import android.app.Application;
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
        // The binders of the services the screens bind, as the system hands them over
        Application app = RuntimeEnvironment.getApplication();
        Service audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.bravenix.degung.terbaik.terlengkap.AudioCache.action.START", null, app,
                        AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty())
        {
            Class<?> screenClass = Class.forName(Start.class.getPackage().getName() + "." + screen);
            int position = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            list.performItemClick(null, position, position);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), intent).setup().get();
        }

        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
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
