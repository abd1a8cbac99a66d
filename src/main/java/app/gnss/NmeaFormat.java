package app.gnss;

/**
 * NMEA sentence framing: "$", body, "*", two-digit XOR checksum of the body, CR LF.
 */
public final class NmeaFormat {
   private NmeaFormat() {
   }

   public static String frame(int length, String body) {
      int sum = 0;
      for (int i = 0; i < length; i++) {
         sum ^= body.charAt(i);
      }
      return String.format("$%s*%02X\r\n", body.substring(0, length), sum);
   }
}
