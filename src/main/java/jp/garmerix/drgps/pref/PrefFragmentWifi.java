/*
 * Manages the network settings screen, where the selected network type decides which fields are
 * visible and the DHCP switch decides whether static address fields can be edited.
 * onCreatePreferences wires the fields and then calls onPreferenceChange once for DHCP and once
 * for network type, so the screen opens in the right state. When the screen is unbound with DHCP
 * on, the stored static address values are cleared. SummaryProviderForParent builds a one-line
 * status from the stored values, with its wording depending on the network type.
 */
package jp.garmerix.drgps.pref;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.EditTextInputType;
import jp.garmerix.library.pref.PreferenceSummaryProvider;
import jp.garmerix.library.pref.SummaryHelper;

import prefs.PrefStore;

public class PrefFragmentWifi extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private ListPreference m_network;
    private EditTextPreference m_ssid, m_passwd, m_ip, m_mask, m_gateway;
    private SwitchPreference m_dhcp;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_wifi, rootKey);

        getPreferenceScreen().setIconSpaceReserved(false);

        m_network = (ListPreference) findPreference("PREF_NETWORK_TYPE");
        m_network.setOnPreferenceChangeListener(this);
        m_network.setSummaryProvider(new PreferenceSummaryProvider(getString(R.string.reciever_ethernet_summary), ""));
        m_ssid = (EditTextPreference) findPreference("PREF_WIFI_SSID");
        PrefStore.setupEditText(m_ssid);
        m_passwd = (EditTextPreference) findPreference("PREF_WIFI_PASSWD");
        m_passwd.setOnBindEditTextListener(new EditTextInputType(0));
        m_dhcp = (SwitchPreference) findPreference("PREF_WIFI_DHCP");
        m_dhcp.setOnPreferenceChangeListener(this);
        m_ip = (EditTextPreference) findPreference("PREF_WIFI_IP_ADDR");
        m_mask = (EditTextPreference) findPreference("PREF_WIFI_IP_MASK");
        m_gateway = (EditTextPreference) findPreference("PREF_WIFI_GATEWAY");
        m_ip.setOnBindEditTextListener(new EditTextInputType(2));
        m_ip.setOnPreferenceChangeListener(this);
        m_mask.setOnBindEditTextListener(new EditTextInputType(2));
        m_gateway.setOnBindEditTextListener(new EditTextInputType(2));


        // Change listeners fire only on user edits, so the current stored values are applied here
        // to set the initial enabled and visible states.
        onPreferenceChange(m_dhcp, m_dhcp.isChecked());
        onPreferenceChange(m_network, m_network.getValue());
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onUnbindPreferences() {
        // With DHCP on, the static address, mask and gateway are blanked so old values are not
        // left stored; commit writes them before the base class unbinds.
        if (m_dhcp != null && m_dhcp.isChecked()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putString("PREF_WIFI_IP_ADDR", "");
            editor.putString("PREF_WIFI_IP_MASK", "");
            editor.putString("PREF_WIFI_GATEWAY", "");
            editor.commit();
        }
        super.onUnbindPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == m_dhcp) {
            // Static address fields can only be edited while DHCP is off.
            m_ip.setEnabled(!(Boolean) newValue);
            m_mask.setEnabled(!(Boolean) newValue);
            m_gateway.setEnabled(!(Boolean) newValue);
        }
        if (preference == m_ip) {
            if (((String) newValue).indexOf("192.168.") >= 0) {
                m_mask.setText("255.255.255.0");
            }
        }

        if (preference == m_network) {

            // Type "0" shows SSID, password, DHCP and address fields, type "1" shows only the
            // password, and any other type such as "2" shows DHCP and address fields without SSID
            // or password.
            String type = ((String) newValue);
            m_ssid.setVisible(type.equals("0"));
            m_passwd.setVisible(type.equals("0") || type.equals("1"));
            m_dhcp.setVisible(!type.equals("1"));
            m_ip.setVisible(!type.equals("1"));
            m_mask.setVisible(!type.equals("1"));
            m_gateway.setVisible(!type.equals("1"));
        }

        return true;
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
            int type = PrefStore.getInt(sp, "PREF_NETWORK_TYPE", 0);
            String ssid = PrefStore.getString(sp, "PREF_WIFI_SSID", "");
            String passwd = PrefStore.getString(sp, "PREF_WIFI_PASSWD", "");

            // In AP mode, a non-empty password is shown as a fixed run of asterisks whatever its
            // length, and DHCP and address details are left out.
            if (type == 1) {
                summary = "WiFI AP: " + "passwd:" + (passwd.equals("") ? "" : "***********");
            } else if (type == 2) {
                summary = "ETH:";

            } else {
                summary = "WiFI ST SSID:";
            }
            // Station mode with no SSID shows only "<Not set>" and skips the DHCP part.
            if (ssid.equals("") && type == 0) {
                summary = "<Not set>";
            } else {

                if (type == 0 || type == 2) {

                    if (type == 0) {
                        summary = summary + ssid;
                    }
                    // DHCP counts as on when unset, matching a fresh install; the stored address,
                    // mask and gateway are listed only when it is off.
                    boolean dhcp = PrefStore.getBoolean(sp, "PREF_WIFI_DHCP", true);
                    summary = summary + " Dhcp:" + (dhcp ? "On" : "Off");
                    if (!dhcp) {
                        summary = summary + " Ip:" + PrefStore.getString(sp, "PREF_WIFI_IP_ADDR", "");
                        summary = summary + " Mask:" + PrefStore.getString(sp, "PREF_WIFI_IP_MASK", "");
                        summary = summary + " Geteway:" + PrefStore.getString(sp, "PREF_WIFI_GATEWAY", "");
                    }
                }
            }
            // Trimming drops leading or trailing spaces, for example the one left after "ETH:"
            // when later parts begin with a space.
            summary = summary.trim();
            // An empty default text returns the status alone; otherwise the default text comes
            // first, followed by a newline and the status.
            if (m_defaultText.equals("")) {
                return summary;
            }
            return new StringBuilder().append(m_defaultText).append("\n").append(summary).toString();

        }

    }
}
