package app.gnss;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The receiver bridge's report of its Wi-Fi/DMP module (class 0x06, id 0x71, 40 bytes): hardware
 * type (0 none), firmware version text, BLE flag, and the MAC addresses as a shared 3-byte prefix
 * with one 3-byte suffix each for the access point and the station. Layout: type, BLE flag, two
 * reserved bytes, 16 bytes of version text, prefix, AP suffix, STA suffix, 11 reserved bytes.
 */
public final class DeviceInfo extends Message {
    public int hardwareType;
    public int bleFlag;
    public String firmwareVersion = "";
    public final byte[] macPrefix = new byte[3];
    public final byte[] apMacSuffix = new byte[3];
    public final byte[] staMacSuffix = new byte[3];

    public DeviceInfo() {
        this.messageId = 0x71;
        this.length = 40;
    }

    // a poll has no payload
    @Override
    public void writeBody(ByteBuffer buffer) {
    }

    @Override
    public Message readBody(ByteBuffer buffer) {
        if (buffer == null || (Message.readLength(buffer) & 0xFFFF) < 40) {
            return null;
        }
        this.hardwareType = buffer.get() & 0xFF;
        this.bleFlag = buffer.get() & 0xFF;
        buffer.getShort();
        byte[] text = new byte[16];
        buffer.get(text);
        int end = 0;
        while (end < text.length && text[end] != 0) {
            end++;
        }
        this.firmwareVersion = new String(text, 0, end, StandardCharsets.US_ASCII);
        buffer.get(this.macPrefix);
        buffer.get(this.apMacSuffix);
        buffer.get(this.staMacSuffix);
        return this;
    }
}
