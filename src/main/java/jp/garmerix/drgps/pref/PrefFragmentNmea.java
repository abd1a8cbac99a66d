package jp.garmerix.drgps.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.viewmodel.CreationExtras;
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

import format.StringFormatter;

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

    private boolean m_useNewSettings = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_nmea, rootKey);

        fMessageType = (PreferenceCategory)findPreference("PREF_GRP_MSGTYPE");
        fuseNewFW = (SwitchPreference)findPreference("FIRM_DATA_SERVICE_NEW_FIRM");
        fuseNewFW.f = this;
        // Order matters: this pass updates m_useNewSettings, and the TCP, USB and serial handlers
        // that follow read it.
        onPreferenceChange(fuseNewFW,fuseNewFW.O);
        ftcp = (ListPreference)findPreference("PREF_TCP_SRV_TYPE");
        ftcp.f = this;
        onPreferenceChange(ftcp,ftcp.W);
        ftcpAnd = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_TCP_AND");
        ftcpAnd.f = this;
        onPreferenceChange(ftcpAnd,ftcpAnd.O);
        fusb = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_USB");
        fusb.f = this;
        onPreferenceChange(fusb,fusb.O);
        fusbext = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_USB_EXT");
        fusbext.f = this;
        onPreferenceChange(fusbext,fusbext.O);
        fsd = (SwitchPreference)findPreference("PREF_DATA_SERVICE_MSGLOG_SD");
        fsd.f = this;

        // These four keys are assumed present in pref_nmea; a missing one fails here.
        MultiSelectListPreference tcp = (MultiSelectListPreference)findPreference("PREF_MSGS_TCP");
        MultiSelectListPreference sd = (MultiSelectListPreference)findPreference("PREF_MSGS_SD");
        MultiSelectListPreference serial = (MultiSelectListPreference)findPreference("PREF_MSGS_SERIAL");
        MultiSelectListPreference bt = (MultiSelectListPreference)findPreference("PREF_MSGS_BT");


        tcp.y(new PreferenceSummaryProvider("",""));
        sd.y(new PreferenceSummaryProvider("",""));
        serial.y(new PreferenceSummaryProvider("",""));
        bt.y(new PreferenceSummaryProvider("",""));

        PrefStore.setupPortPreference((EditTextPreference)findPreference("PREF_DATA_TCP_PORT"));
        PrefStore.setupHostPreference((EditTextPreference)findPreference("PREF_DATA_HOST_ADDR"));
    }

    /**
     * When the stored role is anything other than 0x40 and the switch state holds, the role is
     * reset to "0". commit() writes synchronously, so the reset is stored before this returns.
     */
    @Override
    public void onUnbindPreferences(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if(convert.Converter.parseInt(pref.getString("PREF_MOVING_BASE_ROLE","0"))!= 0x40){
            TwoStatePreference role = swTcpOnReceiver;
            if(role != null) {
                if (role.O) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("PREF_MOVING_BASE_ROLE", "0");
                    edit.commit();
                }
            }
        }

    }

    /**
     * Recomputes visibility and entry lists from the stored receiver type. It also updates
     * m_useNewSettings, which the caller reads afterwards. p and visible only matter when p is the
     * new-firmware switch.
     */
    public  void setEnabedByReceiverType(SharedPreferences pref,Preference p,boolean visible){

        // Receiver classes rank GPS first, then rover, then base; each flag is false whenever a
        // higher class applies.
        boolean isGPS = DeviceState.isGpsReceiver(pref);
        boolean isRover = (DeviceState.isRoverReceiver(pref) && !isGPS);
        boolean isBase = DeviceState.isBaseReceiver(pref) && !isRover &&  !isGPS;

        boolean isDualAn = DeviceState.isDualAntenna(pref);
        // An Mx5 receiver counts as dual-antenna-low, so it gets the SD log options.
        boolean isDualLow = (DeviceState.isDualAntennaLow(pref) || DeviceState.isMx5(pref));

        boolean isMx5 = DeviceState.isMx5(pref);

        boolean usbHostSupport = hasUsbHostSupport();

        SwitchPreference s = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_USB");
        s.u(usbHostSupport);
        if(!usbHostSupport) {
            s.D(false);
        }

        SwitchPreference nf = (SwitchPreference) findPreference("FIRM_DATA_SERVICE_NEW_FIRM");

        // Dual-antenna receivers always set the new settings. A GPS receiver follows the
        // new-firmware switch only when that switch triggered the call. Any other case keeps the
        // previous value.
        if(isDualAn || isDualLow){
            nf.z(false);
            m_useNewSettings = true;
        } else {
            nf.z(isGPS);
            if(!isGPS){
                nf.D(false);
            }else if(p == nf) {
                m_useNewSettings = visible;
            }
        }


        MultiSelectListPreference bt = (MultiSelectListPreference) findPreference("PREF_MSGS_BT");
        if(bt != null) {
            // The Bluetooth list is changed only for new settings, base or rover; for other
            // receivers it keeps its current entries.
            if (m_useNewSettings) {
                bt.D(isMx5 ? R.array.msgsMx5 : R.array.msgs);
                bt.E(isMx5 ? R.array.msgsValuesMx5 : R.array.msgsValues);
            }else{
                if (isBase) {
                    bt.D(R.array.msgsPro1S);
                    bt.E(R.array.msgsValues);
                } else if (isRover) {
                    bt.D(R.array.msgsRW);
                    bt.E(R.array.msgsRWValues);
                }
            }
        }

        Preference pnRecv = (Preference) findPreference("PREF_GRP_MSG_PNRECEIVER");
        ListPreference tcp  = (ListPreference) findPreference("PREF_TCP_SRV_TYPE");
        SwitchPreference usbExt = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_USB_EXT");
        SwitchPreference sd  = (SwitchPreference) findPreference("PREF_DATA_SERVICE_MSGLOG_SD");
        MultiSelectListPreference tcpMsg = (MultiSelectListPreference)findPreference("PREF_MSGS_TCP");
        MultiSelectListPreference sdMsg = (MultiSelectListPreference)findPreference("PREF_MSGS_SD");
        MultiSelectListPreference serialMsg = (MultiSelectListPreference)findPreference("PREF_MSGS_SERIAL");

        pnRecv.z(isGPS);
        tcp.z(isGPS);
        usbExt.z(isGPS);
        sd.z(isDualLow);
        // Without GPS, the TCP type is set back to "0" and the external USB switch is set false.
        if(!isGPS) {
            tcp.G("0");
            usbExt.D(false);
        }
        if(!isDualLow){
            sd.D(false);
        }
        // The TCP message list needs new settings and a TCP type above 0.
        tcpMsg.z((m_useNewSettings)&&convert.Converter.parseInt(tcp.W) > 0);
        sdMsg.z(isDualLow && sd.O);
        serialMsg.z(isGPS && usbExt.O);

        Preference p2 = (Preference) findPreference("PREF_MSGS_SD");
        p2.z(isDualLow);
        if(!m_useNewSettings) {
            CharSequence title = bt.b.getString(R.string.pref_msg_sel_title);
            if(!TextUtils.equals(title, bt.i)) {
                bt.i = title;
                bt.h();
            }
            bt.O = bt.b.getString(R.string.pref_msg_sel_title);
            fMessageType.z(true);
        }else{
            CharSequence title = "Bluetooth Message type";
            if(!TextUtils.equals(title, bt.i)) {
                bt.i = title;
                bt.h();
            }
            bt.O = "Bluetooth "+" Message type";
            if(!isDualAn && !isDualLow) {
                serialMsg.D(R.array.msgsExtSerial);
                serialMsg.E(R.array.msgsExtSerialValues);
                tcpMsg.D(m_useNewSettings ? R.array.msgs : R.array.msgsExtSerial);
                tcpMsg.E(m_useNewSettings ? R.array.msgsValues : R.array.msgsExtSerialValues);
            }else{
                serialMsg.D(isMx5 ? R.array.msgsMx5 : R.array.msgs);
                serialMsg.E(isMx5 ? R.array.msgsValuesMx5 : R.array.msgsValues);
                sdMsg.D(isMx5 ? R.array.msgsMx5 : R.array.msgs);
                sdMsg.E(isMx5 ? R.array.msgsValuesMx5 : R.array.msgsValues);
                tcpMsg.D(isMx5 ? R.array.msgsMx5 : R.array.msgs);
                tcpMsg.E(isMx5 ? R.array.msgsValuesMx5 : R.array.msgsValues);
            }
            fMessageType.z(false);
        }

        Preference btMode = findPreference("PREF_MSGS_BT");
        // The Bluetooth list and the format group depend only on the receiver being base, rover or
        // GPS.
        boolean vis = isBase || isRover || isGPS;
        btMode.u(vis);
        findPreference("PREF_NMEA_FORMATE_GRP").u(vis);
    }

    /**
     * getActivity() must not be null here, so the fragment has to be attached.
     */
    private boolean hasUsbHostSupport() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object value) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean visible =false;
        int v = 0;
        if(p==ftcp) {
            v = convert.Converter.parseInt((String) value);
            visible = (v > 0);
        }else {
            visible = (Boolean) value;
        }


        // Must run before the branches below, which read m_useNewSettings as updated by this call.
        setEnabedByReceiverType(pref,p,visible);

        if(p==ftcp) {
            findPreference("PREF_DATA_HOST_ADDR").z(visible);
            findPreference("PREF_DATA_TCP_PORT").z(visible);
            findPreference("PREF_MSGS_TCP").z(visible&&m_useNewSettings);
            EditTextPreference host = (EditTextPreference)findPreference("PREF_DATA_HOST_ADDR");

            if(v == 2){
                  host.D("0.0.0.0");
                  host.u(false);
            }else{
                host.u(true);
            }
        }

        if(p==ftcpAnd) {
            findPreference("PREF_DATA_HOST_ADDR_AND").z(visible);
            findPreference("PREF_DATA_TCP_PORT_AND").z(visible);
        }
        if(p==fusbext) {
            findPreference("PREF_SERIAL_BAUDRATE_EXT").z(visible);
            findPreference("PREF_SERIAL_DATABIT_EXT").z(visible);
            findPreference("PREF_SERIAL_PARITY_EXT").z(visible);
            findPreference("PREF_SERIAL_STOPBIT_EXT").z(visible);
            findPreference("PREF_SERIAL_FLOWCONTROL_EXT").z(visible);
            findPreference("PREF_MSGS_SERIAL").z(visible&&m_useNewSettings);
        }
        if(p==fusb) {
            findPreference("PREF_SERIAL_BAUDRATE").z(visible);
            findPreference("PREF_SERIAL_DATABIT").z(visible);
            findPreference("PREF_SERIAL_PARITY").z(visible);
            findPreference("PREF_SERIAL_STOPBIT").z(visible);
            findPreference("PREF_SERIAL_FLOWCONTROL").z(visible);
        }

        return true;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Builds the parent entry's summary: its default text, a newline, then one segment per enabled
     * output, each ending in U+3000.
     */
    public static class SummaryProviderForParent extends  jp.garmerix.library.pref.SummaryHelper{

        private String getMulitSelectPrefSummary(Context context, String key, int valuesRes, int arrayRes) {

            SharedPreferences pref = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
            Set<String> mlti = pref.getStringSet(key, null);

            String msg = "";
            if(mlti != null &&  mlti.size() > 0) {
                for (String val : mlti) {
                    String msg2 = getListValue(context, val, valuesRes, arrayRes);
                    int p = msg2.indexOf("\u3000");
                    if (p > 0) {
                        msg = msg + msg2.substring(0, p) + ", ";
                    }
                }
                // Trims the trailing ", " left by the loop.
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
        public CharSequence provideSummary(Preference uart)
        {
            Context context = uart.b;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            String tcpAndSrv = "";
            int tcpSrvType = PrefStore.getIntValue(pref,"PREF_TCP_SRV_TYPE",0);
            // The TCP segment appears only when the stored service type is above 0.
            if(tcpSrvType > 0) {
                tcpAndSrv = StringFormatter.newBuilder(StringFormatter.appendPair(new StringBuilder(""),
                        getListValue(context, PrefStore.getStringValue(pref, "PREF_TCP_SRV_TYPE", "0"),
                                R.array.tcp_service_type_values, R.array.tcp_service_types), ":")).append(PrefStore.getStringValue(pref, "PREF_DATA_HOST_ADDR", "")).toString();
                if (!tcpAndSrv.equals("")) {
                    tcpAndSrv = StringFormatter.newBuilderWith(tcpAndSrv, ":").append(PrefStore.getStringValue(pref, "PREF_DATA_TCP_PORT", "")).append(" ").toString();
                }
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
                        tcpAndSrv = StringFormatter.concat(tcpAndSrv, "usb:" );
                        if (!tcpAndSrv.equals("")) {
                            tcpAndSrv = StringFormatter.newBuilderWith(tcpAndSrv, ":").append(PrefStore.getStringValue(pref, "PREF_SERIAL_BAUDRATE", "")).append("bps ").toString();
                        }
            }
            if(getBooleanValue(context,"PREF_DATA_SERVICE_MSGLOG_AND",false)){
                tcpAndSrv = StringFormatter.concat(tcpAndSrv, "log:on");
            }

            // The Bluetooth part is added only when at least one message label survives the U+3000
            // cut.
            String s2 = getMulitSelectPrefSummary(context,"PREF_MSGS_BT",R.array.msgsValues,R.array.msgs);
            if(!s2.equals("")) {
                tcpAndSrv = StringFormatter.concat(StringFormatter.concat(tcpAndSrv,"Bluetooth:"), s2);
            }

            // With no output enabled, the second line shows "<Not set>" instead of being empty.
            if(tcpAndSrv.equals("")) {
                tcpAndSrv = "<Not set>";
            }
            return StringFormatter.appendTriple(new StringBuilder(), this.m_defaultText, "\n", tcpAndSrv);
        }
    }
}
