/*
 * feed runs a byte-by-byte state machine. kind picks the message type from its first byte, partial
 * collects the bytes, and expected holds the total length once the header gives it. Every finished
 * or rejected message resets this state through flush. Both feed and poll are synchronized on this
 * object, so one thread can feed raw chunks while another drains the queue.
 */
package gnss;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * Cuts the receiver's byte stream into whole messages: NMEA sentences ("$..." up to the line end,
 * without it), UBX frames (B5 62 ... with a valid checksum) and RTCM 3 frames (D3 ... with a valid
 * CRC-24Q, e.g. a base receiver's corrections). Complete messages wait in queue;
 * flush() drops a message that is only partly received.
 */
public final class GpsSource {
    public final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    // 0 between messages, 1 in an NMEA sentence, 2 in a UBX frame, 3 in an RTCM 3 frame
    private int kind;
    /**
     * Total frame size: the UBX header plus payload plus two checksum bytes, or the RTCM header
     * plus payload plus three CRC bytes; the 8 and 6 set at the start are minimums until the
     * header is read.
     */
    private int expected;

    public synchronized void feed(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xFF;
            switch (this.kind) {
                // Bytes between messages that start none of the three kinds are dropped.
                case 0:
                    if (b == '$') {
                        this.kind = 1;
                        this.partial.write(b);
                    } else if (b == 0xB5) {
                        this.kind = 2;
                        this.expected = 8;
                        this.partial.write(b);
                    } else if (b == 0xD3) {
                        this.kind = 3;
                        this.expected = 6;
                        this.partial.write(b);
                    }
                    break;
                case 3:
                    this.partial.write(b);
                    if (this.partial.size() == 3) {
                        byte[] head = this.partial.toByteArray();
                        // The RTCM length has 10 bits, taken from the low two bits of byte 1 and
                        // all of byte 2; for example, 0x00 0x13 gives 19 payload bytes, so the
                        // frame is 19 + 6 = 25 bytes.
                        this.expected = ((head[1] & 0x03) << 8 | (head[2] & 0xFF)) + 6;
                    } else if (this.partial.size() == this.expected) {
                        byte[] frame = this.partial.toByteArray();
                        // A frame whose CRC does not match is dropped without notice, and parsing
                        // goes back to scanning either way.
                        if (crc24q(frame, frame.length - 3) == ((frame[frame.length - 3] & 0xFF) << 16
                                | (frame[frame.length - 2] & 0xFF) << 8 | (frame[frame.length - 1] & 0xFF))) {
                            this.queue.add(frame);
                        }
                        flush();
                    }
                    break;
                case 1:
                    // A CR LF pair yields one sentence, because the LF arrives in state 0 and is
                    // skipped there.
                    if (b == '\r' || b == '\n') {
                        this.queue.add(this.partial.toByteArray());
                        flush();
                    } else if (this.partial.size() > 512) {
                        flush();
                    } else {
                        this.partial.write(b);
                    }
                    break;
                default:
                    this.partial.write(b);
                    int n = this.partial.size();
                    // When B5 is not followed by 62, both bytes are dropped and the second byte is
                    // not looked at again as a possible start.
                    if (n == 2 && b != 0x62) {
                        flush();
                    } else if (n == 6) {
                        byte[] head = this.partial.toByteArray();
                        // For example, length bytes 0x10 0x00 give a 16-byte payload, so expected
                        // is 24; a frame larger than 4096 bytes is abandoned.
                        this.expected = ((head[4] & 0xFF) | (head[5] & 0xFF) << 8) + 8;
                        if (this.expected > 4096) {
                            flush();
                        }
                    } else if (n >= 6 && n == this.expected) {
                        byte[] frame = this.partial.toByteArray();
                        if (checksumOk(frame)) {
                            this.queue.add(frame);
                        }
                        flush();
                    }
                    break;
            }
        }
    }

    public synchronized byte[] poll() {
        return this.queue.poll();
    }

    public synchronized void flush() {
        this.partial.reset();
        this.kind = 0;
        this.expected = 0;
    }

    // CRC-24Q (polynomial 0x1864CFB) of the first length bytes
    private static int crc24q(byte[] data, int length) {
        // Each byte is fed in at bit 16; a carry into bit 24 triggers the reduction, which keeps
        // crc within 24 bits.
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

    private static boolean checksumOk(byte[] f) {
        int a = 0;
        int c = 0;
        // The two running sums cover class, id, length and payload, and skip the two sync bytes
        // and the two checksum bytes.
        for (int i = 2; i < f.length - 2; i++) {
            a = (a + f[i]) & 0xFF;
            c = (c + a) & 0xFF;
        }
        return a == (f[f.length - 2] & 0xFF) && c == (f[f.length - 1] & 0xFF);
    }
}
