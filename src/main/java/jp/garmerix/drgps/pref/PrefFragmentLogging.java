/*
 * Builds the logging settings screen from pref_logging and gives each item a summary made from a
 * label string plus a unit, through PreferenceSummaryProvider. When its edit dialog binds, the
 * speed-filter field is given a numeric keyboard that accepts signed decimals. The nested provider
 * reads every logging key straight from the default SharedPreferences and joins them into a single
 * line of text.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.PreferenceSummaryProvider;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

public class PrefFragmentLogging extends PreferenceFragmentCompat{
    ListPreference flogType ;
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_logging,rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);

        // Each key must exist in pref_logging. findPreference returns null for an unknown key, and
        // the results below are used without a null check.
        EditTextPreference logTotal = findPreference("PREF_LOG_TOTAL_LOGSIZE");
        {
            PrefStore.requireNonNull(logTotal);
            logTotal.setSummaryProvider(new PreferenceSummaryProvider( logTotal.getContext().getString(R.string.pref_log_total_summary),"MB"));
        }
        EditTextPreference logLimit = findPreference("PREF_LOG_LIMIT");
        {
            PrefStore.requireNonNull(logLimit);
            logLimit.setSummaryProvider(new PreferenceSummaryProvider(logLimit.getContext().getString(R.string.pref_log_limit_summary),"MB"));
        }
        EditTextPreference speedFilter = findPreference("PREF_LOG_SPEED_FILTER");
        {
            // TYPE_CLASS_NUMBER on its own allows digits only. FLAG_DECIMAL adds '.' and
            // FLAG_SIGNED adds '-', so a value such as -1.5 can be typed.
            speedFilter.setOnBindEditTextListener((EditTextPreference.OnBindEditTextListener)(v -> {
                ((EditText)v).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
            }));
            speedFilter.setSummaryProvider(new PreferenceSummaryProvider(speedFilter.getContext().getString(R.string.pref_log_speed_filter_summary),"Km/h"));
        }
        ListPreference logCycle = findPreference("PREF_LOG_CYCLE");
        {
            // List items pass an empty unit string, unlike the MB and Km/h fields above.
            logCycle.setSummaryProvider(new PreferenceSummaryProvider(logCycle.getContext().getString(R.string.pref_log_cycle_summary),""));
        }

        // flogType is the only preference kept in a field, and it is assigned only here.
        flogType = findPreference("PREF_LOG_TYPE");
        {
            flogType.setSummaryProvider(new PreferenceSummaryProvider(getString(R.string.pref_log_type_summery),""));
        }

    }
    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent (String defaultText){
            super(defaultText);
        }
        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);


            String summary = "Type:" + SummaryHelper.getListValue(context, "PREF_LOG_TYPE","0", R.array.logtypeValues,R.array.logtype) + " " +
                    SummaryHelper.getBooleanOnTitle(context, "PREF_LOG_WRITE_SPEED_HEAD", false, R.string.pref_log_write_speed_title) + " " +
                            SummaryHelper.getBooleanOnTitle(context, "PREF_LOG_WRITE_ACC", false, R.string.pref_log_write_acc_title) + " " +
                            context.getString(R.string.pref_log_speed_filter_title) +":"+  PrefStore.getString(sharedPref, "PREF_LOG_SPEED_FILTER","0")+
                            "  Cicle:" + SummaryHelper.getListValue(context, "PREF_LOG_CYCLE","1", R.array.logcycleValues,R.array.logcycle) +
                            " Limit:" + PrefStore.getString(sharedPref, "PREF_LOG_LIMIT","5")+"MB"+
                            " Space:" + PrefStore.getString(sharedPref, "PREF_LOG_TOTAL_LOGSIZE","500")+"MB";
            summary = summary.trim();
            // An empty m_defaultText returns the digest on its own. Otherwise the digest goes on a
            // second line below that text.
            if (m_defaultText.equals("")) {
                return summary;
            }
            return m_defaultText + "\n" + summary;
        }

    }
}
