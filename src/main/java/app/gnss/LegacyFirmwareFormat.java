package app.gnss;

/**
 * Firmware chunks of the older bridge (id 0xB4), 256 bytes each.
 */
public final class LegacyFirmwareFormat extends FirmwareFormat {
   public LegacyFirmwareFormat() {
      super(0xB4, 256);
   }
}
