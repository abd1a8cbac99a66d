package bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.gnss.Message;

/**
 * The serial link to the receiver. Messages are built into buffer (UBX frames: B5 62, class, id,
 * little-endian length, payload, two checksum bytes) and sent with flush; replies are read from
 * receiveStream. A subclass opens the link and hands over its stream pair.
 */
public abstract class GpsDevice {
    // large enough for the ~1 KB network profile message
    public final ByteBuffer buffer = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
    public InputStream receiveStream;
    public OutputStream sendStream;
    // ms to wait for the ACK of flush(true); idleTimeout is the longest silence the reader accepts
    public int readTimeout = 1000;
    public int idleTimeout = 1000;
    // set while a firmware image is being sent
    public boolean updating;
    // while recording, every byte read is also kept in recordBuffer
    public boolean recording;
    public int recordLength;
    public byte[] recordBuffer;
    public String firmwareVersion = "";
    // class and id of the last frame sent, matched against ACK replies
    private int sentClass = -1;
    private int sentId = -1;

    // opens the link and sets receiveStream and sendStream; false when it can't be opened
    public abstract boolean open();

    public boolean isOpen() {
        return this.receiveStream != null && this.sendStream != null;
    }

    public boolean isReady() {
        return isOpen() && !this.updating;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Sends the first len bytes of buffer as they are (text commands); with waitReply, true only
    // when a reply line arrives within readTimeout.
    public boolean write(int len, boolean waitReply) {
        if (!send(this.buffer.array(), len)) {
            return false;
        }
        if (!waitReply) {
            return true;
        }
        long deadline = System.currentTimeMillis() + this.readTimeout;
        int b = readByte(deadline);
        while (b >= 0 && b != '\n') {
            b = readByte(deadline);
        }
        return b == '\n';
    }

    // Sends the UBX frame in buffer (its length taken from the header); with waitAck, true only
    // when the receiver acknowledges it within readTimeout.
    public boolean flush(boolean waitAck) {
        byte[] frame = this.buffer.array();
        int length = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
        this.sentClass = frame[2] & 0xFF;
        this.sentId = frame[3] & 0xFF;
        if (!send(frame, length + 8)) {
            return false;
        }
        return !waitAck || waitAck(this.readTimeout) == 1;
    }

    // type 1 starts a firmware transfer (no data); type 2 sends one packet of the image
    public void sendFirmwarePacket(byte[] data, int len, int type) {
        if (type == 1) {
            this.updating = true;
        }
        if (data != null && len > 0) {
            this.sentClass = data[2] & 0xFF;
            this.sentId = data[3] & 0xFF;
            send(data, len);
        }
    }

    // Waits for ACK-ACK (1) or ACK-NAK (0) of the last frame sent; 2 on timeout.
    public int waitAck(int ms) {
        long deadline = System.currentTimeMillis() + ms;
        byte[] frame;
        while ((frame = readFrame(deadline)) != null) {
            if ((frame[2] & 0xFF) == 0x05 && frame.length >= 10
                    && (this.sentClass < 0 || ((frame[6] & 0xFF) == this.sentClass && (frame[7] & 0xFF) == this.sentId))) {
                return frame[3] == 1 ? 1 : 0;
            }
        }
        return 2;
    }

    // Waits for a reply with the class and id of message and parses it into message.
    public boolean poll(Message message, int ms) {
        long deadline = System.currentTimeMillis() + ms;
        byte[] frame;
        while ((frame = readFrame(deadline)) != null) {
            if (frame[2] == message.messageClass && frame[3] == message.messageId) {
                ByteBuffer reply = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                return message.readBody(reply) != null;
            }
        }
        return false;
    }

    // ends recording
    public void stopRecording() {
        this.recording = false;
    }

    // ends recording and closes the link
    public void close() {
        stopRecording();
        try {
            if (this.receiveStream != null) {
                this.receiveStream.close();
            }
            if (this.sendStream != null) {
                this.sendStream.close();
            }
        } catch (IOException ignored) {
        }
        this.receiveStream = null;
        this.sendStream = null;
    }

    private boolean send(byte[] data, int len) {
        OutputStream out = this.sendStream;
        if (out == null) {
            return false;
        }
        try {
            out.write(data, 0, len);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // next byte before the deadline, or -1
    private int readByte(long deadline) {
        InputStream in = this.receiveStream;
        try {
            while (in != null && in.available() <= 0) {
                if (System.currentTimeMillis() >= deadline) {
                    return -1;
                }
                sleep(2);
            }
            int b = in == null ? -1 : in.read();
            if (b >= 0 && this.recording && this.recordBuffer != null && this.recordLength < this.recordBuffer.length) {
                this.recordBuffer[this.recordLength++] = (byte) b;
            }
            return b;
        } catch (IOException e) {
            return -1;
        }
    }

    // Next UBX frame with a valid checksum read before the deadline; other bytes are skipped.
    private byte[] readFrame(long deadline) {
        int b;
        while ((b = readByte(deadline)) >= 0) {
            if (b != 0xB5) {
                continue;
            }
            if ((b = readByte(deadline)) != 0x62) {
                continue;
            }
            byte[] head = new byte[6];
            head[0] = (byte) 0xB5;
            head[1] = 0x62;
            boolean complete = true;
            for (int i = 2; i < 6 && complete; i++) {
                complete = (b = readByte(deadline)) >= 0;
                head[i] = (byte) b;
            }
            if (!complete) {
                return null;
            }
            int length = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
            if (length > this.buffer.capacity()) {
                continue;
            }
            byte[] frame = new byte[length + 8];
            System.arraycopy(head, 0, frame, 0, 6);
            for (int i = 6; i < frame.length; i++) {
                if ((b = readByte(deadline)) < 0) {
                    return null;
                }
                frame[i] = (byte) b;
            }
            int a = 0;
            int c = 0;
            for (int i = 2; i < length + 6; i++) {
                a = (a + frame[i]) & 0xFF;
                c = (c + a) & 0xFF;
            }
            if (a == (frame[length + 6] & 0xFF) && c == (frame[length + 7] & 0xFF)) {
                return frame;
            }
        }
        return null;
    }
}
