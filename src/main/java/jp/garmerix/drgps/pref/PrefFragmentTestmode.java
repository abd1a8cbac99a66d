/*
 * Shows the test-mode settings screen and enables each option only for device types it suits,
 * using flags read from the stored device state. The nested summary provider lists, for a parent
 * screen, the labels of the test options that are switched on.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.audio.DeviceState;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.PreferenceSummaryProvider;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

public class PrefFragmentTestmode extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.pref_testmode, rootKey);

        getPreferenceScreen().setIconSpaceReserved(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isReceiver = DeviceState.isReceiver(sp);
        boolean isMx5 = DeviceState.isMx5(sp);
        boolean isUblox = DeviceState.isUblox(sp);
        boolean isDrModel = DeviceState.isDrModel(sp);
        PrefStore.getBoolean(sp, "PREF_NTRIP_BASE", false);
        // Mx5 counts as u-blox-like here, so options that need u-blox features are also enabled on
        // it.
        boolean isUseUblox = (isUblox || isMx5);
        boolean isDr = DeviceState.isDr(sp);
        // The static hold option is set again below from the DR flag, and that later call decides
        // its final state.
        findPreference("PREF_STATIC_HOLD").setEnabled(isDrModel);
        findPreference("PREF_NTRIP_CLIENT_SIMPLE").setEnabled(isUseUblox);
        findPreference("PREF_USE_MSM7_OUT").setEnabled(isUseUblox);
        findPreference("PREF_STATIC_ROVER").setEnabled(isUblox);
        findPreference("PREF_SAVE_HOST_NAME").setEnabled(isReceiver);
        // Only plain u-blox devices qualify; an Mx5 keeps this option disabled even though it
        // counts as u-blox-like above.
        findPreference("PREF_DISBALE_BEIDOU_GEO").setEnabled(isUblox & !isMx5);
        findPreference("PREF_DISABLE_DMP_LEARNING").setEnabled(isReceiver);
        // The M8P and M9N overrides are only offered on non-DR models.
        findPreference("PREF_U_BLOX_M8P").setEnabled(!isDrModel);
        findPreference("PREF_U_BLOX_M9N").setEnabled(!isDrModel);

        // Both categories are made visible on every device; the options inside them are still
        // enabled or disabled by the rules above.
        findPreference("KEY_CAT_DGPRO1FACTORY").setVisible(true);
        findPreference("KEY_CAT_UBLOX").setVisible(true);

        findPreference("PREF_STATIC_HOLD").setEnabled(isDr);
        // Navigation dynamics can be set on DR devices and on u-blox-like devices.
        findPreference("PREF_NAV5_DYNAMICS").setEnabled(isDr | isUseUblox);
        findPreference("PREF_NAV5_DYNAMICS").setSummaryProvider(new PreferenceSummaryProvider(getString(R.string.pref_nav5_dynamics_summary), ""));



    }


    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {

            String summary = "";

            Context context = preference.getContext();
            PreferenceManager.getDefaultSharedPreferences(context);
            // The labels are joined in this fixed order, and each ends with a newline so every
            // active option shows on its own line.
            summary = summary
                    + getBooleanOnTitle(context, "PREF_STATIC_HOLD", false, "Static hold\n")
                    + getBooleanOnTitle(context, "PREF_IGNORE_RTKROLE_FOR_RAWLOG", false, "Force enable raw data logging\n")
                    + getBooleanOnTitle(context, "PREF_NTRIP_CLIENT_SIMPLE", false, "Simple Ntrip Client\n")
                    + getBooleanOnTitle(context, "PREF_USE_MSM7_OUT", false, "Output Rtcm msm7\n")
                    + getBooleanOnTitle(context, "PREF_STATIC_ROVER", false, "Fixed position Rover\n")
                    + getBooleanOnTitle(context, "PREF_DISABLE_DMP_LEARNING", false, "Disable compass offset learning\n")
                    + getBooleanOnTitle(context, "PREF_U_BLOX_M8P", false, "Using M8P\n")
                    + getBooleanOnTitle(context, "PREF_U_BLOX_M9N", false, "Using M9N\n")
                    + getBooleanOnTitle(context, "FACTORY_MODE", false, "Factory mode\n");

            // Trimming removes the final newline; unlike the RTK summary there is no placeholder,
            // so the result can be empty.
            summary = summary.trim();

            // An empty default text returns the option list alone; otherwise the default text
            // comes first, followed by a newline and the list.
            if (m_defaultText.equals("")) {
                return summary;
            }

            return new StringBuilder().append(m_defaultText).append("\n").append(summary).toString();

        }


    }
}
