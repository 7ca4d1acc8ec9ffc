package com.calvelor.axc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: sets the content view, the action bar and
 * its Up arrow, and calls the swatch and delayed-ad hooks once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether the Up arrow shows: a screen reaches a parent only if
     * its parent class names array lists one.
     */
    public static class ParentChecker {
        /**
         * Tells whether the activity has a parent screen to go up to.
         * @param activity the screen.
         * @param navStyle the navigation style (not used).
         * @return true if the screen lists a parent class.
         */
        public boolean isReachable(AppCompatActivity activity, String navStyle) {
            // Any activity that is not an AndromoActivity gets false, and navStyle is never read.
            return (activity instanceof AndromoActivity)
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    /**
     * @return true if the screen shows the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * @return true if the screen shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * @return true if the screen shows one item of a list.
     */
    protected abstract boolean isDetailActivity();

    /**
     * @return true if the screen sets its own window colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the fully qualified class names of the parent screens; the first is the Up target.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return the screen title for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return the screen type for analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called after onCreate with the toolbar colours.
     * @param bgColor the toolbar background colour.
     * @param textColor the toolbar text colour, -1 to take it from the theme.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /**
     * Called after onCreate to load the ads again.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout goes in before the action bar is fetched, so a toolbar the layout
        // installs is the one configured here.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the theme has none, and the Up arrow is then left alone.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after onCreate of the subclass, so its views exist. A text colour of -1 tells
        // the hook to use the theme's colour.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    /**
     * Sets the title shown in the action bar.
     * @param resId the title string.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu.
     * @param inflater the menu inflater.
     * @param menu the options menu.
     * @param withDefaultItems whether to add the base items (there are none).
     * @return true to show the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withDefaultItems) {
        // The inflater and withDefaultItems are ignored; the result is the platform default.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the first parent with CLEAR_TOP, so an instance already in the back stack
        // comes forward and the screens above it close. The screen finishes even with no parent
        // listed, so Up then works like Back.
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
