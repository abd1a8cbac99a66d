/*
 * Builds the NTRIP client page and gives the parent entry the caster address as its summary.
 * getSummary is static and needs only a Context, so it reads the stored host, port and mountpoint
 * without any preference object. The page setup gives the host, port, mountpoint and user fields
 * their input rules through PrefStore. The password field gets its own input type and summary
 * provider.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.EditTextInputType;
import jp.garmerix.library.pref.PreferenceSummaryProvider;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

/**
 * NTRIP client settings screen: the caster the rover takes its corrections from.
 */
public class PrefFragmentNtripCltBase extends PreferenceFragmentCompat {

    /**
     * Summary for the parent entry: the caster address under the page's own text when that text is
     * set.
     */
    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            // The address comes from the static getSummary, which the parent entry shares with any
            // caller that has a Context.
            CharSequence ans = getSummary(preference.getContext());
            if (m_defaultText.equals("")) {
                return ans;
            } else {
                return m_defaultText + "\n" + ans;
            }
        }

        /**
         * "host:port/mountpoint" from the stored values, e.g. "a.b:2101/M".
         */
        public static String getSummary(Context context) {
            // This file name in private mode is the one the default shared preferences use, so it
            // holds the values this page writes.
            SharedPreferences pref = context.getSharedPreferences(
                    context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String host = PrefStore.getString(pref, "PREF_NTRIP_HOST", "");
            // Without a host the address is "<Not set>", whatever port or mountpoint is stored.
            if (host.equals("")) {
                return "<Not set>";
            }
            // An unset port reads as "2101" and an unset mountpoint as empty; e.g. host "a.b"
            // alone gives "a.b:2101/".
            return host + ":" + PrefStore.getString(pref, "PREF_NTRIP_PORT", "2101") + "/"
                    + PrefStore.getString(pref, "PREF_NTRIP_MOUNTPOINT", "");
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_ntrip_client, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);
        // These casts require each key to be an EditTextPreference in pref_ntrip_client.
        PrefStore.setupHostPreference((EditTextPreference) findPreference("PREF_NTRIP_HOST"));
        PrefStore.setupPortPreference((EditTextPreference) findPreference("PREF_NTRIP_PORT"));
        PrefStore.setTextInput((EditTextPreference) findPreference("PREF_NTRIP_MOUNTPOINT"));
        PrefStore.setTextInput((EditTextPreference) findPreference("PREF_NTRIP_USER"));
        // The generic findPreference needs no cast; the password gets its own listener and summary
        // provider instead of a PrefStore helper.
        EditTextPreference passwd = findPreference("PREF_NTRIP_PASSWORD");
        passwd.setOnBindEditTextListener(new EditTextInputType(0));
        passwd.setSummaryProvider(new PreferenceSummaryProvider("", ""));
    }
}
