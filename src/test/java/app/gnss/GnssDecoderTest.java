package app.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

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

        assertNull(feed(decoder, "GPGSV,2,1,05,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45"));
        assertSame(decoder, feed(decoder, "GPGSV,2,2,05,25,60,120,"));
        assertSame(decoder, feed(decoder, "GAGSV,1,1,01,05,45,100,40"));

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
        assertNull(decoder.getSatellite(6));
    }
}
