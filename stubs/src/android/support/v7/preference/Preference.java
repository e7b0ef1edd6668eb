/*
 * Stand-in for the support library's Preference: one item of a preference screen, with a key,
 * a title and a summary, shown as a row of the fragment's list.
 */
package android.support.v7.preference;

import android.content.res.TypedArray;

public class Preference {
    final PreferenceManager manager;
    final String key;
    final CharSequence title;
    CharSequence summary;

    /** The screen that shows this preference and is told when its summary changes. */
    PreferenceScreen screen;

    Preference(PreferenceManager manager, TypedArray attrs) {
        this.manager = manager;
        this.key = attrs.getString(PreferenceManager.KEY);
        this.title = attrs.getText(PreferenceManager.TITLE);
        this.summary = attrs.getText(PreferenceManager.SUMMARY);
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (screen != null) {
            screen.changed();
        }
    }

    /** Called when the row of this preference is clicked. */
    void onClick() {
    }
}
