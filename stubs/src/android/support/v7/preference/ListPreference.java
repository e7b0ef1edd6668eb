/*
 * Stand-in for the support library's ListPreference: a click opens its entries in a dialog
 * (the framework's AlertDialog); the value of the chosen entry is stored under the key in the
 * default shared preferences.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;

public class ListPreference extends Preference {
    final CharSequence[] entries;
    final CharSequence[] entryValues;
    final String defaultValue;

    ListPreference(PreferenceManager manager, TypedArray attrs) {
        super(manager, attrs);
        this.entries = attrs.getTextArray(PreferenceManager.ENTRIES);
        this.entryValues = attrs.getTextArray(PreferenceManager.ENTRY_VALUES);
        this.defaultValue = attrs.getString(PreferenceManager.DEFAULT_VALUE);
    }

    /** The entry of the stored value (or of the default value), null if none has it. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index < 0 ? null : entries[index];
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(manager.context).getString(key, defaultValue);
        for (int i = 0; entryValues != null && i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(manager.context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Stored straight away, unlike the support library, which first asks the
                        // preference's change listener.
                        PreferenceManager.getDefaultSharedPreferences(manager.context).edit()
                                .putString(key, entryValues[which].toString()).apply();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
