package app.gnss;

/**
 * Firmware chunks of the current bridge (id 0xBA), 1024 bytes each.
 */
public final class StandardFirmwareFormat extends FirmwareFormat {
   public StandardFirmwareFormat() {
      super(0xBA, 1024);
   }
}
