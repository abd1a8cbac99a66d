/*
 * Configures the GNSS screen from pref_nav, depending on the receiver that DeviceState and
 * PREF_RECEIVER_TYPE report. It hides or unchecks the frequency group, IMES and SLAS, and pairs
 * GLONASS/BeiDou and CLAS/MADOCA through ExclusiveSwitchListener. The fragment also listens to the
 * GPS and MADOCA switches: unchecking GPS unchecks SLAS, and turning MADOCA on is accepted only
 * when MadocaValidate returns true. Here MadocaValidate always returns false, and subclasses may
 * override it. The nested provider lists the enabled systems as a summary.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.audio.DeviceState;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.ExclusiveSwitchListener;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

public class PrefFragmentNavBase extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener{

    /**
     * Despite its name, this holds the PREF_GNSS_GPS switch.
     */
    protected SwitchPreference m_swQzs;
    /**
     * This holds the PREF_QZSS_L1S switch, which the summary labels SLAS.
     */
    protected SwitchPreference m_swSlas;
    protected ExclusiveSwitchListener m_singleSel;
    protected ExclusiveSwitchListener m_singleSel2;
    protected SwitchPreference swMadoca;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_nav,rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // The non-short-circuit | evaluates both calls. The result is true for the F9 series or
        // for D9, so D9 also takes the F9h path below.
        boolean isF9h = DeviceState.isF9Series(sharedPref) | DeviceState.isD9(sharedPref);

        boolean isD9 = DeviceState.isD9(sharedPref);
        // True only when the receiver type starts with "RZS.DC". A missing key reads as "" and
        // gives false.
        boolean isPDC  = PrefStore.getString(sharedPref,"PREF_RECEIVER_TYPE","").indexOf("RZS.DC") == 0;


        SwitchPreference glonass = findPreference("PREF_GNSS_GLONASS");
        m_swQzs = findPreference("PREF_GNSS_GPS");
        m_swQzs.setOnPreferenceChangeListener(this);
        SwitchPreference imes = findPreference("PREF_GNSS_IMES");
        m_swSlas = findPreference("PREF_QZSS_L1S");


        {
            PreferenceCategory grpFrequency = findPreference("PREF_GRP_FRQUENCY");
            grpFrequency.setVisible(isD9 && !isPDC);
            // Whenever the frequency group is hidden, L5 is also unchecked, so a hidden switch
            // cannot stay on.
            if (!isD9 || isPDC) {
                SwitchPreference l5 = findPreference("PREF_FREQ_L5");
                l5.setChecked(false);
            }
        }
        // On other receivers GLONASS and BeiDou become exclusive, and SLAS is disabled and turned
        // off. On F9 or D9 receivers IMES is hidden and cleared, and SLAS is cleared if GPS is
        // off, the same rule onPreferenceChange applies.
        if(isF9h == false){
            SwitchPreference beidou = findPreference("PREF_GNSS_BeiDo");
            m_singleSel = new ExclusiveSwitchListener(glonass,beidou,true);
            m_swSlas.setEnabled(false);
            m_swSlas.setChecked(false);
        }else{
            glonass.setSummary("");
            imes.setVisible(false);
            imes.setChecked(false);
            if(m_swQzs.isChecked() == false) {
                m_swSlas.setChecked(false);
            }
        }
        // D9 passes the else branch above and then loses SLAS here regardless of the GPS setting.
        if(isD9){
            m_swSlas.setEnabled(false);
            m_swSlas.setChecked(false);
        }

        boolean isApplrCLAS = DeviceState.hasClas(sharedPref)  ;
        // Uses the same "RZS.DC" prefix test as isPDC.
        boolean isApplrMadoca  = PrefStore.getString(sharedPref,"PREF_RECEIVER_TYPE","").indexOf("RZS.DC") == 0;

        SwitchPreference swClas = findPreference("PREF_QZSS_CLAS");
        swMadoca = findPreference("PREF_QZSS_MADOCA");
        swMadoca.setOnPreferenceChangeListener(this);
        // CLAS and MADOCA are made mutually exclusive, in the same way as GLONASS/BeiDou.
        m_singleSel2 = new ExclusiveSwitchListener(swClas,swMadoca,true);

        swClas.setEnabled(isApplrCLAS || isApplrMadoca);
        swMadoca.setEnabled(isApplrCLAS  || isApplrMadoca);

        swMadoca.setEnabled(false);

        swMadoca.setChecked(false);

        // Without CLAS or MADOCA support both switches are cleared. With either one, the SBAS
        // summary is blanked instead.
        if(isApplrCLAS == false && isApplrMadoca == false ){
            swClas.setChecked(false);
            swMadoca.setChecked(false);

        }else{
            findPreference("PREF_GNSS_SBAS").setSummary("");
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast relies on only SwitchPreference instances (GPS and MADOCA) being registered
        // with this listener, so newValue is a Boolean.
        boolean v = ((Boolean)newValue).booleanValue();
        if(preference == swMadoca && v){
            // Returning false rejects the change, so the MADOCA switch stays off.
            if(MadocaValidate(0) == false){
                return false;
            }
        } else if(preference == m_swQzs){
            if(v == false){
                //gpsをはずしたらslasもはずす
                m_swSlas.setChecked(false);
            }
        }
        return true;
    }
    /**
     * The geoid argument is not used here, and this version always refuses.
     */
    public boolean MadocaValidate(int geoid){
        return false;
    }
    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText){
            super(defaultText);
        }
        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String summary = "";
            // Each flag defaults as its switch in pref_nav does, so a key never stored reads as shown there.
            summary += SummaryHelper.getBooleanValue(context,"PREF_GNSS_GPS", true) ? "GPS QZSS " : "";
            summary += SummaryHelper.getBooleanValue(context,"PREF_GNSS_GLONASS", true) ? "GLONASS " : "";
            summary += SummaryHelper.getBooleanValue(context,"PREF_GNSS_Galileo", true) ? "Galileo " : "";
            summary += SummaryHelper.getBooleanValue(context,"PREF_GNSS_BeiDo", true) ? "Beidou " : "";
            summary += SummaryHelper.getBooleanValue(context,"PREF_GNSS_IMES", false) ? "IMES " : "";
            summary += SummaryHelper.getBooleanValue(context,"PREF_GNSS_SBAS", true) ? "SBAS " : "";
            summary += SummaryHelper.getBooleanValue(context,"PREF_QZSS_L1S", false) ? "SLAS " : "";
            summary += SummaryHelper.getBooleanValue(context,"PREF_QZSS_CLAS", false) ? "CLAS " : "";
            summary += SummaryHelper.getBooleanValue(context,"PREF_QZSS_MADOCA", false) ? "MADOCA " : "";

            // Trimming drops the space after the last name. If every flag is off, the summary is
            // empty.
            summary = summary.trim();
            if (m_defaultText.equals("")) {
                return summary;
            }
            return m_defaultText + "\n" + summary;
        }

    }

}
