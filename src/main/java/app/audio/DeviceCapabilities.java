package app.audio;

/**
 * What the receiver's bridge firmware offers, from the session flags of its CFG-PRT reply:
 * 8 SD-card and logging messages, 0x10 QZSS CLAS, 0x80 a further option.
 */
public class DeviceCapabilities {
    public boolean sdCardSupported;
    public boolean clasSupported;
    public boolean optionBit7;
}
