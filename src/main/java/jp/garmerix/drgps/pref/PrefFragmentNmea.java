/*
 * Builds the NMEA output settings screen from an XML resource and keeps which settings are shown,
 * enabled and offered as choices in step with the receiver type read from shared preferences.
 * onCreatePreferences looks up the controls, registers the fragment as their change listener and
 * runs onPreferenceChange once for each switch or list except the SD-log switch, so the screen
 * starts consistent. Every change call first reruns setEnabedByReceiverType over the whole screen,
 * then shows or hides the settings tied to the changed control. m_useNewSettings is the state
 * shared by those two methods and picks which message lists and titles appear. The nested summary
 * provider reads the same keys to describe the active outputs on a parent screen.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import app.audio.DeviceState;

import app.util.StringFormatter;

import java.util.Set;

import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.PreferenceSummaryProvider;

import prefs.PrefStore;

public class PrefFragmentNmea extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    private ListPreference ftcp;
    private SwitchPreference fuseNewFW;
    private SwitchPreference fsd;
    private SwitchPreference fusb;
    private SwitchPreference fusbext;
    private SwitchPreference ftcpAnd;
    private PreferenceCategory fMessageType;
    private SwitchPreference swTcpOnReceiver;

    /**
     * Written only in setEnabedByReceiverType: set true for dual-antenna, low dual-antenna or MX5
     * receivers, or set to the incoming value when the new-firmware switch changes on a GPS
     * receiver; otherwise it keeps its previous value, starting from false.
     */
    private boolean m_useNewSettings = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_nmea, rootKey);

        // Must be looked up before the first onPreferenceChange call below, because
        // setEnabedByReceiverType calls setVisible on this category.
        fMessageType = (PreferenceCategory)findPreference("PREF_GRP_MSGTYPE");
        fuseNewFW = (SwitchPreference)findPreference("FIRM_DATA_SERVICE_NEW_FIRM");
        fuseNewFW.setOnPreferenceChangeListener(this);
        // Runs the handler with the current value to apply the visibility rules at startup; ftcp,
        // ftcpAnd, fusb and fusbext are still null here, so only the shared recompute runs for
        // this first call.
        onPreferenceChange(fuseNewFW,fuseNewFW.isChecked());
        ftcp = (ListPreference)findPreference("PREF_TCP_SRV_TYPE");
        ftcp.setOnPreferenceChangeListener(this);
        onPreferenceChange(ftcp,ftcp.getValue());
        ftcpAnd = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_TCP_AND");
        ftcpAnd.setOnPreferenceChangeListener(this);
        onPreferenceChange(ftcpAnd,ftcpAnd.isChecked());
        fusb = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_USB");
        fusb.setOnPreferenceChangeListener(this);
        onPreferenceChange(fusb,fusb.isChecked());
        fusbext = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_USB_EXT");
        fusbext.setOnPreferenceChangeListener(this);
        onPreferenceChange(fusbext,fusbext.isChecked());
        fsd = (SwitchPreference)findPreference("PREF_DATA_SERVICE_MSGLOG_SD");
        // Only the listener is added; the SD message list's visibility is already set by the
        // recompute in the calls above.
        fsd.setOnPreferenceChangeListener(this);

        MultiSelectListPreference tcp = (MultiSelectListPreference)findPreference("PREF_MSGS_TCP");
        MultiSelectListPreference sd = (MultiSelectListPreference)findPreference("PREF_MSGS_SD");
        MultiSelectListPreference serial = (MultiSelectListPreference)findPreference("PREF_MSGS_SERIAL");
        MultiSelectListPreference bt = (MultiSelectListPreference)findPreference("PREF_MSGS_BT");


        tcp.setSummaryProvider(new PreferenceSummaryProvider("",""));
        sd.setSummaryProvider(new PreferenceSummaryProvider("",""));
        serial.setSummaryProvider(new PreferenceSummaryProvider("",""));
        bt.setSummaryProvider(new PreferenceSummaryProvider("",""));

        PrefStore.setupPortPreference((EditTextPreference)findPreference("PREF_DATA_TCP_PORT"));
        PrefStore.setupHostPreference((EditTextPreference)findPreference("PREF_DATA_HOST_ADDR"));
    }

    @Override
    public void onUnbindPreferences(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if(app.util.Converter.parseInt(pref.getString("PREF_MOVING_BASE_ROLE","0"))!= 0x40){
            TwoStatePreference tcpOnReceiver = swTcpOnReceiver;
            if(tcpOnReceiver != null) {
                if (tcpOnReceiver.isChecked()) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("PREF_MOVING_BASE_ROLE", "0");
                    // commit writes synchronously, so the reset role is stored before this method
                    // returns.
                    edit.commit();
                }
            }
        }

    }

    /**
     * Recomputes visibility, enablement and entry arrays for the whole screen from the receiver
     * flags in pref; p and visible only matter when p is the new-firmware switch. Must run after
     * the XML is loaded and fMessageType is assigned.
     */
    public  void setEnabedByReceiverType(SharedPreferences pref,Preference p,boolean visible){

        boolean isGPS = DeviceState.isGpsReceiver(pref);
        // GPS takes priority over rover and rover over base, so at most one of the three flags is
        // true.
        boolean isRover = (DeviceState.isRoverReceiver(pref) && !isGPS);
        boolean isBase = DeviceState.isBaseReceiver(pref) && !isRover &&  !isGPS;

        boolean isDualAn = DeviceState.isDualAntenna(pref);
        // MX5 counts as low dual-antenna, so an MX5 receiver takes every isDualLow path as well.
        boolean isDualLow = (DeviceState.isDualAntennaLow(pref) || DeviceState.isMx5(pref));

        boolean isMx5 = DeviceState.isMx5(pref);

        boolean usbHostSupport = hasUsbHostSupport();

        SwitchPreference s = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_USB");
        // On devices without the USB host feature the USB switch is disabled and forced off.
        s.setEnabled(usbHostSupport);
        if(!usbHostSupport) {
            s.setChecked(false);
        }

        SwitchPreference nf = (SwitchPreference) findPreference("FIRM_DATA_SERVICE_NEW_FIRM");

        // Dual-antenna variants hide the firmware switch and always use the new settings. A
        // non-GPS receiver hides and clears it without touching the flag. A GPS receiver shows it;
        // the flag follows it only when that switch is the one changing, e.g. turning it on gives
        // p == nf, visible true, flag true.
        if(isDualAn || isDualLow){
            nf.setVisible(false);
            m_useNewSettings = true;
        } else {
            nf.setVisible(isGPS);
            if(!isGPS){
                nf.setChecked(false);
            }else if(p == nf) {
                m_useNewSettings = visible;
            }
        }


        MultiSelectListPreference bt = (MultiSelectListPreference) findPreference("PREF_MSGS_BT");
        if(bt != null) {
            // With new settings the Bluetooth list offers the full or MX5 set. Otherwise a base
            // gets msgsPro1S labels over msgsValues and a rover gets the msgsRW pair, while a GPS
            // receiver keeps whatever entries are already set.
            if (m_useNewSettings) {
                bt.setEntries(isMx5 ? R.array.msgsMx5 : R.array.msgs);
                bt.setEntryValues(isMx5 ? R.array.msgsValuesMx5 : R.array.msgsValues);
            }else{
                if (isBase) {
                    bt.setEntries(R.array.msgsPro1S);
                    bt.setEntryValues(R.array.msgsValues);
                } else if (isRover) {
                    bt.setEntries(R.array.msgsRW);
                    bt.setEntryValues(R.array.msgsRWValues);
                }
            }
        }

        Preference pnRecv = findPreference("PREF_GRP_MSG_PNRECEIVER");
        ListPreference tcp  = (ListPreference) findPreference("PREF_TCP_SRV_TYPE");
        SwitchPreference usbExt = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_USB_EXT");
        SwitchPreference sd  = (SwitchPreference) findPreference("PREF_DATA_SERVICE_MSGLOG_SD");
        MultiSelectListPreference tcpMsg = (MultiSelectListPreference)findPreference("PREF_MSGS_TCP");
        MultiSelectListPreference sdMsg = (MultiSelectListPreference)findPreference("PREF_MSGS_SD");
        MultiSelectListPreference serialMsg = (MultiSelectListPreference)findPreference("PREF_MSGS_SERIAL");

        pnRecv.setVisible(isGPS);
        tcp.setVisible(isGPS);
        usbExt.setVisible(isGPS);
        sd.setVisible(isDualLow);
        // Hiding a control also resets its value, so a stored output cannot stay on while its
        // switch is out of sight.
        if(!isGPS) {
            tcp.setValue("0");
            usbExt.setChecked(false);
        }
        if(!isDualLow){
            sd.setChecked(false);
        }
        // Reads the TCP value after the reset above; during a change call this is still the old
        // value, and onPreferenceChange then sets this list from the incoming value.
        tcpMsg.setVisible((m_useNewSettings)&&app.util.Converter.parseInt(tcp.getValue()) > 0);
        sdMsg.setVisible(isDualLow && sd.isChecked());
        serialMsg.setVisible(isGPS && usbExt.isChecked());

        Preference sdMsgPref = findPreference("PREF_MSGS_SD");
        sdMsgPref.setVisible(isDualLow);
        // Old settings use the localized selection title and show the message-type category; new
        // settings use a fixed English title and hide it.
        if(!m_useNewSettings) {
            CharSequence title = bt.getContext().getString(R.string.pref_msg_sel_title);
            if(!TextUtils.equals(title, bt.getTitle())) {
                bt.setTitle(title);
            }
            bt.setDialogTitle(bt.getContext().getString(R.string.pref_msg_sel_title));
            fMessageType.setVisible(true);
        }else{
            CharSequence title = "Bluetooth Message type";
            if(!TextUtils.equals(title, bt.getTitle())) {
                bt.setTitle(title);
            }
            bt.setDialogTitle("Bluetooth "+" Message type");
            if(!isDualAn && !isDualLow) {
                serialMsg.setEntries(R.array.msgsExtSerial);
                serialMsg.setEntryValues(R.array.msgsExtSerialValues);
                // m_useNewSettings is true throughout this branch, so the TCP list always receives
                // the msgs arrays.
                tcpMsg.setEntries(m_useNewSettings ? R.array.msgs : R.array.msgsExtSerial);
                tcpMsg.setEntryValues(m_useNewSettings ? R.array.msgsValues : R.array.msgsExtSerialValues);
            }else{
                serialMsg.setEntries(isMx5 ? R.array.msgsMx5 : R.array.msgs);
                serialMsg.setEntryValues(isMx5 ? R.array.msgsValuesMx5 : R.array.msgsValues);
                sdMsg.setEntries(isMx5 ? R.array.msgsMx5 : R.array.msgs);
                sdMsg.setEntryValues(isMx5 ? R.array.msgsValuesMx5 : R.array.msgsValues);
                tcpMsg.setEntries(isMx5 ? R.array.msgsMx5 : R.array.msgs);
                tcpMsg.setEntryValues(isMx5 ? R.array.msgsValuesMx5 : R.array.msgsValues);
            }
            fMessageType.setVisible(false);
        }

        Preference btMode = findPreference("PREF_MSGS_BT");
        // The Bluetooth list and the NMEA format group are enabled only when the receiver is a
        // base, rover or GPS type.
        boolean vis = isBase || isRover || isGPS;
        btMode.setEnabled(vis);
        findPreference("PREF_NMEA_FORMATE_GRP").setEnabled(vis);
    }

    private boolean hasUsbHostSupport() {
        // Needs the fragment attached to an activity, since getActivity supplies the package
        // manager.
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object value) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean visible =false;
        int v = 0;
        if(p==ftcp) {
            v = app.util.Converter.parseInt((String) value);
            visible = (v > 0);
        }else {
            visible = (Boolean) value;
        }


        setEnabedByReceiverType(pref,p,visible);

        if(p==ftcp) {
            findPreference("PREF_DATA_HOST_ADDR").setVisible(visible);
            findPreference("PREF_DATA_TCP_PORT").setVisible(visible);
            findPreference("PREF_MSGS_TCP").setVisible(visible&&m_useNewSettings);
            EditTextPreference host = (EditTextPreference)findPreference("PREF_DATA_HOST_ADDR");

            if(v == 2){
                  host.setText("0.0.0.0");
                  host.setEnabled(false);
            }else{
                host.setEnabled(true);
            }
        }

        if(p==ftcpAnd) {
            findPreference("PREF_DATA_HOST_ADDR_AND").setVisible(visible);
            findPreference("PREF_DATA_TCP_PORT_AND").setVisible(visible);
        }
        if(p==fusbext) {
            findPreference("PREF_SERIAL_BAUDRATE_EXT").setVisible(visible);
            findPreference("PREF_SERIAL_DATABIT_EXT").setVisible(visible);
            findPreference("PREF_SERIAL_PARITY_EXT").setVisible(visible);
            findPreference("PREF_SERIAL_STOPBIT_EXT").setVisible(visible);
            findPreference("PREF_SERIAL_FLOWCONTROL_EXT").setVisible(visible);
            findPreference("PREF_MSGS_SERIAL").setVisible(visible&&m_useNewSettings);
        }
        if(p==fusb) {
            findPreference("PREF_SERIAL_BAUDRATE").setVisible(visible);
            findPreference("PREF_SERIAL_DATABIT").setVisible(visible);
            findPreference("PREF_SERIAL_PARITY").setVisible(visible);
            findPreference("PREF_SERIAL_STOPBIT").setVisible(visible);
            findPreference("PREF_SERIAL_FLOWCONTROL").setVisible(visible);
        }

        return true;
    }

    /**
     * Summary for a parent screen entry: the default text, a newline, then the active outputs or
     * "<Not set>".
     */
    public static class SummaryProviderForParent extends  jp.garmerix.library.pref.SummaryHelper{

        private String getMulitSelectPrefSummary(Context context, String key, int valuesRes, int arrayRes) {

            // Opens the same file that PreferenceManager.getDefaultSharedPreferences uses, the
            // package name followed by _preferences.
            SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            Set<String> mlti = pref.getStringSet(key, null);

            String msg = "";
            if(mlti != null &&  mlti.size() > 0) {
                for (String val : mlti) {
                    String label = getListValue(context, val, valuesRes, arrayRes);
                    int p = label.indexOf("\u3000");
                    if (p > 0) {
                        msg = msg + label.substring(0, p) + ", ";
                    }
                }
                if (msg != null) {
                    if (!msg.equals("")) {
                        msg = msg.substring(0, msg.length() - 2);
                    }
                }
            }

            return msg;
        }

        public SummaryProviderForParent(String defaultText)
        {
            super(defaultText);


        }


        @Override
        public CharSequence provideSummary(Preference preference)
        {
            Context context = preference.getContext();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            String tcpAndSrv = "";
            // The service type is read as an int for this test and as a string for the label
            // lookup below.
            int tcpSrvType = PrefStore.getIntValue(pref,"PREF_TCP_SRV_TYPE",0);
            if(tcpSrvType > 0) {
                tcpAndSrv = StringFormatter.newBuilder(StringFormatter.appendPair(new StringBuilder(""),
                        getListValue(context, PrefStore.getStringValue(pref, "PREF_TCP_SRV_TYPE", "0"),
                                R.array.tcp_service_type_values, R.array.tcp_service_types), ":")).append(PrefStore.getStringValue(pref, "PREF_DATA_HOST_ADDR", "")).toString();
                if (!tcpAndSrv.equals("")) {
                    tcpAndSrv = StringFormatter.newBuilderWith(tcpAndSrv, ":").append(PrefStore.getStringValue(pref, "PREF_DATA_TCP_PORT", "")).append(" ").toString();
                }
                // The TCP part holds the service type label, host and port, followed by the labels
                // of the selected TCP messages.
                tcpAndSrv = StringFormatter.newBuilder(tcpAndSrv).append(getMulitSelectPrefSummary(context,"PREF_MSGS_TCP",R.array.msgsValues,R.array.msgs)).toString();
                if (!tcpAndSrv.equals("")) {
                    tcpAndSrv += "\u3000";
                }
            }

            if(getBooleanValue(context,"PREF_DATA_SERVICE_USE_USB_EXT",false)) {
                tcpAndSrv = StringFormatter.concat(tcpAndSrv, "Serial");
                if (!tcpAndSrv.equals("")) {
                    tcpAndSrv = StringFormatter.newBuilderWith(tcpAndSrv, ":").append(PrefStore.getStringValue(pref, "PREF_SERIAL_BAUDRATE_EXT", "")).append("bps ").toString();
                }
                tcpAndSrv = StringFormatter.newBuilder(tcpAndSrv).append(getMulitSelectPrefSummary(context,"PREF_MSGS_SERIAL",R.array.msgsValues,R.array.msgs)).toString();
                if (!tcpAndSrv.equals("")) {
                    tcpAndSrv += "\u3000";
                }


            }

            if(getBooleanValue(context,"PREF_DATA_SERVICE_MSGLOG_SD",false)) {
                tcpAndSrv = StringFormatter.concat(tcpAndSrv, "SD:");
                tcpAndSrv = StringFormatter.newBuilder(tcpAndSrv).append(getMulitSelectPrefSummary(context,"PREF_MSGS_SD",R.array.msgsValues,R.array.msgs)).toString();
                if (!tcpAndSrv.equals("")) {
                    tcpAndSrv += "\u3000";
                }

            }

            if(getBooleanValue(context,"PREF_DATA_SERVICE_USE_TCP_AND",false)) {
                tcpAndSrv = StringFormatter.newBuilder(StringFormatter.concat(tcpAndSrv, "TcpAnd:")).append(PrefStore.getStringValue(pref, "PREF_DATA_HOST_ADDR_AND", "")).toString();
                if (!tcpAndSrv.equals("")) {
                    tcpAndSrv = StringFormatter.newBuilderWith( tcpAndSrv, ":").append(PrefStore.getStringValue(pref, "PREF_DATA_TCP_PORT_AND", "")).append("\u3000").toString();
                }
            }
            if(getBooleanValue(context,"PREF_DATA_SERVICE_USE_USB",false)){
                        tcpAndSrv = StringFormatter.concat(tcpAndSrv, "usb" );
                        if (!tcpAndSrv.equals("")) {
                            tcpAndSrv = StringFormatter.newBuilderWith(tcpAndSrv, ":").append(PrefStore.getStringValue(pref, "PREF_SERIAL_BAUDRATE", "")).append("bps ").toString();
                        }
            }
            if(getBooleanValue(context,"PREF_DATA_SERVICE_MSGLOG_AND",false)){
                tcpAndSrv = StringFormatter.concat(tcpAndSrv, "log:on");
            }

            // The Bluetooth part is added only when at least one selected message has a label that
            // yields text.
            String btMessages = getMulitSelectPrefSummary(context,"PREF_MSGS_BT",R.array.msgsValues,R.array.msgs);
            if(!btMessages.equals("")) {
                tcpAndSrv = StringFormatter.concat(StringFormatter.concat(tcpAndSrv,"Bluetooth:"), btMessages);
            }

            // An empty result means no output is active.
            if(tcpAndSrv.equals("")) {
                tcpAndSrv = "<Not set>";
            }
            return StringFormatter.appendTriple(new StringBuilder(), this.m_defaultText, "\n", tcpAndSrv);
        }
    }
}
