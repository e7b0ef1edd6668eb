/*
 * Stand-in for the support library's PreferenceFragmentCompat: a fragment that sets its
 * preference screen in onCreatePreferences() when it is created and shows the screen's
 * preferences in a list (title and summary); a click on a row goes to its preference.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment {
    private static final int MSG_BIND_PREFERENCES = 1;

    /** The manager of this fragment's preferences; its preferenceScreen is the screen shown. */
    protected PreferenceManager preferenceManager;

    /** Whether a screen has been set. */
    protected boolean havePrefs;

    /** Whether the list is in place, so a new screen is shown at once. */
    protected boolean initDone;

    /** Shows the screen in the list on message 1. */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    private ListView list;

    /** Sets the preference screen, called when the fragment is created. */
    public abstract void onCreatePreferences();

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        // Called with no arguments, unlike the support library's onCreatePreferences(Bundle,
        // String).
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ListView with id android.R.id.list, where the support library uses a RecyclerView.
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Preference) parent.getItemAtPosition(position)).onClick();
            }
        });
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (list != null && screen != null) {
            PreferenceAdapter adapter = new PreferenceAdapter(screen);
            screen.adapter = adapter;
            list.setAdapter(adapter);
        }
    }

    /** One row per preference: its title and, when it has one, its summary. */
    private static final class PreferenceAdapter extends BaseAdapter {
        private final PreferenceScreen screen;

        PreferenceAdapter(PreferenceScreen screen) {
            this.screen = screen;
        }

        @Override
        public int getCount() {
            return screen.preferences.size();
        }

        @Override
        public Object getItem(int position) {
            return screen.preferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            Preference preference = screen.preferences.get(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
            TextView summary = (TextView) row.findViewById(android.R.id.text2);
            summary.setText(preference.summary);
            summary.setVisibility(preference.summary == null ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
