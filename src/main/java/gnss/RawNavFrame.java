package gnss;

import java.nio.ByteBuffer;

import app.gnss.Message;

/**
 * A UBX NAV message kept as received: the whole frame in frame (B5 62 ... checksum), with the time
 * it arrived.
 */
public abstract class RawNavFrame extends Message {
    public byte[] frame = new byte[0];
    public long received;

    protected RawNavFrame(int messageId) {
        this.messageClass = 1;
        this.messageId = (byte) messageId;
        this.length = 0;
    }

    // the payload as a little-endian buffer positioned at its start
    public ByteBuffer payload() {
        ByteBuffer b = ByteBuffer.wrap(this.frame, 6, Math.max(0, this.frame.length - 8)).slice();
        b.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return b;
    }

    @Override
    public void writeBody(ByteBuffer buffer) {
    }

    @Override
    public Message readBody(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        int length = Message.readLength(buffer) & 0xFFFF;
        if (buffer.capacity() < length + 8) {
            return null;
        }
        this.frame = new byte[length + 8];
        buffer.rewind();
        buffer.get(this.frame);
        this.received = System.currentTimeMillis();
        return this;
    }
}
