/*
 * Stand-in for the support library's AppCompatActivity: the support action bar hands on to the
 * framework's action bar, and a support Toolbar becomes that action bar through
 * Activity.setActionBar (the app's theme has no action bar of its own).
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper each call, unlike the support library's single one.
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
