/*
 * Builds the settings screen for NTRIP server output: host, port, mount point, nearest city,
 * password and a caster type list. The caster type list drives the other fields.
 * onCreatePreferences looks up every field, registers this fragment as the list's change listener,
 * then calls onPreferenceChange once with the stored value, so presets, enabled states and the
 * password summary match the saved type. The nested summary class reads the same keys from shared
 * preferences and describes the connection as one line for a parent screen.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.util.Converter;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.EditTextInputType;
import jp.garmerix.library.pref.PreferenceSummaryProvider;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

public class PrefFragmentNtripSrv extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener {
    /**
     * Assigned in onCreatePreferences and used by onPreferenceChange, which therefore works only
     * after all of them are set.
     */
    EditTextPreference fport;
    EditTextPreference fhost;
    EditTextPreference fcity;
    EditTextPreference fmoutPoint;
    EditTextPreference fpasswd;
    ListPreference fcasterType;

    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            CharSequence ans = getSummary(preference.getContext());
            if (m_defaultText.equals("")) {
                return ans;
            } else {
                return m_defaultText + "\n" + ans;
            }
        }

        public static String getSummary(Context context) {
            SharedPreferences pref = context.getSharedPreferences(
                    context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

            String ans = "" + PrefStore.getString(pref, "PREF_NTRIP_SRV_HOST", "") + ":";
            ans += PrefStore.getString(pref, "PREF_NTRIP_SRV_PORT", "2101") + "/";
            ans += PrefStore.getString(pref, "PREF_NTRIP_SRV_MOUNTPOINT", "");
            ans = ans.trim();
            if (PrefStore.getString(pref, "PREF_NTRIP_SRV_HOST", "").trim().equals("")) {
                ans = "<Do not output>";
            }
            return ans;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_ntrip_srv, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);
        fhost = (EditTextPreference) findPreference("PREF_NTRIP_SRV_HOST");
        PrefStore.setTextInput(fhost);
        fport = (EditTextPreference) findPreference("PREF_NTRIP_SRV_PORT");
        PrefStore.setNumberInput(fport);
        fmoutPoint = (EditTextPreference) findPreference("PREF_NTRIP_SRV_MOUNTPOINT");
        PrefStore.setTextInput(fmoutPoint);
        fcity = (EditTextPreference) findPreference("PREF_NTRIP_NEAREST_CITY");
        PrefStore.setTextInput(fcity);
        fcity.setSummaryProvider(new PreferenceSummaryProvider(getString(R.string.pref_near_city_summary), ""));
        fpasswd = (EditTextPreference) findPreference("PREF_NTRIP_SRV_PASSWORD");
        fpasswd.setOnBindEditTextListener(new EditTextInputType(0));
        fcasterType = (ListPreference) findPreference("PREF_NTRIP_SRV_HOST_TYPE");
        if (fcasterType != null) {
            fcasterType.setOnPreferenceChangeListener(this);
            // Registering the listener does not call it, so it is run here by hand with the stored
            // value to apply that type's presets and enabled states when the screen opens.
            onPreferenceChange(fcasterType, fcasterType.getValue());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean ans = true;
        if (fcasterType == preference) {
            // Caster types 1 and 2 come with preset connection values
            int casterType = Converter.toInt((String) newValue);
            CharSequence summary;
            // The password itself is never put into the summary. A non-empty password shows only
            // as "***...".
            String passwd_desp = "Not set";
            // The password summary is built only in this method, so it reflects the password held
            // when the caster type was last changed or the screen was opened.
            if (!(fpasswd.getText() == null || fpasswd.getText().length() == 0)) {
                passwd_desp = "***...";
            }

            // Type 1: host and port are overwritten with a fixed caster and locked, the mount
            // point is cleared and locked, and only the city stays editable.
            if (casterType == 1) {
                fhost.setText("ntrip1.caster.example");
                fport.setText("2101");
                fmoutPoint.setText("");
                fhost.setEnabled(false);
                fport.setEnabled(false);
                fmoutPoint.setEnabled(false);
                fcity.setEnabled(true);
                summary = preference.getContext()
                        .getString(R.string.pref_caster_passwd2_summary) + "\n" + passwd_desp;
                fpasswd.setSummary(summary);

            } else if (casterType == 2) {
                fhost.setEnabled(false);
                fport.setEnabled(false);
                fmoutPoint.setEnabled(true);
                fmoutPoint.setText("RTCM3");
                fcity.setEnabled(false);
                fhost.setText("0.0.0.0");
                fport.setText("2101");
                fcity.setText("");
                summary = preference.getContext()
                        .getString(R.string.pref_caster_passwd2_summary) + "\n" + passwd_desp;
                fpasswd.setSummary(summary);
            } else {
                // Any other type unlocks every field but writes no values, so whatever a preset
                // type left behind stays until the user edits it.
                fhost.setEnabled(true);
                fport.setEnabled(true);
                fcity.setEnabled(true);
                fmoutPoint.setEnabled(true);

                summary = preference.getContext()
                        .getString(R.string.pref_caster_passwd_summary) + "\n" + passwd_desp;
                fpasswd.setSummary(summary);
            }
        }

        return ans;
    }
}
