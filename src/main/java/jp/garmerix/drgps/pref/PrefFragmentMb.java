/*
 * Sets up the moving-base screen: role, rover direction, channel and an RTCM-over-BT switch. Roles
 * are stored as integer strings and tested as bit flags to enable the dependent items. When
 * DeviceState.isF9h is true, the role is fixed at 64 and disabled, channel and BT are hidden, and
 * the direction list takes its F9H arrays. Otherwise the fragment listens to role changes and
 * applies the current role once. onBindPreferences reloads the stored role, and
 * onUnbindPreferences clears NTRIP flags for some roles when the preferences are unbound.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.audio.DeviceState;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.PreferenceSummaryProvider;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

public class PrefFragmentMb extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener{
    private ListPreference m_direction;
    /**
     * Set in onCreatePreferences and read again in onBindPreferences to choose the default role,
     * so it relies on onCreatePreferences having run first.
     */
    private boolean hasF9h;
    private ListPreference m_role;
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {


        setPreferencesFromResource(R.xml.pref_mb,rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        m_direction = findPreference("PREF_MOVING_BASE_ROVER_DIRECTION");
        hasF9h = DeviceState.isF9h(sharedPref);

        m_role = findPreference("PREF_MOVING_BASE_ROLE");
        {
            m_role.setSummaryProvider(new PreferenceSummaryProvider(getString(R.string.pref_mb_role_summary),""));

            if(hasF9h == true){
                m_direction.setEnabled(true);
                m_role.setEnabled(false);
                // Stores the string "64", because list values are compared as strings.
                m_role.setValue(""+(1<<6));
                findPreference("PREF_MOVING_BASE_CHANNLE").setVisible(false);
                findPreference("PREF_MB_RTCM_BT_OUT").setVisible(false);
                m_direction.setEntries(m_direction.getContext().getResources().getTextArray(R.array.mbRoverDirectionF9H));
                m_direction.setEntryValues(m_direction.getContext().getResources().getTextArray(R.array.mbRoverDirectionValuesF9H));

            }else{
                // Only this branch installs the listener. In the F9h branch the role is disabled,
                // so it cannot change from the UI.
                m_role.setOnPreferenceChangeListener(this);
                onPreferenceChange(m_role,m_role.getValue());   // 現在のroleで関連項目の状態を設定する
                {
                    ListPreference channelId = findPreference("PREF_MOVING_BASE_CHANNLE");
                    channelId.setSummaryProvider(new PreferenceSummaryProvider(getString(R.string.pref_mb_id_summary),"Ch"));

                }
            }
        }
    }

    @Override
    public void onUnbindPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(m_role != null){
            // The stored role must parse as an integer here.
            int role = Integer.parseInt(m_role.getValue());
            // Roles 0 and 64 leave the NTRIP keys alone. Any other role turns off
            // PREF_NTRIP_SRV_ON_WIFI, and role 8 also turns off PREF_NTRIP_USE. commit() writes
            // synchronously before the method returns.
            if(role != 0  && role != (1<<6)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("PREF_NTRIP_SRV_ON_WIFI",false);
                if(role == 1<<3){
                    editor.putBoolean("PREF_NTRIP_USE",false);
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onBindPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This local variable shadows the m_role field and looks the preference up again.
        ListPreference m_role = findPreference("PREF_MOVING_BASE_ROLE");

        // If nothing is stored, the role falls back to "64" on F9h devices and to "" otherwise.
        m_role.setValue(PrefStore.getString(sharedPref, "PREF_MOVING_BASE_ROLE", hasF9h ? (1<<6)+"":""));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        int role = Integer.parseInt((newValue == null ? "" : (String)newValue));

        // The mask 8+16+64 is 88. Role 16 gives 16&88=16, which enables direction; role 32 gives
        // 0, which disables direction but passes the BT test (32&32). The channel is enabled for
        // any nonzero role without bit 64, such as 8, 16 or 32, but not for 0 or 64.
        m_direction.setEnabled((role & (8+16+64)) > 0);
        findPreference("PREF_MB_RTCM_BT_OUT").setEnabled((role & 32) > 0);
        findPreference("PREF_MOVING_BASE_CHANNLE").setEnabled(role !=0 && (role & (1<<6)) == 0);

        // Role 16 also forces the direction value to "2". Returning true accepts the new role.
        if(role == 16){
            m_direction.setValue("2");
        }
        return true;

    }
    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText){
            super(defaultText);
        }
        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            int role = PrefStore.getInt(sharedPref, "PREF_MOVING_BASE_ROLE", 0);
            String summary = "";
            // A role of 0, or one that was never stored, gives "<Not use>".
            if(role > 0) {
                summary = SummaryHelper.getListValue(context,"PREF_MOVING_BASE_ROLE", "0", R.array.mbRoleValues, R.array.mbRole)+" ";

                if(role != 1<<6){
                    // mbChannelValues is passed as both arrays, so the stored channel value itself
                    // is shown, followed by "ch".
                    summary += SummaryHelper.getListValue(context,"PREF_MOVING_BASE_CHANNLE", "0", R.array.mbChannelValues, R.array.mbChannelValues) + "ch ";
                }

                // Roles 8, 16 and 64 add the direction. Role 32 instead adds "RTCM via BT" when
                // that switch is on, and it counts as on when never stored. For example, role 32
                // with nothing else saved gives "<role> <channel>ch RTCM via BT".
                if(role == 1<<3 || role == 1<<4 || role == 1<<6) {
                    summary += SummaryHelper.getListValue(context, "PREF_MOVING_BASE_ROVER_DIRECTION", "0", R.array.mbRoverDirectionValues, R.array.mbRoverDirection) + " ";
                }else if (role == 1<<5 && SummaryHelper.getBooleanValue(context, "PREF_MB_RTCM_BT_OUT",true)){   //BT Rtcm
                    summary += "RTCM via BT ";
                }
            }else{
                summary = "<Not use>";
            }

            // Trimming removes the trailing space that each appended part leaves.
            summary = summary.trim();
            if (m_defaultText.equals("")) {
                return summary;
            }
            return m_defaultText + "\n" + summary;
        }

    }
}
