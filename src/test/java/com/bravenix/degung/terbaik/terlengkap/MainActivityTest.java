/*
 * Checks that the launcher shows one list row for each entry of SCREENS, labelled with the TITLES
 * string at the same index, and that clicking a row starts the activity class at that index.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void listsTheScreensAndOpensTheOneChosen()
    {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        assertEquals(MainActivity.SCREENS.length, list.getCount());
        for (int i = 0; i < MainActivity.SCREENS.length; i++)
        {
            assertEquals(launcher.getString(MainActivity.TITLES[i]), list.getItemAtPosition(i));
            // Position and id are both i. The started intent is taken off the shadow's queue after
            // each click, so every row is checked against its own start and not a later one.
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), intent.getComponent().getClassName());
        }
    }
}
