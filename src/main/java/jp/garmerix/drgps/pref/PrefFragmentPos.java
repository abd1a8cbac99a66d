/*
 * Builds the base-station position settings screen, which either runs survey-in (minimum duration
 * and accuracy limit) or uses a fixed antenna position given as latitude, longitude, height and
 * antenna height. The survey-in switch decides which group is enabled through onPreferenceChange,
 * which onCreatePreferences also calls once after setup. A fixed position can be filled from a
 * waypoint: a click opens DataActivity, and onActivityResult parses the returned waypoint XML into
 * the position fields and the position info list. The nested summary class condenses the stored
 * values into one line for a parent screen.
 */
package jp.garmerix.drgps.pref;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.audio.DeviceState;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.garmerix.drgps.DataActivity;
import jp.garmerix.drgps.R;
import jp.garmerix.library.pref.PreferenceSummaryProvider;
import jp.garmerix.library.pref.SummaryHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import prefs.PrefStore;

import gpx.GpxWaypoint;

public class PrefFragmentPos extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener {
    private SwitchPreference m_swServeyin;
    private EditTextPreference m_edtLat;
    private EditTextPreference m_edtLon;
    private EditTextPreference m_edtHeight;
    private EditTextPreference m_edtAntHeight;
    private ListPreference m_posInfo;

    public static class SummaryProviderForParent extends SummaryHelper {
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            CharSequence ans = getSummary(preference.getContext());
            if (m_defaultText.equals("")) {
                return ans;
            } else {
                return m_defaultText + "\n" + ans;
            }
        }

        /**
         * Reads the same default preferences file by name. In survey-in mode with defaults this
         * gives "Surveyin 60sec 150cm " followed by the position info entry. Otherwise it lists
         * latitude, longitude, height and antenna height, each defaulting to "0".
         */
        public static String getSummary(Context context) {
            SharedPreferences pref = context.getSharedPreferences(
                    context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String ans = "";

            if (getBooleanValue(context, "PREF_SURVEYIN_MODE", false)) {
                ans += "Surveyin ";
                ans += PrefStore.getString(pref, "PREF_SURVEYIN_MIN_DUR", "60") + "sec ";
                ans += PrefStore.getString(pref, "PREF_SURVEYIN_ACC_LIMIT", "150") + "cm ";
            } else {
                ans += "Anntenna Pos:";

                ans += PrefStore.getString(pref, "PREF_TMODE_LAT", "0") + ", ";
                ans += PrefStore.getString(pref, "PREF_TMODE_LON", "0") + ", ";
                ans += PrefStore.getString(pref, "PREF_TMODE_HEIGHT", "0") + "m ";
                ans += "AntHeight:";
                ans += PrefStore.getString(pref, "PREF_TMMODE_ANT_HEIGHT", "0") + "m ";
            }
            // The position info entry is added in both modes. It is looked up from the stored
            // value (default "2") through the positionInfoValues and positionInfo arrays, and trim
            // then drops any trailing space.
            ans += getListValue(context, "PREF_TMODE_POS_INFO", "2", R.array.positionInfoValues, R.array.positionInfo);
            ans = ans.trim();
            if (ans.equals("")) {
                ans = "<Do not output>";
            }
            return ans;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_pos, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);
        // When DeviceState reports survey-in as disabled, the whole survey-in category gets
        // !surveyInDisabled.
        boolean surveyInDisabled = DeviceState.isSurveyInDisabled(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        PreferenceCategory category = (PreferenceCategory) findPreference("PREF_SURVEYIN");
        category.setEnabled(!surveyInDisabled);
        Preference p = findPreference("PREF_SURVEYIN_MIN_DUR");
        PrefStore.setNumberInput((EditTextPreference) p);
        p = findPreference("PREF_SURVEYIN_ACC_LIMIT");
        PrefStore.setNumberInput((EditTextPreference) p);
        m_edtLat = (EditTextPreference) findPreference("PREF_TMODE_LAT");
        PrefStore.setDecimalInput(m_edtLat);
        m_edtLon = (EditTextPreference) findPreference("PREF_TMODE_LON");
        PrefStore.setDecimalInput(m_edtLon);
        m_edtHeight = (EditTextPreference) findPreference("PREF_TMODE_HEIGHT");
        PrefStore.setDecimalInput(m_edtHeight);
        m_edtAntHeight = (EditTextPreference) findPreference("PREF_TMMODE_ANT_HEIGHT");
        PrefStore.setDecimalInput(m_edtAntHeight);
        m_edtAntHeight.setSummaryProvider(new PreferenceSummaryProvider(
                getString(R.string.pref_base_pos_ant_h_summary), ""));
        m_posInfo = (ListPreference) findPreference("PREF_TMODE_POS_INFO");
        m_posInfo.setSummaryProvider(new PreferenceSummaryProvider(
                getString(R.string.pref_tmode_pos_info_title_summary), ""));
        m_swServeyin = (SwitchPreference) findPreference("PREF_SURVEYIN_MODE");
        m_swServeyin.setOnPreferenceChangeListener(this);
        // Forcing the switch off here also stores false. setChecked does not run the change
        // listener, so the enabled states come from the explicit call below.
        if (surveyInDisabled) {
            m_swServeyin.setChecked(false);
        }
        // This call must come after m_posInfo is assigned. When survey-in is on, it sets the
        // position info list to "1" each time the screen is created.
        onPreferenceChange(m_swServeyin, m_swServeyin.isChecked());

        p = findPreference("PREF_TMODE_FROM_WP");

        // Pick a waypoint in DataActivity; the result arrives in onActivityResult
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PrefFragmentPos.this.getContext(), DataActivity.class);
                intent.putExtra("mode", 1003);
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(intent, 0);
                return false;
            }
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean ans = true;
        // Survey-in on enables its duration and accuracy fields and disables the fixed-position
        // group PREF_GRP_ARP; off does the reverse. Other preferences fall through and are
        // accepted unchanged.
        if (preference == m_swServeyin) {
            boolean surveymode = ((Boolean) newValue).booleanValue();
            Preference p = findPreference("PREF_SURVEYIN_MIN_DUR");
            p.setEnabled(surveymode);
            p = findPreference("PREF_SURVEYIN_ACC_LIMIT");
            p.setEnabled(surveymode);
            p = findPreference("PREF_GRP_ARP");
            p.setEnabled(!surveymode);
            if (surveymode) {
                // Survey-in mode stores position info "1". Turning the switch off leaves the list
                // as it was.
                m_posInfo.setValue("1");
            }
        }
        return ans;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not checked; only an intent that carries a "Waypoint" extra is used.
        if (requestCode == 0) {
            if (intent != null && intent.hasExtra("Waypoint")) {
                GpxWaypoint wp = new GpxWaypoint();
                try {
                    String m_xml = intent.getStringExtra("Waypoint");
                    // The extra is a waypoint XML string, and its root element is handed to
                    // GpxWaypoint.parseElement.
                    InputSource src = new InputSource(new StringReader(m_xml));
                    DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dbfactory.newDocumentBuilder();
                    Document doc = builder.parse(src);
                    Element elem = doc.getDocumentElement();
                    wp.parseElement(elem);
                    // Latitude and longitude are written with 10 decimals and heights with 4, so
                    // 35.5 becomes "35.5000000000". The fields are set one by one, so an exception
                    // partway leaves the earlier ones already changed.
                    m_edtLat.setText(String.format("%.10f", wp.latitude));
                    m_edtLon.setText(String.format("%.10f", wp.longitude));
                    m_edtHeight.setText(String.format("%.4f", wp.getCorrectedHeight()));
                    m_edtAntHeight.setText(String.format("%.4f", wp.antennaHeightNote));
                    // Position info follows the waypoint's coordinate generation. "Unknown" gives
                    // "2", any text containing "JGD" (such as "JGD2011") gives "3", and anything
                    // else gives "1".
                    if (!wp.coordGeneration.equals("Unknown")) {
                        if (wp.coordGeneration.indexOf("JGD") >= 0) {
                            m_posInfo.setValue("3");
                        } else {
                            m_posInfo.setValue("1");
                        }
                    } else {
                        m_posInfo.setValue("2");
                    }
                } catch (Exception e) {
                    // A parse or format failure is only reported as a long toast showing the
                    // exception message; nothing is rolled back.
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
