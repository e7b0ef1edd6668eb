/*
 * Stand-in for the support library's PreferenceScreen: the preferences inflated from one XML
 * resource, in their order, shown by a PreferenceFragmentCompat.
 */
package android.support.v7.preference;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the support library's PreferenceScreen, which is a PreferenceGroup and so itself a
 * Preference, this class only holds a flat list and is no Preference.
 */
public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<Preference>();

    /** The list adapter that shows this screen, if any. */
    BaseAdapter adapter;

    void add(Preference preference) {
        preferences.add(preference);
        preference.screen = this;
    }

    /** The preference with that key, or null. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.equals(key.toString())) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches this screen, when another takes its place: its preferences no longer update it. */
    public void onDetached() {
        for (Preference preference : preferences) {
            if (preference.screen == this) {
                preference.screen = null;
            }
        }
        adapter = null;
    }

    void changed() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
