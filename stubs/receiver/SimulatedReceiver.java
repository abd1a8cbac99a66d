package receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the GNSS receiver (a u-blox F9 receiver behind a Bluetooth serial module and the
 * maker's bridge firmware), for the Robolectric host: the tests and the start. pair() makes it the
 * one bonded device; ShadowReceiverDevice wires each SPP socket the app opens to one link of it.
 * Each epoch it sends NMEA GGA, RMC, GSA and GSV, and NAV-PVT and NAV-SAT once a driver switches
 * them on, for the position, fix quality and clock it is given, from a small fixed constellation.
 * The antenna moves slowly round a circle of MOTION_RADIUS m through the given position, and the
 * bridge's attitude module (DMP) sways slowly; its attitude goes out each epoch while the bridge's
 * navigation settings (0xAC) have switched it on.
 * It answers what the app's drivers wait for: ACK-ACK (ACK-NAK for malformed CFG-PRT, CFG-RATE
 * and CFG-VALSET frames) to every CFG frame, the CFG-PRT poll with the bridge's own bytes,
 * CFG-RATE (its measurement rate paces the output), output rates by CFG-MSG and CFG-VALSET,
 * MON-VER with an FWVER=HPG tag, MON-RF (antenna OK), the 0xAD poll with its capability bits,
 * and the serial module's command mode ($$$ -> CMD). The bridge keeps an SD card in memory (list,
 * send, delete, delete all, upload) and takes firmware images in acknowledged chunks. It records
 * every UBX frame the app sends (received). Its RTCM 3 side (Rtcm) counts the corrections
 * it is sent and, as a base (CFG-TMODE), outputs RTCM. The network profile (0xB0) starts or stops
 * the bridge's own NTRIP client; while it runs, the bridge reports its status each epoch (0xBB):
 * connected (or waiting, with no Wi-Fi name), one message of each type a caster sends for the
 * systems it tracks (1005 and their MSM7) every epoch since the profile came. It connects nowhere.
 * Each epoch its bridge also reports its DMP/Wi-Fi module (0x06 0x71: MODULE_TYPE, MODULE_VERSION).
 * It sends no raw data or other UBX output, and applies no other setting. While the app's message
 * flags (0xAD) ask for them, it logs its NMEA output (bit 0x80 starts, 0x40 stops) and its UBX
 * output (0x300) to files on its SD card.
 * Named as an older u-blox model (pair(name, ...): DG-PRO1, DG-PRO1S), it answers MON-VER with an
 * FWVER=SPG tag and the 0xAD poll without the F9 firmware and DMP bits, has no SD card (CFG-PRT
 * session flags) and NAKs CFG-VALSET.
 * Paired under the name of a D9 model, its GNSS chip is that family's instead (see D9Receiver).
 */
public final class SimulatedReceiver {
    public static final String NAME = "DG-PRO1RWS";
    public static final String ADDRESS = "00:06:66:60:A1:5C";
    static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    private static final Map<String, SimulatedReceiver> PAIRED = new ConcurrentHashMap<>();

    // Per system: NMEA talker, NMEA 4.11 system id, and {PRN, elevation, azimuth, C/N0} in view.
    private static final String[] TALKERS = {"GP", "GL", "GQ"};
    private static final int[] SYSTEM_IDS = {1, 2, 5};
    // UBX gnssId and the NMEA number less the UBX svId
    private static final int[] GNSS_IDS = {0, 6, 5};
    private static final int[] SV_OFFSETS = {0, 64, 0};
    // RTCM 3 MSM7 message type
    private static final int[] MSM7 = {1077, 1087, 1117};
    private static final int[][][] SKY = {
        {{5, 62, 40, 47}, {13, 35, 130, 44}, {15, 48, 210, 45}, {18, 22, 300, 38}, {20, 71, 95, 48}, {29, 12, 265, 33}},
        {{65, 41, 20, 42}, {72, 57, 250, 44}, {80, 18, 160, 36}},
        {{1, 76, 175, 46}, {4, 33, 150, 41}}};
    // Satellites below this elevation are in view but not used.
    private static final int ELEVATION_MASK = 15;
    // Bridge replies: 0xAD capability bits (firmware known, HPG, HPG extended) and the CFG-PRT
    // bytes the app's PortConfigMessage reads: port offset of the VALSET keys (UART1), session flags.
    // The bridge has the DMP (8) and raw output (32) features and an SD card (session flag 8).
    private static final int CAPABILITIES = 0x03800000 | 8 | 32;
    // The bridge's DMP/Wi-Fi module: its hardware type and firmware version, reported each epoch
    // (0x06 0x71); an image the app updates it with does not change them.
    public static final int MODULE_TYPE = 4;
    public static final String MODULE_VERSION = "4.2.6";
    private static final byte BRIDGE_PORT = 1;
    private static final byte SESSION_FLAGS = 1 | 8;
    private static final String[] VERSION = {"EXT CORE 1.00 (stand-in)", "00190000", "ROM BASE 0x118B2060",
            "FWVER=HPG 1.32", "PROTVER=27.31", "MOD=ZED-F9P", "GPS;GLO;GAL;BDS", "SBAS;QZSS"};
    // An older u-blox model (DG-PRO1, DG-PRO1S; GpsConfigurator drives it) tells its firmware by the
    // other FWVER tag the app knows, reports none of the F9 firmware bits and no DMP in its
    // capabilities, has no SD card, and knows no CFG-VALSET; the rest it answers as the F9 does.
    private static final String[] OLDER_VERSION = {"EXT CORE 1.00 (stand-in)", "00000000", "FWVER=SPG 3.01", "GPS;GLO;QZSS"};
    private static final int OLDER_CAPABILITIES = 32;
    private static final byte OLDER_SESSION_FLAGS = 1;
    // CFG-VALSET keys CFG-MSGOUT-..._UART1 of the outputs above: key, class << 8 | id
    private static final int[][] MSGOUT_KEYS = {{0x209100bb, 0xF000}, {0x209100ca, 0xF001}, {0x209100c0, 0xF002},
            {0x209100c5, 0xF003}, {0x209100ac, 0xF004}, {0x20910007, 0x0107}, {0x20910016, 0x0135},
            // NAV-RELPOSNED: its rate is kept (outputRate), though no baseline is output
            {0x2091008e, 0x013C}};
    private static final long GPS_EPOCH_MS = 315964800000L;
    private static final int LEAP_SECONDS = 18;
    // the antenna's circle (m) and the period of its round and of the attitude's sway (ms)
    private static final double MOTION_RADIUS = 0.5;
    private static final long MOTION_PERIOD_MS = 1200000L;
    // The size of the pipe behind the app's input stream.
    private static final int PIPE_SIZE = 1024;

    // an older u-blox model (by its Bluetooth name)
    private final boolean older;
    private final double latitude;
    private final double longitude;
    private final double height;
    private final int quality;
    private final Clock clock;
    private final double[] dop;
    // The configuration the app sets; it outlives a link, as on the device.
    private volatile int measRate = 1000;
    private volatile boolean silent;
    private volatile int portMode = 0x08D0;
    private volatile int baudRate = 115200;
    private volatile short inProto = 0x23;
    private volatile short outProto = 0x03;
    // Output rate in epochs by class << 8 | id: NMEA GGA, GSA, GSV, RMC on; NAV-PVT and NAV-SAT
    // off until a driver switches them on.
    private final Map<Integer, Integer> rate = new ConcurrentHashMap<>(Map.of(0xF000, 1, 0xF002, 1, 0xF003, 1, 0xF004, 1));
    private volatile boolean attitudeOn;
    // the bridge's status byte in its CFG-PRT reply: 0 not configured, 2 running as a rover
    private volatile byte bridgeStatus;
    // the bridge's NTRIP client: clock time it started (0 off), a Wi-Fi name set, static address
    private volatile long ntripStart;
    private volatile boolean wifiNamed;
    private volatile int localAddress;
    // the clock's time of the first epoch: the motion starts there
    private long origin = Long.MIN_VALUE;
    // Every checksum-valid UBX frame the app sent, in order (what the receiver was told to do).
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    // The bridge's SD card: file name -> contents; and its firmware image, as an update wrote it.
    public final Map<String, byte[]> sdCard = new ConcurrentSkipListMap<>();
    public volatile byte[] firmware = new byte[0];
    // the file being written by an SD upload or a firmware update
    private String uploadName;
    // the SD logs being written (NMEA, UBX output), null while off
    private volatile String nmeaLog;
    private volatile String rawLog;
    private byte[] upload;
    private byte[] image;
    // the D9 family's own part (text commands, NMEA streams), null for the other families
    public final D9Receiver d9;

    private SimulatedReceiver(String name, double latitude, double longitude, double height, int quality, Clock clock) {
        this.older = name.contains("DG-PRO1") && !name.contains("DG-PRO1RW");
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
        this.quality = quality;
        this.clock = clock;
        this.dop = dilution();
        this.d9 = D9Receiver.family(name) ? new D9Receiver(rate, sdCard) : null;
    }

    /**
     * Makes the default adapter hold one bonded device, NAME at ADDRESS, answered by a receiver at
     * this position (degrees; height above the ellipsoid in m, with no geoid: separation 0) with
     * this GGA fix quality, its time taken from clock.
     */
    public static void pair(double latitude, double longitude, double height, int quality, Clock clock) {
        pair(NAME, latitude, longitude, height, quality, clock);
    }

    /** As pair() above, for a receiver whose Bluetooth name (and so model) is name. */
    public static void pair(String name, double latitude, double longitude, double height, int quality, Clock clock) {
        SimulatedReceiver receiver = new SimulatedReceiver(name, latitude, longitude, height, quality, clock);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(new HashSet<>(Collections.singleton(device)));
        PAIRED.clear();
        PAIRED.put(ADDRESS, receiver);
    }

    /** The output rate (in epochs, 0 off) of a message, by class << 8 | id (NMEA: 0xF0xx). */
    public static int outputRate(int message) {
        SimulatedReceiver receiver = PAIRED.get(ADDRESS);
        return receiver == null ? 0 : receiver.rate.getOrDefault(message, 0);
    }

    /** Makes the paired receiver report that it runs as a rover, configured in an earlier session. */
    public static void runningAsRover() {
        PAIRED.get(ADDRESS).bridgeStatus = 2;
    }

    /**
     * The paired receiver stops answering and sending, as one that has hung behind its serial
     * module: links still open, the module still takes its commands.
     */
    public static void silence() {
        PAIRED.values().forEach(r -> r.silent = true);
    }

    static SimulatedReceiver paired(String address) {
        return PAIRED.get(address);
    }

    /** The receiver pair() made last. */
    public static SimulatedReceiver paired() {
        return PAIRED.get(ADDRESS);
    }

    /** The payloads of the frames of this class and id the app sent, in order. */
    public List<ByteBuffer> received(int cls, int id) {
        List<ByteBuffer> payloads = new ArrayList<>();
        for (byte[] f : received) {
            if ((f[2] & 0xFF) == cls && (f[3] & 0xFF) == id) {
                payloads.add(ByteBuffer.wrap(f, 6, f.length - 8).slice().order(ByteOrder.LITTLE_ENDIAN));
            }
        }
        return payloads;
    }

    // the RTCM 3 side of the paired receiver
    private final Rtcm rtcm = new Rtcm();

    public static Rtcm rtcm() {
        return PAIRED.get(ADDRESS).rtcm;
    }

    // Serves one socket from its connect to its close.
    void attach(BluetoothSocket socket) throws IOException {
        new Link(socket).start();
    }

    // UBX frame: B5 62, class, id, little-endian length, payload, Fletcher checksum.
    static byte[] frame(int cls, int id, byte[] payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xB5;
        f[1] = 0x62;
        f[2] = (byte) cls;
        f[3] = (byte) id;
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        int ck = checksum(f);
        f[f.length - 2] = (byte) ck;
        f[f.length - 1] = (byte) (ck >> 8);
        return f;
    }

    // ck_a | ck_b << 8 over class to the end of the payload
    private static int checksum(byte[] f) {
        int a = 0;
        int b = 0;
        for (int i = 2; i < f.length - 2; i++) {
            a = (a + (f[i] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        return a | b << 8;
    }

    private static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
    }

    // ddmm.mmmmmmm (or dddmm...) with the minutes rounded once, so they never read 60
    private static String angle(double degrees, int degreeDigits) {
        long units = Math.round(Math.abs(degrees) * 60 * 1e7);
        long perDegree = 60L * 10000000L;
        return String.format(Locale.US, "%0" + degreeDigits + "d%02d.%07d", units / perDegree,
                units % perDegree / 10000000L, units % 10000000L);
    }

    private static boolean used(int[] sat) {
        return sat[1] >= ELEVATION_MASK;
    }

    // {PDOP, HDOP, VDOP} of the used satellites: the diagonal of (G'G)^-1, G's rows being the
    // east/north/up unit vectors towards each satellite plus 1 for the clock.
    private static double[] dilution() {
        double[][] m = new double[4][8];
        for (int[][] system : SKY) {
            for (int[] sat : system) {
                if (!used(sat)) {
                    continue;
                }
                double el = Math.toRadians(sat[1]);
                double az = Math.toRadians(sat[2]);
                double[] g = {Math.cos(el) * Math.sin(az), Math.cos(el) * Math.cos(az), Math.sin(el), 1};
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 4; c++) {
                        m[r][c] += g[r] * g[c];
                    }
                }
            }
        }
        // Gauss-Jordan inversion into the right half
        for (int r = 0; r < 4; r++) {
            m[r][4 + r] = 1;
        }
        for (int p = 0; p < 4; p++) {
            double pivot = m[p][p];
            for (int c = 0; c < 8; c++) {
                m[p][c] /= pivot;
            }
            for (int r = 0; r < 4; r++) {
                double f = m[r][p];
                for (int c = 0; r != p && c < 8; c++) {
                    m[r][c] -= f * m[p][c];
                }
            }
        }
        double horizontal = m[0][4] + m[1][5];
        return new double[] {Math.sqrt(horizontal + m[2][6]), Math.sqrt(horizontal), Math.sqrt(m[2][6])};
    }

    // The output of the epoch the clock is in (epochs fall on multiples of the measurement rate):
    // the NMEA sentences and UBX messages switched on; epoch counts the output rates.
    List<byte[]> epoch(long epoch) {
        long now = clock.millis();
        long epochMs = now - Math.floorMod(now, measRate);
        ZonedDateTime utc = Instant.ofEpochMilli(epochMs).atZone(ZoneOffset.UTC);
        if (origin == Long.MIN_VALUE) {
            origin = epochMs;
        }
        double turn = 2 * Math.PI * Math.floorMod(epochMs - origin, MOTION_PERIOD_MS) / MOTION_PERIOD_MS;
        // the circle starts at the given position: north r sin, east r (1 - cos); course turn + 90
        double latitude = this.latitude + Math.toDegrees(MOTION_RADIUS * Math.sin(turn) / 6378137.0);
        double longitude = this.longitude + Math.toDegrees(MOTION_RADIUS * (1 - Math.cos(turn))
                / (6378137.0 * Math.cos(Math.toRadians(this.latitude))));
        double speed = 2 * Math.PI * MOTION_RADIUS * 1000 / MOTION_PERIOD_MS;
        double course = (Math.toDegrees(turn) + 90) % 360;
        String time = String.format(Locale.US, "%02d%02d%02d.%02d", utc.getHour(), utc.getMinute(),
                utc.getSecond(), utc.getNano() / 10000000);
        boolean fix = quality > 0;
        int usedCount = 0;
        for (int[][] system : SKY) {
            for (int[] sat : system) {
                usedCount += fix && used(sat) ? 1 : 0;
            }
        }
        String position = fix ? angle(latitude, 2) + (latitude < 0 ? ",S," : ",N,") + angle(longitude, 3)
                + (longitude < 0 ? ",W" : ",E") : ",,,";
        boolean corrected = quality == 2 || quality == 4 || quality == 5;
        List<String> out = new ArrayList<>();
        if (due(0xF000, epoch)) {
            out.add(sentence(String.format(Locale.US, "GNGGA,%s,%s,%d,%02d,%s,%s,M,0.000,M,%s,%s", time, position,
                    quality, usedCount, fix ? String.format(Locale.US, "%.2f", dop[1]) : "99.99",
                    fix ? String.format(Locale.US, "%.3f", height) : "", corrected ? "1.0" : "",
                    corrected ? "0000" : "")));
        }
        if (due(0xF004, epoch)) {
            String date = String.format(Locale.US, "%02d%02d%02d", utc.getDayOfMonth(), utc.getMonthValue(),
                    utc.getYear() % 100);
            out.add(sentence(String.format(Locale.US, "GNRMC,%s,%s,%s,%.3f,%.1f,%s,,,%c,V", time, fix ? "A" : "V",
                    position, speed / 0.514444, course, date, "NADDRFE".charAt(Math.min(quality, 6)))));
        }
        for (int s = 0; s < SKY.length; s++) {
            int[][] system = SKY[s];
            if (due(0xF002, epoch)) {
                StringBuilder gsa = new StringBuilder("GNGSA,A,").append(fix ? 3 : 1);
                int listed = 0;
                for (int[] sat : system) {
                    if (fix && used(sat)) {
                        gsa.append(String.format(Locale.US, ",%02d", sat[0]));
                        listed++;
                    }
                }
                for (; listed < 12; listed++) {
                    gsa.append(',');
                }
                out.add(sentence(gsa.append(String.format(Locale.US, ",%.2f,%.2f,%.2f,%d",
                        fix ? dop[0] : 99.99, fix ? dop[1] : 99.99, fix ? dop[2] : 99.99, SYSTEM_IDS[s])).toString()));
            }
            if (due(0xF003, epoch)) {
                int count = (system.length + 3) / 4;
                for (int n = 0; n < count; n++) {
                    StringBuilder gsv = new StringBuilder(String.format(Locale.US, "%sGSV,%d,%d,%02d", TALKERS[s],
                            count, n + 1, system.length));
                    for (int i = n * 4; i < Math.min(system.length, n * 4 + 4); i++) {
                        gsv.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", system[i][0], system[i][1],
                                system[i][2], system[i][3]));
                    }
                    // signal id 1: L1 C/A (GLONASS L1 OF)
                    out.add(sentence(gsv.append(",1").toString()));
                }
            }
        }
        List<byte[]> output = new ArrayList<>();
        for (int i = 0; (outProto & 2) != 0 && i < out.size(); i++) {
            output.add(out.get(i).getBytes(StandardCharsets.US_ASCII));
        }
        int iTow = (int) Math.floorMod(epochMs + LEAP_SECONDS * 1000L - GPS_EPOCH_MS, 604800000L);
        if ((outProto & 1) != 0 && due(0x0107, epoch)) {
            output.add(frame(0x01, 0x07, navPvt(utc, iTow, fix, usedCount, latitude, longitude)));
        }
        if ((outProto & 1) != 0 && due(0x0135, epoch)) {
            output.add(frame(0x01, 0x35, navSat(iTow, fix)));
        }
        if ((outProto & 1) != 0 && attitudeOn) {
            output.add(frame(0x01, 0x05, attitude(iTow, turn)));
        }
        if (ntripStart != 0) {
            output.add(frame(0x06, 0xBB, ntripStatus(now)));
        }
        output.add(frame(0x06, 0x71, moduleInfo()));
        output.addAll(rtcm.output(latitude, longitude, height));
        return output;
    }

    // The module's information (layout: the app's DeviceInfo): type, no BLE, no MAC addresses, version.
    private static byte[] moduleInfo() {
        byte[] info = new byte[40];
        info[0] = MODULE_TYPE;
        byte[] version = MODULE_VERSION.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, info, 16, version.length);
        return info;
    }

    // The network profile (the app's NetworkProfileMessage): Wi-Fi name 32, password 64, address, gateway,
    // netmask (first octet highest), NTRIP host 64, port, mount point 64, user 32, password 64,
    // init data 500, TCP server port, address 64, user 32, password 32, flags. Flag 4 with a host
    // runs the client (flag 2, the NTRIP server, is not applied); any other profile stops it.
    private void networkProfile(ByteBuffer p) {
        wifiNamed = p.get(0) != 0;
        localAddress = Integer.reverseBytes(p.getInt(96));
        ntripStart = (p.getInt(968) & 4) != 0 && p.get(108) != 0 ? clock.millis() : 0;
    }

    // The NTRIP client's status (layout: see ActionHandler.onNtripStatus): client through the
    // receiver (type 16, mode 1), running (5) or waiting for a retry with "SSID not specified"
    // (9, 14); the static address; per type the messages and bytes of every epoch since it started.
    private byte[] ntripStatus(long now) {
        int count = wifiNamed ? SKY.length + 1 : 0;
        long epochs = (now - ntripStart) / measRate + 1;
        ByteBuffer b = ByteBuffer.allocate(13 + 10 * count).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x11).put((byte) (wifiNamed ? 5 : 9)).put((byte) (wifiNamed ? 0 : 14))
                .put((byte) (localAddress != 0 ? 2 : 0)).putInt(localAddress).putInt((int) (now - ntripStart))
                .put((byte) count);
        for (int s = 0; s < count; s++) {
            // 1005 is a 19-byte message; MSM7 of n satellites, one signal each: 169 + 117 n bits
            int bytes = s == SKY.length ? 19 : (169 + 117 * SKY[s].length + 7) / 8;
            b.putShort((short) (s == SKY.length ? 1005 : MSM7[s])).putInt((int) epochs).putInt((int) (epochs * (bytes + 6)));
        }
        return b.array();
    }

    private boolean due(int message, long epoch) {
        int every = rate.getOrDefault(message, 0);
        return every > 0 && epoch % every == 0;
    }

    // UBX NAV-PVT: time, fix, position (height above the ellipsoid = above sea level here), and
    // accuracies from the DOPs and a ranging error by solution type; no motion.
    private byte[] navPvt(ZonedDateTime utc, int iTow, boolean fix, int usedCount, double latitude, double longitude) {
        int sigma = quality == 4 ? 10 : quality == 5 ? 150 : quality == 2 ? 400 : 1500;
        int flags = (fix ? 1 : 0) | (quality == 2 || quality == 4 || quality == 5 ? 2 : 0)
                | (quality == 4 ? 0x80 : quality == 5 ? 0x40 : 0);
        ByteBuffer b = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(iTow).putShort((short) utc.getYear()).put((byte) utc.getMonthValue()).put((byte) utc.getDayOfMonth())
                .put((byte) utc.getHour()).put((byte) utc.getMinute()).put((byte) utc.getSecond()).put((byte) 0x07)
                .putInt(20).putInt(utc.getNano()).put((byte) (fix ? 3 : 0)).put((byte) flags).put((byte) 0xE0)
                .put((byte) usedCount).putInt((int) Math.round(longitude * 1e7)).putInt((int) Math.round(latitude * 1e7))
                .putInt((int) Math.round(height * 1000)).putInt((int) Math.round(height * 1000))
                .putInt((int) Math.round(dop[1] * sigma)).putInt((int) Math.round(dop[2] * sigma));
        // velocity N/E/D, ground speed, heading of motion, their accuracies
        b.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(50).putInt(18000000);
        b.putShort((short) Math.round(dop[0] * 100));
        return b.array();
    }

    // The attitude module's output, laid out as UBX NAV-ATT (class 1, id 5, 32 bytes: iTOW, version,
    // 3 reserved, roll, pitch, heading in 1e-5 deg, their accuracies). The app's AttitudeMessage
    // also carries per-axis valid flags and a tilt/hold status word: where the bridge puts them is
    // inferred, not known; here the reserved bytes hold them (5 the valid flags, 6-7 the status).
    // Status 0x2000: tilt module present, no hold. The angles sway slowly about a tilted pole.
    private static byte[] attitude(int iTow, double turn) {
        double yaw = 30 + 5 * Math.sin(turn);
        double roll = 1.2 + 0.3 * Math.sin(turn);
        double pitch = -0.7 + 0.3 * Math.cos(turn);
        return ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putInt(iTow).put((byte) 0).put((byte) 7)
                .putShort((short) 0x2000).putInt((int) Math.round(roll * 1e5)).putInt((int) Math.round(pitch * 1e5))
                .putInt((int) Math.round(yaw * 1e5)).putInt(50000).putInt(50000).putInt(200000).array();
    }

    // UBX NAV-SAT: the constellation with the used ones flagged.
    private byte[] navSat(int iTow, boolean fix) {
        int count = 0;
        for (int[][] system : SKY) {
            count += system.length;
        }
        ByteBuffer b = ByteBuffer.allocate(8 + 12 * count).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(iTow).put((byte) 1).put((byte) count).putShort((short) 0);
        for (int s = 0; s < SKY.length; s++) {
            for (int[] sat : SKY[s]) {
                // quality 7 (code and carrier locked) and svUsed when used, else 4 (code locked);
                // healthy
                int flags = (fix && used(sat) ? 7 | 8 : 4) | 0x10;
                b.put((byte) GNSS_IDS[s]).put((byte) (sat[0] - SV_OFFSETS[s])).put((byte) sat[3]).put((byte) sat[1])
                        .putShort((short) sat[2]).putShort((short) 0).putInt(flags);
            }
        }
        return b.array();
    }

    // Applies one checksum-valid UBX frame; returns its replies, the CFG ACK last.
    List<byte[]> answer(byte[] f) {
        int cls = f[2] & 0xFF;
        int id = f[3] & 0xFF;
        int len = f.length - 8;
        ByteBuffer p = ByteBuffer.wrap(f, 6, len).slice().order(ByteOrder.LITTLE_ENDIAN);
        List<byte[]> replies = new ArrayList<>();
        received.add(f);
        if (d9 != null && !d9.bridge(cls, id, p, len)) {
            return replies;
        }
        if (cls == 0x06 && (id == 0xB6 || id == 0xB7 || id == 0xBA || id == 0xB4)) {
            return bridgeFiles(id, p, len);
        }
        if (cls == 0x0A && id == 0x04 && len == 0) {
            String[] version = older ? OLDER_VERSION : VERSION;
            ByteBuffer ver = ByteBuffer.allocate(40 + 30 * (version.length - 2));
            for (int i = 0; i < version.length; i++) {
                ver.position(i == 0 ? 0 : i == 1 ? 30 : 40 + 30 * (i - 2));
                ver.put(version[i].getBytes(StandardCharsets.US_ASCII));
            }
            replies.add(frame(0x0A, 0x04, ver.array()));
        }
        if (cls == 0x0A && id == 0x38 && len == 0) {
            // MON-RF: two RF blocks (L1, L2), each with its antenna OK (2) and powered (1)
            byte[] rf = new byte[4 + 2 * 24];
            rf[1] = 2;
            for (int block = 0; block < 2; block++) {
                rf[4 + block * 24] = (byte) block;
                rf[6 + block * 24] = 2;
                rf[7 + block * 24] = 1;
            }
            replies.add(frame(0x0A, 0x38, rf));
        }
        if (cls != 0x06) {
            return replies;
        }
        boolean accepted = true;
        if (id == 0x00 && len <= 1) {
            ByteBuffer port = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            port.put(len == 1 ? p.get(0) : 1).put(BRIDGE_PORT).putShort((short) 0).putInt(portMode).putInt(baudRate)
                    .putShort(inProto).putShort(outProto).put(older ? OLDER_SESSION_FLAGS : SESSION_FLAGS).put((byte) 0).put((byte) 0).put(bridgeStatus);
            replies.add(frame(0x06, 0x00, port.array()));
        } else if (id == 0x00) {
            accepted = len == 20;
            if (accepted) {
                portMode = p.getInt(4);
                baudRate = p.getInt(8);
                inProto = p.getShort(12);
                outProto = p.getShort(14);
            }
        } else if (id == 0x01 && (len == 3 || len == 8)) {
            // the rate on UART1: the single rate, or the second of the six per-port rates
            setRate((p.get(0) & 0xFF) << 8 | (p.get(1) & 0xFF), p.get(len == 3 ? 2 : 3) & 0xFF);
        } else if (id == 0xB0 && len == 972) {
            networkProfile(p);
        } else if (id == 0x8A && older) {
            accepted = false;
        } else if (id == 0x8A) {
            // CFG-VALSET: version, layers, 2 reserved, then keys and values sized by the key
            int at = 4;
            while (accepted && at + 4 <= len) {
                int key = p.getInt(at);
                int size = new int[] {0, 1, 1, 2, 4, 8, 0, 0}[key >>> 28 & 7];
                accepted = size > 0 && at + 4 + size <= len;
                for (int[] msgout : MSGOUT_KEYS) {
                    if (accepted && msgout[0] == key) {
                        setRate(msgout[1], p.get(at + 4) & 0xFF);
                    }
                }
                if (accepted) {
                    rtcm.valset(key, p, at + 4);
                }
                at += 4 + size;
            }
        } else if (id == 0x08 && len == 0) {
            replies.add(frame(0x06, 0x08, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) measRate).putShort((short) 1).putShort((short) 1).array()));
        } else if (id == 0x08) {
            accepted = len == 6 && (p.getShort(0) & 0xFFFF) >= 25;
            if (accepted) {
                measRate = p.getShort(0) & 0xFFFF;
            }
        } else if (id == 0x38 && len >= 2 && (p.get(0) & 0xFF) == 0xAC) {
            // the bridge's navigation settings: flag 8 sets the attitude output on or off (flag 1)
            if ((p.get(1) & 8) != 0) {
                attitudeOn = (p.get(1) & 1) != 0;
            }
        } else if (id == 0xAD && len == 0) {
            replies.add(frame(0x06, 0xAD, ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(older ? OLDER_CAPABILITIES : d9 != null ? D9Receiver.CAPABILITIES : CAPABILITIES).put((byte) 0).putLong(clock.millis()).array()));
        } else if (id == 0xAD && len >= 4) {
            // the app's message flags (ControlFlags bits << 8): its SD logs
            int flags = p.getInt(0) >> 8;
            String name = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(clock.instant().atZone(ZoneOffset.UTC));
            nmeaLog = (flags & 0x40) != 0 ? null : (flags & 0x80) != 0 && nmeaLog == null ? name + ".txt" : nmeaLog;
            rawLog = (flags & 0x300) == 0 ? null : rawLog == null ? name + ".ubx" : rawLog;
        }
        replies.add(frame(0x05, accepted ? 0x01 : 0x00, new byte[] {(byte) cls, (byte) id}));
        return replies;
    }

    // The bridge's file commands, answered with the ACK first (the app waits for it before it reads
    // on). 0xB6 (the app's TextMessage: kind, count, then length-prefixed texts): 0 lists the card,
    // 1 sends a file, 2 deletes the named files, 4 deletes every file whose name holds the text,
    // 16 starts an upload to the named file. 0xB7 (upload) and 0xBA/0xB4 (firmware) chunks: offset,
    // total size, bytes. The app's decoder (ActionHandler.onSdReply) fixes the reply layouts, so
    // they are inferred from it: 0xB6 kind, count acted on, n, then n x {u32 size, u8 length, name},
    // listings in groups of 10 ending with a shorter one; a file is sent as 0xB6 kind 1, u32 total,
    // u32 offset, u8 length, name, then up to 512 bytes (total 0 when there is no such file).
    private List<byte[]> bridgeFiles(int id, ByteBuffer p, int len) {
        List<byte[]> after = new ArrayList<>();
        boolean accepted = len >= 2;
        if (id == 0xB6 && accepted) {
            int kind = p.get(0);
            List<String> texts = new ArrayList<>();
            for (int at = 2, n = 0; n < (p.get(1) & 0xFF) && at < len; n++) {
                int length = p.get(at) & 0xFF;
                byte[] text = new byte[length];
                p.position(at + 1);
                p.get(text);
                texts.add(new String(text, StandardCharsets.US_ASCII));
                at += 1 + length;
            }
            String text = texts.isEmpty() ? "" : texts.get(0);
            if (kind == 0) {
                List<String> names = new ArrayList<>(sdCard.keySet());
                for (int from = 0; from <= names.size(); from += 10) {
                    after.add(fileReply(0, 0, names.subList(from, Math.min(from + 10, names.size()))));
                }
            } else if (kind == 1) {
                byte[] data = sdCard.getOrDefault(text, new byte[0]);
                byte[] name = new File(text).getName().getBytes(StandardCharsets.US_ASCII);
                for (int offset = 0; offset == 0 || offset < data.length; offset += 512) {
                    int n = Math.min(512, data.length - offset);
                    after.add(frame(0x06, 0xB6, ByteBuffer.allocate(10 + name.length + n).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) 1).putInt(data.length).putInt(offset).put((byte) name.length).put(name)
                            .put(data, offset, n).array()));
                }
            } else if (kind == 2) {
                List<String> deleted = new ArrayList<>();
                for (String path : texts) {
                    if (sdCard.remove(path) != null) {
                        deleted.add(path);
                    }
                }
                after.add(fileReply(2, deleted.size(), deleted));
            } else if (kind == 4) {
                int deleted = 0;
                for (String name : sdCard.keySet()) {
                    deleted += name.contains(text) && sdCard.remove(name) != null ? 1 : 0;
                }
                after.add(fileReply(4, deleted, List.of(text)));
            } else if (kind == 16) {
                uploadName = text;
                upload = null;
            }
        } else if (len >= 8) {
            int offset = p.getInt(0);
            int total = p.getInt(4);
            boolean start = offset == 0;
            byte[] file = id == 0xB7 ? upload : image;
            accepted = start ? total >= len - 8 : file != null && file.length == total && offset + len - 8 <= total;
            if (accepted && start) {
                file = new byte[total];
            }
            if (accepted) {
                p.position(8);
                p.get(file, offset, len - 8);
            }
            boolean done = accepted && offset + len - 8 == total;
            if (id == 0xB7) {
                upload = file;
                accepted &= uploadName != null;
                if (done && accepted) {
                    sdCard.put(uploadName, file);
                }
            } else {
                // an image as long as the installed one and starting as it does is the installed one
                byte[] installed = firmware;
                accepted &= !(start && installed.length == total
                        && Arrays.equals(installed, 0, len - 8, file, 0, len - 8));
                image = file;
                if (done && accepted) {
                    firmware = file;
                }
            }
        }
        after.add(0, frame(0x05, accepted ? 0x01 : 0x00, new byte[] {0x06, (byte) id}));
        return after;
    }

    private byte[] fileReply(int kind, int count, List<String> names) {
        ByteBuffer b = ByteBuffer.allocate(3 + 260 * names.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) kind).put((byte) count).put((byte) names.size());
        for (String name : names) {
            byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
            b.putInt(sdCard.getOrDefault(name, new byte[0]).length).put((byte) bytes.length).put(bytes);
        }
        return frame(0x06, 0xB6, Arrays.copyOf(b.array(), b.position()));
    }

    private void setRate(int message, int every) {
        for (int[] msgout : MSGOUT_KEYS) {
            if (msgout[1] == message) {
                rate.put(message, every);
            }
        }
    }

    /** One open SPP socket: a reader of what the app writes and a writer of what it reads. */
    private final class Link {
        private final BluetoothSocket socket;
        private final InputStream fromApp;
        private final OutputStream toApp;
        private final InputStream appSide;
        private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        private final StringBuilder line = new StringBuilder();
        private byte[] frame;
        private int framePos;
        private boolean sync;
        // the serial module's command mode: the receiver's data is not passed on meanwhile
        private volatile boolean commandMode;

        Link(BluetoothSocket socket) throws IOException {
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            this.socket = socket;
            this.fromApp = shadow.getOutputStreamSink();
            this.toApp = shadow.getInputStreamFeeder();
            this.appSide = socket.getInputStream();
        }

        void start() {
            for (Runnable loop : new Runnable[] {this::readLoop, this::writeLoop}) {
                Thread thread = new Thread(loop, "receiver " + ADDRESS);
                thread.setDaemon(true);
                thread.start();
            }
        }

        // true once the app has connected, within a minute
        private boolean connected() {
            for (int i = 0; i < 6000 && !socket.isConnected(); i++) {
                pause(10);
            }
            return socket.isConnected();
        }

        private void readLoop() {
            byte[] buf = new byte[512];
            if (!connected()) {
                return;
            }
            try {
                while (socket.isConnected()) {
                    int n = fromApp.available();
                    if (n <= 0) {
                        pause(5);
                        continue;
                    }
                    n = fromApp.read(buf, 0, Math.min(n, buf.length));
                    for (int i = 0; i < n; i++) {
                        take(buf[i] & 0xFF);
                    }
                }
            } catch (IOException e) {
                // the app closed its end
            }
        }

        private void writeLoop() {
            if (!connected()) {
                return;
            }
            long epoch = 0;
            long next = System.currentTimeMillis();
            while (socket.isConnected()) {
                try {
                    byte[] reply = replies.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    if (reply != null) {
                        // a reply waits up to 5 s for the app to read; data it does not read is lost
                        send(reply, 5000);
                        continue;
                    }
                } catch (InterruptedException e) {
                    return;
                }
                for (byte[] data : commandMode || silent ? new ArrayList<byte[]>() : epoch(epoch)) {
                    send(data, 0);
                    String log = data[0] == '$' ? nmeaLog : rawLog;
                    if (log != null) {
                        sdCard.merge(log, data, (a, b) -> ByteBuffer.allocate(a.length + b.length).put(a).put(b).array());
                    }
                }
                epoch++;
                next = System.currentTimeMillis() + measRate - Math.floorMod(clock.millis(), measRate);
            }
        }

        private void send(byte[] data, int waitMs) {
            try {
                for (int waited = 0; appSide.available() + data.length > PIPE_SIZE; waited += 5) {
                    if (waited >= waitMs || !socket.isConnected()) {
                        return;
                    }
                    pause(5);
                }
                toApp.write(data);
                toApp.flush();
            } catch (IOException e) {
                // the app's reading thread ended or it closed the stream: the data is lost
            }
        }

        // one byte from the app: UBX frames, else text (module commands)
        private void take(int b) {
            if (frame == null && !sync && rtcm.take(b)) {
                return;
            }
            if (frame != null) {
                frame[framePos++] = (byte) b;
                if (framePos == 6) {
                    int len = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
                    frame = len > 4096 ? null : Arrays.copyOf(frame, len + 8);
                } else if (framePos == frame.length) {
                    byte[] f = frame;
                    frame = null;
                    int ck = checksum(f);
                    if (!commandMode && !silent && (byte) ck == f[f.length - 2] && (byte) (ck >> 8) == f[f.length - 1]) {
                        replies.addAll(answer(f));
                    }
                }
                return;
            }
            if (sync) {
                sync = false;
                if (b == 0x62) {
                    frame = new byte[] {(byte) 0xB5, 0x62, 0, 0, 0, 0};
                    framePos = 2;
                    return;
                }
                text(0xB5);
            }
            if (b == 0xB5) {
                sync = true;
            } else {
                text(b);
            }
        }

        private void text(int b) {
            line.append((char) b);
            if (!commandMode && line.toString().endsWith("$$$")) {
                commandMode = true;
                line.setLength(0);
                reply("CMD");
                return;
            }
            if (b != '\r' && b != '\n') {
                if (line.length() > 256) {
                    line.setLength(0);
                }
                return;
            }
            String command = line.toString().trim();
            line.setLength(0);
            if (!commandMode && d9 != null && !command.isEmpty()) {
                reply(d9.command(command));
            }
            if (!commandMode || command.isEmpty()) {
                return;
            }
            // ---, a reboot, a temporary UART change and fast data mode all leave command mode
            if (command.equals("---")) {
                commandMode = false;
                reply("END");
            } else if (command.matches("R,1|U,.*|F,1")) {
                commandMode = false;
                reply(command.startsWith("R") ? "Reboot!" : "AOK");
            } else {
                reply(command.matches("[A-Z]{1,2},.*") ? "AOK" : "?");
            }
        }

        private void reply(String text) {
            replies.add((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
