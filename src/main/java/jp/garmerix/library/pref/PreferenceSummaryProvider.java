/*
 * Builds a preference's summary from its saved value: the selected labels for multi-select lists,
 * the matching entry for lists, or the stored string otherwise. An empty result shows "<Not set>",
 * and keys containing PASSWORD show one star per character. Other values get the unit appended,
 * and non-empty help text goes on a line above.
 */
package jp.garmerix.library.pref;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.util.HashSet;

import prefs.PrefStore;

public final class PreferenceSummaryProvider extends SummaryHelper
{
    public final String unit;
    public PreferenceSummaryProvider(String helpText, String unit)
    {
        super(helpText);
        this.unit = unit;
    }

    @Override
    public final CharSequence provideSummary(Preference preference)
    {
        Context c = preference.getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        String s = null;
        String key = preference.getKey();

        if (preference instanceof MultiSelectListPreference)
        {
            MultiSelectListPreference Mlpref = (MultiSelectListPreference) preference;

            s = "";
            // Each selected value is mapped to its entry label, and only the text before the
            // label's first space is kept. A label with no space, or one that starts with a space,
            // adds nothing.
            for (String x : (HashSet<String>) Mlpref.getValues()) {
                String w = getListValue(c, x, Mlpref.getEntryValues(), Mlpref.getEntries());
                int i = w.indexOf(" ");
                if (i > 0) {
                    s += w.substring(0, i) + ", ";
                }
            }

            if (s != null && !s.equals(""))
            {
                //最後の", "除去
                s = s.substring(0, s.length() - 2);
            }
        }
        else if (preference instanceof ListPreference)
        {
            ListPreference Lpref = (ListPreference) preference;
            // Reads the value saved under the key, with "0" as the default, and returns the entry
            // at the same position in the entry values. An unknown value yields "".
            s = getListValue(c, key, "0", Lpref.getEntryValues(), Lpref.getEntries());
        }
        else if (pref.contains(key))
            s = PrefStore.getString(pref, key, "0");

        if (s == null || s.equals(""))
            s = "<Not set>";
        else
        {
            if (key.indexOf("PASSWORD") != -1)
            {
                String stars = "";
                for (int i = 0, len = s.length(); i < len; ++i)
                    stars = app.util.StringFormatter.concat(stars, "*");
                s = stars;
            }
            else
                s = s.trim() + unit;
        }

        if (m_defaultText.equals(""))
            return s;
        else
            return app.util.StringFormatter.appendAll(new StringBuilder(), m_defaultText, "\n", s);
    }
}
