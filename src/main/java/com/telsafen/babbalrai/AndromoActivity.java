/*
 * Gives every screen one start-up sequence. onCreate calls the subclass's setContentView hook
 * first, so the toolbar can be looked up. It then installs that toolbar as the support action bar,
 * showing the Up arrow only when isParentReachable says so. A one-shot layout listener then reads
 * the toolbar's background colour and hands it to onToolbarSwatchReady. ParentChecker is a helper
 * a subclass can use to answer isParentReachable by trying to load the names from
 * getParentClassNamesArray.
 */
package com.telsafen.babbalrai;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewTreeObserver;

/**
 * Base of the app's screens: sets the content through a hook and makes the layout's toolbar the
 * action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a parent screen of an activity can be found.
     */
    public static class ParentChecker {

        /**
         * True when a class named in the activity's getParentClassNamesArray() can be loaded.
         * The theme name is not used here.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            // Names are tried in array order, so the first loadable one ends the search; an empty
            // array gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app: try the next name
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    /**
     * @return the names of parent activity classes, from the immediate parent to the top one
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the activity's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the layout is complete with the toolbar's colour (-1 when it has none) and -1
     * for the theme's text colour.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, because until the layout is set there is no toolbar
        // view to find.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Whether Up shows depends only on isParentReachable; for example, false from it
            // leaves the toolbar without an Up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removed on the first call so the swatch is reported once, not again on every
                    // later layout pass.
                    toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Drawable background = toolbar.getBackground();
                    // Only a plain colour background yields a colour; a gradient, an image or no
                    // background at all gives -1.
                    onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
                }
            });
        }
    }

    /**
     * Sets the toolbar's title; does nothing without a toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * The flag is not used here.
     *
     * @return the platform's answer for the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showExtras) {
        // Delegates with the menu alone; the inflater is not used here either, so overriders that
        // need it must use it themselves.
        return super.onCreateOptionsMenu(menu);
    }
}
