/*
 * Checks the launcher screen against its two parallel string arrays. The list must show every
 * title in order, and a tap on an entry whose class is an Activity must start exactly that class.
 * Up from a screen must start the launcher and finish the screen.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void listsEverySectionAndATapOpensTheScreen() throws Exception {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        String[] titles = dashboard.getResources().getStringArray(R.array.dashboard_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // Entries naming a class that is not an Activity are checked only for their title and
            // never tapped. Class.forName throws for a listed name with no class, which fails the
            // test.
            if (Activity.class.isAssignableFrom(Class.forName(classes[i]))) {
                list.performItemClick(null, i, i);
                Intent started = shadowOf(dashboard).getNextStartedActivity();
                assertEquals(classes[i], started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        About41291 about = Robolectric.setupActivity(About41291.class);
        assertEquals(true, about.isParentReachable());
        // Up arrives as the android.R.id.home menu item, the id the action bar's Up arrow sends.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, about.isFinishing());
    }
}
