package app.audio;

import android.content.Context;
import android.location.Location;

import app.gnss.DisplayState;
import app.gnss.BaseStation;
import app.gnss.GnssDecoder;
import app.gnss.MessageHeader;
import app.gnss.NmeaParser;
import app.survey.GeoConfig;
import app.survey.SurveySettings;
import gpx.GpxWaypoint;
import gpx.WayPointList;
import app.coord.CoordinateConverter;
import app.util.Converter;
import app.gnss.ChannelStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class SurveySession {
    //----------------------------------------------------------------------------------------------
    // static functions for survey log file analysis
    //----------------------------------------------------------------------------------------------
    
    // parse GNSS survey log file, create GPX waypoint and add to waypoint list -------------
    // args    : Context context           I  application context
    //           File file                 I  GNSS survey log file (yyyy-mm-dd_*)
    //           long startTime            I  start time of day (ms)
    //           long endTime              I  end time of day (ms)
    // return  : result of the last added epoch (-1: not finished),
    //           SurveySession.AVE_DATAERROR if the file name has no date
    public static int parseLogFile(Context context, File file, long startTime, long endTime) throws IOException {
        // create epoch object to store temporary result
        DisplayState pos = new DisplayState();
        pos.fixed = true;
        
        // create base station info 
        BaseStation base = new BaseStation();
        double[] tmpECEF = new double[3];
        
        SurveySettings settings = new SurveySettings(null);
        settings.load(context);
        
        String record;
        SurveySession average = null;
        
        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        boolean started = false, finished = false;
        
        // time (ms) of the day the log was recorded
        long gpsTime = 0L;
        
        // return value
        int result = -1;
        
        // get date from the log file name
        Calendar cal = Calendar.getInstance();
        // UTC, and clear() zeroes every field that set() does not touch, so gpsTime is exactly
        // midnight UTC of the log date in milliseconds.
        cal.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        cal.clear();
        // The date comes from the file name part before the first '_', split on '-' as year, month
        // and day, so a name like "yyyy-mm-dd_rest" is expected. Fewer than three parts ends
        // parsing with AVE_DATAERROR.
        String datePart = Converter.split('_', file.getName())[0];
        String[] parts = Converter.split('-', datePart);
        if (parts.length < 3) {
            bufferedReader.close();
            return SurveySession.AVE_DATAERROR;
        }
        // Calendar months are zero-based, hence the "- 1" on the month part.
        cal.set(Converter.parseInt(parts[0]),
                Converter.parseInt(parts[1]) - 1,
                Converter.parseInt(parts[2]),
                0, 0, 0);
        gpsTime = cal.getTimeInMillis();
        
        // read until the session is finished or an empty line / end of file is reached
        for (record = bufferedReader.readLine(); !finished && record != null && !record.equals("");
             record = bufferedReader.readLine()) {
            String[] fields = Converter.split(',', record);
            // A BIZ_F line starts a new session. Field 5 is passed as the sample interval, which
            // the constructor treats as milliseconds. Field 6 becomes elevationMask and is saved as the
            // satellite mask. The '*' checksum is cut from field 7.
            if (record.indexOf("$GNTXT") >= 0 && record.indexOf("BIZ_F") > 0) {
                int intervalMs = Converter.parseInt(fields[5]);
                int maskAngle  = Converter.parseInt(fields[6]);
                String baseId  = Converter.split('*', fields[7])[0];
                average = new SurveySession(context, intervalMs, maskAngle, false, 0f, baseId);
                continue;
            }
            // BIZ_S values are taken only after the first in-window GGA. They update pos, so they
            // apply to the epochs added after this line.
            if (average != null && started && record.indexOf("$GNTXT") >= 0 && record.indexOf("BIZ_S") > 0) {
                average.carrierWaveSats = fields[5];
                average.signals = fields[6];
                pos.satellites = Converter.parseInt(fields[7]);
                pos.stdDevTotal = Converter.parseFloat(fields[8]);
                pos.stdDevResidual = (float) Math.sqrt(pos.stdDevTotal * pos.stdDevTotal - pos.stdDevBase * pos.stdDevBase);
                String qualityText = fields[9];
                byte quality = 0;
                if (qualityText != "") 
                {
                    try {
                        // An unparsable quality field leaves quality at 0.
                        quality = Byte.parseByte(qualityText, 10); 
                    }
                    catch (Exception e) {}  // bad format, ignore 
                }
                pos.fixQuality = quality;
                pos.pdop = Converter.parseFloat(fields[10]);
                // The last field still holds the NMEA "*checksum" suffix, which is split off
                // before parsing.
                pos.vdop = Converter.parseFloat(Converter.split('*', fields[11])[0]);
                continue;
            }
            else if (average != null && record.indexOf("GGA") > 0) {
                long timeOfDay = NmeaParser.parseTime(fields[1]);
                // Half-open window: an epoch at startTime is used and one at endTime is not. GGA
                // lines outside it are skipped without counting.
                if (timeOfDay >= startTime && timeOfDay < endTime) {
                    pos.flags = NmeaParser.parseHex(fields[6], false);
                    pos.timeOfDay = timeOfDay;
                    // Absolute epoch time is the midnight value from the file name plus the GGA
                    // time of day.
                    pos.time = timeOfDay + gpsTime;
                    pos.setSource(record);
                    result = average.addEpoch(pos);
                    started = true;
                    // Any result other than -1 (AVE_OK, AVE_POORFIX or AVE_ERROR) ends the read
                    // loop after this line.
                    if (result != -1) finished = true;
                }
                continue; 
            }
            else if (average != null && started && fields[0].indexOf("REFPOS") > 0) {
                tmpECEF[0] = Converter.parseDouble(fields[2]); // X coord
                tmpECEF[1] = Converter.parseDouble(fields[3]); // Y coord
                tmpECEF[2] = Converter.parseDouble(Converter.split('*', fields[4])[0]); // Z coord
        
                base.ecef[0] = tmpECEF[0];
                base.ecef[1] = tmpECEF[1];
                base.ecef[2] = tmpECEF[2];
        
                base.setHeight(0.0d);
                base.valid = true;
                
                base.coordsCopy[0] = base.ecef[0];
                base.coordsCopy[1] = base.ecef[1];
                base.coordsCopy[2] = base.ecef[2];
        
                average.onReference(base);
                continue;
            }
        }
        
        bufferedReader.close();
        return result;
    }

    //----------------------------------------------------------------------------------------------
    // non static fields and functions for session of GNSS survey
    //----------------------------------------------------------------------------------------------
    // constants
    static final int AVE_OK          = 0;  // ok
    /**
     * addEpoch also returns -1 while the session is not finished.
     */
    static final int AVE_POORFIX     = 1;  // poor fix (< minimum quality)
    static final int AVE_ERROR       = 2;  // error
    static final int AVE_DATAERROR   = 3;  // data format error
    
    public final SimpleDateFormat sdf;
    public final SurveySettings settings; 
    public BaseStation reference; //reference base station
    public final Context context;

    public String timeText;         //start time text
    public int sampleSlots;         //average sample slots
    public final float epochInterval;     //sample interval (s)
    public int maxSamples;          //max limit of samples
    public boolean timed;           //timer controlled sequence
    public long firstEpochMillis;    //time of the first sample (ms)
    public final String receiverId;       //receiver ID

    public double sumLat, sumLon, sumAltitude, sumEllipsoidHeight;
    public final GeodeticPosition[] samples; 
    public int sampleCount;   
    public final GeodeticPosition stdDev = new GeodeticPosition();
     
    public boolean finished;      
    public boolean dirty;         
    public boolean saved;         
    public boolean valid;           //false if the base position check failed
    public boolean unreadable;      //true if the session's GPX file could not be read
    public boolean done;            
    public GnssDecoder decoder;
    public ChannelStore summary;  
                 
    public final DisplayState epoch;    //result status (final average)
    public final WayPointList session;  //waypoints of the current session
    public final Date date;
    public final int elevationMask;
    public String carrierWaveSats, signals;
    public final float antennaHeight;

    // constructor ---------------------------------------------------------------------------------
    public SurveySession(Context context, int intervalMs, int elevationMask, boolean unlimited, float antennaHeight, String receiverId) {
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        timeText = "";
        settings = new SurveySettings(null);
        reference = null;
        finished  = true;   
        dirty = false;      
        saved = false;      
        valid = true;       
        done  = false;      
        summary = null;
        timed = false;
        firstEpochMillis = 0L;
        date = new Date();
        epoch = new DisplayState();
        session = new WayPointList();
        decoder = null;
        this.carrierWaveSats = "";
        this.signals = "";
        this.elevationMask = elevationMask;
        this.antennaHeight = antennaHeight;
        this.receiverId = receiverId;
        settings.load(context);

        sumLat = 0.0;
        sumLon = 0.0;
        sumAltitude = 0.0;
        sumEllipsoidHeight = 0.0;
        sampleCount = 0;
        maxSamples = 0;
        timeText = "";

        finished = false;
        dirty = false;
        saved = false;
        done = false;

        carrierWaveSats = "";
        signals = "";
        this.context = context;

        timed = settings.interval == 1;
        sampleSlots = timed ? settings.averageSeconds :
                        (int) (1000.0f / intervalMs * settings.averageSeconds);
        epochInterval = intervalMs / 1000f;
        // Sample slots fill the averaging window, and maxSamples allows 15 more seconds of epochs
        // after it. With a 200 ms interval and averageSeconds 10 this gives 50 slots and 125 max
        // samples. In timed mode one sample is taken per second, giving 10 and 25.
        maxSamples = (int) (1000.0 / intervalMs * (settings.averageSeconds + 15));
        if(timed) maxSamples = 15+settings.averageSeconds;
        if(unlimited){
            maxSamples = 0;
        }
        // Guarantees at least one slot, so the samples array is never empty and the averages never
        // divide by zero.
        if (sampleSlots == 0) sampleSlots = 1;

        samples = new GeodeticPosition[sampleSlots];
        for (int i = 0; i < sampleSlots; i++) {
            samples[i] = new GeodeticPosition();
        }

        // An existing GPX file for this session is loaded so new waypoints are appended to it. A
        // file that cannot be read is never rewritten: addEpoch returns AVE_ERROR.
        String fileName = SurveySettings.buildGpxFileName(this.context, settings.session);
        File file = new File(fileName);
        if (file.exists()){
            unreadable = !session.load(file.getPath(), false);
        } else {
            // A fresh list is linked both ways with these settings.
            session.clear();
            session.settings = settings;
            session.settings.waypoints = session;
        }

    }

    // constructor (from receiver configuration) ---------------------------------------------------
    public SurveySession(Context context, DeviceState config, String receiverId) {
        // The receiver's elevation mask goes into elevationMask, which saveResult writes as satMinEle.
        this(context, config.sampleIntervalMs, config.elevationMask, config.options.unlimited, config.antennaHeight, receiverId);
        // A ready summary here makes saveResult store no base station for the waypoint.
        summary = new ChannelStore();
        summary.ready = true;
    }

    // update standard deviation for the session ---------------------------------------------------
    public final void updateStdDev(DisplayState result) {
        for (int i = 0; i < sampleSlots; i++) {
            double dLon = result.longitude - samples[i].longitude;
            stdDev.longitude += dLon * dLon;

            double dLat = result.latitude - samples[i].latitude;
            stdDev.latitude += dLat * dLat;

            double dHgt = result.ellipsoidHeight - samples[i].height;
            stdDev.height += dHgt * dHgt;
        }
        stdDev.longitude = Math.sqrt(stdDev.longitude / sampleSlots);
        stdDev.latitude  = Math.sqrt(stdDev.latitude / sampleSlots);
        stdDev.height    = Math.sqrt(stdDev.height / sampleSlots);
        stdDev.height = (double)((long) (stdDev.height * 10000.0)) / 10000.0;

        // horizontal deviation as a distance in meters
        float[] distance = new float[1];
        Location.distanceBetween(result.latitude, result.longitude,
                stdDev.latitude + result.latitude, stdDev.longitude + result.longitude, distance);
        stdDev.longitude = (double)((long) (distance[0] * 10000.0f)) / 10000.0;
    }

    // add epoch result ----------------------------------------------------------------------------
    // return: AVE_OK when the result is saved, AVE_POORFIX, AVE_ERROR or -1 (not yet)
    public final int addEpoch(DisplayState epochResult) {
        GeodeticPosition[] slots = samples;

        if (!done) {
            try {
                // set date and time
                if (sampleCount == 0) {
                    date.setTime(epochResult.time);
                    timeText = sdf.format(date);
                    firstEpochMillis = epochResult.time;
                } else if (timed) {
                    // In timed mode the n-th sample is accepted only after n seconds since the
                    // first. For example, with sampleCount 2 it needs at least 2000 ms; earlier
                    // epochs return -1 without being counted.
                    if (epochResult.time - firstEpochMillis < sampleCount * 1000) {
                        return -1;
                    }    
                }

                // enter new record
                if (sampleCount < slots.length) {
                    // With fixCheck on, bit 0x80 of the GGA flags must be set. Otherwise the epoch
                    // is rejected before it is counted.
                    if (settings.fixCheck && (epochResult.flags & 0x80) <= 0) 
                        return AVE_POORFIX;  // skip poor quality data result

                    // sum for average
                    sumLon += slots[sampleCount].longitude = epochResult.longitude;
                    sumLat += slots[sampleCount].latitude  = epochResult.latitude;
                    sumEllipsoidHeight += slots[sampleCount].height  = epochResult.ellipsoidHeight;
                    sumAltitude += epochResult.altitude;

                    sampleCount++;

                    // average sampleSlots samples
                    if (sampleCount == sampleSlots) {
                        // copy result to the averaged epoch
                        epoch.copyFrom(epochResult);

                        // truncate to nine (position) and three (height) decimal places
                        epoch.longitude = (double)((long)((sumLon / sampleCount) * 1000000000.0)) / 1000000000.0;
                        epoch.latitude  = (double)((long)((sumLat / sampleCount) * 1000000000.0)) / 1000000000.0;
                        epoch.altitude  = (double)((long)((sumAltitude / sampleCount) * 1000.0)) / 1000.0;
                        epoch.ellipsoidHeight  = (double)((long)((sumEllipsoidHeight / sampleCount) * 1000.0)) / 1000.0;
                        updateStdDev(epoch);
                        date.setTime(epochResult.time);

                        // stop at not fixed solution
                        if (!epochResult.isFixed()) {
                            finished = true;  
                        }

                        dirty = true; // log is not save yet

                        saveResult();
                    }
                }   
                else {
                    // Past the slots, epochs are only counted, toward the maxSamples limit.
                    // A maxSamples of 0 (unlimited) sets no limit.
                    sampleCount++;

                    if (maxSamples > 0 && sampleCount >= maxSamples) {  
                        finished = true;
                        saveResult();
                    }
                }

                if (!valid || unreadable) 
                    return AVE_ERROR; // error

            } catch (Exception e) { 
                return AVE_ERROR; // error
            } 
        }
        // AVE_OK is returned only after the GPX write succeeded, and from then on no epoch is
        // added.
        done = saved;
        return done ? AVE_OK : -1; // finished : not yet
    }

    // decode raw receiver data --------------------------------------------------------------------
    public final void feedBuffer(ByteBuffer rawData, MessageHeader header, boolean isClear, boolean isFile) {
        // The decoder is created on first use, and its store replaces any earlier summary.
        if (decoder == null) {
	        decoder = new GnssDecoder();
	        summary = decoder.store;
        }

        decoder.decode(rawData, header, isClear, isFile);
        if (summary.isReady()) {
            finished = true;
        }
    }

    // on reference station info change
    public final void onReference(BaseStation reference) {
        // Only the first valid reference before the session finishes is taken. With basePosCheck,
        // a failed check makes addEpoch return AVE_ERROR.
        if (!finished && reference != null && reference.valid) {
            this.reference = reference;
            finished = true;
            if (settings.basePosCheck) 
                valid = session.applyReference(reference);
        }
        // Called even when the reference is ignored; it writes only if a result is dirty and
        // finished.
        saveResult();  
    }

    // parse raw data into the summary -------------------------------------------------------------
    public final void onBuffer(ByteBuffer rawData) {
        // Needs summary to be set, either by the ReceiverConfig constructor or by feedBuffer.
        summary.parseBuffer(rawData);
        summary.getSignals();
        summary.getCarrierWaveSats();

        // stop when summary is ready
        if (summary.isReady()) {
            finished = true;
        }
    }

    // save averaged result ------------------------------------------------------------------------
    public final void saveResult() {
        // Dirty is cleared first, so one averaged result yields one waypoint, however often this
        // is called.
        if (dirty && finished) {
            if (decoder != null) summary = decoder.store;
            dirty = false;

            // create waypoint
            GpxWaypoint wp = new GpxWaypoint();
            CoordinateConverter converter = new CoordinateConverter(10);
            ((GeoConfig) converter.geoConfig).load(context);
            converter.refresh();

            DisplayState averaged = epoch;
            wp.updateFromPoint(averaged, converter);
            wp.name = settings.waypointName;
            wp.pointNumber = Converter.parseInt(settings.waypointNumber);
            wp.comment = "Raw-data lat=" + averaged.latitude + " lon=" + averaged.longitude + " ellipsoidHeight=" + averaged.ellipsoidHeight +
                         " Measurement_time_sec=" + settings.averageSeconds;
            wp.startTime = timeText;  
            wp.endTime = sdf.format(date);
            wp.epochs = (short) this.sampleSlots;
            // In timed mode the saved interval is one second regardless of the receiver interval.
            wp.epochInterval = this.timed ? 1.0f: this.epochInterval;
            wp.stddevDistance = stdDev.longitude;
            wp.stddevHeight = stdDev.height;
            wp.satMinEle = elevationMask;
            wp.tiltAntHeight = this.antennaHeight;
            wp.tiltCorrectionEnabled = (averaged.flagBits&2)!=0;
            wp.receiverName = this.receiverId;
            // Measured and constant antenna heights are each rounded to whole millimetres before
            // adding. For example, 1.2345 and 0.0504 give 1235 + 50, that is 1.285.
            wp.antennaHeightNote = ((int)(settings.antMeasure * 1000 + 0.5) + (int)(settings.antConst * 1000 + 0.5))/1000.0;
            wp.antennaHeightConst = settings.antConst;
            wp.antennaHeightMeasure = settings.antMeasure;
            wp.antennaType = settings.antType;

            // add waypoint
            int error = AVE_OK;
           
            if (summary != null) {
                // A carrier-wave list of one character or less is stored as empty.
                wp.carrierWaveSats = summary.getCarrierWaveSats().length() > 1 ?
                      summary.getCarrierWaveSats() : "";
                wp.signals = summary.getSignals();
            } else {    // values read from the log
                wp.carrierWaveSats = this.carrierWaveSats;
                wp.signals = this.signals;
            }
                
            wp.time.setTime(averaged.time);
            wp.baseStation = this.reference;
            if (summary != null && summary.isReady()) wp.baseStation = null;
            wp.convertCoordinates(converter);

            // The whole waypoint list is rewritten to the session GPX file. Any failure leaves
            // saved false, so addEpoch keeps returning -1.
            try {
                // Its points were not read, so writing the list would leave only this one.
                if (unreadable) throw new IOException("session file not read");
                session.add(wp);
                session.converter = converter;
                session.getSettings().updateHeight(settings.getTotalHeight(), false);
         
                // save waypoints
                String path = SurveySettings.buildGpxFileName(context, settings.session);
                String gpx = session.toXml(context);
                Converter.writeText(path, gpx);
            } catch (Exception e) {
                error = AVE_ERROR;
            }
            saved = error == AVE_OK;
        }
    }
}
