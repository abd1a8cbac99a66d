/*
 * Robolectric tests for the settings screen: sub-page navigation, autosave into a named settings
 * file, and how the paired receiver's name shapes the pages. Each test writes the default
 * SharedPreferences before building PrefActivity, because the screen reads them while it starts.
 * The tests read PrefActivity.settingsFragment, a static that holds the root page of the most
 * recently built activity, and they open sub-pages through onPreferenceStartFragment.
 * executePendingTransactions then forces the fragment swap to commit before the pages are
 * inspected.
 */
package jp.garmerix.drgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.settings.SettingsUtil;
import jp.garmerix.drgps.pref.PrefFragmentNav;

/**
 * Runs on Robolectric, so real preference fragments and a real SharedPreferences store are
 * available without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
    /**
     * The preferences the screen reads and writes; the tests seed them before building the
     * activity and read them back afterwards.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    // A sub page opens in R.id.settings with its title pushed; back returns to the root title
    @Test
    public void subPageOpensAndBackReturns() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Preference gnss = PrefActivity.settingsFragment.findPreference("PREF_GNSS");
        // The method returns true when it handled the switch to the page named by the preference.
        assertTrue(activity.onPreferenceStartFragment(PrefActivity.settingsFragment, gnss));
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.settings) instanceof PrefFragmentNav);
        // The stack holds the root title plus the one pushed for the GNSS page, and back pops it
        // again.
        assertEquals(2, activity.titleStack.size());
        activity.onBackPressed();
        assertEquals(1, activity.titleStack.size());
    }

    // After stop and start a tracked change is still saved into the current file on pause
    @Test
    public void autoSaveAfterStopStart() throws Exception {
        // Makes "site1" the current settings file. It is read back below as "site1.pref", the name
        // that save gives it.
        SettingsUtil.save(context, "site1");
        ActivityController<PrefActivity> controller = Robolectric.buildActivity(PrefActivity.class).setup();
        // A full pause, stop, restart and resume cycle, after which changes must still be tracked.
        controller.pause().stop().restart().start().resume();
        sp.edit().putString("PREF_NTRIP_HOST", "caster.example.test").commit();
        // The pause writes the tracked change into site1. The value set next is then overwritten
        // by loading that file, which proves the file held it.
        controller.pause();
        sp.edit().putString("PREF_NTRIP_HOST", "other").commit();
        SettingsUtil.loadSettings(context, "site1.pref", false);
        assertEquals("caster.example.test", sp.getString("PREF_NTRIP_HOST", ""));
    }

    // The paired receiver's name picks the model
    @Test
    public void modelFromPairedName() {
        // For this paired name the expected model is "RWS.DC", the part before the hyphen.
        sp.edit().putString("BluetoothPairedName", "RWS.DC-0123").commit();
        PrefActivity.updateDeviceModel(context);
        // Runs anything updateDeviceModel posted before the stored model is read.
        ShadowLooper.idleMainLooper();
        assertEquals("RWS.DC", sp.getString("PREF_RECEIVER_TYPE", ""));
    }

    // The root page follows the paired model: a D9 receiver reaches its GNSS and power pages and
    // the moving base; a single-band receiver has neither RTK nor moving base
    @Test
    public void modelDecidesRootPages() {
        sp.edit().putString("BluetoothPairedName", "RZS.D-0001").commit();
        // The controller is kept so this activity can be destroyed before the second is built,
        // leaving settingsFragment pointing at the new root page.
        ActivityController<PrefActivity> controller = Robolectric.buildActivity(PrefActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(PrefActivity.settingsFragment.findPreference("PREF_GNSS").isEnabled());
        assertTrue(PrefActivity.settingsFragment.findPreference("PREF_POWER").isEnabled());
        assertTrue(PrefActivity.settingsFragment.findPreference("PREF_MOVING_BASE").isVisible());
        controller.pause().stop().destroy();

        sp.edit().putString("BluetoothPairedName", "DG-PRO1-0001").commit();
        Robolectric.buildActivity(PrefActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // For the single-band name the RTK page is disabled and the moving-base entry hidden.
        assertFalse(PrefActivity.settingsFragment.findPreference("PREF_NTRIP").isEnabled());
        assertFalse(PrefActivity.settingsFragment.findPreference("PREF_MOVING_BASE").isVisible());
    }

    // On the RTK page the rover and base switches stay exclusive
    @Test
    public void rtkRoverAndBaseExclusive() {
        // A model with RTK, so the RTK page is enabled and can be opened.
        sp.edit().putString("BluetoothPairedName", "DG-PRO1RWS-0001").commit();
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.onPreferenceStartFragment(PrefActivity.settingsFragment, PrefActivity.settingsFragment.findPreference("PREF_NTRIP"));
        activity.getSupportFragmentManager().executePendingTransactions();
        PreferenceFragmentCompat rtk = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Turning rover on, then base on, must leave base true and rover false; turning rover on
        // again must turn base back off.
        rtk.findPreference("PREF_NTRIP_USE").performClick();
        rtk.findPreference("PREF_NTRIP_BASE").performClick();
        assertTrue(sp.getBoolean("PREF_NTRIP_BASE", false));
        assertFalse(sp.getBoolean("PREF_NTRIP_USE", true));
        rtk.findPreference("PREF_NTRIP_USE").performClick();
        assertFalse(sp.getBoolean("PREF_NTRIP_BASE", true));
    }

    // Reset keeps the paired receiver's model, so its pages keep their rules and a model with both
    // roles gets the reset branch's moving-base values
    @Test
    public void resetKeepsReceiverModel() {
        // The moving-base role is set to "16" before the reset, so the asserts below show the
        // reset branch replacing it with "64".
        sp.edit().putString("BluetoothPairedName", "RWS.DC-0123").putString("PREF_MOVING_BASE_ROLE", "16").commit();
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The item at Menu.FIRST + 2 is the reset; the call returns true once it is handled, and
        // the page is rebuilt through a fragment transaction.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2)));
        activity.getSupportFragmentManager().executePendingTransactions();
        // The model shown after the reset is still the one taken from the paired name.
        assertEquals("RWS.DC", PrefActivity.settingsFragment.findPreference("PREF_RECEIVER_TYPE").getSummary().toString());
        assertTrue(PrefActivity.settingsFragment.findPreference("PREF_NTRIP").isEnabled());
        assertEquals("64", sp.getString("PREF_MOVING_BASE_ROLE", ""));
        assertEquals("2", sp.getString("PREF_MOVING_BASE_ROVER_DIRECTION", ""));
    }

    // On a fresh start with a known receiver paired, the GNSS summary names the systems whose
    // switches are on, before and after the GNSS page was opened
    @Test
    public void gnssSummaryFollowsSwitches() {
        sp.edit().putString("BluetoothPairedName", "RWS.DC-0123").commit();
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Preference gnss = PrefActivity.settingsFragment.findPreference("PREF_GNSS");
        // The summary is read before the GNSS page has ever been opened, so it comes from the
        // stored switches and not from that page.
        String summary = gnss.getSummary().toString();
        activity.onPreferenceStartFragment(PrefActivity.settingsFragment, gnss);
        activity.getSupportFragmentManager().executePendingTransactions();
        PreferenceFragmentCompat nav = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        String on = "";
        // Collects the titles of the checked switches in this order, each followed by a space,
        // giving "GPS / QZSS GLONASS Galileo BeiDou SBAS ".
        for (String key : new String[] {"PREF_GNSS_GPS", "PREF_GNSS_GLONASS", "PREF_GNSS_Galileo", "PREF_GNSS_BeiDo", "PREF_GNSS_IMES",
                "PREF_GNSS_SBAS", "PREF_QZSS_L1S", "PREF_QZSS_CLAS", "PREF_QZSS_MADOCA"}) {
            on += ((TwoStatePreference) nav.findPreference(key)).isChecked() ? nav.findPreference(key).getTitle() + " " : "";
        }
        assertEquals("GPS / QZSS GLONASS Galileo BeiDou SBAS ", on);
        // The summary's last line differs from the titles in spelling ("GPS QZSS", "Beidou"), so
        // it is built from its own labels and not from the switch titles.
        assertTrue(summary.endsWith("\nGPS QZSS GLONASS Galileo Beidou SBAS"));
        activity.onBackPressed();
        // Leaving the GNSS page must leave the root summary exactly as it was before the page was
        // opened.
        assertEquals(summary, gnss.getSummary().toString());
    }
}
