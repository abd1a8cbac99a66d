package app.gnss;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

// The driver sends chunks until the image's offset lands exactly on its end.
public class FirmwareFormatTest {
    @Test
    public void chunksCoverTheImageAndEndOnItsLength() {
        StandardFirmwareFormat firmware = new StandardFirmwareFormat();
        firmware.data = new byte[2500];
        firmware.data[2499] = 0x5A;
        ByteBuffer buffer = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        int[] lengths = new int[3];
        for (int i = 0; i < 3; i++) {
            lengths[i] = firmware.writeTo(buffer, false);
        }
        assertEquals(1024 + 16, lengths[0]);
        assertEquals(452 + 16, lengths[2]);
        assertEquals(2500, firmware.offset);
        // the last frame: offset 2048, total 2500, the last byte before the checksum
        assertEquals(2048, buffer.getInt(6));
        assertEquals(2500, buffer.getInt(10));
        assertEquals(0x5A, buffer.get(14 + 451));
    }
}
