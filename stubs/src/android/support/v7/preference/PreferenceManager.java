/*
 * Stand-in for the support library's PreferenceManager: inflates a preference XML resource
 * (framework attributes android:key, title, summary, entries, entryValues, defaultValue) into a
 * PreferenceScreen, holds the screen shown, and stores values in the framework's default
 * shared preferences.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Only the android: attributes in ATTRS are read; the support library's PreferenceManager also
 * reads their app: namespace forms.
 */
public class PreferenceManager {
    // In ascending id order, as obtainStyledAttributes needs; the indices follow.
    static final int[] ATTRS = {
            android.R.attr.entries, android.R.attr.title, android.R.attr.key,
            android.R.attr.summary, android.R.attr.defaultValue, android.R.attr.entryValues};
    static final int ENTRIES = 0;
    static final int TITLE = 1;
    static final int KEY = 2;
    static final int SUMMARY = 3;
    static final int DEFAULT_VALUE = 4;
    static final int ENTRY_VALUES = 5;

    final Context context;

    /** The preference screen shown. */
    public PreferenceScreen preferenceScreen;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Adds the preferences of the XML resource to root, or to a new screen
     * when root is null, and returns that screen.
     */
    public PreferenceScreen inflateFromResource(int xmlResId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Depth 1 is the PreferenceScreen element itself.
                if (type != XmlPullParser.START_TAG || parser.getDepth() == 1) {
                    continue;
                }
                // Only the android: attributes in ATTRS are read here, where the support library's
                // PreferenceManager also accepts their app: namespace forms.
                TypedArray values = context.obtainStyledAttributes(attrs, ATTRS);
                try {
                    String name = parser.getName();
                    // Only ListPreference elements are inflated here, and any other tag, a
                    // PreferenceCategory included, throws InflateException; the support library
                    // inflates every preference class.
                    if ("ListPreference".equals(name)) {
                        screen.add(new ListPreference(this, values));
                    } else {
                        throw new InflateException(parser.getPositionDescription() + ": unknown preference " + name);
                    }
                } finally {
                    values.recycle();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Cannot inflate preferences", e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
