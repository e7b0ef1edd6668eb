/*
 * Stand-in for the ad service's content ad loader: shows no ad.
 */
package com.galrivio.saudshuraim;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }
}
