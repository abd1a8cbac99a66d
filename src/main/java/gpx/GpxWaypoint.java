/*
 * Holds one surveyed GPX waypoint, with GNSS quality figures, measurement extensions and an
 * optional base station. parseElement reads it from a DOM <wpt> element, and updateFromPoint fills
 * it from a live DisplayState. convertCoordinates recomputes the geoid and grid values through a
 * CoordinateConverter, and toGpxString writes it back as <wpt> text. The same dateFormat both
 * parses and prints the time, and 999.0 marks a missing geoid height. Within this class only
 * convertCoordinates sets the converter field, which toGpxString then hands to the base station
 * for grid distances and vectors.
 */
package gpx;

import android.os.Build;

import app.coord.CoordinateConverter;
import geom.CoordPair;
import app.gnss.BaseStation;
import app.gnss.DisplayState;
import app.survey.GeoConfig;
import app.survey.GeoidModel;
import app.survey.GridZone;
import app.util.Converter;
import xmlbase.GpxElementBase;
import xmlutil.XmlUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class GpxWaypoint extends GpxElementBase {
   public double latitude;
   public double longitude;
   public double elevation;
   public double geoidHeight;
   /**
    * Starts as the construction instant; parseElement replaces it only when a non-empty <time> is
    * present, and updateFromPoint mutates this same Date in place, so it must stay non-null.
    */
   public Date time = new Date();
   public String name;
   public String comment;
   public String fixType;
   public byte satelliteCount;
   public float hdop;
   public float vdop;
   public float pdop;
   public String startTime;
   public String endTime;
   public short epochs;
   public String fixMode;
   public double stddevDistance;
   public double stddevHeight;
   public String antennaType;
   public String geoidSystem;
   public String coordGeneration;
   public String coordTransformName;
   /**
    * Set by parseElement as 0 for a "Degree" type, 1 for "DMS", 2 for "UTM" and 3 for anything
    * else, or copied from GeoConfig.coordinateType; 0 suppresses the coordinate_transform block on
    * output.
    */
   public short coordTransformType;
   public String carrierWaveSats;
   public String signals;
   public boolean tiltCorrectionEnabled;
   public double tiltAntHeight;
   public double antennaHeightNote;
   public double antennaHeightConst;
   public double antennaHeightMeasure;
   /**
    * Stays null unless a <b:baseStation> is parsed; when non-null, toGpxString adds the baseline
    * vector and station block.
    */
   public BaseStation baseStation;
   public float satMinEle;
   public int pointNumber;
   public float epochInterval;
   public short zone;
   public String receiverName;
   public String receiverSerial;
   public String antennaSerial;
   public int group;
   public double lastHacc;
   public double lastVacc;
   public short index;
   /**
    * Grid easting/northing pair; 0,0 means no grid value and makes toSummaryString fall back to
    * latitude/longitude.
    */
   public double transformedX;
   public double transformedY;
   public SimpleDateFormat dateFormat;
   /**
    * Kept from the last convertCoordinates call so toGpxString can pass it to the base station.
    */
   public CoordinateConverter converter;

   /**
    * Strings start empty rather than null because later code calls equals, indexOf and length on
    * them unguarded. coordGeneration starts as "Unknown", which convertCoordinates flags with 128
    * since it lacks "JGD2011".
    */
   public GpxWaypoint() {
      this.epochInterval = this.satMinEle = 0.0F;
      this.name = this.comment = this.fixType = this.startTime = this.endTime = this.fixMode = "";
      this.carrierWaveSats = this.antennaType = this.geoidSystem = "";
      this.coordGeneration = "Unknown";
      this.signals = this.receiverName = this.receiverSerial = this.antennaSerial = this.coordTransformName = "";
      this.baseStation = null;
      this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault());
      this.converter = null;
      // The default pattern is replaced only when os.name starts with "Windows"; there the offset
      // letter is X at SDK 24 and above, otherwise Z.
      if (System.getProperty("os.name").startsWith("Windows")) {
         if (Build.VERSION.SDK_INT >= 24) {
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault());
         } else {
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
         }
      }

   }

   @Override
   public final void parseElement(Element waypoint) throws ParseException {
      // A null element is ignored and leaves every field unchanged; otherwise fields are
      // overwritten whether or not their child element exists.
      if (waypoint != null) {
         this.latitude = Converter.parseDouble(waypoint.getAttribute("lat"));
         this.longitude = Converter.parseDouble(waypoint.getAttribute("lon"));
         this.elevation = Converter.parseDouble(getChildText(waypoint, "ele"));
         // An empty or absent <time> keeps the previous Date; a non-matching string makes
         // dateFormat.parse throw ParseException out of this method, after lat, lon and ele are
         // already stored.
         String stime = getChildText(waypoint, "time");
         if (!stime.equals("")) {
            if (Build.VERSION.SDK_INT < 24) {
               // below API 24 turn a "+hh:mm" offset into "+hhmm", padding a one-digit hour
               stime = stime.replaceAll("([\\+\\-])(\\d{1,2}):(\\d{2})$", "$1$2$3");
               // The offset sign is the first '+', or else the last '-', since the date part also
               // contains '-'. For example "…T10:00:00.000+9:00" became "…+900", which leaves 4
               // characters from p to the end, so a 0 is inserted to give "+0900". "+09:00"
               // becomes "+0900" with 5 characters and is left alone.
               int p = stime.indexOf("+");
               if (p < 0) {
                  p = stime.lastIndexOf("-");
               }

               if (stime.length() - p == 4) {
                  stime = stime.substring(0, p + 1) + "0" + stime.substring(p + 1);
               }
            }

            this.time = this.dateFormat.parse(stime);
         }

         this.geoidHeight = Converter.parseDouble(getChildText(waypoint, "geoidheight"));
         this.name = getChildText(waypoint, "name");
         this.comment = getChildText(waypoint, "cmt");
         this.fixType = getChildText(waypoint, "fix");
         this.satelliteCount = (byte)Converter.parseInt(getChildText(waypoint, "sat"));
         this.hdop = (float)Converter.parseDouble(getChildText(waypoint, "hdop"));
         this.vdop = (float)Converter.parseDouble(getChildText(waypoint, "vdop"));
         this.pdop = (float)Converter.parseDouble(getChildText(waypoint, "pdop"));
         Element ext = getChildElement(waypoint, "extensions");
         if (ext != null) {
            // Extension tags are matched by their literal "b:" prefixed names, including the
            // spelling "coordGenaration", so they must match what toGpxString writes.
            this.pointNumber = Converter.parseInt(getChildText(ext, "b:pointNumber"));
            this.coordGeneration = getChildText(ext, "b:coordGenaration");
            Element meas = getChildElement(ext, "b:measurement");
            if (meas != null) {
               this.geoidSystem = getChildText(meas, "b:geoidSystem");
               this.startTime = getChildText(meas, "b:starttime");
               this.endTime = getChildText(meas, "b:endtime");
               this.epochs = Converter.parseShort(getChildText(meas, "b:epochs"));
               this.epochInterval = Converter.parseFloat(getChildText(meas, "b:epochInterval"));
               this.satMinEle = Converter.parseFloat(getChildText(meas, "b:satMinEle"));
               this.stddevDistance = Converter.parseDouble(getChildText(meas, "b:stddevDistanceMeter"));
               this.stddevHeight = Converter.parseDouble(getChildText(meas, "b:stddevHeightMeter"));
               this.lastHacc = Converter.parseDouble(getChildText(meas, "b:lastHacc"));
               this.lastVacc = Converter.parseDouble(getChildText(meas, "b:lastVacc"));
               this.fixMode = getChildText(meas, "b:fixMode");
               String tiltCorrection = getChildText(meas, "b:enableTiltCorrection");
               // "true" is tested first, so parseInt never sees it; otherwise any numeric text
               // above zero, such as "1", also enables tilt correction.
               this.tiltCorrectionEnabled = tiltCorrection.equals("true") || Converter.parseInt(tiltCorrection) > 0;
               this.tiltAntHeight = Converter.parseDouble(getChildText(meas, "b:tiltAntHeight"));
               this.antennaHeightNote = Converter.parseDouble(getChildText(meas, "b:antennaHeightNote"));
               this.antennaHeightConst = Converter.parseDouble(getChildText(meas, "b:antennaHeightConst"));
               this.antennaHeightMeasure = Converter.parseDouble(getChildText(meas, "b:antennaHeightMesure"));
               this.antennaType = getChildText(meas, "b:antennaType");
               this.carrierWaveSats = getChildText(meas, "b:carrierWaveSats");
               this.signals = getChildText(meas, "b:signals");
               // "B:0" is cleared to empty, which both blocks base station parsing below and keeps
               // the tag out of toGpxString output.
               if (this.carrierWaveSats.equals("B:0")) {
                  this.carrierWaveSats = "";
               }

               this.receiverName = getChildText(meas, "b:receiverName");
               this.receiverSerial = getChildText(meas, "b:receiverSerial");
               this.antennaSerial = getChildText(meas, "b:antennaSerial");
               this.group = Converter.parseInt(getChildText(meas, "b:group"));
               this.index = Converter.parseShort(getChildText(meas, "b:index"));
               Element bs = getChildElement(meas, "b:baseStation");
               // A base station is read only when carrierWaveSats is non-empty; an existing
               // BaseStation object is reused and overwritten rather than replaced.
               if (bs != null && !this.carrierWaveSats.equals("")) {
                  if (this.baseStation == null) {
                     this.baseStation = new BaseStation();
                  }

                  BaseStation station = this.baseStation;
                  station.ecef[0] = Converter.parseDouble(XmlUtils.getText(bs, "b:ecefX"));
                  station.ecef[1] = Converter.parseDouble(XmlUtils.getText(bs, "b:ecefY"));
                  station.ecef[2] = Converter.parseDouble(XmlUtils.getText(bs, "b:ecefZ"));
                  station.setAntennaHeight(Converter.parseDouble(XmlUtils.getText(bs, "b:antennaHeight")));
                  station.host = XmlUtils.getText(bs, "b:host");
                  station.mountPoint = XmlUtils.getText(bs, "b:mountPoint");
                  // Masking with 255 keeps only the low 8 bits before narrowing to byte.
                  station.definedCoordinateType = (byte)(Converter.parseInt(XmlUtils.getText(bs, "b:definedCoordinateType")) & 255);
                  NodeList nl = bs.getElementsByTagName("b:x");
                  // The presence of a <b:x> child marks the station as having grid coordinates;
                  // only then are geoid, grid and jgd values read. The with-antenna ECEF is read
                  // only if ecefXwA also exists.
                  if (nl != null && nl.getLength() >= 1) {
                     station.hasGridCoordinates = true;
                     nl = bs.getElementsByTagName("b:ecefXwA");
                     if (nl != null && nl.getLength() >= 1) {
                        station.ecefWithAntenna[0] = Converter.parseDouble(XmlUtils.getText(bs, "b:ecefXwA"));
                        station.ecefWithAntenna[1] = Converter.parseDouble(XmlUtils.getText(bs, "b:ecefYwA"));
                        station.ecefWithAntenna[2] = Converter.parseDouble(XmlUtils.getText(bs, "b:ecefZwA"));
                     }

                     station.geoidSystem = XmlUtils.getText(bs, "b:geoidSystem");
                     station.geoid = Converter.parseDouble(XmlUtils.getText(bs, "b:geoid"));
                     station.gridX = Converter.parseDouble(XmlUtils.getText(bs, "b:x"));
                     station.gridY = Converter.parseDouble(XmlUtils.getText(bs, "b:y"));
                     station.jgdSystem = Converter.parseInt(XmlUtils.getText(bs, "b:jgd_sys"));
                  }
               }
            }

            Element cd = getChildElement(ext, "b:coordinate_transform");
            if (cd != null) {
               String type = getChildText(cd, "b:type");
               // Checks run in order, so a type containing both "Degree" and "UTM" maps to 0. For
               // example "UTM54N" maps to 2, and an unrecognised type such as "JPN-IX" maps to 3.
               this.coordTransformType = (short)(type.indexOf("Degree") != -1 ? 0 : (type.indexOf("DMS") != -1 ? 1 : (type.indexOf("UTM") != -1 ? 2 : 3)));
               this.zone = CoordinateConverter.parseZone(type);
               // For a UTM type the first three characters are dropped and the rest normalised, so
               // "UTM54N" gives the name "54N"; other types get an empty name.
               this.coordTransformName = Converter.normalize(type.indexOf("UTM") != -1 ? type.substring(3) : "").trim();
               this.transformedX = 0.0D;
               this.transformedY = 0.0D;
               // Only grid types 2 and 3 carry b:x and b:y; degree and DMS types leave both at 0.
               if (this.coordTransformType != 1 && this.coordTransformType != 0) {
                  this.transformedX = Converter.parseDouble(getChildText(cd, "b:x"));
                  this.transformedY = Converter.parseDouble(getChildText(cd, "b:y"));
               }
            }

         }
      }
   }

   /**
    * elevation plus geoidHeight is the ellipsoidal height, from which the antenna height note is
    * subtracted. For example elevation 50.0, geoid 37.0 and note 1.5 give 85.5. toGpxString uses
    * this for the point's ECEF position.
    */
   public final double getCorrectedHeight() {
      return this.elevation + this.geoidHeight - this.antennaHeightNote;
   }

   /**
    * Returns the text before the first space, e.g. "ABC X1" gives "ABC", or the whole name when
    * there is no space.
    */
   public final String getReceiverBrand() {
      int p = this.receiverName.indexOf(" ");
      return p != -1 ? this.receiverName.substring(0, p) : this.receiverName;
   }

   public final void updateFromPoint(DisplayState point, CoordinateConverter converter) {
      boolean isGeoidGsiGeo = point.usesLocalGeoid();
      // The geoid model is consulted only when enabled, the point does not use a local geoid and a
      // model exists; otherwise 999.0 marks "no value".
      double geoidHeight = converter.geoConfig.geoidEnabled && !isGeoidGsiGeo && converter.geoidModel != null ? converter.geoidModel.getGeoidHeight(point.latitude, point.longitude) : 999.0D;
      this.latitude = point.latitude;
      this.longitude = point.longitude;
      // With a model value, the orthometric height is the ellipsoid height minus geoid: 100.0 -
      // 38.0 gives elevation 62.0. isGeoidGsiGeo is then forced true so the model name is recorded
      // below.
      if (geoidHeight != 999.0D) {
         this.elevation = point.ellipsoidHeight - geoidHeight;
         this.geoidHeight = geoidHeight;
         isGeoidGsiGeo = true;
      } else {
         // Without a model value, the receiver's altitude is kept, and the geoid height is derived
         // as the difference from the ellipsoid height.
         this.elevation = point.altitude;
         this.geoidHeight = point.ellipsoidHeight - this.elevation;
      }

      this.time.setTime(point.time);
      this.fixType = point.getFixType();
      this.satelliteCount = (byte)point.satellites;
      this.hdop = point.hdop;
      this.vdop = point.vdop;
      this.pdop = point.pdop;
      GeoConfig config = converter.geoConfig;
      this.coordTransformType = (short)config.coordinateType;
      this.zone = (short)config.getZone();
      this.coordTransformName = "";
      this.transformedX = 0.0D;
      this.transformedY = 0.0D;
      // Coordinate type 0 means no grid conversion, so transformedX/Y stay 0 and the name stays
      // empty.
      if (converter.geoConfig.coordinateType != 0) {
         CoordPair p = converter.toCoordPair(point.latitude, point.longitude);
         this.transformedX = Converter.parseDouble(p.latitudeText);
         this.transformedY = Converter.parseDouble(p.longitudeText);
         GridZone gridZone = converter.gridZone;
         if (gridZone != null) {
            // %C upper-cases the band letter, so zone 54 with band 'n' becomes "54N".
            this.coordTransformName = String.format("%d%C", gridZone.zoneNumber, gridZone.bandLetter);
         }
      }

      // The model name is used when the model supplied the height or the point uses a local geoid;
      // otherwise "EGM96" is recorded.
      this.geoidSystem = isGeoidGsiGeo ? GeoidModel.getModelName() : "EGM96";
      this.lastHacc = point.horizontalAccuracy;
      this.lastVacc = point.verticalAccuracy;
      this.fixMode = DisplayState.fixModeName(point.fixQuality);
      this.coordGeneration = point.getCoordGeneration();
   }

   // returns 0 on success, else flags: 128 not JGD2011, 256 no geoid height, 512 no grid conversion
   public final int convertCoordinates(CoordinateConverter converter) {
      this.converter = converter;
      // height is the ellipsoidal height, held fixed so that elevation can be rebuilt from
      // whatever geoid height results.
      double geoidHeight = this.geoidHeight;
      double height = this.elevation + geoidHeight;
      double latitude = this.latitude;
      double longitude = this.longitude;
      int errorCode = this.coordGeneration.indexOf("JGD2011") == -1 ? 128 : 0;
      // A geoid system already containing "GSIGEO" keeps its stored geoid height; any other system
      // is recomputed, and a null converter or a 999.0 result adds flag 256.
      if (this.geoidSystem.indexOf("GSIGEO") == -1) {
         geoidHeight = this.converter != null ? this.converter.computeGeoidHeight(latitude, longitude) : 999.0D;
         if (this.converter == null || geoidHeight == 999.0D) {
            errorCode |= 256;
         }
      }

      CoordPair coord = null;
      // Grid conversion is attempted only for types whose formatted name lacks "JPN". Any earlier
      // flag skips it and adds 512; for example coordGeneration "Unknown" yields 128 | 512 = 640.
      if (CoordinateConverter.formatType(this.coordTransformName, this.coordTransformType, this.zone).indexOf("JPN") == -1) {
         if (this.converter != null && errorCode == 0) {
            coord = this.converter.toCoordPair(latitude, longitude);
         } else {
            errorCode |= 512;
         }
      }

      // Fields change only when no flag was raised and a conversion ran, so a "JPN" type returns 0
      // yet leaves every field untouched. For example, a recomputed geoid of 36.5 with height
      // 100.0 sets elevation to 63.5.
      if (errorCode == 0 && coord != null) {
         this.latitude = latitude;
         this.longitude = longitude;
         this.geoidHeight = geoidHeight;
         this.elevation = height - geoidHeight;
         this.transformedX = Converter.parseDouble(coord.latitudeText);
         this.transformedY = Converter.parseDouble(coord.longitudeText);
         GeoConfig config = this.converter.geoConfig;
         this.coordTransformType = (short)config.coordinateType;
         this.zone = (short)config.getZone();
      }

      return errorCode;
   }

   /**
    * Yields "HH:mm:ss name x y", with x and y to four decimals.
    */
   public final String toSummaryString() {
      double x = this.transformedX;
      double y = this.transformedY;
      // Both values at 0 means no grid result, so latitude and longitude are shown instead.
      if (x == 0.0D && y == 0.0D) {
         x = this.latitude;
         y = this.longitude;
      }

      // Characters 11 to 18 of the formatted "yyyy-MM-ddTHH:mm:ss…" text are the clock time.
      return String.format("%s %s %.4f %.4f", this.time != null ? this.dateFormat.format(this.time).substring(11, 19) : "", this.name, x, y);
   }

   /**
    * indent is the base for child lines only; the <wpt> line itself is written unindented. Each
    * nesting level adds one tab, and the closing tags below strip tabs back off in reverse order.
    */
   public final String toGpxString(String indent) {
      this.time.getTime();
      StringBuilder sb = new StringBuilder();
      sb.append("<wpt lat=\"" + this.latitude + "\" lon=\"" + this.longitude + "\">\r\n");
      String padIndent = indent + "\t";
      sb.append(padIndent + "<ele>");
      // Locale.ROOT keeps a '.' decimal separator regardless of the device locale.
      sb.append(String.format(Locale.ROOT, "%.4f", this.elevation));
      sb.append("</ele>\r\n");
      sb.append(padIndent + "<time>");
      sb.append(this.dateFormat.format(this.time).toString());
      sb.append("</time>\r\n");
      sb.append(padIndent + "<geoidheight>");
      sb.append(String.format(Locale.ROOT, "%.4f", this.geoidHeight));
      sb.append("</geoidheight>\r\n");
      sb.append(padIndent + "<name>");
      sb.append(XmlUtils.escape(this.name));
      sb.append("</name>\r\n");
      sb.append(padIndent + "<cmt>");
      sb.append(XmlUtils.escape(this.comment));
      sb.append("</cmt>\r\n");
      sb.append(padIndent + "<fix>");
      sb.append(this.fixType);
      sb.append("</fix>\r\n");
      sb.append(padIndent + "<sat>");
      sb.append(this.satelliteCount);
      sb.append("</sat>\r\n");
      sb.append(padIndent + "<hdop>");
      sb.append(this.hdop);
      sb.append("</hdop>\r\n");
      sb.append(padIndent + "<vdop>");
      sb.append(this.vdop);
      sb.append("</vdop>\r\n");
      sb.append(padIndent + "<pdop>");
      sb.append(this.pdop);
      sb.append("</pdop>\r\n");
      sb.append(padIndent + "<extensions>\r\n");
      padIndent = padIndent + "\t";
      // A point number of 0 is treated as unset and omitted.
      if (this.pointNumber != 0) {
         sb.append(padIndent + "<b:pointNumber>");
         sb.append(this.pointNumber);
         sb.append("</b:pointNumber>\r\n");
      }

      sb.append(padIndent + "<b:coordGenaration>");
      sb.append(this.coordGeneration);
      sb.append("</b:coordGenaration>\r\n");
      String padIndent2;
      // Type 0 writes no transform block, type 1 writes DMS latitude/longitude, and the other
      // types write x/y.
      if (this.coordTransformType != 0) {
         sb.append(padIndent + "<b:coordinate_transform>\r\n");
         padIndent2 = padIndent + "\t";
         sb.append(padIndent2 + "<b:type>");
         sb.append(CoordinateConverter.formatType(this.coordTransformName, this.coordTransformType, this.zone));
         sb.append("</b:type>\r\n");
         if (this.coordTransformType == 1) {
            sb.append(padIndent2 + "<b:lat>");
            sb.append(CoordinateConverter.formatDms(this.latitude));
            sb.append("</b:lat>\r\n");
            sb.append(padIndent2 + "<b:lon>");
            sb.append(CoordinateConverter.formatDms(this.longitude));
            sb.append("</b:lon>\r\n");
         } else if (this.coordTransformType != 0) {
            sb.append(padIndent2 + "<b:x>");
            sb.append(String.format(Locale.ROOT, "%.4f", this.transformedX));
            sb.append("</b:x>\r\n");
            sb.append(padIndent2 + "<b:y>");
            sb.append(String.format(Locale.ROOT, "%.4f", this.transformedY));
            sb.append("</b:y>\r\n");
            if (this.baseStation != null && this.converter != null) {
               // applyConverter must run before gridX/gridY are read, since the distance uses the
               // station's grid position. For example, offsets of 3 and 4 give <b:s>5.000</b:s>.
               this.baseStation.applyConverter(this.converter);
               double distance = Math.sqrt((this.transformedX - this.baseStation.gridX) * (this.transformedX - this.baseStation.gridX) + (this.transformedY - this.baseStation.gridY) * (this.transformedY - this.baseStation.gridY));
               sb.append(padIndent2 + "<b:s>");
               sb.append(String.format(Locale.ROOT, "%.3f", distance));
               sb.append("</b:s>\r\n");
            }
         }

         sb.append(padIndent + "</b:coordinate_transform>\r\n");
      }

      sb.append(padIndent + "<b:measurement>\r\n");
      padIndent2 = padIndent + "\t";
      sb.append(padIndent2 + "<b:geoidSystem>");
      sb.append(this.geoidSystem);
      sb.append("</b:geoidSystem>\r\n");
      sb.append(padIndent2 + "<b:starttime>");
      sb.append(this.startTime);
      sb.append("</b:starttime>\r\n");
      sb.append(padIndent2 + "<b:endtime>");
      sb.append(this.endTime);
      sb.append("</b:endtime>\r\n");
      sb.append(padIndent2 + "<b:epochs>");
      sb.append(this.epochs);
      sb.append("</b:epochs>\r\n");
      sb.append(padIndent2 + "<b:epochInterval>");
      sb.append(this.epochInterval);
      sb.append("</b:epochInterval>\r\n");
      sb.append(padIndent2 + "<b:satMinEle>");
      sb.append(this.satMinEle);
      sb.append("</b:satMinEle>\r\n");
      sb.append(padIndent2 + "<b:stddevDistanceMeter>");
      sb.append(this.stddevDistance);
      sb.append("</b:stddevDistanceMeter>\r\n");
      sb.append(padIndent2 + "<b:stddevHeightMeter>");
      sb.append(this.stddevHeight);
      sb.append("</b:stddevHeightMeter>\r\n");
      sb.append(padIndent2 + "<b:lastHacc>");
      sb.append((float)this.lastHacc);
      sb.append("</b:lastHacc>\r\n");
      sb.append(padIndent2 + "<b:lastVacc>");
      sb.append((float)this.lastVacc);
      sb.append("</b:lastVacc>\r\n");
      sb.append(padIndent2 + "<b:fixMode>");
      sb.append(this.fixMode);
      sb.append("</b:fixMode>\r\n");
      sb.append(padIndent2 + "<b:enableTiltCorrection>");
      sb.append(this.tiltCorrectionEnabled);
      sb.append("</b:enableTiltCorrection>\r\n");
      sb.append(padIndent2 + "<b:tiltAntHeight>");
      sb.append(String.format(Locale.ROOT, "%.3f", this.tiltAntHeight));
      sb.append("</b:tiltAntHeight>\r\n");
      sb.append(padIndent2 + "<b:antennaHeightNote>");
      sb.append(String.format(Locale.ROOT, "%.3f", this.antennaHeightNote));
      sb.append("</b:antennaHeightNote>\r\n");
      sb.append(padIndent2 + "<b:antennaHeightConst>");
      sb.append(String.format(Locale.ROOT, "%.3f", this.antennaHeightConst));
      sb.append("</b:antennaHeightConst>\r\n");
      sb.append(padIndent2 + "<b:antennaHeightMesure>");
      sb.append(String.format(Locale.ROOT, "%.3f", this.antennaHeightMeasure));
      sb.append("</b:antennaHeightMesure>\r\n");
      sb.append(padIndent2 + "<b:group>");
      sb.append(this.group);
      sb.append("</b:group>\r\n");
      sb.append(padIndent2 + "<b:index>");
      sb.append(this.index);
      sb.append("</b:index>\r\n");
      // Only values longer than one character are written, so an empty or one-letter value is
      // skipped.
      if (this.carrierWaveSats.length() > 1) {
         sb.append(padIndent2 + "<b:carrierWaveSats>");
         sb.append(this.carrierWaveSats);
         sb.append("</b:carrierWaveSats>\r\n");
      }

      if (this.signals.length() > 1) {
         sb.append(padIndent2 + "<b:signals>");
         sb.append(this.signals);
         sb.append("</b:signals>\r\n");
      }

      // Free-text receiver and antenna identifiers are XML-escaped and written only when
      // non-empty.
      if (this.receiverName.length() > 0) {
         sb.append(padIndent2 + "<b:receiverName>");
         sb.append(XmlUtils.escape(this.receiverName));
         sb.append("</b:receiverName>\r\n");
      }

      if (this.receiverSerial.length() > 0) {
         sb.append(padIndent2 + "<b:receiverSerial>");
         sb.append(XmlUtils.escape(this.receiverSerial));
         sb.append("</b:receiverSerial>\r\n");
      }

      if (this.antennaSerial.length() > 0) {
         sb.append(padIndent2 + "<b:antennaSerial>");
         sb.append(XmlUtils.escape(this.antennaSerial));
         sb.append("</b:antennaSerial>\r\n");
      }

      if (this.antennaType.length() > 0) {
         sb.append(padIndent2 + "<b:antennaType>");
         sb.append(this.antennaType);
         sb.append("</b:antennaType>\r\n");
      }

      if (this.baseStation != null) {
         this.baseStation.applyConverter(this.converter);
         // The point's ECEF position is built from latitude, longitude and the corrected height,
         // so the antenna height note is removed before the baseline is taken.
         double[] pos = new double[]{this.latitude, this.longitude, this.getCorrectedHeight()};
         double[] xyz = new double[3];
         Converter.geodeticToEcef(pos, xyz);
         double[] txyz = this.baseStation.ecefWithAntenna;
         // txyz is the station's own ecefWithAntenna array, so this overwrites it in place from
         // geodeticWithAntenna. The vector components are then point minus base, in metres.
         Converter.geodeticToEcef(this.baseStation.geodeticWithAntenna, txyz);
         sb.append(padIndent2 + "<b:vectorX>");
         sb.append(String.format(Locale.ROOT, "%.4f", xyz[0] - txyz[0]));
         sb.append("</b:vectorX>\r\n");
         sb.append(padIndent2 + "<b:vectorY>");
         sb.append(String.format(Locale.ROOT, "%.4f", xyz[1] - txyz[1]));
         sb.append("</b:vectorY>\r\n");
         sb.append(padIndent2 + "<b:vectorZ>");
         sb.append(String.format(Locale.ROOT, "%.4f", xyz[2] - txyz[2]));
         sb.append("</b:vectorZ>\r\n");
         BaseStation station = this.baseStation;
         sb.append(padIndent2 + "<b:baseStation>\n");
         String padIndent3 = padIndent2 + "\t";
         sb.append(padIndent3 + "<b:host>");
         sb.append(station.host);
         sb.append("</b:host>\r\n");
         sb.append(padIndent3 + "<b:mountPoint>");
         sb.append(station.mountPoint);
         sb.append("</b:mountPoint>\r\n");
         sb.append(padIndent3 + "<b:definedCoordinateType>");
         sb.append(station.definedCoordinateType);
         sb.append("</b:definedCoordinateType>\r\n");
         sb.append(padIndent3 + "<b:ecefX>");
         sb.append(String.format(Locale.ROOT, "%.6f", station.ecef[0]));
         sb.append("</b:ecefX>\r\n");
         sb.append(padIndent3 + "<b:ecefY>");
         sb.append(String.format(Locale.ROOT, "%.6f", station.ecef[1]));
         sb.append("</b:ecefY>\r\n");
         sb.append(padIndent3 + "<b:ecefZ>");
         sb.append(String.format(Locale.ROOT, "%.6f", station.ecef[2]));
         sb.append("</b:ecefZ>\r\n");
         sb.append(padIndent3 + "<b:antennaHeight>");
         sb.append(String.format(Locale.ROOT, "%.4f", station.antennaHeight));
         sb.append("</b:antennaHeight>\r\n");
         // Grid details are written only when parsing found a <b:x> for the station.
         // ecefWithAntenna is recomputed from the geodetic position rather than taken from the
         // parsed values.
         if (station.hasGridCoordinates) {
            double[] geodetic = station.geodeticWithAntenna;
            double[] ecefWithAntenna = station.ecefWithAntenna;
            Converter.geodeticToEcef(geodetic, ecefWithAntenna);
            sb.append(padIndent3 + "<b:ecefXwA>");
            sb.append(String.format(Locale.ROOT, "%.4f", ecefWithAntenna[0]));
            sb.append("</b:ecefXwA>\r\n");
            sb.append(padIndent3 + "<b:ecefYwA>");
            sb.append(String.format(Locale.ROOT, "%.4f", ecefWithAntenna[1]));
            sb.append("</b:ecefYwA>\r\n");
            sb.append(padIndent3 + "<b:ecefZwA>");
            sb.append(String.format(Locale.ROOT, "%.4f", ecefWithAntenna[2]));
            sb.append("</b:ecefZwA>\r\n");
            sb.append(padIndent3 + "<b:lat>");
            sb.append(CoordinateConverter.formatDms(geodetic[0]));
            sb.append("</b:lat>\r\n");
            sb.append(padIndent3 + "<b:lon>");
            sb.append(CoordinateConverter.formatDms(geodetic[1]));
            sb.append("</b:lon>\r\n");
            sb.append(padIndent3 + "<b:ellipsoidHeightwA>");
            sb.append(String.format(Locale.ROOT, "%.4f", geodetic[2]));
            sb.append("</b:ellipsoidHeightwA>\r\n");
            sb.append(padIndent3 + "<b:geoidSystem>");
            sb.append(station.geoidSystem);
            sb.append("</b:geoidSystem>\r\n");
            sb.append(padIndent3 + "<b:geoid>");
            sb.append(String.format(Locale.ROOT, "%.4f", station.geoid));
            sb.append("</b:geoid>\r\n");
            sb.append(padIndent3 + "<b:elewA>");
            // Station height above the geoid is the ellipsoidal height with antenna minus the
            // station's geoid value.
            sb.append(String.format(Locale.ROOT, "%.4f", geodetic[2] - station.geoid));
            sb.append("</b:elewA>\r\n");
            sb.append(padIndent3 + "<b:x>");
            sb.append(String.format(Locale.ROOT, "%.4f", station.gridX));
            sb.append("</b:x>\r\n");
            sb.append(padIndent3 + "<b:y>");
            sb.append(String.format(Locale.ROOT, "%.4f", station.gridY));
            sb.append("</b:y>\r\n");
            sb.append(padIndent3 + "<b:jgd_sys>");
            sb.append(station.jgdSystem);
            sb.append("</b:jgd_sys>\r\n");
         }

         // Closing tag is indented one tab less than the station's children, matching the opening
         // tag.
         sb.append(padIndent3.substring(0, padIndent3.length() - 1) + "</b:baseStation>\n");
      }

      // Each trim removes one trailing tab to return to the enclosing level before writing its
      // closing tag.
      padIndent2 = padIndent2.substring(0, padIndent2.length() - 1);
      sb.append(padIndent2 + "</b:measurement>\r\n");
      padIndent = padIndent2.substring(0, padIndent2.length() - 1);
      sb.append(padIndent + "</extensions>\r\n");
      padIndent2 = padIndent.substring(0, padIndent.length() - 1);
      sb.append("</wpt>\n");
      return sb.toString();
   }
}
