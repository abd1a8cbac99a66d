package app.gnss;

/**
 * One position/fix record of the receiver, as shown on the panels and averaged into waypoints.
 *
 * statusBits: bits 0-3 solution type (0 none, 1 single, 2 DGNSS, 3 PPP, 4 RTK fixed, 5 RTK float,
 * 6 dead reckoning), bits 4-7 correction source (0 none, 1 SBAS, 2 RTCM, 3 CLAS, 4 MADOCA),
 * 0x100 position valid, 0x200 full solution (velocity, DOP), 0x400 ellipsoidal height valid,
 * 0x40000 time valid.
 */
public class DisplayState extends ClientBase {
   public double latitude;
   public double longitude;
   public double ellipsoidHeight;
   // height above mean sea level
   public double altitude;
   // epoch time (ms since 1970) and time of day (ms)
   public long time;
   public long timeOfDay;
   public long gpsTime;
   public int satellites;
   public float hdop;
   public float vdop;
   public float pdop;
   public float horizontalAccuracy;
   public float verticalAccuracy;
   // NMEA GGA quality: 0 none, 1 single, 2 DGPS, 3 PPS, 4 RTK fixed, 5 RTK float, 6 DR
   public int fixQuality;
   // UBX NAV-PVT fixType: 0 none, 1 DR, 2 2D, 3 3D, 4 GNSS+DR, 5 time only; 0x80 a valid fix (gnssFixOK)
   public int fixFlags;
   public int fixBits;
   public int fallbackMode;
   public int flags;
   public int flagBits;
   public int statusBits;
   public int status;
   public int validFlags;
   public boolean fixed;
   public boolean localGeoid;
   public String coordGeneration = "JGD2011";
   public float stdDevTotal;
   public float stdDevResidual;
   public float stdDevBase;
   public boolean hasStddev;
   public float stddevX;
   public float stddevY;
   public float velocityNorth;
   public float velocityEast;
   public float velocityUp;
   // ground speed (m/s), heading and its accuracy (degrees)
   public float speed;
   public float heading;
   public float headingAccuracy;
   public float deviation;
   public float rollValue;
   public String source = "";

   public DisplayState() {
   }

   // true when altitude already refers to the receiver's local geoid model
   public boolean usesLocalGeoid() {
      return this.localGeoid;
   }

   public boolean isFixed() {
      return this.fixQuality == 4;
   }

   public String getCoordGeneration() {
      return this.coordGeneration;
   }

   // GPX <fix> value: none, 2d, 3d, dgps or pps
   public String getFixType() {
      switch (this.fixQuality) {
         case 2:
         case 4:
         case 5:
            return "dgps";
         case 3:
            return "pps";
         default:
            break;
      }
      if ((this.fixFlags & 0x7F) == 2) {
         return "2d";
      }
      if ((this.fixFlags & 0x7F) == 3 || (this.fixFlags & 0x7F) == 4 || this.fixQuality == 1) {
         return "3d";
      }
      return "none";
   }

   public String getFixName() {
      return fixModeName(this.fixQuality);
   }

   public static String fixModeName(int quality) {
      switch (quality) {
         case 1: return "Single";
         case 2: return "DGPS";
         case 3: return "PPS";
         case 4: return "RTK Fix";
         case 5: return "RTK Float";
         case 6: return "Dead Reckoning";
         case 7: return "Manual";
         case 8: return "Simulation";
         default: return "No Fix";
      }
   }

   public static String fixTypeName(int fixType) {
      switch (fixType & 0x7F) {
         case 1: return "Dead Reckoning";
         case 2: return "2D-Fix";
         case 3: return "3D-Fix";
         case 4: return "GNSS+DR";
         case 5: return "Time Only";
         default: return "No Fix";
      }
   }

   public static String statusLabel(int statusBits) {
      switch (statusBits & 0xF) {
         case 1: return "SINGLE";
         case 2: return "DGNSS";
         case 3: return "PPP";
         case 4: return "FIXED";
         case 5: return "FLOAT";
         case 6: return "DR";
         default: return "NO FIX";
      }
   }

   public static String sourceLabel(int statusBits) {
      switch ((statusBits >> 4) & 0xF) {
         case 1: return "SBAS";
         case 2: return "RTCM";
         case 3: return "CLAS";
         case 4: return "MADOCA";
         default: return "-";
      }
   }

   // Takes position, heights and HDOP from an NMEA GGA sentence; the other fields stay.
   public void setSource(String sentence) {
      this.source = sentence;
      String[] f = sentence.split(",", -1);
      if (f.length < 12 || f[2].isEmpty() || f[4].isEmpty()) {
         return;
      }
      this.latitude = nmeaDegrees(f[2], f[3].equals("S"));
      this.longitude = nmeaDegrees(f[4], f[5].equals("W"));
      if (!f[8].isEmpty()) {
         this.hdop = Float.parseFloat(f[8]);
      }
      if (!f[9].isEmpty()) {
         this.altitude = Double.parseDouble(f[9]);
         double separation = f[11].isEmpty() ? 0.0D : Double.parseDouble(f[11]);
         this.ellipsoidHeight = this.altitude + separation;
      }
   }

   // ddmm.mmmm (or dddmm.mmmm) to signed degrees
   private static double nmeaDegrees(String value, boolean negative) {
      double v = Double.parseDouble(value);
      int degrees = (int)(v / 100.0D);
      double result = degrees + (v - degrees * 100.0D) / 60.0D;
      return negative ? -result : result;
   }

   public void copyFrom(DisplayState o) {
      this.latitude = o.latitude;
      this.longitude = o.longitude;
      this.ellipsoidHeight = o.ellipsoidHeight;
      this.altitude = o.altitude;
      this.time = o.time;
      this.timeOfDay = o.timeOfDay;
      this.gpsTime = o.gpsTime;
      this.satellites = o.satellites;
      this.hdop = o.hdop;
      this.vdop = o.vdop;
      this.pdop = o.pdop;
      this.horizontalAccuracy = o.horizontalAccuracy;
      this.verticalAccuracy = o.verticalAccuracy;
      this.fixQuality = o.fixQuality;
      this.fixFlags = o.fixFlags;
      this.fixBits = o.fixBits;
      this.fallbackMode = o.fallbackMode;
      this.flags = o.flags;
      this.flagBits = o.flagBits;
      this.statusBits = o.statusBits;
      this.status = o.status;
      this.validFlags = o.validFlags;
      this.fixed = o.fixed;
      this.localGeoid = o.localGeoid;
      this.coordGeneration = o.coordGeneration;
      this.stdDevTotal = o.stdDevTotal;
      this.stdDevResidual = o.stdDevResidual;
      this.stdDevBase = o.stdDevBase;
      this.hasStddev = o.hasStddev;
      this.stddevX = o.stddevX;
      this.stddevY = o.stddevY;
      this.velocityNorth = o.velocityNorth;
      this.velocityEast = o.velocityEast;
      this.velocityUp = o.velocityUp;
      this.speed = o.speed;
      this.heading = o.heading;
      this.headingAccuracy = o.headingAccuracy;
      this.deviation = o.deviation;
      this.rollValue = o.rollValue;
      this.source = o.source;
   }

   // handed to the service's observers each time the worker updates it
   public final androidx.lifecycle.MutableLiveData<DisplayState> liveData = new androidx.lifecycle.MutableLiveData<>();
}
