package com.galrivio.saudshuraim;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Inflates and sets the preference screen, posts a bind message when it changed
     * and looks up the play mode preference.
     */
    @Override
    public final void onCreatePreferences() {
        // Throws if the fragment's own manager is missing, which happens when this is called
        // before super.onCreate.
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = this.preferenceManager.inflateFromResource(R.xml.podcast_preferences, this.getPreferenceScreen());
            PreferenceManager manager = this.preferenceManager;
            boolean screenChanged = false;
            if (screen != manager.preferenceScreen) {
                if (manager.preferenceScreen != null) {
                    manager.preferenceScreen.onDetached();
                }

                manager.preferenceScreen = screen;
                screenChanged = true;
            }

            // Message 1 is posted only when none is pending, so repeated calls queue at most one.
            if (screenChanged && screen != null) {
                this.havePrefs = true;
                if (this.initDone && !handler.hasMessages(1)) {
                    handler.obtainMessage(1).sendToTarget();
                }
            }

            // The key must match PodcastPreferences.getDefaultPlayMode. The cast requires that
            // preference to be a ListPreference.
            playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        // The listener is registered only between onResume and onPause, so changes made while this
        // fragment is paused are not delivered to it.
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed here because changes made while paused never reached
        // onSharedPreferenceChanged.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Called when a shared preference is changed, added, or removed. This
     * may be called even if a preference is set to its existing value.
     *
     * @param sharedPreferences The {@link android.content.SharedPreferences} that received
     *                          the change.
     * @param key               The key of the preference that was changed, added, or removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to preferences other than ListPreference are ignored here.
        Preference connectionPref = findPreference(key);
        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.setSummary(listPref.getEntry());
        }
    }
}
