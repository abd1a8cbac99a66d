/*
 * Builds the app options page from its XML resource and gives the parent page a summary for the
 * entry that opens it. The nested provider reads five boolean settings through the context of the
 * preference it describes. It puts their titles on a line under the entry's own text.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.SummaryHelper;

/**
 * App options page: the waypoint dialog after logging and the main screen's view options.
 */
public class PrefFragmentAppOpt extends PreferenceFragmentCompat {

    /**
     * Summary source for the parent entry; defaultText goes to SummaryHelper and comes back as
     * m_defaultText.
     */
    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        /**
         * The titles of the options that are on, after the page's own summary text.
         */
        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            // The titles appear in the order of these calls, and each key counts as off when it is
            // unset.
            String summary = getBooleanOnTitle(context, "PREF_WPLOG_AFTER_DIALOG", false, "Waypoint dialog")
                    + getBooleanOnTitle(context, "VIEW_AUTO_ACTIONBAR_HIDE", false, "Hide action bar")
                    + getBooleanOnTitle(context, "VIEW_HIDE_SYSTEM_BARS", false, "Hide system bars")
                    + getBooleanOnTitle(context, "VIEW_HEADER_TRANSEPARENT", false, "Transparent header")
                    + getBooleanOnTitle(context, "VIEW_WPLOG_TRANSEPARENT", false, "Transparent log");
            summary = summary.trim();
            // With no page text the summary stands alone, without a leading line break.
            if (m_defaultText.equals("")) {
                return summary;
            }
            // With no title added only the page text is shown; e.g. "Options" and "Waypoint
            // dialog" give "Options\nWaypoint dialog".
            return summary.equals("") ? m_defaultText : m_defaultText + "\n" + summary;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_app_opt, rootKey);
        // Must follow setPreferencesFromResource, since the screen exists only after the XML is
        // loaded.
        getPreferenceScreen().setIconSpaceReserved(false);
    }
}
