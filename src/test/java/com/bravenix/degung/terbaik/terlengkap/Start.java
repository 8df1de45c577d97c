package com.bravenix.degung.terbaik.terlengkap;

import android.app.Activity;
import android.app.Service;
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
    private static final String X = "com.bravenix.degung.terbaik.terlengkap.";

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
            answerBind(new Intent(X + "audio.action.START", null, activity, AudioService.class),
                    Robolectric.buildService(AudioService.class).create().get());
            answerBind(new Intent(X + "AudioCache.action.START", null, activity, AudioCacheService.class),
                    Robolectric.buildService(AudioCacheService.class).create().get());
            activity = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), intent).setup().get();
        }

        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    /**
     * Robolectric creates no service for a bind: the screen's bind with this intent gets the
     * binder of this service.
     */
    private static void answerBind(Intent intent, Service service)
    {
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
