package gnss;

/**
 * UBX NAV-HPPOSLLH (0x01 0x14), the high-precision position, kept as received.
 */
public final class FixInfo extends RawNavFrame {
    public FixInfo() {
        super(0x14);
    }
}
