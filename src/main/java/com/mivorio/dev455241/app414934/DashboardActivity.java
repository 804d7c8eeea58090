/*
 * Builds the launcher list from two parallel string arrays: the titles shown and, at the same
 * positions, fully qualified class names. A tap resolves the class by reflection. An activity is
 * started by intent; any other class is created with its no-argument constructor, and its
 * runIntent(Context) method is invoked with this activity.
 */
package com.mivorio.dev455241.app414934;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's sections from R.array.dashboard_titles and R.array.dashboard_classes.
 * A tap on a screen starts it; a tap on a PDF opener calls its runIntent.
 */
public class DashboardActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.dashboard_title);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both arrays must be in the same order. A class array shorter than the title array throws
        // ArrayIndexOutOfBoundsException for the extra rows.
        String name = getResources().getStringArray(R.array.dashboard_classes)[position];
        try {
            Class<?> section = Class.forName(name);
            if (Activity.class.isAssignableFrom(section)) {
                startActivity(new Intent(this, section));
            } else {
                section.getMethod("runIntent", Context.class).invoke(section.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // A bad class name, a missing runIntent or constructor, or an exception thrown inside
            // runIntent all end here as one unchecked exception.
            throw new IllegalStateException("Cannot open section " + name, e);
        }
    }
}
