/*
 * Stand-in for the support library's FragmentActivity: an Activity whose support fragment
 * manager hands on to the framework's FragmentManager, and whose support options-menu and
 * configuration-change members hand on to the Activity's own.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper each call, unlike the support library's single manager.
        return new FragmentManager(getFragmentManager());
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * The object kept across a configuration change; none unless a subclass returns one.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
