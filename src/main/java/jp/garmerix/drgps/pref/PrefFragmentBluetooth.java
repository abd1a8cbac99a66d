/*
 * Builds the Bluetooth page from its XML resource and gives the parent entry a summary with the
 * stored reconnect interval. The interval line is always present, so the entry's text is never
 * shown alone.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.SummaryHelper;

/**
 * Bluetooth page: the automatic reconnect interval.
 */
public class PrefFragmentBluetooth extends PreferenceFragmentCompat {

    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        /**
         * E.g. "Automatic reconnect 10"; the page's own summary text comes first.
         */
        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            // The same array serves as both values and labels, so the stored value is shown as it
            // is; an unset key falls back to "0".
            String summary = "Automatic reconnect " + getListValue(context, "PREF_AUTO_MATIC_CONNECT", "0",
                    R.array.reconnectIntervals, R.array.reconnectIntervals);
            if (m_defaultText.equals("")) {
                return summary.trim();
            }
            // The interval line always follows the page text, unlike the other pages, which can
            // drop an empty line.
            return m_defaultText + "\n" + summary.trim();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_bluetooth, rootKey);
        // Called after the XML is loaded, when the screen exists.
        getPreferenceScreen().setIconSpaceReserved(false);
    }
}
