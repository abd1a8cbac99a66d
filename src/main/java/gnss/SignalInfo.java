package gnss;

/**
 * UBX NAV-SAT (0x01 0x35), the satellites in view, for the satellite decoder, kept as received.
 */
public final class SignalInfo extends RawNavFrame {
    public SignalInfo() {
        super(0x35);
    }
}
