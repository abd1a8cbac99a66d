/*
 * Runs the receiver settings screen. onCreate gathers default values from sixteen preference XML
 * resources into defaultValues, shows the root SettingsFragment, and titles the screen with the
 * current settings file name. Opening a sub-page through onPreferenceStartFragment pushes its
 * title onto titleStack, and onBackPressed pops it; once back at the root, onBackPressed refreshes
 * enabled and visible states and shows a toast for incomplete network or NTRIP settings. A
 * shared-preference listener sets prefsChanged on real edits, and onPause saves when it is set.
 * The options menu saves, overwrites, loads (through PrefListActivity and onActivityResult) or
 * resets settings.
 */
package jp.garmerix.drgps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import action.PendingAction;

import app.audio.DeviceState;

import app.ui2.ActionClickListener;

import app.activity.FirmwareHost;

import androidx.appcompat.app.ActionBar;

import app.settings.SettingsUtil;

import prefs.PrefStore;

import ui.FileNameFilter;
import app.geo.SettingsHost;

import jp.garmerix.drgps.pref.PrefFragmentAppOpt;
import jp.garmerix.drgps.pref.PrefFragmentBluetooth;
import jp.garmerix.drgps.pref.PrefFragmentDmp;
import jp.garmerix.drgps.pref.PrefFragmentLatlonUnit;
import jp.garmerix.drgps.pref.PrefFragmentLogging;
import jp.garmerix.drgps.pref.PrefFragmentMb;
import jp.garmerix.drgps.pref.PrefFragmentNavBase;
import jp.garmerix.drgps.pref.PrefFragmentNmea;
import jp.garmerix.drgps.pref.PrefFragmentPower;
import jp.garmerix.drgps.pref.PrefFragmentRtk;
import jp.garmerix.drgps.pref.PrefFragmentTestmode;
import jp.garmerix.drgps.pref.PrefFragmentWifi;

import jp.garmerix.library.pref.PreferenceSummaryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is the callback that opens every sub-page, and it also listens to the default
 * shared preferences to detect edits.
 */
public class PrefActivity extends FirmwareHost implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, SettingsHost, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Titles of the open pages, root first. onPreferenceStartFragment pushes, onBackPressed pops, and
     * updateTitle replaces or seeds index 0.
     */
    public final ArrayList<String> titleStack = new ArrayList<>();
    /**
     * Set by onSharedPreferenceChanged and cleared by onPause and by a successful overwrite; while
     * true, onPause writes an automatic save.
     */
    public boolean prefsChanged = false;
    /**
     * A snapshot of all stored preferences, taken in showSettingsFragment;
     * onSharedPreferenceChanged uses it to tell keys written for the first time from existing
     * ones.
     */
    public Map allPrefs;
    /**
     * Maps each preference key to its default value as read from the XML resources in onCreate; it
     * is only read for keys missing from allPrefs.
     */
    public final HashMap defaultValues = new HashMap<>();
    /**
     * The most recently created root fragment. onCreatePreferences sets it, and onBackPressed uses
     * it to refresh the root page's states after returning from a sub-page.
     */
    public static SettingsFragment settingsFragment;

    /**
     * The root page, built from pref_general. It wires summaries that are computed from each
     * sub-page's values and adds the file menu.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Derives mode flags from the stored values and enables or hides root entries to match. It
         * runs on bind and again whenever onBackPressed returns to the root. findPreference
         * returns null for a key not in pref_general, so every key used here must exist there.
         */
        public final void updatePreferenceStates(SharedPreferences sp) {
            boolean isNetworkMode = DeviceState.isNetworkEnabled(sp);
            boolean isWifiMode = DeviceState.isWifiEnabled(sp);
            boolean isAgnss = DeviceState.isAgnssEnabled(sp);
            boolean isRtkMode = DeviceState.isRtkEnabled(sp);
            int hostType = PrefStore.getInt(sp, "PREF_NTRIP_CLIENT_HOST_TYPE", 0);
            // The Wi-Fi external page counts as in use only for host types 2, 21 or 22 while Wi-Fi
            // mode is on. For example, host type 21 with Wi-Fi on gives true, and host type 21
            // with Wi-Fi off gives false.
            boolean isWifiExtEnabled = (hostType == 2 || hostType == 21 || hostType == 22) & isWifiMode;
            boolean isNtripSrvEnabled = PrefStore.getBoolean(sp, "PREF_NTRIP_BASE", false) & isWifiMode;
            boolean isPowerMode = DeviceState.isPowerEnabled(sp);

            findPreference("PREF_POWER").setEnabled(isPowerMode);
            findPreference("PREF_CAT_NAVI").setEnabled(isPowerMode);
            findPreference("PREF_GRP_RTK").setEnabled(isWifiMode | isAgnss);
            // The double negation equals isNetworkMode || isWifiExtEnabled, so the page is enabled
            // when either one holds.
            findPreference("PREF_PAGE_WIFI_EXT").setEnabled(!(!isNetworkMode && !isWifiExtEnabled));
            // The moving-base entry appears only in network mode and only while A-GNSS is off.
            findPreference("PREF_MOVING_BASE").setVisible(isNetworkMode & !isAgnss);
            // The COG page is locked while the NTRIP server runs over Wi-Fi.
            findPreference("PREF_PAGE_COG_SETTING").setEnabled(!isNtripSrvEnabled);
            findPreference("PREF_A-GNSS").setVisible(isRtkMode);
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflating with rootKey lets the same class show a nested screen of pref_general when
            // one is requested.
            setPreferencesFromResource(R.xml.pref_general, rootKey);
            // This makes the host call onCreateOptionsMenu below, which adds the file menu.
            setHasOptionsMenu(true);
            // Each child page supplies a summary provider for its parent entry. Where getSummary()
            // is read, the summary from the XML becomes the base text, so that entry must declare
            // one or toString() throws. The others start from an empty base.
            findPreference("PREF_POWER").setSummaryProvider(new PrefFragmentPower.SummaryProviderForParent(""));

            Preference btPref = findPreference("PREF_BLUETOOTH");
            // getSummary() is read before the provider is set, so it still returns the summary
            // from the XML.
            btPref.setSummaryProvider(new PrefFragmentBluetooth.SummaryProviderForParent(btPref.getSummary().toString()));

            Preference nmeaPref = findPreference("PREF_NMEA");
            nmeaPref.setSummaryProvider(new PrefFragmentNmea.SummaryProviderForParent(nmeaPref.getSummary().toString()));

            Preference receiverPref = findPreference("PREF_RECEIVER_TYPE");
            receiverPref.setOnPreferenceChangeListener(new ReceiverTypeListener(this));

            Preference appOptPref = findPreference("PREF_APP_OPT");
            appOptPref.setSummaryProvider(new PrefFragmentAppOpt.SummaryProviderForParent(appOptPref.getSummary().toString()));

            Preference logPref = findPreference("PREF_PAGE_LOG");
            logPref.setSummaryProvider(new PrefFragmentLogging.SummaryProviderForParent(logPref.getSummary().toString()));

            Preference wifiExtPref = findPreference("PREF_PAGE_WIFI_EXT");
            wifiExtPref.setSummaryProvider(new PrefFragmentWifi.SummaryProviderForParent(wifiExtPref.getSummary().toString()));

            Preference navPref = findPreference("PREF_GNSS");
            navPref.setSummaryProvider(new PrefFragmentNavBase.SummaryProviderForParent(navPref.getSummary().toString()));

            Preference ratePref = findPreference("PREF_MESURE_RATE");
            // These generic providers take a string resource and the text shown after the value,
            // such as "°" and "dbHz" below.
            PreferenceSummaryProvider rateSummary = new PreferenceSummaryProvider(this.getString(R.string.pref_rate_summery),"");
            ratePref.setSummaryProvider(rateSummary);

            EditTextPreference minElevPref = (EditTextPreference) findPreference("PREF_UBX_CFG_MINELEV");
            PreferenceSummaryProvider minElevSummary = new PreferenceSummaryProvider(this.getString(R.string.pref_elv_summary),"°");
            minElevPref.setSummaryProvider(minElevSummary);
            PrefStore.setupNumericInput(minElevPref);

            EditTextPreference cnoThresholdPref = (EditTextPreference) findPreference("PREF_UBX_CFG_CNOTHESH");
            PreferenceSummaryProvider cnoSummary = new PreferenceSummaryProvider(this.getString(R.string.pref_sn_summary),"dbHz");
            cnoThresholdPref.setSummaryProvider(cnoSummary);
            PrefStore.setupNumericInput(cnoThresholdPref);

            Preference cogPref = findPreference("PREF_PAGE_COG_SETTING");
            cogPref.setSummaryProvider(new PrefFragmentDmp.SummaryProviderForParent(cogPref.getSummary().toString()));

            Preference mbPref = findPreference("PREF_MOVING_BASE");
            mbPref.setSummaryProvider(new PrefFragmentMb.SummaryProviderForParent(""));

            Preference rtkPref = findPreference("PREF_NTRIP");
            rtkPref.setSummaryProvider( new PrefFragmentRtk.SummaryProviderForParent("") );

            Preference latlonPref = findPreference("PREF_LATLON_UNIT_P");
            latlonPref.setSummaryProvider( new PrefFragmentLatlonUnit.SummaryProviderForParent("") );

            Preference testmodePref = findPreference("PREF_PAGE_TEST_MODE");
            testmodePref.setSummaryProvider( new PrefFragmentTestmode.SummaryProviderForParent(testmodePref.getSummary().toString()) );

            // This publishes the fragment so the activity can call updatePreferenceStates on it
            // without a lookup.
            PrefActivity.settingsFragment = this;
        }

        @Override
        public final void onBindPreferences() {
            // The default shared preferences are the same file that the activity opens by the name
            // packageName + "_preferences".
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
            updatePreferenceStates(sp);
        }

        @Override
        public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // Item ids and display order differ. The orders 1000 to 1003 list the items as save,
            // overwrite, load, reset, while the ids FIRST, FIRST+3, FIRST+1, FIRST+2 match the
            // cases in onOptionsItemSelected. Each item stays in the overflow menu.
            menu.add(1, Menu.FIRST, 1000, R.string.save_to_file).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(1, Menu.FIRST + 3, 1001, R.string.update_exist_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(1, Menu.FIRST + 1, 1002, R.string.load_from_file).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(1, Menu.FIRST + 2, 1003, R.string.reset_pref).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * Reads the name of the paired Bluetooth device, lets DeviceState turn it into a numeric model
     * id, and stores the matching model name. Any id without a case stores "Other".
     */
    public static void updateDeviceModel(Context cxt) {
        // This is the file that PreferenceManager's default shared preferences use.
        SharedPreferences sp = cxt.getSharedPreferences(cxt.getPackageName() + "_preferences", MODE_PRIVATE);
        String btName = "";
        if (sp.contains("BluetoothPairedName")) {
            // btName stays "" when the key is absent, and getDeviceModelId then receives an empty
            // name.
            btName = sp.getString("BluetoothPairedName", "DROGGER-GPS");
        }
        int modelId = DeviceState.getDeviceModelId(btName);
        switch (modelId) {
            case 1: {
                DeviceState.setDeviceModel(cxt, "DG-PRO1");
                break;
            }
            case 31: {
                DeviceState.setDeviceModel(cxt, "DG-PRO1RWS");
                break;
            }
            case 39: {
                DeviceState.setDeviceModel(cxt, "DG-PRO1RW");
                break;
            }
            case 415: {
                DeviceState.setDeviceModel(cxt, "RWS.DC");
                break;
            }
            case 17: {
                DeviceState.setDeviceModel(cxt, "DG-PRO1S");
                break;
            }
            case 287: {
                DeviceState.setDeviceModel(cxt, "RWS.");
                break;
            }
            case 927: {
                DeviceState.setDeviceModel(cxt, "RWS.DCM");
                break;
            }
            case 1176: {
                DeviceState.setDeviceModel(cxt, "RZS.D");
                break;
            }
            case 3224: {
                DeviceState.setDeviceModel(cxt, "RZS.DC");
                break;
            }
            default: {
                DeviceState.setDeviceModel(cxt, "Other");
                break;
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // A cancelled pick, or a result without "Filename", changes nothing.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("Filename")) {
                    String filename = data.getStringExtra("Filename");
                    boolean ret = SettingsUtil.loadSettings(this, filename, false);
                    updateTitle(filename, false);
                    Toast.makeText(this,
                                this.getString(ret ?
                            R.string.load_settings_success:R.string.load_settings_failed), Toast.LENGTH_LONG)
                            .show();
                    DeviceState.reconnect(this, null);
                    showSettingsFragment();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        if (this.titleStack.size() > 1)
            this.titleStack.remove(this.titleStack.size() - 1);
        setTitle(this.titleStack.get(this.titleStack.size() - 1));
        // Values edited on a sub-page can change which root entries should be enabled or visible.
        if (this.titleStack.size() == 1 && settingsFragment != null) {
            SharedPreferences sp = getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);
            settingsFragment.updatePreferenceStates(sp);
        }

        // Checks the network settings only on return to the root. Each later failing check
        // overwrites message, so only the last problem found is shown. For example, a missing TCP
        // SSID together with a peer id without "@" shows "Invalid P2P ID".
        if (this.titleStack.size() == 1) {
            SharedPreferences sp = getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);

            int tcpSrvType = PrefStore.getInt(sp, "PREF_TCP_SRV_TYPE", 0);
            String wifiSSID = PrefStore.getString(sp, "PREF_WIFI_SSID", "");
            int networkType = PrefStore.getInt(sp, "PREF_NETWORK_TYPE", 0);
            boolean useP2p = PrefStore.getBoolean(sp, "PREF_P2P", false);
            int ntripSrvHostType = PrefStore.getInt(sp, "PREF_NTRIP_SRV_HOST_TYPE", 0);

            String message = "";

            // Type 1 needs a host first. For any other positive type, or for type 1 with a host,
            // an empty SSID is reported only while networkType is 0.
            if (tcpSrvType > 0) {
                String tcpHost = PrefStore.getString(sp, "PREF_DATA_HOST_ADDR", "");
                if (tcpHost.equals("") && tcpSrvType == 1) {
                    message = "TCP client host not specified";
                } else if (wifiSSID.equals("") && networkType == 0) {
                    message = "WiFi SSID not specified";
                }
            }

            // A P2P peer id must contain "@". While P2P is on, none of the NTRIP checks run.
            if (useP2p) {
                String peerId = PrefStore.getString(sp, "PREF_P2P_PEER_ID", "");
                if (peerId.indexOf("@") == -1) {
                    message = "Invalid P2P ID";
                }
            } else {
                boolean ntripClientOn = PrefStore.getBoolean(sp, "PREF_NTRIP_USE", false);
                boolean ntripBaseOn = PrefStore.getBoolean(sp, "PREF_NTRIP_BASE", false);
                String host;
                // The client settings take precedence, and the base-station settings are checked
                // only when the client is off.
                if (ntripClientOn) {
                    host = PrefStore.getString(sp, "PREF_NTRIP_HOST", "");
                    String mountPoint = PrefStore.getString(sp, "PREF_NTRIP_MOUNTPOINT", "");
                    if (host.equals("")) {
                        message = "Ntrip client host not specified";
                    } else if (mountPoint.equals("")) {
                        message = "Ntrip mountPoint not specified";
                    }
                } else if (ntripBaseOn) {
                    host = PrefStore.getString(sp, "PREF_NTRIP_SRV_HOST", "");
                    String mountPoint = PrefStore.getString(sp, "PREF_NTRIP_SRV_MOUNTPOINT", "");
                    if (host.equals("")) {
                        message = "Ntrip server host not specified";
                    } else if (mountPoint.equals("") && ntripSrvHostType !=1) {
                        message = "Ntrip mountPoint not specified";
                    } else if(!PrefStore.getBoolean(sp, "PREF_SURVEYIN_MODE", false)) {
                        double lat = PrefStore.getDouble(sp, "PREF_TMODE_LAT");
                        double lon = PrefStore.getDouble(sp, "PREF_TMODE_LON");
                        double height = PrefStore.getDouble(sp, "PREF_TMODE_HEIGHT");
                        if (lat == 0 || lon == 0 || height == 0) {
                            message = "Invalid BaseStatio position";
                        }
                    }
                }

                // An NTRIP server on the receiver's Wi-Fi needs an SSID while networkType is 0,
                // and this message replaces any NTRIP message set above.
                boolean ntripOnReceiver = PrefStore.getBoolean(sp, "PREF_NTRIP_SRV_ON_WIFI", false);
                if (ntripOnReceiver && networkType == 0 && wifiSSID.equals("")) {
                    message = "WiFi SSID not specified";
                }
            }

            // The toast only warns. Navigation still continues through super.onBackPressed.
            if (!message.equals("")) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

        super.onBackPressed();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST: {
                // The OK button passes this action, the activity and the filename field to
                // ActionClickListener; nothing is saved when the dialog is cancelled.
                PendingAction action = new PendingAction(26, 0);
                String fileName = SettingsUtil.getDefaultFileName(this);
                View layout = LayoutInflater.from(this).inflate(R.layout.save_filename_dialog, null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
                builder.setView(layout);
                String title = this.getString(R.string.save_to_file);
                builder.setTitle(title);
                EditText edtFileName = (EditText) layout.findViewById(R.id.txtFileName);
                InputFilter[] filters = new InputFilter[1];
                // FileNameFilter is the only filter on the field, so it applies to the pre-filled
                // name and to typed text.
                filters[0] = new FileNameFilter(0);
                edtFileName.setFilters(filters);
                edtFileName.setText(fileName);
                edtFileName.setSelection(edtFileName.getText().length());
                // The second call replaces the cursor placed by the first and selects the whole
                // default name, so typing replaces it.
                edtFileName.setSelection(0, edtFileName.getText().length());
                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("OK", new ActionClickListener(action, this, edtFileName, 4));
                AlertDialog ad = builder.create();
                ad.show();
                edtFileName.requestFocus();
                return true;
            }
            case Menu.FIRST + 1: {
                // Type 5 is passed to PrefListActivity, and the chosen file comes back to
                // onActivityResult under request code 2.
                Intent intent = new Intent(this, PrefListActivity.class);
                intent.putExtra("type", 5);
                startActivityForResult(intent, 2);
                return true;
            }
            case Menu.FIRST + 2: {
                SharedPreferences sp = getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);
                SettingsUtil.resetSettings(sp);
                //復元した後に置き換える
                sp = getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);
                // In base/rover mode, two values are written back after the reset. commit() writes
                // synchronously, so the root fragment rebuilt next reads them.
                if (DeviceState.isBaseRoverMode(sp)) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("PREF_MOVING_BASE_ROVER_DIRECTION", "2");
                    editor.putString("PREF_MOVING_BASE_ROLE", "64");
                    editor.commit();
                }
                // The reset shows the success string used for saving.
                showSettingsFragment();
                updateTitle(SettingsUtil.getDefaultFileName(this), false);
                Toast.makeText(this,
                        this.getString(R.string.save_settings_success), Toast.LENGTH_LONG)
                        .show();
                return true;
            }
            case Menu.FIRST + 3: {
                // Clearing prefsChanged after a successful overwrite keeps onPause from saving the
                // same values again. A failure shows no toast and leaves the flag as it was.
                boolean ret = SettingsUtil.saveSettings(this, true);
                if (ret) {
                    this.prefsChanged = false;
                    updateTitle(SettingsUtil.getDefaultFileName(this), false);
                    Toast.makeText(this, this.getString(R.string.save_settings_success), Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // The action bar's home button runs the same title pop and checks as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The root fragment replaces the container content without a back-stack entry, so this also
     * drops to the root page. The allPrefs snapshot is retaken here, so keys first written after
     * this point count as new in onSharedPreferenceChanged.
     */
    public final void showSettingsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.settings, new SettingsFragment(), null);
        transaction.commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        this.allPrefs = sp.getAll();
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.indexOf("PREF_") != -1 && key.indexOf("CURRENT_PREF") == -1) {
            // A newly written key that still holds its default value is not a change
            if (!this.allPrefs.containsKey(key) && this.defaultValues.containsKey(key)) {
                Object defaultValue = this.defaultValues.get(key);
                // Only Boolean and String defaults are compared. A default of any other type
                // passes both clauses and the change is ignored. For example, a new key with
                // default "1" stored as "1" is ignored, and stored as "2" sets the flag. A key
                // already in the snapshot always sets the flag.
                if ((!(defaultValue instanceof Boolean) || defaultValue.equals(sharedPreferences.getBoolean(key, false)))
                        && (!(defaultValue instanceof String) || defaultValue.equals(sharedPreferences.getString(key, "")))) {
                    return;
                }
            }
            this.prefsChanged = true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_activity);

        //デフォルト値をセットする
        try {
            // If any file throws, the files after it are skipped and the exception is ignored,
            // leaving defaultValues partly filled.
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_app_opt), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_bluetooth), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_dmp), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_general), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_latlon_unit), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_logging), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_mb), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_nav), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_nmea), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_ntrip_client), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_ntrip_srv), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_pos), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_power), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_rtk), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_testmode), this.defaultValues);
            SettingsUtil.loadDefaultValues(this.getResources().getXml(R.xml.pref_wifi), this.defaultValues);
        } catch (Exception ex) {
        }

        this.showSettingsFragment();
        // This is the only call that pushes the root title, and it seeds titleStack index 0, which
        // onBackPressed and updateTitle rely on.
        this.updateTitle(SettingsUtil.getDefaultFileName(this), true);
        updateDeviceModel(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.prefsChanged) {
            SettingsUtil.saveSettings(this, false);
        }
        this.prefsChanged = false;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registered again after a stop, so changes keep being tracked for the automatic save.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // While the activity is stopped, edits are not tracked and do not set prefsChanged.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(Menu.FIRST + 3);
        if (item != null) {
            item.setEnabled(this.getTitle().toString().indexOf("No name") == -1);
        }
        return true;
    }

    @Override
    public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
        // getExtras makes sure the Bundle given to the new fragment as arguments is never null.
        Bundle args = preference.getExtras();
        FragmentFactory fragmentFactory = getSupportFragmentManager().getFragmentFactory();
        Fragment pf = fragmentFactory.instantiate(this.getClassLoader(), preference.getFragment());
        pf.setArguments(args);

        pf.setTargetFragment(caller, 0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.settings, pf, null);
        // add the transaction to the back stack without a name
        if (!transaction.isAddToBackStackAllowed()) {
            // A transaction created just above has had no disallowAddToBackStack call, so this
            // guard fails only if that state changes.
            throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
        }
        transaction.addToBackStack(null);
        transaction.commit();
        this.setTitle(preference.getTitle());
        // This push keeps titleStack one entry per open page, matching the single pop in
        // onBackPressed.
        titleStack.add(preference.getTitle().toString());
        return true;

    }

    /**
     * Builds the title from the activity title string and the file name, with every ".pref"
     * removed. For example, "base1.pref" gives "<title> base1", and any name containing "No name"
     * shows as "(No name)". With pushTitle false, index 0 is replaced, so the stack must already
     * be seeded.
     */
    public final void updateTitle(String filename, boolean pushTitle) {
        String fileNamePart = filename.replace(".pref", "");
        if(fileNamePart.indexOf("No name") != -1) {
            fileNamePart = "(No name)";
        }
        String title = this.getString(R.string.title_activity_pref) + " " + fileNamePart;
        this.setTitle(title);
        if (pushTitle) {
            this.titleStack.add(title);
        } else {
            // Only the root entry changes, even when a sub-page is open, although setTitle above
            // shows the new title at once.
            this.titleStack.set(0, title);
        }
    }

}
