/*
 * Drives the PodcastPreferences screen under Robolectric. It checks that the default play mode
 * starts as stream, that picking the second entry of the mode dialog stores DOWNLOAD and changes
 * the row's summary, and that the toolbar's up button finishes the activity. Rows are read through
 * assertRow, which runs the main looper and lays out the list first, since queued main-thread work
 * runs only then and a ListView has no child rows until it is laid out.
 */
package com.galrivio.saudshuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeIsChosenStoredAndShownAndHomeCloses() {
        Activity activity = Robolectric.buildActivity(PodcastPreferences.class,
                new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class)).setup().get();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Preferences", activity.getActionBar().getTitle().toString());

        ListView list = activity.findViewById(R.id.podcast_pref_content).findViewById(android.R.id.list);
        assertRow(list, "Default play mode", "Stream");

        // Clicking row 0 opens the mode dialog; item 1 is its second entry, which the asserts
        // below expect to store DOWNLOAD.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // Reads the raw stored string, so the key and the stored value are checked apart from
        // getDefaultPlayMode.
        assertEquals("DOWNLOAD", android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertRow(list, "Default play mode", "Download first");

        // The toolbar's up button is the action bar's home item.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, which finds the up button by its type
        // rather than by an id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // isFinishing turns true once finish() has run, which is how the home item is expected to
        // close the screen.
        assertTrue(activity.isFinishing());
    }

    /**
     * Compares the first row's two text views with the given title and summary; only row 0 is
     * read, so the preference checked must be first on the screen.
     */
    private static void assertRow(ListView list, String title, String summary) {
        // Runs queued main-thread work first, such as a bind message the preference fragment
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 480 by 800 measure followed by layout makes the ListView build its rows;
        // without it getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals(title, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(summary, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
