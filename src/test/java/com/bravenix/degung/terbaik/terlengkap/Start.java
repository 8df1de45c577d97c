package com.bravenix.degung.terbaik.terlengkap;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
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
            bindServices(activity);
            activity = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), intent).setup().get();
        }

        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    /**
     * Android hands a bound client the binder of the service's onBind; the host hands over null
     * unless told which binder each bind intent gets.
     */
    private static void bindServices(Context context)
    {
        String prefix = Start.class.getPackage().getName() + ".";
        bindService(context, AudioService.class, prefix + "audio.action.START");
        bindService(context, AudioCacheService.class, prefix + "AudioCache.action.START");
    }

    private static void bindService(Context context, Class<? extends Service> service, String action)
    {
        IBinder binder = Robolectric.buildService(service).create().get().onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, context, service), new ComponentName(context, service), binder);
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
