/*
 * Abstract base activity whose onCreate first calls the subclass's no-argument setContentView
 * hook, then optionally tints the status bar, then shows or hides the action bar. Subclasses steer
 * this by overriding the boolean hooks. onPostCreate always reports -1 colours to
 * onToolbarSwatchReady. The Up item resolves its target with findParent, the same lookup that
 * ParentChecker uses. It then relaunches that class with CLEAR_TOP and SINGLE_TOP and finishes the
 * current screen.
 */
package com.mivorio.dev455241.app414934;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's content through the setContentView() hook,
 * then sets up the action bar: shown when isToolbarEnabled(), with Up when isParentReachable().
 * Up returns to the first class of getParentClassNamesArray() that exists.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /** Decides whether a screen has a parent that Up can reach. */
    public static class ParentChecker {
        /**
         * The style argument is ignored; the answer depends only on whether findParent finds a
         * class.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }

    /**
     * Returns the first listed name that loads and is not the activity's own class. For {"a.Main",
     * "a.Detail"} asked from a.Detail, a.Main wins; from a.Main, a.Detail wins. Skipping itself
     * keeps Up from relaunching the same screen. Returns null for activities outside this
     * hierarchy or with no list.
     */
    static Class<?> findParent(Activity activity) {
        if (!(activity instanceof MivorioActivity)) {
            return null;
        }
        String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            try {
                // Class.forName loads and initialises the named class through the caller's class
                // loader.
                Class<?> parent = Class.forName(name);
                if (parent != activity.getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not in this build: try the next one
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    /** Called when the ads may load late; screens reload their ad container. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar colours are known; -1 means the theme's own colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hook runs first, so the content exists before the window colour and action
        // bar are configured.
        setContentView();
        if (getHandleCustomWindowColor()) {
            // Only screens that return true from getHandleCustomWindowColor get the theme's
            // colorPrimary on the status bar.
            getWindow().setStatusBarColor(ThemeAttributes.getColor(this, R.attr.colorPrimary));
        }
        ActionBar actionBar = getActionBar();
        // A theme without an action bar gives null, and the bar setup is then skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable is true. Its default is false, so
                // a screen with a findable parent still shows no arrow unless it overrides this.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * The inflater and the inflateDefaults flag are ignored; this only defers to the platform
     * callback.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP drops the screens above an existing parent instance, and SINGLE_TOP
                // hands the intent to that instance instead of recreating it. finish() removes
                // this screen even when no parent was on the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // When no parent is found, or the item is not Up, the default handling applies.
        return super.onOptionsItemSelected(item);
    }
}
