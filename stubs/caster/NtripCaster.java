package caster;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an NTRIP caster (NTRIP 1.0), for the tests and the start. It listens on 127.0.0.1
 * on a free port. An NTRIP server announces a mount point with "SOURCE <password> /<mount>" and
 * the source password the caster is given, and feeds it; a client's "GET /<mount>" with basic
 * authentication of one of the users it is given gets "ICY 200 OK" and then what the mount
 * point's server sends. A GET of no or an unknown mount point gets the source table (the mount
 * points fed now); bad credentials get 401, a wrong source password "ERROR - Bad Password" and a
 * mount point that is already fed "ERROR - Mount Point Taken or Invalid". It keeps the last line
 * (the GGA sentence) a client sent.
 */
public final class NtripCaster implements Closeable {
    private final ServerSocket listener;
    private final String sourcePassword;
    private final Map<String, String> users;
    // mount point -> the streams of its clients
    private final Map<String, List<OutputStream>> mounts = new ConcurrentHashMap<>();
    // the last line a client sent, without its line end
    public volatile String lastGga = "";

    /** Starts the caster; users maps each client user name to its password. */
    public NtripCaster(String sourcePassword, Map<String, String> users) throws IOException {
        this.sourcePassword = sourcePassword;
        this.users = users;
        this.listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    start(() -> serve(socket));
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    public int port() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop, "caster");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] request = readLine(in).split(" ");
            String authorization = "";
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("authorization: basic ")) {
                    authorization = line.substring(21).trim();
                }
            }
            if (request.length >= 3 && request[0].equals("SOURCE")) {
                source(request[1], request[2].replaceFirst("^/", ""), in, out);
            } else if (request.length >= 2 && request[0].equals("GET")) {
                client(request[1].replaceFirst("^/", ""), authorization, in, out);
            } else {
                write(out, "HTTP/1.0 400 Bad Request\r\n\r\n");
            }
        } catch (IOException e) {
            // the other side went away
        }
    }

    // An NTRIP server: what it sends goes to every client of its mount point.
    private void source(String password, String mount, InputStream in, OutputStream out) throws IOException {
        if (!password.equals(sourcePassword)) {
            write(out, "ERROR - Bad Password\r\n");
            return;
        }
        List<OutputStream> clients = new CopyOnWriteArrayList<>();
        if (mount.isEmpty() || mounts.putIfAbsent(mount, clients) != null) {
            write(out, "ERROR - Mount Point Taken or Invalid\r\n");
            return;
        }
        try {
            write(out, "ICY 200 OK\r\n");
            byte[] buf = new byte[1024];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                for (OutputStream client : clients) {
                    try {
                        client.write(buf, 0, n);
                        client.flush();
                    } catch (IOException e) {
                        clients.remove(client);
                    }
                }
            }
        } finally {
            mounts.remove(mount);
        }
    }

    // A client: the source table for a mount point that is not fed, else 401 or the data.
    private void client(String mount, String authorization, InputStream in, OutputStream out) throws IOException {
        List<OutputStream> clients = mounts.get(mount);
        if (clients == null) {
            StringBuilder table = new StringBuilder();
            for (String fed : mounts.keySet()) {
                table.append("STR;").append(fed).append(';').append(fed)
                        .append(";RTCM 3;;2;GNSS;stand-in;JPN;0.00;0.00;0;0;stand-in;none;B;N;0;\r\n");
            }
            table.append("ENDSOURCETABLE\r\n");
            write(out, "SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + table.length()
                    + "\r\n\r\n" + table);
            return;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length < 2 || !credentials[1].equals(users.get(credentials[0]))) {
            write(out, "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"/" + mount + "\"\r\n\r\n");
            return;
        }
        write(out, "ICY 200 OK\r\n\r\n");
        clients.add(out);
        try {
            // the client's GGA sentences are read until it leaves; the last one is kept
            StringBuilder line = new StringBuilder();
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b != '\n') {
                    line.append((char) b);
                } else {
                    lastGga = line.toString().trim();
                    line.setLength(0);
                }
            }
        } finally {
            clients.remove(out);
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }
}
