/*
 * Drives the receiver diagnostic screen by calling the callbacks it registers on the service's
 * streams directly, with status codes, fixes, NTRIP states, attitude and rate messages. setUp
 * pairs a simulated receiver, points the result client at a local ResultServer and starts a run,
 * so every test begins mid-inspection. A run ends on status code 3 with autoContinue off. A
 * finished run then posts its record to the server, and the record, screen text and dialog are
 * read back.
 */
package app.inspect.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import app.audio.NtripState;
import app.gnss.AttitudeMessage;
import app.gnss.DisplayState;
import app.status.RateStatus;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.R;
import jp.garmerix.drgps.inspect.RecieverDiagnosticActivity;

import message.ServiceEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import receiver.SimulatedReceiver;
import resultserver.ResultServer;

// The receiver diagnostic's checks, rate graph and result record, through the callbacks
// the diagnostic screen registers on the service's streams.
@RunWith(RobolectricTestRunner.class)
public class ReceiverCallbackTest {
    private ResultServer server;
    private RecieverDiagnosticActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new ResultServer();
        SimulatedReceiver.pair(35.0, 139.0, 50.0, 4, Clock.systemUTC());
        // Committed before the service and activity start, so both read the simulated receiver's
        // address and the server URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BluetoothPairedAddress", SimulatedReceiver.ADDRESS)
                .putString(ResultClient.PREF_URL, server.url())
                .commit();
        Robolectric.setupService(DrGPSLocationService.class);
        activity = Robolectric.buildActivity(RecieverDiagnosticActivity.class).setup().get();
        // Start plus status code 1000 is the pair that begins a run, and later tests repeat it to
        // begin a second one.
        activity.startButton.performClick();
        status(1000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Status codes reach the screen through callback slot 1, in the event bundle's code extra.
     */
    private void status(int code) {
        ServiceEvent msg = new ServiceEvent();
        msg.bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", code);
        activity.callbacks[1].onChanged(msg);
    }

    /**
     * Each call builds a fresh state with the same values, so only the number of callbacks changes
     * what the screen shows.
     */
    private NtripState ntrip() {
        NtripState ntrip = new NtripState();
        ntrip.connectionType = 16;
        ntrip.modeBits = 1;
        ntrip.host = "203.0.113.10";
        ntrip.port = 2101;
        ntrip.state = 5;
        ntrip.messageCount = 1;
        return ntrip;
    }

    @Test
    public void checksTurnOkAndTheRunFinishesAt120CorrectionMessages() {
        assertEquals("Inspecting ...", activity.messageText.getText().toString());

        DisplayState fix = new DisplayState();
        activity.callbacks[2].onChanged(fix);
        assertEquals(Color.RED, activity.fixText.getCurrentTextColor());
        // Flag 0x80 is what turns the fix check from red to green.
        fix.fixFlags = 0x80;
        activity.callbacks[2].onChanged(fix);
        assertEquals(Color.GREEN, activity.fixText.getCurrentTextColor());

        NtripState ntrip = ntrip();
        for (int i = 0; i < 99; i++) {
            activity.callbacks[6].onChanged(ntrip);
        }
        // The count follows the number of callbacks (99), not messageCount, which stays 1.
        assertEquals("Msg count=99", activity.ntripText.getText().toString());
        assertEquals(Color.RED, activity.ntripText.getCurrentTextColor());
        // The 100th message turns the NTRIP check green, and 20 more bring it to 120, which
        // finishes the run.
        activity.callbacks[6].onChanged(ntrip);
        assertEquals(Color.GREEN, activity.ntripText.getCurrentTextColor());
        assertTrue(activity.inspection.ntripOk);
        for (int i = 0; i < 20; i++) {
            activity.callbacks[6].onChanged(ntrip);
        }
        assertTrue(activity.inspection.finished);
    }

    // Pitch and roll tilted through 55 degrees each while the heading stays at 60: the heading
    // has not turned until it moves more than 40 degrees away from 60.
    @Test
    public void rotationCheckNeedsTheHeadingTurned() {
        AttitudeMessage att = new AttitudeMessage();
        // Attitude angles are in units of 1e-5 degree: yaw 6000000 is 60, and pitch and roll go
        // from -10 to 45, a 55 degree tilt each.
        att.yaw = 6000000;
        att.pitch = att.roll = -1000000;
        activity.callbacks[5].onChanged(att);
        att.pitch = att.roll = 4500000;
        activity.callbacks[5].onChanged(att);
        assertFalse(activity.inspection.rotationOk);

        // Yaw 110 is 50 degrees from 60, past the 40 degree limit.
        att.yaw = 11000000;
        activity.callbacks[5].onChanged(att);
        assertTrue(activity.inspection.rotationOk);
    }

    // A heading near south: a turn of 20 degrees across 180 is not one of 340.
    @Test
    public void rotationCheckTakesATurnAcrossSouthAsItIs() {
        AttitudeMessage att = new AttitudeMessage();
        att.yaw = 17000000;
        att.pitch = att.roll = -1000000;
        activity.callbacks[5].onChanged(att);
        // From 170 to 190 degrees the turn is 20, under the 40 degree limit, so rotation stays
        // unchecked.
        att.yaw = 19000000;
        att.pitch = att.roll = 4500000;
        activity.callbacks[5].onChanged(att);
        assertFalse(activity.inspection.rotationOk);
    }

    @Test
    public void rateGoesIntoTheGraph() {
        RateStatus rate = new RateStatus();
        rate.rate = 9;
        rate.msgCount = 42;
        // Each rate callback appends its rate byte to the graph's samples, and msgCount is copied
        // as the Bluetooth message count, 42 here.
        activity.callbacks[8].onChanged(rate);
        rate.rate = 10;
        activity.callbacks[8].onChanged(rate);
        assertEquals(Arrays.asList((byte) 9, (byte) 10), activity.msgGraph.sample);
        assertEquals(42, activity.btMsgCount);
    }

    @Test
    public void finishedRunSendsItsRecordAndAsksForTheSdCard() {
        activity.operatorEdit.setText("7");
        activity.noteEdit.setText("unit A");
        activity.check1.setChecked(true);
        activity.check5.setChecked(true);
        // A second start with status 1000 begins a new run, and the one-second idle lets the
        // screen's posted work run before the result flags are forced true.
        activity.startButton.performClick();
        status(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        InspectionResult result = activity.inspection;
        result.fixOk = true;
        result.satCountOk = true;
        result.finished = true;
        activity.autoContinue = false;
        // With autoContinue off, status 3 ends the run without starting another, so the result
        // text and the dialog stay up to be checked.
        status(3);

        // The server holds one nine-field record, with the receiver address first, the note third
        // and the operator 7 seventh.
        assertEquals(Collections.singletonList(SimulatedReceiver.ADDRESS + ",0,unit A,1, , ,7,BT Msgs 0,2051"),
                server.records());
        assertEquals("TEST Complete success", activity.messageText.getText().toString());
        // After a successful record the note moves into the hint, check1 is cleared, and a confirm
        // dialog asks about the SD card with its cover checkbox hidden.
        assertEquals("unit A", activity.noteEdit.getHint().toString());
        assertFalse(activity.check1.isChecked());
        assertNotNull(activity.confirmDialog);
        assertTrue(activity.confirmDialog.isShowing());
        CheckBox cover = activity.confirmDialog.findViewById(R.id.chkSetSdCover);
        assertEquals(View.GONE, cover.getVisibility());
        assertTrue(activity.startButton.isEnabled());
    }

    @Test
    public void runIsNotCompleteWhenUnfinishedOrRefused() {
        activity.autoContinue = false;
        // Ending a run that is not finished gives Not Complete and sends nothing.
        status(3);
        assertEquals("TEST Not Complete", activity.messageText.getText().toString());
        assertTrue(server.records().isEmpty());

        // a note with a comma breaks the record into ten fields: the server refuses it
        activity.noteEdit.setText("a,b");
        activity.startButton.performClick();
        status(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.inspection.finished = true;
        activity.autoContinue = false;
        status(3);
        // When the server refuses the record, the screen shows this toast and still reports Not
        // Complete.
        assertEquals("結果の記録ができませんでした。", ShadowToast.getTextOfLatestToast());
        assertEquals("TEST Not Complete", activity.messageText.getText().toString());
        assertTrue(server.records().isEmpty());
    }
}
