package com.briritia.lagunissasabyanoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its Toolbar as the action bar, the About
 * item of the options menu and Up navigation to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Decides whether a screen offers Up to its parent.
     */
    public static class NavigationHelper {
        /**
         * Up is offered in the "material" navigation style (an Up arrow on the toolbar) when the
         * screen names a parent screen other than itself.
         */
        public boolean canReachParent(Activity activity, String style) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return "material".equals(style) && parents.length > 0
                    && !parents[0].equals(activity.getClass().getName());
        }
    }

    /** Names the kind of screen, for analytics (the app sends none). */
    protected abstract String getActivityTypeForAnalytics();

    /** True when the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Fully qualified class names of the parent screens; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen returns to the screen that opened it instead of starting its parent. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called first in onCreate. */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist, with the toolbar's background colour and a text colour
     * readable on it (-1 each when the toolbar has no plain colour).
     */
    protected void onToolbarSwatchReady(int tintColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it colours exist.
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int tintColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            int textColor = tintColor == -1 ? -1 : ThemeUtils.getTextColorFor(tintColor);
            if (getHandleCustomWindowColor() && tintColor != -1 && Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(tintColor);
            }
            onToolbarSwatchReady(tintColor, textColor);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Adds the About item, unless hideAbout, after the screen's own items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAbout) {
        if (!hideAbout) {
            inflater.inflate(R.menu.andromo_options_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isParentReachable()) {
                    if (!isDetailActivity()) {
                        Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    finish();
                    return true;
                }
                break;
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
