/*
 * Builds the RTK settings screen and keeps its dependent options in step with two mode switches,
 * rover and base. onCreatePreferences loads the screen, fills the RTCM type list by device model,
 * wires the summaries and the two switch pairs, then calls onPreferenceChange once with the base
 * switch to set the initial enabled states. Both mode switches route through onPreferenceChange,
 * which enables or disables the related options and refreshes the P2P/receiver-Ntrip pair.
 * onBindPreferences reloads the receiver-Ntrip switch from storage, and onUnbindPreferences resets
 * the stored moving-base role when it clashes with the chosen mode. SummaryProviderForParent turns
 * the stored values into one status text for a parent screen.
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
import androidx.preference.SwitchPreference;

import app.audio.DeviceState;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.ExclusiveSwitchListener;
import jp.garmerix.library.pref.PreferenceSummaryProvider;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

public class PrefFragmentRtk extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    ExclusiveSwitchListener m_singleSel;
    ExclusiveSwitchListener m_singleSelP2p = null;
    SwitchPreference m_swRover;
    SwitchPreference m_swBase;
    SwitchPreference m_swP2P;

    ListPreference m_rtcmType;
    ListPreference fcoordGen;
    SwitchPreference swNtripOnReceiver;

    boolean m_isMx5 = false;
    private String[] typeNmae;
    private String[] typeNmaeValues;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.pref_rtk, rootKey);

        getPreferenceScreen().setIconSpaceReserved(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_isMx5 = DeviceState.isMx5(sp);

        m_rtcmType = (ListPreference) findPreference("PREF_NTRIP_SRV_RTCM_TYPE");
        // Read before the list is rebuilt so a stored value the Mx5 list cannot show is caught
        // below.
        int type = PrefStore.getInt(sp, "PREF_NTRIP_SRV_RTCM_TYPE", 0);
        if (m_isMx5) {
            // Labels and values are paired by index, and the non-Mx5 list puts value "2" before
            // "1", so screen order differs from value order; for example "0" reads "3.2 (Default)"
            // on Mx5 but "3.3 (Default)" on other models.
            typeNmae = new String[]{"3.2 (Default)", "3.0/3.1"};
            typeNmaeValues = new String[]{"0", "1",};
        } else {
            typeNmae = new String[]{"3.3 (Default)", "3.2 (F/W 4.1 or Later)", "3.0/3.1 (F/W 4.1 or Later)"};
            typeNmaeValues = new String[]{"0", "2", "1",};
        }
        m_rtcmType.setEntries(typeNmae);
        m_rtcmType.setEntryValues(typeNmaeValues);
        if (type == 2 && m_isMx5) {
            // Mx5でtype=2はnot exsit
            m_rtcmType.setValue("0");
        }

        fcoordGen = (ListPreference) findPreference("PREF_STATION_POS_INFO");
        fcoordGen.setSummaryProvider(new PreferenceSummaryProvider(getString(R.string.pref_base_pos_info_summary), ""));


        PrefStore.setupEditText((EditTextPreference) findPreference("PREF_P2P_PEER_ID"));

        m_swRover = (SwitchPreference) findPreference("PREF_NTRIP_USE");
        m_swBase = (SwitchPreference) findPreference("PREF_NTRIP_BASE");
        m_swP2P = (SwitchPreference) findPreference("PREF_P2P");

        m_swRover.setOnPreferenceChangeListener(this);
        m_swBase.setOnPreferenceChangeListener(this);
        findPreference("PREF_NTRIP_CLT_H").setSummaryProvider(new PrefFragmentNtripCltBase.SummaryProviderForParent(""));
        findPreference("PREF_RTKBASE_POS").setSummaryProvider(new PrefFragmentPos.SummaryProviderForParent(""));
        findPreference("PREF_NTRIP_SRV_H").setSummaryProvider(new PrefFragmentNtripSrv.SummaryProviderForParent(""));
        findPreference("PREF_P2P_PEER_ID").setSummaryProvider(new PreferenceSummaryProvider(getString(R.string.pref_rtk_p2p_id_summary), ""));


        boolean ntripOnReceiver = DeviceState.isReceiver(sp);
        swNtripOnReceiver = (SwitchPreference) findPreference("PREF_NTRIP_SRV_ON_WIFI");
        // The receiver-side Ntrip switch can only be used on receiver devices; elsewhere it stays
        // visible but greyed out.
        swNtripOnReceiver.setEnabled(ntripOnReceiver);

        // The P2P/receiver-Ntrip pair starts with its exclusive flag equal to the rover state;
        // both switch branches and onBindPreferences later overwrite this flag.
        m_singleSelP2p = new ExclusiveSwitchListener(m_swP2P, swNtripOnReceiver, m_swRover.isChecked());
        m_singleSel = new ExclusiveSwitchListener(m_swRover, m_swBase, true);
        // Only the base branch runs at startup, and that branch also sets the Ntrip client entry
        // from the rover switch, so both modes get a correct initial state from this one call.
        onPreferenceChange(m_swBase, m_swBase.isChecked());

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast holds because only the rover and base switches are registered with this
        // listener here.
        boolean isOn = (Boolean) newValue;
        // newValue is the rover's pending state, while base-only options are driven from the base
        // switch's current checked state, since the change is not stored yet.
        if (preference == m_swRover) {
            findPreference("PREF_NTRIP_CLT_H").setEnabled(isOn);
            findPreference("PREF_RTKBASE_POS").setEnabled(m_swBase.isChecked());
            findPreference("PREF_NTRIP_SRV_H").setEnabled(m_swBase.isChecked());
            findPreference("PREF_NTRIP_SRV_RTCM_TYPE").setEnabled(m_swBase.isChecked());
            // The pair is told to re-check using the second switch's current state so the new
            // exclusive flag takes effect immediately instead of on the next toggle.
            m_singleSelP2p.exclusive = isOn;
            m_singleSelP2p.onPreferenceChange(m_singleSelP2p.second, m_singleSelP2p.second.isChecked());

            // The shared Ntrip options group stays usable while either mode is on.
            findPreference("PREF_GRP_NTRIP_OPT").setEnabled(m_swBase.isChecked() || isOn);

            // ベースモード
            findPreference("PREF_NTRIP_SRV_RTCM_INTERVAL").setEnabled(m_swBase.isChecked());
            findPreference("PREF_OUTPUT_RTCM_1008").setEnabled(m_swBase.isChecked());
            // Station position info and the RTK beep apply only outside base mode, so they are
            // disabled while base is on.
            fcoordGen.setEnabled(!m_swBase.isChecked());
            findPreference("PREF_RTK_BEEP").setEnabled(!m_swBase.isChecked());




        } else if (preference == m_swBase) {
            fcoordGen.setEnabled(!isOn);
            findPreference("PREF_RTK_BEEP").setEnabled(!isOn);


            findPreference("PREF_NTRIP_CLT_H").setEnabled(m_swRover.isChecked());
            findPreference("PREF_RTKBASE_POS").setEnabled(isOn);
            findPreference("PREF_NTRIP_SRV_H").setEnabled(isOn);
            findPreference("PREF_NTRIP_SRV_RTCM_TYPE").setEnabled(isOn);
            findPreference("PREF_NTRIP_SRV_RTCM_INTERVAL").setEnabled(isOn);
            findPreference("PREF_OUTPUT_RTCM_1008").setEnabled(isOn);
            // Here the flag follows the inverse of base, whereas the rover branch sets it to the
            // rover state; for example, turning base on sets it to false whatever the rover switch
            // shows.
            m_singleSelP2p.exclusive = !isOn;
            m_singleSelP2p.onPreferenceChange(m_singleSelP2p.second, m_singleSelP2p.second.isChecked());

            findPreference("PREF_GRP_NTRIP_OPT").setEnabled(m_swRover.isChecked() || isOn);

        }

        // Returning true lets every change be saved; this listener only adjusts other widgets and
        // never vetoes.
        return true;
    }


    @Override
    public void onBindPreferences() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ((SwitchPreference) findPreference("PREF_NTRIP_SRV_ON_WIFI")).setChecked(PrefStore.getBoolean(sp, "PREF_NTRIP_SRV_ON_WIFI", false));

        // Guards a call that arrives before onCreatePreferences has built the pair; in that case
        // only the switch reload above happens.
        if (m_singleSelP2p != null) {
            m_singleSelP2p.exclusive = m_swRover.isChecked();
            m_singleSelP2p.onPreferenceChange(m_singleSelP2p.second, m_singleSelP2p.second.isChecked());
        }


    }

    @Override
    public void onUnbindPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        // The role is read as a number but written back below as the string "0".
        int role = PrefStore.getInt(sp, "PREF_MOVING_BASE_ROLE", 0);

        // Reset the moving base role when it conflicts with the selected RTK mode
        if (role != 64) {
            if (swNtripOnReceiver != null && swNtripOnReceiver.isChecked())
                editor.putString("PREF_MOVING_BASE_ROLE", "0");
        }
        if (m_swRover != null && m_swRover.isChecked()) {
            if (role == 8 || role == 16)
                editor.putString("PREF_MOVING_BASE_ROLE", "0");
        }


        // commit writes synchronously, so the reset role is stored before the screen is left.
        editor.commit();
    }

    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            String summary = "";
            Context context = preference.getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // Values are read from storage, not from widgets, so the summary works when this
            // screen is not open.
            boolean isRover = SummaryHelper.getBooleanValue(context, "PREF_NTRIP_USE", false);
            boolean isBase = SummaryHelper.getBooleanValue(context, "PREF_NTRIP_BASE", false);

            if (isRover) {
                summary += "Rover: " + PrefFragmentNtripCltBase.SummaryProviderForParent.getSummary(context) + " ";
                if (SummaryHelper.getBooleanValue(context, "PREF_RTK_BEEP", false))
                    summary += "Sound ";

            }

            if (isBase) {
                // This uses assignment, so base text replaces any rover text built above; with
                // both modes on, only the base part and the shared lines remain.
                summary = "Base: " + PrefFragmentNtripSrv.SummaryProviderForParent.getSummary(context) + " ";
                summary = summary + PrefFragmentPos.SummaryProviderForParent.getSummary(context) + " ";
                String rtcmType = sp.getString("PREF_NTRIP_SRV_RTCM_TYPE", "0");
                // Stored "2" is labelled RTCM_3.2 and "1" RTCM_3.0/3.1, and "0" shows as the
                // default without a version; any other value adds nothing.
                if (rtcmType.equals("0")) {
                    summary += "RTCM_Default ";
                } else if (rtcmType.equals("1")) {
                    summary += "RTCM_3.0/3.1 ";
                } else if (rtcmType.equals("2")) {
                    summary += "RTCM_3.2 ";
                }
                summary = summary + getBooleanOnTitle(context, "PREF_OUTPUT_RTCM_1008", false, "RTCM_1008_ON\n");
            }

            // Receiver Ntrip and P2P lines are only added when one of the two modes is on, and the
            // P2P line appends the stored peer ID after its title.
            if (isRover || isBase) {

                summary = summary + getBooleanOnTitle(context, "PREF_NTRIP_SRV_ON_WIFI", false, R.string.use_reciever_ntrip_system);
                if (SummaryHelper.getBooleanValue(context, "PREF_P2P", false)) {
                    summary = summary + "\n" + getBooleanOnTitle(context, "PREF_P2P", false, R.string.pref_rtk_p2p_title) + PrefStore.getString(sp, "PREF_P2P_PEER_ID", "") + "\n";
                }

            }

            // Trimming drops the trailing space or newline left by each piece; if nothing remains,
            // the "<Not use>" placeholder is shown.
            summary = summary.trim();
            if (summary.equals("")) {
                summary = "<Not use>";
            }


            // An empty default text returns the status alone; otherwise the default text comes
            // first, followed by a newline and the status.
            if (m_defaultText.equals("")) {
                return summary;
            }
            return new StringBuilder().append(m_defaultText).append("\n").append(summary).toString();

        }


    }
}
