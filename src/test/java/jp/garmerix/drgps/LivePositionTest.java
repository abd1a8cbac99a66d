package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// After Start the position panel and the notification follow the receiver, in degrees and,
// once the settings say so, in plane rectangular coordinates, and in UTM with the zone in the labels.
@RunWith(RobolectricTestRunner.class)
public class LivePositionTest {
    @Test
    public void startShowsTheReceiversPositionAsTheSettingsSay() throws Exception {
        // the receiver at the origin of plane zone IX (36 N, 139 50 E)
        MainActivity activity = LiveScreen.start(36.0, 139 + 50 / 60.0, false);
        TextView latitude = activity.statusViews.latitudeView;
        TextView longitude = activity.statusViews.longitudeView;
        assertTrue(ReceiverSession.await(() -> latitude.getText().toString().startsWith("36.0")));
        assertEquals(139.8333333, Double.parseDouble(longitude.getText().toString()), 1e-5);
        assertTrue(activity.statusViews.titleView.getText().toString().endsWith("(RTK Fix)"));
        assertEquals(Color.GREEN, latitude.getCurrentTextColor());
        Context service = DrGPSLocationService.appState.context;
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("RTK Fix 36.0"));

        activity.onBtnSettingClick(null);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("coordinate_type", "3").putString("plane_zone", "9").commit();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(ReceiverSession.await(() -> near(latitude) && near(longitude)));

        activity.onBtnSettingClick(null);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("coordinate_type", "2").commit();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        TextView label = activity.statusViews.latitudeLabel;
        assertTrue(ReceiverSession.await(() -> label.getText().toString().equals("JGD2011 UTM54S X")));
    }

    // UTM chosen before the start: the labels name the zone of the first position shown
    @Test
    public void utmLabelsNameTheZoneOfTheFirstPosition() throws Exception {
        DrGPSLocationService.appState = null;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("coordinate_type", "2").commit();
        MainActivity activity = LiveScreen.start(-34.603722, -58.381592, false);
        TextView label = activity.statusViews.longitudeLabel;
        assertTrue(ReceiverSession.await(() -> label.getText().toString().equals("JGD2011 UTM21H Y")));
    }

    // within the receiver's 1 m circle of the zone's origin
    private static boolean near(TextView coordinate) {
        return Math.abs(Double.parseDouble(coordinate.getText().toString())) < 1.5;
    }
}
