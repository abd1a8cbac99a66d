package resultserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's inspection result server, on 127.0.0.1: takes the form the receiver
 * diagnostic posts (kind, csv), checks the record of kind 4 (Bluetooth address, model, note,
 * mode 1-3, firmware, device version, operator number, "BT Msgs n", result bits) and stores it,
 * answering "result=1"; a record it cannot take gets "result=0". Point the app at it with the
 * INSPECT_RESULT_URL setting = url().
 */
public final class ResultServer {
    private static final Pattern ADDRESS = Pattern.compile("([0-9A-F]{2}:){5}[0-9A-F]{2}");
    private static final Pattern NUMBER = Pattern.compile("-?[0-9]+");

    private final HttpServer server;
    private final List<String> records = Collections.synchronizedList(new ArrayList<>());

    public ResultServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/result", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/result";
    }

    /** The records stored, in the order they came. */
    public List<String> records() {
        return new ArrayList<>(records);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String csv = form.get("csv");
        boolean ok = "POST".equals(exchange.getRequestMethod()) && "4".equals(form.get("kind")) && valid(csv);
        if (ok) {
            records.add(csv);
        }
        byte[] body = (ok ? "result=1" : "result=0").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // nine fields, none empty, each of its kind
    static boolean valid(String csv) {
        if (csv == null) {
            return false;
        }
        String[] f = csv.split(",", -1);
        if (f.length != 9) {
            return false;
        }
        for (String field : f) {
            if (field.isEmpty()) {
                return false;
            }
        }
        return ADDRESS.matcher(f[0]).matches()
                && NUMBER.matcher(f[1]).matches()
                && f[3].matches("[123]")
                && NUMBER.matcher(f[6]).matches()
                && f[7].matches("BT Msgs -?[0-9]+")
                && NUMBER.matcher(f[8]).matches() && Integer.parseInt(f[8]) >= 0 && Integer.parseInt(f[8]) < 0x8000;
    }
}
