package com.bravenix.degung.terbaik.terlengkap;

import android.app.Activity;
import android.app.Application;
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
            bind("audio.action.START", AudioService.class);
            bind("AudioCache.action.START", AudioCacheService.class);
            activity = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), intent).setup().get();
        }

        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    /**
     * The host binds no service by itself: hands a screen's bind intent the service's binder.
     */
    private static void bind(String action, Class<? extends Service> serviceClass)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Start.class.getPackage().getName() + "." + action, null, app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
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
