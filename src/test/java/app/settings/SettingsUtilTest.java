/*
 * Exercises SettingsUtil against the app's default SharedPreferences. Saving the current values
 * under a name makes that name the current settings file. Loading a file replaces the
 * PREF_-prefixed entries and leaves other keys alone, and resetting clears both the values and the
 * name. Preference-screen XML yields typed default values. Each write uses commit(), so the
 * preferences are stored before SettingsUtil reads them.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garmerix.drgps.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    // Save as, change, load back; only the tracked PREF_ keys travel, with their types
    @Test
    public void settingsFileSavedAndLoadedBack() {
        // One key of each stored kind (string, boolean, string set), plus a key without the PREF_
        // prefix that the load step below must leave alone.
        sp.edit().putString("PREF_NTRIP_HOST", "caster.local").putBoolean("PREF_NTRIP_USE", true)
                .putStringSet("PREF_MSGS_SD", new HashSet<>(Arrays.asList("GGA", "RMC")))
                .putString("BluetoothPairedName", "RZS.D-1").commit();
        assertTrue(SettingsUtil.save(context, "site1"));
        // The saved name comes back with ".pref" appended, and that full name is what
        // getSettingsFile and loadSettings take.
        assertEquals("site1.pref", SettingsUtil.getDefaultFileName(context));
        assertTrue(SettingsUtil.getSettingsFile(context, "site1.pref").exists());

        // Three kinds of change after the save: a tracked key overwritten, a PREF_ key the file
        // never held, and an untracked key.
        sp.edit().putString("PREF_NTRIP_HOST", "other").putString("PREF_ONLY_NOW", "x")
                .putString("BluetoothPairedName", "kept").commit();
        assertTrue(SettingsUtil.loadSettings(context, "site1.pref", false));
        assertEquals("caster.local", sp.getString("PREF_NTRIP_HOST", ""));
        assertTrue(sp.getBoolean("PREF_NTRIP_USE", false));
        assertEquals(new HashSet<>(Arrays.asList("GGA", "RMC")), sp.getStringSet("PREF_MSGS_SD", null));
        // Loading replaces the tracked keys rather than merging, so a PREF_ key absent from the
        // file is gone afterwards.
        assertFalse(sp.contains("PREF_ONLY_NOW"));
        assertEquals("kept", sp.getString("BluetoothPairedName", ""));
    }

    // Without a current file, update and auto-save write nothing; reset drops the name and the values
    @Test
    public void noNameIsNotSavedAndResetClears() {
        sp.edit().putString("PREF_WIFI_SSID", "net").commit();
        SettingsUtil.resetSettings(sp);
        assertFalse(sp.contains("PREF_WIFI_SSID"));
        // With no current file the reported name is the fixed text "No name".
        assertEquals("No name", SettingsUtil.getDefaultFileName(context));
        assertFalse(SettingsUtil.saveSettings(context, true));
        // A name made only of whitespace is refused.
        assertFalse(SettingsUtil.save(context, " "));
        // Loading a file that does not exist reports false.
        assertFalse(SettingsUtil.loadSettings(context, "missing.pref", false));
    }

    // Defaults of a preference screen: booleans as Boolean, the rest as String
    @Test
    public void defaultValuesFromScreen() throws Exception {
        // A raw map, because the collected values mix Boolean and String.
        HashMap values = new HashMap();
        SettingsUtil.loadDefaultValues(context.getResources().getXml(R.xml.pref_app_opt), values);
        assertEquals(Boolean.FALSE, values.get("PREF_WPLOG_AFTER_DIALOG"));
        // The same map collects a second screen's defaults on top of the first.
        SettingsUtil.loadDefaultValues(context.getResources().getXml(R.xml.pref_bluetooth), values);
        // This default stays the text "0" and is not turned into a number.
        assertEquals("0", values.get("PREF_AUTO_MATIC_CONNECT"));
    }
}
