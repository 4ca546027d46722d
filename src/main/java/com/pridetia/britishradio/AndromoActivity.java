package com.pridetia.britishradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the station screens. onCreate lays out the screen through the setContentView() hook and,
 * when the screen wants one, sets up its toolbar (R.id.toolbar) as the action bar, with Up shown
 * when the parent named by getParentClassNamesArray() is reachable. Up then returns to that parent.
 * Once the screen's own onCreate has built its views, onToolbarSwatchReady reports the toolbar's
 * colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: it can when one of the class names that the
     * screen's getParentClassNamesArray() returns is an activity of this app. The navigation style
     * (every screen passes "material") does not change the answer.
     */
    public static class ParentChecker {
        /**
         * Only an AndromoActivity can name parents, so any other activity never counts as
         * reachable.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return (activity instanceof AndromoActivity) && (findParent((AndromoActivity) activity) != null);
        }
    }

    /**
     * The first of the screen's parent class names that the app registers as an activity, or null.
     */
    static String findParent(AndromoActivity activity) {
        // A null array means no parent. Names are tried in order, so an earlier registered name
        // wins over a later one.
        String[] classNames = activity.getParentClassNamesArray();

        if (classNames != null) {
            PackageManager packageManager = activity.getPackageManager();

            for (String className : classNames) {
                try {
                    // The returned info is not used. The lookup succeeding is what shows the class
                    // is a declared activity of this app.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before the toolbar lookup below, or findViewById finds
        // nothing.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // A layout without R.id.toolbar keeps the window's own decor untouched.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    // Up is shown only when a parent resolves, which is the same test
                    // onOptionsItemSelected acts on.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            } else {
                // A disabled toolbar is hidden, not removed, so it still takes part in the
                // layout's view tree.
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so the views it inflated (music_controls) are in place when
     * the toolbar's colours are reported. -1 stands for a colour the toolbar does not have.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Stays -1 when the toolbar is absent or disabled, or when its background is not a plain
        // colour, such as an image or gradient.
        int toolbarColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if ((toolbar != null) && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();

            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
        }

        // The title colour is never read here, so it is always reported as -1.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        // The action bar is null until setSupportActionBar has run, and then only the activity
        // title is set.
        setTitle(titleResId);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Finishes the options menu once the screen has inflated its own items. The base adds no items
     * of its own, whatever the flag says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home with no reachable parent falls through to the default handling.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            String parent = findParent(this);

            if (parent != null) {
                Intent intent = new Intent().setComponent(new ComponentName(this, parent));
                // CLEAR_TOP closes any screens above the parent when the parent is already in the
                // task, instead of stacking another copy over them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                // This screen is finished even when the parent was not in the task before.
                finish();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when an ad that loads late is ready. The ad service is not rebuilt (see AdManager), so
     * no late ad arrives.
     */
    public void onDelayedAdLoad() {
    }

    /** Lays out the screen, with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the activities to return to with Up. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * The toolbar's background colour and title colour, -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

    /** The screen's name for analytics (no analytics service is part of the app). */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind for analytics (no analytics service is part of the app). */
    protected abstract String getActivityTypeForAnalytics();
}
