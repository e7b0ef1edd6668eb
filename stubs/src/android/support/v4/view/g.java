/*
 * Stand-in for the support library's menu item helper, by the one-letter names the app calls it
 * by: b(MenuItem) starts and a(MenuItem) stops the item's busy animation, which here is the
 * item's icon when that icon animates (an animation-list such as the framework's sync icon).
 */
package android.support.v4.view;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static void a(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon instanceof Animatable) {
            ((Animatable) icon).stop();
        }
    }

    public static void b(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon instanceof Animatable) {
            ((Animatable) icon).start();
        }
    }
}
