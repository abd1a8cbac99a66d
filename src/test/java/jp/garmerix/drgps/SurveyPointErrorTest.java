package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.survey.SurveySettings;

// Adding a point, its error path: with the fix check on, a fix that is not RTK fixed saves no point; the dialog
// says so (code 122/1).
@RunWith(RobolectricTestRunner.class)
public class SurveyPointErrorTest {
    @Test
    public void fixCheckRefusesAPointWithoutAnRtkFix() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("NAVI_WAYPOINT_FIX_CHECK", true).commit();
        // In NMEA GGA terms, quality 1 is a plain GPS fix, not 4 (RTK fixed), so the check must
        // refuse the point.
        MainActivity activity = SurveyPointTest.connectedMainScreen(1);
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.waypointName)).setText("P1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitFor returns quietly on timeout. The dialog object is still held, so its message text
        // can be read even after the activity has dropped it.
        SurveyPointTest.waitFor(() -> activity.wayPointDialog == null, 15000);
        assertEquals("RTK is not Fixed, Point P1 was not saved.", ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
        SurveySettings session = new SurveySettings(null);
        session.load(activity);
        // No file for the session shows that nothing at all was written, not even an empty file.
        assertFalse(new File(SurveySettings.buildGpxFileName(activity, session.session)).exists());
    }
}
