package com.bravenix.degung.terbaik.terlengkap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's content view through the setContentView() hook,
 * titles the action bar, colours the screen's controls once its onCreate has run, and takes Up
 * to the first parent class that can be loaded.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract void setContentView();

    /**
     * Called by the screens once an ad may load; the ads stand-in needs nothing here.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(this);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate, so its music controls are inflated by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != android.R.id.home)
        {
            return super.onOptionsItemSelected(item);
        }

        Class<?> parent = ParentChecker.findParent(this);
        if (parent != null)
        {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

        finish();
        return true;
    }

    /**
     * Finds the screen's parent among the class names it lists.
     */
    public static class ParentChecker
    {
        /**
         * @param style the navigation style; only one exists
         * @return true if a listed parent class loads and is not the activity itself
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return findParent(activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity)
        {
            for (String name : activity.getParentClassNamesArray())
            {
                try
                {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass())
                    {
                        return parent;
                    }
                }
                catch (ClassNotFoundException e)
                {
                    // Not part of this app; try the next one
                }
            }

            return null;
        }
    }
}
