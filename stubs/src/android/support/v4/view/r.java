/*
 * Stand-in for the support library's view-compat helper (shrunk name r): c(View) asks for the
 * view to be redrawn on the next animation frame.
 */
package android.support.v4.view;

import android.view.View;

public final class r {
    private r() {
    }

    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
