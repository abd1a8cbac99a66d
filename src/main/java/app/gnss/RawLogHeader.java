/*
 * Keeps a raw-log header as seven 32-byte zero-padded text fields plus numeric values, and moves
 * it to and from a message body. writeBody and readBody walk the fields in the same order, so a
 * header written and read back keeps every field. reload fills the header from the default shared
 * preferences, and release empties its text fields and start time. Text setters clear a field
 * before copying, so shorter text leaves no old bytes behind.
 */
package app.gnss;

import java.nio.ByteBuffer;

/**
 * The header the receiver writes into its raw-data log (proprietary class 0x06, id 0xAF): session,
 * point, receiver and antenna names (zero-padded text), antenna height, logging interval (s),
 * reference position and start time.
 */
public final class RawLogHeader extends Message {
   public final byte[] session = new byte[32];
   public final byte[] pointNumber = new byte[32];
   public final byte[] pointName = new byte[32];
   public final byte[] receiverName = new byte[32];
   public final byte[] receiverSerial = new byte[32];
   public final byte[] antennaType = new byte[32];
   public final byte[] antennaSerial = new byte[32];
   public double antennaMeasure;
   public double antennaConstant;
   public byte interval;
   public double latitude;
   public double longitude;
   public double elevation;
   public long startTime;

   public RawLogHeader() {
      this.messageId = (byte)0xAF;
      // 224 bytes of text, 16 for the two antenna doubles, 1 for interval, 24 for the position and
      // 8 for the start time give 273, the exact byte count writeBody puts.
      this.length = 7 * 32 + 2 * 8 + 1 + 3 * 8 + 8;
   }

   public static void clearBytes(byte[] bytes) {
      java.util.Arrays.fill(bytes, (byte)0);
   }

   public String getAntennaType() {
      // Uses the platform default charset; trim also strips the zero padding, so "ABC" followed by
      // 29 zero bytes gives "ABC".
      return new String(this.antennaType).trim();
   }

   // Longer names are cut to the field.
   public void setAntennaType(String type) {
      clearBytes(this.antennaType);
      byte[] bytes = type.getBytes();
      System.arraycopy(bytes, 0, this.antennaType, 0, Math.min(bytes.length, this.antennaType.length));
   }

   @Override
   public void writeBody(ByteBuffer buffer) {
      // The order here must match readBody and the length set in the constructor, or fields shift
      // on the other side.
      buffer.put(this.session);
      buffer.put(this.pointNumber);
      buffer.put(this.pointName);
      buffer.put(this.receiverName);
      buffer.put(this.receiverSerial);
      buffer.put(this.antennaType);
      buffer.put(this.antennaSerial);
      buffer.putDouble(this.antennaMeasure);
      buffer.putDouble(this.antennaConstant);
      buffer.put(this.interval);
      buffer.putDouble(this.latitude);
      buffer.putDouble(this.longitude);
      buffer.putDouble(this.elevation);
      buffer.putLong(this.startTime);
   }

   @Override
   public Message readBody(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      // After the length is consumed, reading assumes a full 273-byte body follows.
      Message.readLength(buffer);
      buffer.get(this.session);
      buffer.get(this.pointNumber);
      buffer.get(this.pointName);
      buffer.get(this.receiverName);
      buffer.get(this.receiverSerial);
      buffer.get(this.antennaType);
      buffer.get(this.antennaSerial);
      this.antennaMeasure = buffer.getDouble();
      this.antennaConstant = buffer.getDouble();
      this.interval = buffer.get();
      this.latitude = buffer.getDouble();
      this.longitude = buffer.getDouble();
      this.elevation = buffer.getDouble();
      this.startTime = buffer.getLong();
      return this;
   }

   // the header is kept in the preferences (RAW_HD_*, NAVI_WAYPOINT_*) by the raw-log
   // dialog; reload() reads it back for the next log
   public void reload(android.content.Context context) {
      android.content.SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
      setText(this.session, sp.getString("RAW_HD_SESSION", ""));
      setText(this.pointName, sp.getString("RAW_HD_POINTNAME", ""));
      setText(this.pointNumber, sp.getString("RAW_HD_POINTNUM", ""));
      setText(this.receiverName, sp.getString("NAVI_WAYPOINT_RCVNAME", ""));
      setText(this.receiverSerial, sp.getString("NAVI_WAYPOINT_RCVSN", ""));
      setAntennaType(sp.getString("NAVI_WAYPOINT_ANT_TYPE", ""));
      setText(this.antennaSerial, sp.getString("NAVI_WAYPOINT_ANTSN", ""));
      // Preferences store these as floats, so the doubles only carry float precision.
      this.antennaMeasure = sp.getFloat("NAVI_WAYPOINT_ANT_MESURE", 0.0f);
      this.antennaConstant = sp.getFloat("NAVI_WAYPOINT_ANT_CONST", 0.0f);
      this.latitude = sp.getFloat("RAW_HD_LAT", 0.0f);
      this.longitude = sp.getFloat("RAW_HD_LON", 0.0f);
      this.elevation = sp.getFloat("RAW_HD_ELE", 0.0f);
      this.startTime = sp.getLong("RAW_HD_START_TIME", 0L);
      // Defaults to 1 when unset; the cast keeps the low 8 bits, so a stored 300 becomes 44.
      this.interval = (byte) sp.getInt("RAW_HD_INTERVAL", 1);
   }

   // forgets the header
   public void release() {
      for (byte[] field : new byte[][] {this.session, this.pointNumber, this.pointName, this.receiverName,
            this.receiverSerial, this.antennaType, this.antennaSerial}) {
         clearBytes(field);
      }
      // Antenna values, interval and position stay as they were until reload overwrites them.
      this.startTime = 0L;
   }

   /**
    * Text longer than the field is cut at the field size, here 32 bytes.
    */
   private static void setText(byte[] field, String text) {
      clearBytes(field);
      byte[] bytes = text.getBytes();
      System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length));
   }
}
