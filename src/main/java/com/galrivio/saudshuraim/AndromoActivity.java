/*
 * Gives every screen the same start-up sequence: onCreate calls the subclass's setContentView(),
 * sets up the toolbar when the subclass enables it, then schedules onDelayedAdLoad on a
 * main-thread handler, and onDestroy cancels that schedule. onPostCreate reads the toolbar's
 * background colour, may colour the status bar with it, and posts it to onToolbarSwatchReady. For
 * up navigation, findParentClassName turns the subclass's parent class names into an activity this
 * package declares. onOptionsItemSelected then starts that activity with everything above it
 * cleared from the task.
 */
package com.galrivio.saudshuraim;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lays out the screen through the subclass's setContentView(),
 * makes the R.id.toolbar view the action bar, shows the up arrow on detail screens whose parent
 * can be reached, and calls onDelayedAdLoad once the screen has been shown for a moment.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Ads are loaded this long after onCreate, so they do not hold up the first drawing.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created while the activity is built on the main thread, so every posted runnable runs there
     * after the current work.
     */
    private final Handler handler = new Handler();
    private Toolbar toolbar;

    /**
     * Kept in a field so onDestroy can remove exactly this runnable; otherwise a screen closed
     * within the first second would still get onDelayedAdLoad.
     */
    private final Runnable delayedAdLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setupToolbar, which looks the toolbar up in the layout this call sets.
        setContentView();

        if (isToolbarEnabled()) {
            setupToolbar();
        }

        handler.postDelayed(delayedAdLoader, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(delayedAdLoader);

        super.onDestroy();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar leaves the field null, and onPostCreate then does nothing
        // either.
        if (toolbar == null) {
            return;
        }

        setSupportActionBar(toolbar);

        // The up arrow is shown only on detail screens that have a parent to go back to.
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar's colours are handed to the screen once its onCreate has finished laying it out.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar == null) {
            return;
        }

        // The toolbar's background colour is the swatch; -1 when it has none. The icon colour is
        // left to the screen (-1).
        int toolbarColor = -1;
        Drawable background = toolbar.getBackground();
        // Only a plain ColorDrawable yields a colour; any other background keeps -1.
        if (background instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) background).getColor();
        }

        // Screens that do not colour the window themselves get the status bar in the toolbar colour.
        if (!getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }

        // Handed over once the screen's own onCreate has laid out its views (the episode screen
        // inflates its controls there), as a swatch taken from the toolbar arrives.
        final int swatchColor = toolbarColor;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(swatchColor, -1);
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a screen's onCreateOptionsMenu once it has inflated its own items; the menu is shown
     * only when showMenu is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up item on a detail screen is handled here; any other item, and a detail screen
        // with no reachable parent, falls through to the platform.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            String parentClassName = findParentClassName(this, getParentClassNamesArray());
            if (parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                // CLEAR_TOP with SINGLE_TOP brings back a parent already in the task instead of
                // stacking a new copy, and finish() then closes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
        // the screens load their own ad views
    }

    /**
     * The first of the parent class names (relative to the package) that is another activity of
     * this app, or null.
     */
    static String findParentClassName(Activity activity, String[] parentClassNames) {
        // No names means no parent.
        if (parentClassNames == null) {
            return null;
        }

        String packagePrefix = activity.getPackageName() + ".";
        for (String name : parentClassNames) {
            // Example: with package com.galrivio.saudshuraim and names {"Audio151802", "Home"},
            // the candidates com.galrivio.saudshuraim.Audio151802 and
            // com.galrivio.saudshuraim.Home are tried in that order.
            String className = packagePrefix + name;
            // A screen is never its own parent, so its own class is skipped even when listed.
            if (className.equals(activity.getClass().getName())) {
                continue;
            }

            try {
                // getActivityInfo throws NameNotFoundException for a class the manifest does not
                // declare as an activity, so reaching the return means the candidate exists.
                activity.getPackageManager().getActivityInfo(
                        new ComponentName(activity.getPackageName(), className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }

        return null;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called one message-loop turn after onPostCreate, with the toolbar colour or -1; the only
     * call here passes -1 as the icon colour.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int iconColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The names are relative to the package; findParentClassName puts the package name and a dot
     * in front.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * Tells whether a screen's parent can be reached, that is whether one of the screen's parent
     * class names is another activity of this app. The answer is kept after the first check, since
     * the activities of the app do not change while it runs.
     */
    public static class ParentAccessChecker {
        private Boolean reachable;

        /**
         * navigationStyle names the way the screens navigate; both screens pass "material", where
         * the parent is reached with the toolbar's up arrow.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // The first call decides, and every later call on this checker returns that answer,
            // even for another activity.
            if (reachable == null) {
                // An activity that is not an AndromoActivity has no name list, which makes the
                // answer false.
                String[] parentClassNames = activity instanceof AndromoActivity
                        ? ((AndromoActivity) activity).getParentClassNamesArray() : null;
                reachable = findParentClassName(activity, parentClassNames) != null;
            }

            return reachable;
        }
    }
}
