package receiver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receiver stand-in's RTCM 3 side: it counts, by message type, the RTCM 3 frames (with a valid
 * CRC-24Q) that the app sends to the receiver (corrections from a caster), and once CFG-TMODE
 * (VALSET) makes the receiver a base, it builds the base's output each epoch from its position:
 * 1005 (station ARP in ECEF) and 1230 (GLONASS code-phase biases, none).
 */
public final class Rtcm {
    // CFG-TMODE keys: mode (0 off, 1 survey-in, 2 fixed), fixed LLH position and its HP parts
    private static final int MODE = 0x20030001;
    private static final int LAT = 0x40030009;
    private static final int LON = 0x4003000A;
    private static final int HEIGHT = 0x4003000B;
    private static final int LAT_HP = 0x2003000C;
    private static final int LON_HP = 0x2003000D;
    private static final int HEIGHT_HP = 0x2003000E;

    private final Map<Integer, Integer> received = new ConcurrentHashMap<>();
    private final Map<Integer, Long> tmode = new ConcurrentHashMap<>();
    private byte[] in = new byte[1029];
    private int inPos;

    /** How many RTCM 3 frames of this message type the app has sent to the receiver. */
    public int received(int type) {
        return received.getOrDefault(type, 0);
    }

    // One byte from the app between UBX frames; true when it belongs to an RTCM 3 frame.
    boolean take(int b) {
        if (inPos == 0 && b != 0xD3) {
            return false;
        }
        in[inPos++] = (byte) b;
        int length = inPos >= 3 ? ((in[1] & 0x03) << 8 | (in[2] & 0xFF)) + 6 : 0;
        if (inPos >= 3 && inPos == length) {
            inPos = 0;
            int crc = crc24q(in, length - 3);
            if (length > 7 && crc == ((in[length - 3] & 0xFF) << 16 | (in[length - 2] & 0xFF) << 8 | (in[length - 1] & 0xFF))) {
                received.merge((in[3] & 0xFF) << 4 | (in[4] & 0xF0) >> 4, 1, Integer::sum);
            }
        }
        return true;
    }

    // A CFG-VALSET item: the TMODE keys are kept (signed, as the receiver reads them).
    void valset(int key, ByteBuffer p, int at) {
        if ((key & 0x0FFF0000) == 0x00030000) {
            tmode.put(key, (long) (key >>> 28 == 4 ? p.getInt(at) : p.get(at)));
        }
    }

    // The base's frames for one epoch, or none while TMODE is off. A fixed base uses its TMODE
    // position, a survey-in base its own (latitude, longitude in degrees, height in m).
    List<byte[]> output(double latitude, double longitude, double height) {
        List<byte[]> out = new ArrayList<>();
        long mode = tmode.getOrDefault(MODE, 0L);
        if (mode == 0) {
            return out;
        }
        if (mode == 2) {
            latitude = tmode.getOrDefault(LAT, 0L) * 1e-7 + tmode.getOrDefault(LAT_HP, 0L) * 1e-9;
            longitude = tmode.getOrDefault(LON, 0L) * 1e-7 + tmode.getOrDefault(LON_HP, 0L) * 1e-9;
            height = tmode.getOrDefault(HEIGHT, 0L) * 1e-2 + tmode.getOrDefault(HEIGHT_HP, 0L) * 1e-4;
        }
        out.add(frame(message1005(latitude, longitude, height)));
        out.add(frame(message1230()));
        return out;
    }

    /** 1005, station 0: the ARP of this position (degrees, m above the WGS84 ellipsoid) in ECEF. */
    public static byte[] message1005(double latitude, double longitude, double height) {
        double a = 6378137.0;
        double f = 1 / 298.257223563;
        double e2 = f * (2 - f);
        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude);
        double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
        long x = Math.round((n + height) * Math.cos(phi) * Math.cos(lambda) * 1e4);
        long y = Math.round((n + height) * Math.cos(phi) * Math.sin(lambda) * 1e4);
        long z = Math.round((n * (1 - e2) + height) * Math.sin(phi) * 1e4);
        Bits bits = new Bits(19);
        // type, station id, ITRF year, GPS/GLONASS/Galileo, reference station; X, oscillator,
        // reserved, Y, quarter cycle, Z
        bits.put(1005, 12).put(0, 12).put(0, 6).put(1, 1).put(1, 1).put(0, 1).put(0, 1);
        return bits.put(x, 38).put(0, 1).put(0, 1).put(y, 38).put(0, 2).put(z, 38).bytes;
    }

    /** 1230, station 0: GLONASS code-phase biases, none aligned. */
    public static byte[] message1230() {
        return new Bits(4).put(1230, 12).put(0, 12).put(0, 1).put(0, 3).put(0, 4).bytes;
    }

    /** An RTCM 3 frame: D3, 10-bit length, the message, CRC-24Q. */
    public static byte[] frame(byte[] message) {
        byte[] f = new byte[message.length + 6];
        f[0] = (byte) 0xD3;
        f[1] = (byte) (message.length >> 8 & 0x03);
        f[2] = (byte) message.length;
        System.arraycopy(message, 0, f, 3, message.length);
        int crc = crc24q(f, f.length - 3);
        f[f.length - 3] = (byte) (crc >> 16);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    // CRC-24Q (polynomial 0x1864CFB, initial 0) of the first length bytes
    private static int crc24q(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        return crc & 0xFFFFFF;
    }

    // big-endian bit fields, two's complement
    private static final class Bits {
        final byte[] bytes;
        int at;

        Bits(int size) {
            bytes = new byte[size];
        }

        Bits put(long value, int width) {
            for (int i = width - 1; i >= 0; i--, at++) {
                if ((value >> i & 1) != 0) {
                    bytes[at >> 3] |= (byte) (0x80 >> (at & 7));
                }
            }
            return this;
        }
    }
}
