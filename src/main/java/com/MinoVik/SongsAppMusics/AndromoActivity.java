package com.MinoVik.SongsAppMusics;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout, makes its support Toolbar the action bar and
 * offers Up only when a parent screen is reachable. No analytics or ad service is run here; the
 * analytics names and the ad hook stay for the subclasses that override them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be navigated to: one of the class names the screen
     * lists must name an Activity class of the app.
     */
    public static class ParentChecker {

        /**
         * navigationStyle is the screen's navigation style (e.g. "material"); every style looks the
         * parent up the same way. Nothing is cached: the names are checked on each call.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(name))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not a class of this app: try the next name
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the action bar offers Up (see ParentChecker). */
    protected abstract boolean isParentReachable();

    /** The class names of the screens this one can go Up to. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the screen shows the details of one item. */
    protected abstract boolean isDetailActivity();

    /** The screen's type name for analytics (none is sent here). */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title for analytics (none is sent here). */
    protected abstract String getActivityTitleForAnalytics();

    /** Sets the action bar's title, when there is an action bar. */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu after it inflated its own items with menuInflater.
     * addBaseItems asks the base to add its own items: it has none, so the flag changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads may be loaded; there is no ad service here, so the base does nothing. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colour and its text colour (-1 when unknown) once they are known;
     * nothing computes a swatch here, so the base does nothing.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }
}
