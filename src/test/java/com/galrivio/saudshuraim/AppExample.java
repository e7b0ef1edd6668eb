/*
 * Launches one screen under Robolectric against the local podcast host, prints each laid-out row's
 * title and visible cache state, and can tap one row to report which activity the tap started.
 * AppHost supplies the served files and the bound services. Its run() is called after setup and
 * again after the tap, so background work and service starts finish before anything is printed.
 * stop() sits in finally, so the host's port is freed even when a step throws.
 */
package com.galrivio.saudshuraim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app as its launcher does and prints what the podcast list shows (the audio screen's
 * with -Dscreen=Audio151802); with -Dtap=N it taps row N and prints what the tap opened.
 * Run: mvn -B test -Dtest=AppExample [-Dscreen=Audio151802] [-Dtap=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(new File("stubs/host"));
        try {
            // Any other value of screen, including none, starts Podcast23055.
            Class<? extends Activity> start = "Audio151802".equals(System.getProperty("screen"))
                    ? Audio151802.class : Podcast23055.class;
            Intent launcher = Intent.makeMainActivity(new ComponentName(host.app, start));
            // setup drives the activity through create, start and resume, so the list is laid out
            // before the host runs.
            Activity screen = Robolectric.buildActivity(start, launcher).setup().get();
            host.run();

            System.out.println("Title: " + screen.getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Only attached child views are printed, so rows laid out beyond the screen are not
            // listed.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView state = (TextView) row.findViewById(R.id.track_row_state);
                System.out.println(i + ": " + ((TextView) row.findViewById(R.id.track_row_title)).getText()
                        + (state.getVisibility() == View.VISIBLE ? "  [" + state.getText() + "]" : ""));
            }

            String tap = System.getProperty("tap");
            if (tap != null && !tap.isEmpty()) {
                // N indexes the attached children; a non-numeric value makes parseInt throw, and
                // an index past the last child gives a null row and fails the run.
                list.getChildAt(Integer.parseInt(tap)).performClick();
                host.run();
                // getNextStartedActivity takes the intent off the queue; null means the tap
                // started no activity.
                Intent opened = shadowOf(screen).getNextStartedActivity();
                System.out.println("Tap on row " + tap + " opened: " + (opened == null ? "nothing"
                        : opened.getComponent().getClassName() + " " + opened.getExtras()));
            }
        } finally {
            host.stop();
        }
    }
}
