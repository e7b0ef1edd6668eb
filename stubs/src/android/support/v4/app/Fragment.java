/*
 * Stand-in for the support library's Fragment: the framework's android.app.Fragment does the
 * work (getActivity, onResume, onPause, ...).
 */
package android.support.v4.app;

/**
 * Unlike the support library's Fragment, this extends the framework's.
 */
public class Fragment extends android.app.Fragment {
}
