package receiver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The D9 family's part of the receiver stand-in (SimulatedReceiver paired under the Bluetooth
 * name of an RZS.D or RZS.DC model): its GNSS chip takes plain-text commands, one a line, and no
 * UBX; the bridge in front of it answers its own messages as for the other families. Written from
 * what the app's D9 driver sends and reads, nothing more. Each command line is answered with one
 * line, the command as taken (the driver waits for a line and reads nothing of it), and kept in
 * commands; "sno, <stream>, COM1, <sentences joined by +>, <sec N | msec N | off>" sets the NMEA
 * it streams (GGA, RMC, GSA, GSV: each at the shortest interval of the streams that hold it, in
 * 1 s epochs; none before such a command). No other command is applied; it sends no SBF. Of
 * the UBX frames the app sends, only the bridge's are answered: the CFG-PRT poll, its navigation
 * settings (0x38 0xAC) and the proprietary ids from 0xAB on; its capability word (0xAD) reports
 * the GNSS firmware update (1024). 0xAB names a file on the SD card to flash: a file that is there
 * becomes gnssFirmware.
 */
public final class D9Receiver {
    static final int CAPABILITIES = 1024;
    // the NMEA sentences the stand-in outputs, by their output-rate key (class << 8 | id)
    private static final Map<String, Integer> SENTENCES = Map.of("GGA", 0xF000, "GSA", 0xF002, "GSV", 0xF003, "RMC", 0xF004);

    // every command line the app sent, in order
    public final List<String> commands = new CopyOnWriteArrayList<>();
    // the GNSS firmware flashed last (0xAB), as it was on the SD card
    public volatile byte[] gnssFirmware = new byte[0];
    // NMEA stream -> {sentences, interval}
    private final Map<String, String[]> streams = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> rate;
    private final Map<String, byte[]> sdCard;

    D9Receiver(Map<Integer, Integer> rate, Map<String, byte[]> sdCard) {
        this.rate = rate;
        this.sdCard = sdCard;
        SENTENCES.values().forEach(sentence -> rate.put(sentence, 0));
    }

    /** Whether a receiver of this Bluetooth name (its model) is of the D9 family. */
    static boolean family(String name) {
        return name.startsWith("RZS.D");
    }

    // one command line (no line end): applies it and returns the reply line
    String command(String line) {
        commands.add(line);
        String[] field = line.split("\\s*,\\s*");
        if (field[0].equals("sno") && field.length == 5) {
            streams.put(field[1], new String[] {field[3], field[4]});
            for (Map.Entry<String, Integer> sentence : SENTENCES.entrySet()) {
                int every = 0;
                for (String[] stream : streams.values()) {
                    int ms = interval(stream[1]);
                    if (ms > 0 && List.of(stream[0].split("\\+")).contains(sentence.getKey())) {
                        every = every == 0 ? Math.max(1, ms / 1000) : Math.min(every, Math.max(1, ms / 1000));
                    }
                }
                rate.put(sentence.getValue(), every);
            }
        }
        return line;
    }

    // sec N, msec N in ms; off (or anything else) 0
    private static int interval(String text) {
        return text.matches("sec\\d+") ? 1000 * Integer.parseInt(text.substring(3))
                : text.matches("msec\\d+") ? Integer.parseInt(text.substring(4)) : 0;
    }

    // Whether the bridge takes this UBX frame (the chip takes none); 0xAB flashes the named file.
    boolean bridge(int cls, int id, ByteBuffer p, int len) {
        if (cls == 0x06 && id == 0xAB && len == 68) {
            byte[] name = new byte[64];
            ByteBuffer field = p.duplicate();
            field.position(4);
            field.get(name);
            byte[] file = sdCard.get(new String(name, StandardCharsets.US_ASCII).trim());
            if (file != null) {
                gnssFirmware = file;
            }
        }
        return cls == 0x06 && (id == 0x00 && len <= 1 || id == 0x38 && len > 0 && (p.get(0) & 0xFF) == 0xAC || id >= 0xAB);
    }
}
