package gnss;

/**
 * UBX NAV-RELPOSNED (0x01 0x3C), the baseline to the base station, kept as received.
 */
public final class BaselineInfo extends RawNavFrame {
    public BaselineInfo() {
        super(0x3C);
    }
}
