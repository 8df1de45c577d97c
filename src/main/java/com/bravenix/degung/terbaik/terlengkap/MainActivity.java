/*
 * Shows one list row per audio screen and starts the screen at the tapped row.
 */
package com.bravenix.degung.terbaik.terlengkap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * SCREENS and TITLES are parallel arrays: row i shows TITLES[i] and opens SCREENS[i]. Both
     * arrays must keep the same length and order.
     */
    static final Class<?>[] SCREENS = {
        Audio449884.class,
        Audio449887.class,
        Audio449888.class,
        Audio449889.class,
        Audio449890.class,
        Audio449891.class,
        Audio449892.class,
        Audio449893.class,
        Audio449894.class,
    };

    static final int[] TITLES = {
        R.string.Audio449884_activity_title,
        R.string.Audio449887_activity_title,
        R.string.Audio449888_activity_title,
        R.string.Audio449889_activity_title,
        R.string.Audio449890_activity_title,
        R.string.Audio449891_activity_title,
        R.string.Audio449892_activity_title,
        R.string.Audio449893_activity_title,
        R.string.Audio449894_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The string resources are resolved up front because ArrayAdapter needs the actual text.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
        {
            titles[i] = getString(TITLES[i]);
        }

        ListView list = new ListView(this);
        // A view with an id gets its state, such as scroll position, saved and restored by the
        // framework.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The list position is used directly as an index into SCREENS, which relies on the adapter
        // holding TITLES in the same order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
