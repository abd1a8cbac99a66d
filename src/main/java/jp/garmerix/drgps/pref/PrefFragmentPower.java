/*
 * Builds the receiver power settings screen, whose screen-on and screen-off power lists are
 * enabled only when DeviceState does not report power configuration as disabled. The nested
 * summary class joins both list entries and the getBooleanOnTitle result for PREF_MSG_RATE_SCR_OFF
 * into one line for a parent screen.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.audio.DeviceState;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.SummaryHelper;

public class PrefFragmentPower extends PreferenceFragmentCompat {

    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            String ans = "";

            // Parts are separated by three spaces, as in "Screen-on: A   Screen-off: B   "
            // followed by the switch part. trim drops the trailing spaces when that part is empty.
            ans += "Screen-on: " + getListValue(context, "PREF_PMS_CFG_POWER_ON", "1", R.array.pmsOnValues, R.array.pmsOn) + "   ";
            ans += "Screen-off: " + getListValue(context, "PREF_PMS_CFG_POWER_OFF", "1", R.array.pmsOffValues, R.array.pmsOff) + "   ";
            ans += getBooleanOnTitle(context, "PREF_MSG_RATE_SCR_OFF", false, R.string.pref_f9p_power_off);
            ans = ans.trim();
            if (m_defaultText.equals("")) {
                return ans;
            } else {
                return m_defaultText + "\n" + ans;
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_power, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);
        // Both lists get !powerConfigDisabled from DeviceState.isPowerConfigDisabled. They are looked up by
        // key, so the keys must exist in pref_power.
        boolean powerConfigDisabled = DeviceState.isPowerConfigDisabled(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        findPreference("PREF_PMS_CFG_POWER_ON").setEnabled(!powerConfigDisabled);
        findPreference("PREF_PMS_CFG_POWER_OFF").setEnabled(!powerConfigDisabled);

        // Both lists are made visible whether or not they were enabled above, so a disabled list
        // still shows, greyed out.
        findPreference("PREF_PMS_CFG_POWER_ON").setVisible(true);
        findPreference("PREF_PMS_CFG_POWER_OFF").setVisible(true);
    }
}
