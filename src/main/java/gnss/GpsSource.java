package gnss;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * Cuts the receiver's byte stream into whole messages: NMEA sentences ("$..." up to the line end,
 * without it) and UBX frames (B5 62 ... with a valid checksum). Complete messages wait in queue;
 * flush() drops a message that is only partly received.
 */
public final class GpsSource {
    public final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    // 0 between messages, 1 in an NMEA sentence, 2 in a UBX frame
    private int kind;
    private int expected;

    public synchronized void feed(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xFF;
            switch (this.kind) {
                case 0:
                    if (b == '$') {
                        this.kind = 1;
                        this.partial.write(b);
                    } else if (b == 0xB5) {
                        this.kind = 2;
                        this.expected = 8;
                        this.partial.write(b);
                    }
                    break;
                case 1:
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
                    if (n == 2 && b != 0x62) {
                        flush();
                    } else if (n == 6) {
                        byte[] head = this.partial.toByteArray();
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

    private static boolean checksumOk(byte[] f) {
        int a = 0;
        int c = 0;
        for (int i = 2; i < f.length - 2; i++) {
            a = (a + f[i]) & 0xFF;
            c = (c + a) & 0xFF;
        }
        return a == (f[f.length - 2] & 0xFF) && c == (f[f.length - 1] & 0xFF);
    }
}
