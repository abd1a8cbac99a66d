package app.audio;

/**
 * What the receiver's bridge firmware offers, from the session flags of its CFG-PRT reply:
 * 8 text and SD-card messages, 0x10 and 0x80 two further options.
 */
public class DeviceCapabilities {
    public boolean messagingEnabled;
    public boolean optionBit4;
    public boolean optionBit7;
}
