/*
 * Checks PacketWriter's two uses: building a value-set frame from key and value pairs, and reading
 * a reply that holds antenna status per block.
 */
package app.gnss;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class PacketWriterTest {
    @Test
    public void valsetSizesEachValueFromItsKey() {
        PacketWriter pw = new PacketWriter(0);
        // The key's top digit sets the value size, so 0x2 gives one byte and 0x4 gives four bytes.
        pw.writeByte((byte) 5, 0x20910006 + 1);
        pw.writeInt(0x40030010, -123456);
        int size = pw.writeTo(ByteBuffer.allocate(64), false);
        ByteBuffer frame = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        pw.writeTo(frame, false);

        // 25 = 6 header + 4 prefix + (4-byte key + 1-byte value) + (4-byte key + 4-byte value) + 2
        // checksum, and the length field 17 is the 4 + 5 + 8 payload.
        assertEquals(6 + 4 + 5 + 8 + 2, size);
        assertEquals((byte) 0x8A, frame.get(3));
        assertEquals(17, frame.getShort(4));
        assertEquals(1, frame.get(7));
        assertEquals(0x20910007, frame.getInt(10));
        assertEquals(5, frame.get(14));
        assertEquals(0x40030010, frame.getInt(15));
        assertEquals(-123456, frame.getInt(19));
    }

    @Test
    public void monRfReplyGivesAntennaStatusPerBlock() {
        // Payload 52 = 4 header bytes + two 24-byte blocks, so block 0 starts at 10 and block 1 at
        // 34.
        ByteBuffer reply = ByteBuffer.allocate(6 + 4 + 48 + 2).order(ByteOrder.LITTLE_ENDIAN);
        reply.put(0, (byte) 0xB5).put(1, (byte) 0x62).put(2, (byte) 0x0A).put(3, (byte) 0x38).putShort(4, (short) 52);
        reply.put(7, (byte) 2);
        reply.put(10 + 2, (byte) 2).put(10 + 3, (byte) 1);
        reply.put(34 + 2, (byte) 3).put(34 + 3, (byte) 0);
        PacketWriter pm = new PacketWriter(1);

        pm.readBody(reply);

        assertEquals(2, pm.entries.size());
        assertEquals(2, pm.entries.get(0).status);
        assertEquals(1, pm.entries.get(0).power);
        assertEquals(3, pm.entries.get(1).status);
    }
}
