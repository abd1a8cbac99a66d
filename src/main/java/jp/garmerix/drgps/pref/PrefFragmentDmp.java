/*
 * Builds the attitude offsets page and gives the parent entry a summary of the three offsets. KEYS
 * is shared by the summary and by the page setup, so both read the same settings. On the page,
 * each offset field gets a degree summary and decimal input.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.PreferenceSummaryProvider;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

/**
 * DMP (attitude) page: compass, roll and pitch offsets in degrees.
 */
public class PrefFragmentDmp extends PreferenceFragmentCompat {
    /**
     * Read by both the summary and onCreatePreferences; the order must match the names in the
     * summary.
     */
    public static final String[] KEYS = {"PREF_COMPASS_OFFSET", "PREF_ROLL_OFFSET", "PREF_PITCH_OFFSET"};

    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        /**
         * E.g. "Compass 1.5° Roll 0° Pitch 0°" after the page's own summary text.
         */
        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            // Index-aligned with KEYS; the loop runs over KEYS.length, so a key added without a
            // name goes past the end of this array.
            String[] names = {"Compass", "Roll", "Pitch"};
            String summary = "";
            for (int i = 0; i < KEYS.length; i++) {
                // Each unset offset reads as "0", and every piece ends in "° " so that the trim
                // below only removes the last space.
                summary += names[i] + " " + PrefStore.getString(PreferenceManager.getDefaultSharedPreferences(context), KEYS[i], "0") + "° ";
            }
            summary = summary.trim();
            if (m_defaultText.equals("")) {
                return summary;
            }
            return m_defaultText + "\n" + summary;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_dmp, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);
        for (String key : KEYS) {
            // Each key must name an EditTextPreference in pref_dmp for this cast and the calls
            // after it.
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            pref.setSummaryProvider(new PreferenceSummaryProvider("", "°"));
            PrefStore.setDecimalInput(pref);
        }
    }
}
