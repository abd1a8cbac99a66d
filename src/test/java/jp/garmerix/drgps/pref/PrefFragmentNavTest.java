/*
 * Checks that the navigation settings page shows, hides, enables and links its GNSS preferences by
 * device model. The helper open stores the model through DeviceState, then hosts a new
 * PrefFragmentNav in a bare FragmentActivity, and each test reads the built preferences back.
 */
package jp.garmerix.drgps.pref;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.audio.DeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefFragmentNavTest {

    private PrefFragmentNav open(String model) {
        Context context = RuntimeEnvironment.getApplication();
        // The model is stored before the fragment is added.
        DeviceState.setDeviceModel(context, model);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PrefFragmentNav fragment = new PrefFragmentNav();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void d9ShowsL5AndHidesImes() {
        PrefFragmentNav f = open("RZS.D");
        assertTrue(f.findPreference("PREF_GRP_FRQUENCY").isVisible());
        assertFalse(f.findPreference("PREF_GNSS_IMES").isVisible());
        assertFalse(f.findPreference("PREF_QZSS_L1S").isEnabled());
        assertTrue(f.findPreference("PREF_QZSS_CLAS").isEnabled());
    }

    @Test
    public void singleBandReceiverKeepsGlonassAndBeidouApart() {
        PrefFragmentNav f = open("DG-PRO1");
        assertFalse(f.findPreference("PREF_GRP_FRQUENCY").isVisible());
        SwitchPreference glonass = f.findPreference("PREF_GNSS_GLONASS");
        SwitchPreference beidou = f.findPreference("PREF_GNSS_BeiDo");
        // BeiDou is on by default, so GLONASS was switched off; turning GLONASS on turns BeiDou off
        assertFalse(glonass.isChecked());
        // The change listener accepts GLONASS on and, in doing so, switches BeiDou off.
        assertTrue(glonass.callChangeListener(true));
        assertFalse(beidou.isChecked());
        assertFalse(f.findPreference("PREF_QZSS_CLAS").isEnabled());
        // The default given here is true, so a false result proves that false was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(f.getContext())
                .getBoolean("PREF_GNSS_GLONASS", true));
    }
}
