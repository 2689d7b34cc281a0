/*
 * Shows one ListView filled from the activity_000_titles array and, on a tap, starts the activity
 * whose class name sits at the same index in activity_000_screens. Both arrays must keep the same
 * length and order, because the tapped position indexes both of them.
 */
package com.mivorio.dev616728.app618328;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by title and opens the chosen one.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] screens = getResources().getStringArray(R.array.activity_000_screens);
        // setClassName looks the name up in this app's package. A position past the end of screens
        // throws ArrayIndexOutOfBoundsException.
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
