package app.gnss;

/**
 * Holds the receiver stream back for a while (the firmware-update start): after start(config) the
 * worker reads nothing until config.timeout ms have passed.
 */
public final class Sequencer {
    public static final Sequencer shared = new Sequencer();
    public final Config config = new Config();
    private long until;

    public static final class Config {
        public int timeout;
    }

    public synchronized void start(Config config) {
        this.until = System.currentTimeMillis() + config.timeout;
    }

    public synchronized boolean isWaiting() {
        return System.currentTimeMillis() < this.until;
    }
}
