/*
 * Checks one TimeUpdate frame written by writeTo: the sync bytes, class 6 and id 0xAD, a 64-byte
 * little-endian length, the payload and the two checksum bytes.
 */
package app.gnss;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class MessageTest {
    @Test
    public void framesHeaderLengthBodyAndChecksum() {
        TimeUpdate message = new TimeUpdate();
        message.flags = 1;
        message.time = 0x0102030405060708L;
        ByteBuffer buffer = ByteBuffer.allocate(128);
        int size = message.writeTo(buffer, false);
        byte[] bytes = buffer.array();

        // 72 = 6 header bytes + 64 payload bytes + 2 checksum bytes.
        assertEquals(72, size);
        assertEquals((byte) 0xB5, bytes[0]);
        assertEquals((byte) 0x62, bytes[1]);
        assertEquals(6, bytes[2]);
        assertEquals((byte) 0xAD, bytes[3]);
        assertEquals(64, bytes[4]);
        assertEquals(0, bytes[5]);
        assertEquals(1, bytes[6]);
        assertEquals(8, bytes[11]);
        // An 8-bit Fletcher sum over class, id, length and payload, that is bytes 2 to 69.
        int a = 0, b = 0;
        for (int i = 2; i < 70; i++) {
            a = (a + (bytes[i] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        assertEquals((byte) a, bytes[70]);
        assertEquals((byte) b, bytes[71]);
        assertEquals(64, Message.readLength(buffer));
    }
}
