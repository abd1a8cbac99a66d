/*
 * Feeds NMEA GSV sentences and SBF binary blocks into GnssDecoder, then checks the satellite table
 * it builds, the tracked-signal list in its store, and the text sentence formatted from a fix.
 * decode returns null while a message set is still open and returns the decoder itself when
 * results are ready, so the return value marks where a set ends.
 */
package app.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class GnssDecoderTest {
    private static GnssDecoder feed(GnssDecoder decoder, String body) {
        String sentence = NmeaFormat.frame(body.length(), body).trim();
        MessageHeader header = new MessageHeader();
        header.group = 1;
        header.length = (short) sentence.length();
        return decoder.decode(ByteBuffer.wrap((sentence + "\r\n").getBytes()), header, false, false);
    }

    @Test
    public void gsvSentencesBecomeSatellites() {
        GnssDecoder decoder = new GnssDecoder();

        // Part 1 of a two-sentence GSV set returns null, and the closing part returns the decoder.
        assertNull(feed(decoder, "GPGSV,2,1,05,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45"));
        assertSame(decoder, feed(decoder, "GPGSV,2,2,05,25,60,120,"));
        assertSame(decoder, feed(decoder, "GAGSV,1,1,01,05,45,100,40"));

        // Six satellites: five GPS from the two GPS parts (the first part holds four) and one
        // Galileo.
        assertEquals(6, decoder.satelliteCount);
        SatelliteEntry first = decoder.getSatellite(0);
        assertEquals(1, first.svId);
        assertEquals(40, first.elevation);
        assertEquals(83, first.azimuth);
        assertEquals(46, first.snr);
        assertEquals(7, first.state);
        // no SNR: seen but not tracked
        SatelliteEntry fifth = decoder.getSatellite(4);
        assertEquals(25, fifth.svId);
        assertEquals(2, fifth.state);
        // Galileo follows the GPS satellites
        SatelliteEntry galileo = decoder.getSatellite(5);
        assertEquals(2, galileo.constellation);
        assertEquals(5, galileo.svId);
        // Indexes at or past satelliteCount return null.
        assertNull(decoder.getSatellite(6));
    }

    // NavIC (talker GI) takes the last system slot, after GPS
    @Test
    public void navicGsvIsStoredAfterTheOtherSystems() {
        GnssDecoder decoder = new GnssDecoder();

        assertSame(decoder, feed(decoder, "GPGSV,1,1,01,01,40,083,46"));
        assertSame(decoder, feed(decoder, "GIGSV,1,1,01,02,45,100,40"));

        assertEquals(2, decoder.satelliteCount);
        assertEquals(7, decoder.getSatellite(1).constellation);
        assertEquals(2, decoder.getSatellite(1).svId);
    }

    // SBF block: sync, CRC (unchecked), id, length, TOW, WNc, then the block's own bytes
    private static ByteBuffer sbf(int id, byte[] body) {
        // Written little-endian, and the length field counts the 14 header bytes plus the body.
        ByteBuffer b = ByteBuffer.allocate(14 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) '$').put((byte) '@').putShort((short) 0).putShort((short) id).putShort((short) (14 + body.length));
        b.putInt(1000).putShort((short) 2300).put(body);
        return b;
    }

    private static MessageHeader sbfHeader(int id) {
        MessageHeader header = new MessageHeader();
        header.group = 4;
        header.id = (short) id;
        return header;
    }

    @Test
    public void sbfBlocksGiveSignalsAndCarrierLockForTheSurveyRecord() {
        GnssDecoder decoder = new GnssDecoder();
        // MeasEpoch: GPS SVID 5 with L1CA (C/N0 50) and L2C (40), Galileo SVID 74 = E04 with E1 (45)
        byte[] meas = new byte[6 + 20 + 12 + 20];
        // The body header gives two type-1 sub-blocks of 20 bytes each, with type-2 sub-blocks of
        // 12 bytes.
        meas[0] = 2; meas[1] = 20; meas[2] = 12;
        // First type-1 sub-block: signal type 0 for GPS SVID 5, raw CN0 160 read as 160 x 0.25 +
        // 10 = 50, and one type-2 sub-block following it.
        meas[6 + 1] = 0; meas[6 + 2] = 5; meas[6 + 15] = (byte) 160; meas[6 + 19] = 1;
        // The type-2 sub-block: signal type 3 with CN0 120, giving 120 x 0.25 + 10 = 40.
        meas[26] = 3; meas[26 + 2] = (byte) 120;
        // The second type-1 sub-block at offset 38: signal type 17, SVID 74 stored as Galileo 74 -
        // 70 = 4, and CN0 140 giving 45.
        meas[38 + 1] = 17; meas[38 + 2] = 74; meas[38 + 15] = (byte) 140;
        assertNull(decoder.decode(sbf(4027, meas), sbfHeader(4027), false, false));

        assertEquals(2, decoder.satelliteCount);
        assertEquals(5, decoder.getSatellite(0).svId);
        assertEquals(50, decoder.getSatellite(0).snr);
        assertEquals(2, decoder.getSatellite(1).constellation);
        assertEquals(4, decoder.getSatellite(1).svId);
        assertEquals("L1CA L2C E1", decoder.store.trackedSignals());

        // ChannelStatus: SVID 5 at azimuth 120, elevation 45, first signal used in the solution
        byte[] status = new byte[6 + 12 + 8];
        // One 12-byte satellite sub-block at offset 6 says one 8-byte channel info sub-block
        // follows at offset 18.
        status[0] = 1; status[1] = 12; status[2] = 8;
        status[6] = 5; status[6 + 4] = 120; status[6 + 8] = 45; status[6 + 9] = 1;
        status[18 + 4] = 2;
        // This block returns the decoder, where MeasEpoch returned null.
        assertSame(decoder, decoder.decode(sbf(4013, status), sbfHeader(4013), false, true));

        SatelliteEntry gps = decoder.getSatellite(0);
        assertEquals(120, gps.azimuth);
        assertEquals(7, gps.state);
        assertTrue(gps.fixed);
        // the Galileo signal had no channel state and is dropped
        assertEquals("L1CA L2C", decoder.store.trackedSignals());

        DisplayState fix = new DisplayState();
        fix.satellites = 12;
        fix.stdDevTotal = 0.5f;
        fix.fixQuality = 4;
        fix.pdop = 1.2f;
        fix.vdop = 1.8f;
        // The sentence is split on commas and the checksum star, so field 4 is the label, 5 the
        // satellite list, 6 the signals, and 10 and 11 the DOPs with four decimals.
        String[] f = decoder.formatTextSentence(fix).split("[,*]");
        assertEquals("BIZ_S", f[4]);
        assertEquals("G05", f[5]);
        assertEquals("L1CA L2C", f[6]);
        assertEquals("12", f[7]);
        assertEquals("4", f[9]);
        assertEquals("1.2000", f[10]);
        assertEquals("1.8000", f[11]);
    }
}
