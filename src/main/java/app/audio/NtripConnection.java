package app.audio;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The phone's NTRIP connection (NTRIP 1.0 over TCP). As client it asks the caster for a mount
 * point, sends the receiver's position as GGA, and hands each RTCM3 frame it receives to the
 * receiver link; as server it feeds a mount point with the base receiver's RTCM3 frames. Progress
 * and errors go to the NtripState shown on the NTRIP panel.
 */
public final class NtripConnection {
    private final NtripState status;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private final byte[] frame = new byte[1100];
    private int frameLength;
    public long lastGga;
    public String error = "";

    public NtripConnection(NtripState status) {
        this.status = status;
    }

    public boolean isOpen() {
        return this.socket != null;
    }

    // Opens the socket to the caster, with 10 s timeouts.
    private void connect(String host, int port) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 10000);
        s.setSoTimeout(10000);
        this.socket = s;
        this.in = s.getInputStream();
        this.out = s.getOutputStream();
    }

    // Connects and reads the caster's answer; false (with error set) when refused.
    public boolean open(String host, int port, String mountPoint, String user, String password, String gga) {
        close();
        this.status.setState(1, true);
        try {
            connect(host, port);
            StringBuilder request = new StringBuilder();
            request.append("GET /").append(mountPoint).append(" HTTP/1.0\r\n");
            request.append("User-Agent: NTRIP DrGPS\r\n");
            request.append("Accept: */*\r\n");
            if (user != null && !user.isEmpty()) {
                String auth = Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                request.append("Authorization: Basic ").append(auth).append("\r\n");
            }
            request.append("\r\n");
            this.out.write(request.toString().getBytes(StandardCharsets.US_ASCII));
            this.out.flush();
            String line = readLine();
            if (line == null) {
                return fail("caster response error");
            }
            if (line.contains("401")) {
                return fail("401 not authorized");
            }
            if (line.startsWith("SOURCETABLE")) {
                return fail("Bad mount point");
            }
            if (!line.startsWith("ICY 200") && !(line.startsWith("HTTP/") && line.contains(" 200"))) {
                return fail("caster response error");
            }
            // skip the rest of the header
            while (line != null && !line.isEmpty()) {
                line = this.in.available() > 0 ? readLine() : null;
            }
            this.status.setState(2, true);
            if (gga != null && !gga.isEmpty()) {
                sendGga(gga);
            }
            return true;
        } catch (IOException e) {
            return fail("caster response error");
        }
    }

    // Server: announces the mount point with the caster's source password; false (with error
    // set) when refused.
    public boolean openServer(String host, int port, String mountPoint, String password) {
        close();
        this.status.setState(1, true);
        try {
            connect(host, port);
            String request = "SOURCE " + password + " /" + mountPoint + "\r\n"
                    + "Source-Agent: NTRIP DrGPS\r\n\r\n";
            this.out.write(request.getBytes(StandardCharsets.US_ASCII));
            this.out.flush();
            String line = readLine();
            if (line == null) {
                return fail("caster response error");
            }
            if (line.contains("Bad Password") || line.contains("401")) {
                return fail("401 not authorized");
            }
            if (line.contains("Mount Point")) {
                return fail("Bad mount point");
            }
            if (!line.startsWith("ICY 200") && !(line.startsWith("HTTP/") && line.contains(" 200"))) {
                return fail("caster response error");
            }
            this.status.setState(2, true);
            return true;
        } catch (IOException e) {
            return fail("caster response error");
        }
    }

    // Server: sends one RTCM3 frame to the caster and counts it by message type.
    public void send(byte[] frame) {
        try {
            if (this.out != null) {
                this.out.write(frame);
                this.out.flush();
                int type = frame.length > 7 ? ((frame[3] & 0xFF) << 4 | (frame[4] & 0xF0) >> 4) : 0;
                this.status.countMessage(type, frame.length);
                if (this.status.state != 5) {
                    this.status.setState(5, true);
                }
            }
        } catch (IOException e) {
            fail("Data send error");
        }
    }

    public void sendGga(String gga) {
        try {
            if (this.out != null) {
                this.out.write(gga.getBytes(StandardCharsets.US_ASCII));
                this.out.flush();
                this.lastGga = System.currentTimeMillis();
            }
        } catch (IOException e) {
            fail("send query failed");
        }
    }

    /**
     * Reads what has arrived, writes each complete RTCM3 frame to sink and counts it by message
     * type; false when the connection broke.
     */
    public boolean pump(OutputStream sink) {
        try {
            while (this.in != null && this.in.available() > 0) {
                int b = this.in.read();
                if (b < 0) {
                    return fail("receive query failed");
                }
                if (this.frameLength == 0 && b != 0xD3) {
                    continue;
                }
                this.frame[this.frameLength++] = (byte) b;
                if (this.frameLength >= 3) {
                    int length = ((this.frame[1] & 0x03) << 8 | (this.frame[2] & 0xFF)) + 6;
                    if (length > this.frame.length) {
                        this.frameLength = 0;
                    } else if (this.frameLength == length) {
                        int type = length > 7 ? ((this.frame[3] & 0xFF) << 4 | (this.frame[4] & 0xF0) >> 4) : 0;
                        if (sink != null) {
                            sink.write(this.frame, 0, length);
                            sink.flush();
                        }
                        this.status.countMessage(type, length);
                        if (this.status.state != 5) {
                            this.status.setState(5, true);
                        }
                        this.frameLength = 0;
                    }
                }
            }
            return this.in != null;
        } catch (IOException e) {
            return fail("receive query failed");
        }
    }

    public void close() {
        Socket s = this.socket;
        this.socket = null;
        this.in = null;
        this.out = null;
        this.frameLength = 0;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            this.status.setState(6, true);
        } else {
            // nothing to close: the state is posted again, for a screen that ignored it while stopping
            this.status.notifyStatus();
        }
    }

    private boolean fail(String message) {
        this.error = message;
        this.status.statusText = message;
        close();
        this.status.setState(9, true);
        return false;
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = this.in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return b < 0 && line.length() == 0 ? null : line.toString();
    }
}
