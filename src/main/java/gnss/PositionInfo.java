/*
 * Decodes a UBX NAV-PVT payload into public fields, turning the receiver's scaled integers into
 * degrees, metres, m/s and a plain DOP. readBody rejects a null buffer or a reported length under
 * 84, then reads the fields in payload order, stepping over those it does not keep.
 * carrierSolution reads the stored flags afterwards.
 */
package gnss;

import java.nio.ByteBuffer;

import app.gnss.Message;

/**
 * UBX NAV-PVT (0x01 0x07): the receiver's navigation solution. Angles in degrees, heights and
 * accuracies in metres, speed in m/s.
 */
public final class PositionInfo extends Message {
    public long iTow;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int validFlags;
    public int fixType;
    public int flags;
    public int satellites;
    public double longitude;
    public double latitude;
    public double height;
    public double heightMsl;
    public float horizontalAccuracy;
    public float verticalAccuracy;
    public float velocityNorth;
    public float velocityEast;
    public float velocityDown;
    public float speed;
    public float heading;
    public float headingAccuracy;
    public float pdop;

    public PositionInfo() {
        this.messageClass = 1;
        this.messageId = 7;
        this.length = 0;
    }

    // carrier solution: 0 none, 1 float, 2 fixed (flags bits 6-7)
    public int carrierSolution() {
        // Example: flags 0x83 = 131 shifts to 2, so bits 6-7 read as a fixed solution; the mask
        // drops any higher bits.
        return (this.flags >> 6) & 3;
    }

    @Override
    public void writeBody(ByteBuffer buffer) {
    }

    @Override
    public Message readBody(ByteBuffer buffer) {
        if (buffer == null || (Message.readLength(buffer) & 0xFFFF) < 84) {
            return null;
        }
        // Unsigned fields are masked into a wider type so that a set top bit does not read as
        // negative; iTow keeps all 32 bits in a long.
        this.iTow = buffer.getInt() & 0xFFFFFFFFL;
        this.year = buffer.getShort() & 0xFFFF;
        this.month = buffer.get();
        this.day = buffer.get();
        this.hour = buffer.get();
        this.minute = buffer.get();
        this.second = buffer.get();
        this.validFlags = buffer.get() & 0xFF;
        // Two 4-byte fields that are not kept are read only to move the position on.
        buffer.getInt();
        buffer.getInt();
        this.fixType = buffer.get() & 0xFF;
        this.flags = buffer.get() & 0xFF;
        buffer.get();
        this.satellites = buffer.get() & 0xFF;
        // Scaling example: a raw longitude of 1397000000 gives 139.7 degrees, and a raw height of
        // 52300 mm gives 52.3 m.
        this.longitude = buffer.getInt() * 1e-7;
        this.latitude = buffer.getInt() * 1e-7;
        this.height = buffer.getInt() * 1e-3;
        this.heightMsl = buffer.getInt() * 1e-3;
        this.horizontalAccuracy = (buffer.getInt() & 0xFFFFFFFFL) * 1e-3f;
        this.verticalAccuracy = (buffer.getInt() & 0xFFFFFFFFL) * 1e-3f;
        this.velocityNorth = buffer.getInt() * 1e-3f;
        this.velocityEast = buffer.getInt() * 1e-3f;
        this.velocityDown = buffer.getInt() * 1e-3f;
        this.speed = buffer.getInt() * 1e-3f;
        this.heading = buffer.getInt() * 1e-5f;
        buffer.getInt();
        this.headingAccuracy = (buffer.getInt() & 0xFFFFFFFFL) * 1e-5f;
        // The fields read take 78 bytes, which fits inside the 84 checked above; a raw pDOP of 150
        // gives 1.5.
        this.pdop = (buffer.getShort() & 0xFFFF) * 0.01f;
        return this;
    }
}
