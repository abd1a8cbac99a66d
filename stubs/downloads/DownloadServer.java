package downloads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the maker's download server (firmware images, other files), on 127.0.0.1 over
 * HTTPS: GET /<path> answers the file <folder>/<path> (a folder: its files' names, one a line), 404
 * when there is none. Its certificate is made at start with the JDK's keytool for 127.0.0.1, and
 * this process is made to trust it.
 * Point the app at it with the FIRM_UPDATE_SERVER setting = url().
 */
public final class DownloadServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;
    private final File folder;

    public DownloadServer(File folder) throws Exception {
        this.folder = folder.getCanonicalFile();
        File keys = File.createTempFile("download-server", ".p12");
        keys.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        keys.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.getPath().startsWith(folder.getPath()) || !file.exists()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // a folder answers the names of its files, one a line (the images offered for a hardware)
        byte[] body = file.isDirectory() ? String.join("\n", new TreeSet<>(Arrays.asList(file.list((dir, name) ->
                new File(dir, name).isFile())))).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
