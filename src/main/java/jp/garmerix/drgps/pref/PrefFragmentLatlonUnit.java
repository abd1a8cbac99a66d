/*
 * Builds the coordinate display page and gives the parent entry a summary of the chosen system,
 * the plane zone and the geoid switch. The zone appears only when the raw stored system value is
 * "3". The geoid switch counts as on when it is unset.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

/**
 * Coordinate display settings: the coordinate system, the plane zone and the geoid, under the keys
 * that app.survey.GeoConfig reads.
 */
public class PrefFragmentLatlonUnit extends PreferenceFragmentCompat {

    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        /**
         * E.g. "Plane rectangular 9 Geoid"; the zone is shown only for the plane system ("3").
         */
        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            // The stored value is looked up in the values array and shown as the matching label;
            // unset means "0".
            String summary = getListValue(context, "coordinate_type", "0", R.array.coordinateTypeValues, R.array.coordinateTypes) + " ";
            // The raw value is read again because the label above cannot be compared; "0" here
            // must match the default above.
            if (PrefStore.getString(PreferenceManager.getDefaultSharedPreferences(context), "coordinate_type", "0").equals("3")) {
                // The zone array serves as both values and labels, so the zone number is shown as
                // stored; unset means zone "9".
                summary += getListValue(context, "plane_zone", "9", R.array.planeZones, R.array.planeZones) + " ";
            }
            // Unlike the other switches, the geoid counts as on when it has never been set.
            summary += getBooleanOnTitle(context, "geoid_enabled", true, "Geoid");
            // Removes the trailing space left after the system or the zone when the geoid adds
            // nothing.
            summary = summary.trim();
            if (m_defaultText.equals("")) {
                return summary;
            }
            return m_defaultText + "\n" + summary;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_latlon_unit, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);
    }
}
