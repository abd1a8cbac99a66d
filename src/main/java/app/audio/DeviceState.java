package app.audio;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

import network.NetworkSettings;

import prefs.PrefStore;

/**
 * The receiver settings model. The static part below answers what the chosen receiver model can
 * do; the model is the string stored under PREF_RECEIVER_TYPE.
 */
public class DeviceState {
    // ---- instance side (receiver link) ----
    // Driver settings (GpsConfigurator, F9Configurator, MosaicConfigurator).
    // systems in use
    public boolean gps = true;
    public boolean sbas = true;
    public boolean galileo = true;
    public boolean beidou = true;
    public boolean qzss = true;
    public boolean glonass = true;
    public boolean imes;
    // extra CFG-GNSS signal bits (sigCfgMask << 16) added to each enabled system
    public int channelFlags;
    // output protocols the app asks the receiver for on its port
    public boolean ubxOutputEnabled = true;
    public boolean nmeaOutputEnabled = true;
    // an older receiver: fewer channels, in-protocol mask 0x33, no bridge session
    public boolean legacyMode;
    public boolean forceLegacyEnabled;
    public boolean navEnabled;
    // navigation: CFG-NAV5 dynamic model (0 portable, 2 stationary, 3 pedestrian, 4 automotive,
    // 8 airborne) and the mode bits of CFG-GNSS (1 stationary, 2 mobile, 4 fixed position)
    public int dynamicModel;
    public byte dynamicsMode;
    public boolean stationaryEnabled;
    public boolean mobileEnabled;
    public boolean fixedPositionEnabled;
    public boolean altitudeEnabled;
    // measurement period (ms) sent with CFG-RATE, and the one the receiver last reported
    public short measRate = 1000;
    public short naviRate;
    // CFG-PMS power setup with the screen on and off: the Power page's 0 full power, 1 balanced,
    // 2 interval, 3 aggressive (above 200, a period in ms sent as interval mode)
    public int screenOnPowerSetup = 1000;
    public int screenOffPowerSetup = 1000;
    public boolean screenOn = true;
    public boolean retryEnabled = true;
    // port of the link as the receiver reports it (CFG-PRT port id and the bridge's byte 1);
    // the VALSET keys of one port are baseOffset apart
    public int portNumber = 1;
    public int portProtocol = 1;
    public int baseOffset = 1;
    // bit 1: the Bluetooth serial module still has its factory setup (name, baud rate)
    public int moduleFlags;
    // bit 1: the bridge answers CFG-PRT with its own bytes and takes message batches; the other
    // bits are the capability word of its status (0xAD): 8 DMP, 32 raw data, 1024 GNSS firmware
    // update
    public int features = 1;
    // base roles the model offers (fixed/survey-in base, moving base), the link being up, and the
    // base-station role the receiver reports
    public boolean rtkBaseCapable;
    public boolean movingBaseCapable;
    public boolean connected;
    public final app.device.BaseStationState baseStation = new app.device.BaseStationState();
    // firmware tags read from MON-VER or the 0xAD capabilities: HPG (> 1.125), HPG > 1.29, L1L5
    public boolean fwHpg;
    public boolean fwHpgExt;
    public boolean fwL1L5;
    public boolean precisionMode;
    public boolean extMode = true;
    // a second UART (altitude/heading module) and an external calibration block on the receiver
    public boolean hasAltitude;
    public boolean hasExtra;
    public boolean needsConfig;
    // RTK role and the other family's options
    public boolean rover = true;
    public boolean clasEnabled;
    public boolean rawAll;
    public boolean rawL6;
    public boolean noE5b;
    public int semMode;
    public int scmMode;
    // set while the navigation config is re-sent with fewer systems; pending/batch/navPending:
    // the configuration waits for the receiver, batches use acknowledgements, PVT follows the screen
    // (the Power page's lower rate with the screen off)
    public boolean enabled = true;
    public boolean pending;
    public boolean batch = true;
    public boolean navPending = true;
    // the receiver's state bits (CFG-PRT reply) and the mode bits derived from them
    public int modeBits;
    public int receiverMode = 2;
    public final OutputRates outputRates = new OutputRates();
    public final ReceiverStatus receiver = new ReceiverStatus();
    public final Calibration calibration = new Calibration();
    public final Firmware firmware = new Firmware();
    public final Clas clas = new Clas();
    public final PowerSettings powerSettings = new PowerSettings();
    public final DeviceCapabilities capabilities = new DeviceCapabilities();
    public final NmeaSettings nmeaSettings = new NmeaSettings();

    public boolean supports(int flag) {
        return (this.moduleFlags & flag) != 0;
    }

    public boolean hasFeature(int flag) {
        return (this.features & flag) != 0;
    }

    // Mode 2 rover/base per the receiver, 6 with the alternative source; the mode the
    // receiver state resets to.
    public void setMode(int mode, boolean alternative) {
        this.receiverMode = mode;
        this.nav.useAlt = alternative;
    }

    // Forgets what was learnt from the receiver: its role, wait state and message counts.
    public void reset() {
        this.modeBits = 0;
        this.nav.waitCount = 0;
        this.nav.fixMode = 0;
        this.receiver.linked = false;
        this.receiver.active = false;
        this.receiver.activePending = false;
    }

    // The output rate table as the bridge stores it for its start: index, rate pairs of the
    // outputs switched on.
    public byte[] snapshot() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < this.outputRates.rates.length; i++) {
            byte rate = this.outputRates.read((byte) i);
            if (rate != 0) {
                out.write(i);
                out.write(rate);
            }
        }
        return out.toByteArray();
    }

    // what the receiver reported about itself (CFG-PRT state bits, receiver details)
    public static class ReceiverStatus {
        public boolean baseEnabled;
        public boolean linked;
        public boolean active;
        public boolean activePending;
        public boolean enabled;
        public boolean extended;
        public boolean online;
        public boolean restricted;
        public boolean configEnabled;
        public final Details details = new Details();
    }

    public static class Details {
        public String text = "";
    }

    // the calibration block of the attitude module (CFG-VALSET 0x40530001 and 0x20530002-4)
    public static class Calibration {
        public int header;
        public byte first;
        public byte second;
        public byte third;
    }

    public static class Firmware {
        // the other family's firmware version, 64 and up for v4.x
        public int version;
        public boolean gpsOnly;
    }

    public static class Clas {
        public boolean enabled;
    }

    // power bits: 1 low power, 2 on battery, 4 sleeping, 8 power save while idle
    public static class PowerSettings {
        public int powerFlags;

        public boolean isLowPower() {
            return (this.powerFlags & 1) != 0;
        }

        public boolean isBatteryOn() {
            return (this.powerFlags & 2) != 0;
        }

        public boolean isSleeping() {
            return (this.powerFlags & 4) != 0;
        }
    }
    public int navMode;
    public int navFlags;
    public int fixMode;
    public int assistFlags;
    public int minElevation = 10;
    public float positionDop = 25.0f;
    public float timeDop = 25.0f;
    public float positionAccuracy = 100.0f;
    public float timeAccuracy = 350.0f;
    // bits of the bridge firmware's message output request (TimeUpdate flags)
    public int messageMask;
    public final ServerSettings serverSettings = new ServerSettings();
    public final ConfigSettings config = new ConfigSettings();
    public final NavState nav = new NavState();

    public int getMessageMask() {
        return this.messageMask;
    }

    // text the receiver's own NTRIP client sends to the caster on connecting (a GGA position)
    public NavState getInitData() {
        return this.nav;
    }

    // NTRIP endpoints for the receiver's own client, primary and secondary
    public static class ServerSettings {
        // the receiver works as NTRIP server (base) rather than client
        public boolean serverMode;
        // use host names as given, without resolving them to addresses first
        public boolean skipLookup;
        public String host = "";
        public int port = 2101;
        public String mountPoint = "";
        public String password = "";
        public String secondaryHost = "";
        public int secondaryPort = 2101;
        public String secondaryMountPoint = "";
        public String secondaryUser = "";
        public String secondaryPassword = "";

        public boolean isActive() {
            return this.serverMode;
        }
    }

    public static class TcpServer {
        public String address = "";
        public int port;
    }

    public static class ConfigSettings {
        // GNSS systems in use, one bit each
        public int gnssMask = 0xFF;
        public boolean extendedMode;
        public final NetworkSettings network = new NetworkSettings();
        public final TcpServer tcpServer = new TcpServer();
    }

    // ---- service side: what the location service reads from the settings ----
    public Context context;
    public final IntValue displayMode = new IntValue();
    // 1 when started by an external app's settings action
    public int startMode;
    // a BLE receiver (fixed BLE device) instead of a bonded classic one
    public boolean useFixedDevice;
    public String deviceName = "";
    public String deviceAddress = "";
    // any bonded "RNBT-" module is taken for the stored one
    public boolean matchPrefix;
    // model id (getDeviceModelId); 0 for an unknown model, which gets no driver configuration
    public int modelId;
    public boolean useMosaic;
    public boolean useF9;
    public boolean loggingEnabled;
    public boolean beepEnabled;
    public int outputMask;
    public int startupFlags;
    public String targetPackage = "";
    public boolean roverMode = true;
    public boolean movingBase;
    public boolean indirectMode;
    public int sampleIntervalMs = 1000;
    public int elevationMask = 10;
    public float antennaHeight;
    public float compassOffset;
    public float rollOffset;
    public float pitchOffset;
    public final Options options = new Options();
    public final Session session = new Session();
    public final GpsConfig gpsConfig = new GpsConfig();
    public final RateState rateState = new RateState();
    // one for the app: a start builds a new DeviceState while the screens stay subscribed
    public static final MutableLiveData<DeviceState> liveData = new MutableLiveData<>();
    // told when the settings or the receiver state changed; posts them to liveData's observers
    public Observer<Object> listener = changed -> this.liveData.postValue(this);

    public static class IntValue {
        public int value;
    }

    public static class Options {
        // average without a sample limit
        public boolean unlimited;
    }

    public static class Session {
        // the receiver runs the NTRIP client itself: the NTRIP switch sends or clears its profile
        public boolean active;
    }

    public static class GpsConfig {
        // an external app configured the receiver
        public boolean externalConfig;
        public boolean keepRate;
        // measurement interval (ms)
        public int rate = 1000;
        // 0 rover; 1 survey-in, 2 fixed base
        public int baseMode;

        public boolean isReady() {
            return this.rate > 0;
        }
    }

    public static class RateState {
        // the receiver's own NTRIP client (through its Wi-Fi) is used
        public boolean server;
        public final StringValue caster = new StringValue();
    }

    public static class StringValue {
        public String value = "";
    }

    public DeviceState() {
    }

    public DeviceState(Context context) {
        this.context = context;
        reload();
    }

    public void reload() {
        readPreferences(PreferenceManager.getDefaultSharedPreferences(this.context));
        applyPreferences();
    }

    public boolean isMode(int mode) {
        return (this.modelId == 0 ? 0 : 1) == mode;
    }

    public boolean isAutoMode() {
        return this.startMode == 1;
    }

    public void applyMode(boolean rover, boolean movingBase, boolean indirect) {
        this.roverMode = rover;
        this.movingBase = movingBase;
        this.indirectMode = indirect;
        this.listener.onChanged(this);
    }

    public void readPreferences(SharedPreferences sp) {
        this.deviceName = PrefStore.getString(sp, "BluetoothPairedName", "");
        this.deviceAddress = PrefStore.getString(sp, "BluetoothPairedAddress", "");
        this.useFixedDevice = sp.getBoolean("BluetoothPairedIsBLE", false);
        this.modelId = getDeviceModelId(PrefStore.getString(sp, "PREF_RECEIVER_TYPE", ""));
        this.displayMode.value = sp.getBoolean("FACTORY_MODE", false) ? 1 : 0;
        this.beepEnabled = sp.getBoolean("PREF_RTK_BEEP", false);
        this.loggingEnabled = sp.getBoolean("PREF_DATA_SERVICE_MSGLOG_AND", false);
        // the rate is stored in Hz; the drivers send its period (ms) with CFG-RATE
        this.gpsConfig.rate = 1000 / Math.max(1, PrefStore.getInt(sp, "PREF_MESURE_RATE", 1));
        this.measRate = (short) this.gpsConfig.rate;
        this.minElevation = PrefStore.getInt(sp, "PREF_UBX_CFG_MINELEV", 10);
        this.dynamicModel = PrefStore.getInt(sp, "PREF_NAV5_DYNAMICS", 0);
        this.gps = this.qzss = sp.getBoolean("PREF_GNSS_GPS", true);
        this.glonass = sp.getBoolean("PREF_GNSS_GLONASS", true);
        this.galileo = sp.getBoolean("PREF_GNSS_Galileo", true);
        this.beidou = sp.getBoolean("PREF_GNSS_BeiDo", true);
        this.sbas = sp.getBoolean("PREF_GNSS_SBAS", true);
        this.imes = sp.getBoolean("PREF_GNSS_IMES", false);
        this.screenOnPowerSetup = PrefStore.getInt(sp, "PREF_PMS_CFG_POWER_ON", 1);
        this.screenOffPowerSetup = PrefStore.getInt(sp, "PREF_PMS_CFG_POWER_OFF", 1);
        this.navPending = sp.getBoolean("PREF_MSG_RATE_SCR_OFF", false);
        this.gpsConfig.baseMode = 0;
        this.nav.latitude = this.nav.longitude = this.nav.altitude = 0.0D;
        this.nav.surveyIn = false;
        this.nav.base = sp.getBoolean("PREF_NTRIP_BASE", false);
        if (this.nav.base) {
            readBasePosition(sp);
        }
        this.nav.autoStart = sp.getBoolean("PREF_NTRIP_USE", false) || this.nav.base;
        this.nav.p2p = sp.getBoolean("PREF_P2P", false);
        this.nav.p2pId = PrefStore.getString(sp, "PREF_P2P_PEER_ID", "");
        this.nav.host = PrefStore.getString(sp, "PREF_NTRIP_HOST", "");
        this.nav.port = PrefStore.getInt(sp, "PREF_NTRIP_PORT", 2101);
        this.nav.mountPoint = PrefStore.getString(sp, "PREF_NTRIP_MOUNTPOINT", "");
        this.nav.user = PrefStore.getString(sp, "PREF_NTRIP_USER", "");
        this.nav.password = PrefStore.getString(sp, "PREF_NTRIP_PASSWORD", "");
        this.nav.serverHost = PrefStore.getString(sp, "PREF_NTRIP_SRV_HOST", "");
        this.nav.serverPort = PrefStore.getInt(sp, "PREF_NTRIP_SRV_PORT", 2101);
        this.nav.serverMountPoint = PrefStore.getString(sp, "PREF_NTRIP_SRV_MOUNTPOINT", "");
        this.nav.serverPassword = PrefStore.getString(sp, "PREF_NTRIP_SRV_PASSWORD", "");
        this.rateState.server = PrefStore.getInt(sp, "PREF_NTRIP_CLIENT_HOST_TYPE", 0) != 0;
        this.rateState.caster.value = PrefStore.getString(sp, "PREF_NTRIP_SRV_HOST_TYPE", "");
        readNetworkProfile(sp);
        this.session.active = this.rateState.server;
        this.antennaHeight = sp.getFloat("NAVI_WAYPOINT_ANT_HEIGHT", 0.0f);
        readOffsets(sp);
    }

    // The base position the driver sends (CFG-TMODE): survey-in (minimum duration s, accuracy
    // limit cm) or the fixed position PREF_TMODE_* with the antenna height added.
    public void readBasePosition(SharedPreferences sp) {
        this.nav.surveyIn = sp.getBoolean("PREF_SURVEYIN_MODE", false);
        this.nav.surveyInDuration = PrefStore.getInt(sp, "PREF_SURVEYIN_MIN_DUR", 60);
        this.nav.surveyInAccuracy = PrefStore.getInt(sp, "PREF_SURVEYIN_ACC_LIMIT", 200);
        this.nav.latitude = PrefStore.getDouble(sp, "PREF_TMODE_LAT");
        this.nav.longitude = PrefStore.getDouble(sp, "PREF_TMODE_LON");
        this.nav.altitude = PrefStore.getDouble(sp, "PREF_TMODE_HEIGHT") + PrefStore.getDouble(sp, "PREF_TMMODE_ANT_HEIGHT");
        this.gpsConfig.baseMode = this.nav.surveyIn ? 1 : 2;
    }

    // The receiver's network profile (UbxCommands.buildConfigMessage): its Wi-Fi, and its own NTRIP
    // client when the NTRIP client settings connect through the receiver (PREF_NTRIP_CLIENT_HOST_TYPE).
    // The client takes the profile's second NTRIP block (bit 4): the one with a user and no init data.
    public void readNetworkProfile(SharedPreferences sp) {
        this.serverSettings.secondaryHost = this.rateState.server ? this.nav.host : "";
        this.serverSettings.secondaryPort = this.nav.port;
        this.serverSettings.secondaryMountPoint = this.nav.mountPoint;
        this.serverSettings.secondaryUser = this.nav.user;
        this.serverSettings.secondaryPassword = this.nav.password;
        NetworkSettings network = this.config.network;
        network.name = PrefStore.getString(sp, "PREF_WIFI_SSID", "");
        network.password = PrefStore.getString(sp, "PREF_WIFI_PASSWD", "");
        network.dhcp = sp.getBoolean("PREF_WIFI_DHCP", true);
        network.ipAddress = PrefStore.getString(sp, "PREF_WIFI_IP_ADDR", "");
        network.netmask = PrefStore.getString(sp, "PREF_WIFI_IP_MASK", "");
        network.gateway = PrefStore.getString(sp, "PREF_WIFI_GATEWAY", "");
    }

    // the derived switches: driver choice, NTRIP mode (1 client, 2 server)
    public void applyPreferences() {
        this.useMosaic = (this.modelId & CAP_D9) != 0;
        this.useF9 = (this.modelId & CAP_F9) != 0;
        // UBX output stays with the multi-band drivers, which re-send their rates and position
        // with it (onConfigStart); the older u-blox models' driver sends the Power page's modes
        // (CFG-PMS, sendPowerMode) only without it
        this.ubxOutputEnabled = this.useF9 || this.useMosaic;
        this.matchPrefix = this.deviceName.startsWith("RNBT-");
        // the output protocols asked of the receiver, as CFG-PRT's outProtoMask bits: 1 UBX, 2 NMEA
        this.outputMask = (this.ubxOutputEnabled ? 1 : 0) | (this.nmeaOutputEnabled ? 2 : 0);
        this.nav.mode = this.serverSettings.serverMode || this.nav.base ? 2 : (this.nav.host.isEmpty() && !this.nav.p2p ? 0 : 1);
        this.rtkBaseCapable = (this.modelId & CAP_BASE) != 0;
        this.sampleIntervalMs = this.gpsConfig.rate;
        this.elevationMask = this.minElevation;
    }

    // network-profile bits for UbxCommands.buildConfigMessage: 2 primary NTRIP server, else 4 the
    // secondary one; 2048 a TCP server with an address, 4096 one without
    public int currentProfile() {
        int flags = 0;
        if (this.serverSettings.host.length() > 0) {
            flags |= 2;
        } else if (this.serverSettings.secondaryHost.length() > 0) {
            flags |= 4;
        }
        if (this.config.tcpServer.port > 0) {
            flags |= this.config.tcpServer.address.length() > 0 ? 2048 : 4096;
        }
        return flags;
    }

    public int defaultProfile() {
        return 0;
    }

    // re-reads the compass, roll and pitch offsets after they were set
    public void resetPosition() {
        readOffsets(PreferenceManager.getDefaultSharedPreferences(this.context));
    }

    private void readOffsets(SharedPreferences sp) {
        this.compassOffset = (float) PrefStore.getDouble(sp, "PREF_COMPASS_OFFSET");
        this.rollOffset = (float) PrefStore.getDouble(sp, "PREF_ROLL_OFFSET");
        this.pitchOffset = (float) PrefStore.getDouble(sp, "PREF_PITCH_OFFSET");
    }

    // ---- end of instance side ----

    // ---- Static model checks (settings side) ----

    // Capability bits of a receiver model. A model's mask is the id that
    // PrefActivity.updateDeviceModel switches on.
    static final int CAP_UBLOX = 1;          // u-blox chip
    static final int CAP_ROVER = 2;          // RTK rover
    static final int CAP_F9 = 4;             // F9 series, multi-band
    static final int CAP_NETWORK = 8;        // own Wi-Fi: NTRIP and host name on the receiver
    static final int CAP_BASE = 16;          // base station output, survey-in
    static final int CAP_DUAL_ANTENNA = 32;  // heading receiver, moving-base role fixed to 64
    static final int CAP_CLAS = 128;         // QZSS CLAS
    static final int CAP_LAN = 256;          // network page (Wi-Fi station/AP, Ethernet)
    static final int CAP_MADOCA = 512;       // QZSS MADOCA
    static final int CAP_D9 = 1024;          // the non-u-blox multi-band chip (L5)
    static final int CAP_PDC = 2048;         // PDC variant: no L5 group

    // Model strings and their masks; a longer name comes before its prefix.
    static final String[] MODELS = {"DG-PRO1RWS", "DG-PRO1RW", "DG-PRO1S", "DG-PRO1",
            "RWS.DCM", "RWS.DC", "RWS.", "RZS.DC", "RZS.D"};
    static final int[] MODEL_IDS = {31, 39, 17, 1, 927, 415, 287, 3224, 1176};

    /** Mask of the first model the name contains, e.g. "RWS.DC-0123" gives 415; else 0. */
    public static int getDeviceModelId(String name) {
        for (int i = 0; i < MODELS.length; i++) {
            if (name != null && name.indexOf(MODELS[i]) >= 0) {
                return MODEL_IDS[i];
            }
        }
        return 0;
    }

    public static void setDeviceModel(Context context, String model) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PREF_RECEIVER_TYPE", model).apply();
    }

    private static int caps(SharedPreferences sp) {
        return getDeviceModelId(PrefStore.getString(sp, "PREF_RECEIVER_TYPE", ""));
    }

    private static boolean has(SharedPreferences sp, int bits) {
        return (caps(sp) & bits) != 0;
    }

    public static boolean isUblox(SharedPreferences sp) { return has(sp, CAP_UBLOX); }

    public static boolean isF9Series(SharedPreferences sp) { return has(sp, CAP_F9); }

    public static boolean isF9h(SharedPreferences sp) { return has(sp, CAP_DUAL_ANTENNA); }

    public static boolean isD9(SharedPreferences sp) { return has(sp, CAP_D9); }

    /** The D9 chip's own RTCM and message lists. */
    public static boolean isMx5(SharedPreferences sp) { return has(sp, CAP_D9); }

    public static boolean hasClas(SharedPreferences sp) { return has(sp, CAP_CLAS); }

    public static boolean isRoverReceiver(SharedPreferences sp) { return has(sp, CAP_ROVER); }

    public static boolean isBaseReceiver(SharedPreferences sp) { return has(sp, CAP_BASE); }

    /** A known model that is neither RTK rover nor base: a plain GNSS receiver. */
    public static boolean isGpsReceiver(SharedPreferences sp) {
        int bits = caps(sp);
        return bits != 0 && (bits & (CAP_ROVER | CAP_BASE)) == 0;
    }

    public static boolean isBaseRoverMode(SharedPreferences sp) {
        int bits = caps(sp);
        return (bits & CAP_ROVER) != 0 && (bits & CAP_BASE) != 0;
    }

    public static boolean isDualAntenna(SharedPreferences sp) { return has(sp, CAP_DUAL_ANTENNA); }

    /** Dual antenna on a model without base output. */
    public static boolean isDualAntennaLow(SharedPreferences sp) {
        int bits = caps(sp);
        return (bits & CAP_DUAL_ANTENNA) != 0 && (bits & CAP_BASE) == 0;
    }

    /** The receiver runs its own network services (NTRIP, host name, compass learning). */
    public static boolean isReceiver(SharedPreferences sp) { return has(sp, CAP_NETWORK); }

    public static boolean isWifiEnabled(SharedPreferences sp) { return has(sp, CAP_NETWORK); }

    public static boolean isNetworkEnabled(SharedPreferences sp) { return has(sp, CAP_LAN | CAP_D9); }

    /** RTK rover without its own network: corrections and assistance come through the phone. */
    public static boolean isAgnssEnabled(SharedPreferences sp) {
        int bits = caps(sp);
        return (bits & CAP_ROVER) != 0 && (bits & CAP_NETWORK) == 0;
    }

    public static boolean isRtkEnabled(SharedPreferences sp) { return has(sp, CAP_ROVER); }

    /** Positioning settings (rate, GNSS page, power page) for every known chip; the D9 locks its power lists. */
    public static boolean isPowerEnabled(SharedPreferences sp) { return has(sp, CAP_UBLOX | CAP_D9); }

    public static boolean isPowerConfigDisabled(SharedPreferences sp) { return has(sp, CAP_D9); }

    public static boolean isSurveyInDisabled(SharedPreferences sp) { return !has(sp, CAP_BASE); }

    /** u-blox single-band models (dead reckoning). */
    public static boolean isDrModel(SharedPreferences sp) {
        int bits = caps(sp);
        return (bits & CAP_UBLOX) != 0 && (bits & CAP_F9) == 0;
    }

    public static boolean isDr(SharedPreferences sp) { return isDrModel(sp); }

    // Receiver names of a waypoint record, checked in this order by SessionDialogController.
    public static boolean isRzsD(SharedPreferences sp) { return has(sp, CAP_D9); }

    public static boolean isRwxDc(SharedPreferences sp) { return has(sp, CAP_CLAS); }

    public static boolean isRwp(SharedPreferences sp) { return has(sp, CAP_F9); }

    /**
     * Has the location service reload the settings and reconnect the receiver: the service's
     * external settings action copies the PREF_ extras that exist in the preferences, reloads
     * and reconfigures the link. extras (a Bundle) may add or override values.
     */
    public static void reconnect(Context context, Object extras) {
        Intent intent = new Intent("DroggerGpsService");
        intent.setClassName(context, "jp.garmerix.drgps.DrGPSLocationService");
        for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            if (!e.getKey().startsWith("PREF_")) {
                continue;
            }
            if (e.getValue() instanceof String) {
                intent.putExtra(e.getKey(), (String) e.getValue());
            } else if (e.getValue() instanceof Boolean) {
                intent.putExtra(e.getKey(), (Boolean) e.getValue());
            }
        }
        if (extras instanceof Bundle) {
            intent.putExtras((Bundle) extras);
        }
        context.startService(intent);
    }

    // ---- end of static model checks ----
}
