/*
 * Feeds NMEA GSV sentences through a GnssDecoder, hands that decoder to the panel's list and sky
 * tasks, and then reads the adapter's per-constellation rows and their colored count spans. The
 * panel, its four tasks and the adapter are assembled by hand in panel(). Clearing is checked only
 * after the main looper has run.
 */
package app.geo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.gnss.GnssDecoder;
import app.gnss.MessageHeader;
import app.gnss.NmeaFormat;
import app.gnss.SatelliteSummary;
import app.ui2.SatelliteAdapter;

import jp.garmerix.drgps.view.NonScrollListView;
import jp.garmerix.drgps.view.SkyView;

// The receiver's satellite list reaches the main screen's list and sky view.
@RunWith(RobolectricTestRunner.class)
public class SatellitePanelTest {
    /**
     * Frames the body as a full NMEA sentence, then passes it with CRLF appended and a group 1
     * header whose length leaves the CRLF out.
     */
    private static void feed(GnssDecoder decoder, String body) {
        String sentence = NmeaFormat.frame(body.length(), body).trim();
        MessageHeader header = new MessageHeader();
        header.group = 1;
        header.length = (short) sentence.length();
        decoder.decode(ByteBuffer.wrap((sentence + "\r\n").getBytes()), header, false, false);
    }

    // built as MainActivity.onCreate builds it
    private static SatellitePanel panel(Context context) {
        SatellitePanel panel = new SatellitePanel();
        panel.listTask = new SatellitePanelTask(panel, 0);
        panel.skyTask = new SatellitePanelTask(panel, 1);
        panel.listClearTask = new SatellitePanelTask(panel, 2);
        panel.skyClearTask = new SatellitePanelTask(panel, 3);
        // The 15 degree mask decides which satellites count as visible in the row totals.
        panel.elevationMask = 15.0F;
        panel.listView = new NonScrollListView(context, null);
        panel.skyView = new SkyView(context, null);
        SatelliteAdapter adapter = new SatelliteAdapter();
        adapter.decoder = new GnssDecoder();
        adapter.summary = new SatelliteSummary();
        adapter.spans = new ForegroundColorSpan[5][5];
        adapter.builder = new SpannableStringBuilder();
        adapter.usedCounts = new int[4];
        adapter.visibleCounts = new int[4];
        adapter.trackedCounts = new int[4];
        adapter.inflater = LayoutInflater.from(context);
        // Rows 0 to 3 get opaque green (0xFF00FF00), red (0xFFFF0000) and yellow (0xFFFFFF00)
        // spans in columns 1 to 3, which are read back from the GPS row text.
        for (int i = 0; i < 4; i++) {
            adapter.spans[i][1] = new ForegroundColorSpan(-16711936);
            adapter.spans[i][2] = new ForegroundColorSpan(-65536);
            adapter.spans[i][3] = new ForegroundColorSpan(-256);
            adapter.spans[i][4] = new ForegroundColorSpan(8388608);
        }
        panel.adapter = adapter;
        panel.listView.setAdapter(adapter);
        return panel;
    }

    @Test
    public void decodedSatellitesFillTheListByConstellation() {
        Context context = RuntimeEnvironment.getApplication();
        SatellitePanel panel = panel(context);
        GnssDecoder decoder = new GnssDecoder();
        feed(decoder, "GPGSV,2,1,05,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45");
        feed(decoder, "GPGSV,2,2,05,25,60,120,");
        feed(decoder, "GAGSV,1,1,01,05,45,100,40");

        panel.listTask.onChanged(decoder);
        panel.skyTask.onChanged(decoder);

        // Four rows, one per slot in the count arrays, so constellations with no satellites still
        // get a row.
        assertEquals(4, panel.adapter.getCount());
        // GPS: 4 with signal (25 has none), 4 of 5 above the 15 degree mask (12 is at 7 degrees)
        TextView gps = (TextView) panel.adapter.getView(0, null, panel.listView);
        assertEquals("GPS 0/4/4", gps.getText().toString());
        // used green, tracked yellow, visible red
        Spanned spanned = (Spanned) gps.getText();
        // In "GPS 0/4/4", character 4 is the used count, 6 the tracked count and 8 the visible
        // count, so each single-digit count carries its own color span.
        assertEquals(-16711936, spanned.getSpans(4, 5, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(-256, spanned.getSpans(6, 7, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(-65536, spanned.getSpans(8, 9, ForegroundColorSpan.class)[0].getForegroundColor());
        // Galileo is row 2: its one satellite, at 45 degrees and with signal, counts as both
        // tracked and visible.
        assertEquals("GAL 0/1/1", ((TextView) panel.adapter.getView(2, null, panel.listView)).getText().toString());
        // Five tracked in all: the four GPS satellites with SNR plus the Galileo one.
        assertEquals(5, panel.adapter.summary.tracked);

        panel.clear();
        // The emptied list is checked only after the main looper has run its queued work.
        ShadowLooper.idleMainLooper();
        assertEquals(0, panel.adapter.getCount());
    }
}
