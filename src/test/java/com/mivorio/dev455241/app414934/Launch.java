/*
 * Starts the package's launch activity and prints the visible texts, web page addresses and list
 * items of its view tree. When the open property is set, it taps the launcher entry with that
 * exact label and builds the screen from the intent the tap started. An intent with no component,
 * or one for another package, is printed instead of opened. Every build is followed by host.run,
 * so services the screen started have run before it is printed.
 */
package com.mivorio.dev455241.app414934;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (not part of the test suite): Robolectric, as the host, launches the activity
 * that the manifest marks MAIN/LAUNCHER and prints the texts that the screen shows. With
 * -Dopen=LABEL it then taps that launcher entry and prints the screen that opens. Host does the
 * host's part: it starts and binds the app's services and tells the fake MediaPlayer about media.
 * Run: mvn -q test -Dtest=Launch [-Dopen=About]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Host host = new Host();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = show(launch, host);
        String open = System.getProperty("open");
        if (open == null || open.isEmpty()) {
            return;
        }
        // The first AdapterView found depth-first is taken as the entry list.
        AdapterView<?> list = find(screen.getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Labels are matched against each item's string form, exactly and case-sensitively.
            if (open.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                host.run();
                Intent next = shadowOf(screen).getNextStartedActivity();
                // Only intents for a class in this package can be built here, because
                // activityClass loads the class by name.
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(screen.getPackageName())) {
                    show(next, host);
                } else {
                    System.out.println("Started: " + next);
                }
                return;
            }
        }
        System.out.println("No launcher entry named " + open);
    }

    private static Activity show(Intent intent, Host host) {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        host.run();
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Resolves the component's class by name; an intent without a component throws
            // NullPointerException here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so nothing under it prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts print nothing; buttons are TextViews, so their labels print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("Page: " + ((WebView) view).getUrl());
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("- " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /**
     * Depth-first search that returns the first match, the root itself included, or null when none
     * matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
