/*
 * Stand-in for the ad service's banner and interstitial helper: shows no ad. An interstitial
 * would be shown before an activity opens; here the activity opens at once.
 */
package com.galrivio.saudshuraim;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }

    public static void onStop(Activity activity) {
    }

    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.launch();
    }
}
