/*
 * Checks under Robolectric how a paired device name maps to a model id. It also checks how the
 * model stored by setDeviceModel drives the capability checks. Those checks take the default
 * preferences, so setDeviceModel must write the model where sp reads it.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void pairedNameSelectsTheLongestModelAndItsChecks() {
        assertEquals(927, DeviceState.getDeviceModelId("RWS.DCM-0042"));
        assertEquals(3224, DeviceState.getDeviceModelId("RZS.DC-7"));
        // A name that matches no known model gives id 0.
        assertEquals(0, DeviceState.getDeviceModelId("Headset"));

        // A bare model name without a serial suffix is enough for setDeviceModel.
        DeviceState.setDeviceModel(context, "RZS.DC");
        assertTrue(DeviceState.isD9(sp));
        assertTrue(DeviceState.hasClas(sp));
        assertTrue(DeviceState.isPowerConfigDisabled(sp));
        assertTrue(DeviceState.isBaseReceiver(sp));
        assertFalse(DeviceState.isUblox(sp));
        assertFalse(DeviceState.isF9Series(sp));
        assertFalse(DeviceState.isGpsReceiver(sp));
    }

    @Test
    public void roverWithoutNetworkUsesThePhone() {
        DeviceState.setDeviceModel(context, "DG-PRO1RW");
        assertTrue(DeviceState.isF9Series(sp));
        assertTrue(DeviceState.isF9h(sp));
        assertTrue(DeviceState.isRoverReceiver(sp));
        // AGNSS stays on for this rover model even though isReceiver is false.
        assertTrue(DeviceState.isAgnssEnabled(sp));
        assertFalse(DeviceState.isReceiver(sp));
        assertFalse(DeviceState.isBaseReceiver(sp));
        assertTrue(DeviceState.isSurveyInDisabled(sp));
        assertFalse(DeviceState.isDrModel(sp));
    }
}
