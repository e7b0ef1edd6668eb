/*
 * Stand-in for the support library's ActionBar, with the shrunk member names the app calls:
 * each hands on to the framework's android.app.ActionBar.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** show() */
    public void a() {
        actionBar.show();
    }

    /** getDisplayOptions() */
    public int b() {
        return actionBar.getDisplayOptions();
    }

    /** setDisplayShowHomeEnabled(boolean): the app icon beside the title. */
    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /** setDisplayHomeAsUpEnabled(boolean): the up arrow. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled(boolean): home can be clicked. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** setTitle(int) */
    public void a(int titleResId) {
        actionBar.setTitle(titleResId);
    }
}
