/*
 * Keeps an activity and an intent so the intent can be started from that activity later, only when
 * launch() is called.
 */
package com.galrivio.saudshuraim;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity later, e.g. once an interstitial ad is closed.
 */
public class ActivityLauncher {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void launch() {
        activity.startActivity(intent);
    }
}
