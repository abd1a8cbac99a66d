/*
 * Dialog OK handler that copies the edited header fields into the shared RawLogHeader and saves
 * them. Text fields go into fixed-size byte buffers, the antenna height measure is parsed as a
 * number, and the interval is read from the selected spinner item. All header values are then
 * written to the default SharedPreferences, and finally a command is sent to the activity's
 * location service together with its pending log command code. The steps run in this order: fill
 * the buffers, commit, then send.
 */
package app.geo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.gnss.RawLogHeader;

import app.util.Converter;

import jp.garmerix.drgps.DrGPSLocationService;
import jp.garmerix.drgps.MainActivity;

public final class SaveSettingsListener implements DialogInterface.OnClickListener {
    public final EditText antSnField;
    public final ArrayAdapter intervalAdapter;
    public final EditText antTypeField;
    public final EditText rcvNameField;
    public final EditText pointNameField;
    public final EditText rcvSnField;
    public final RawLogHeader settings;
    public final EditText sessionField;
    public final MainActivity activity;
    public final EditText measureField;
    public final EditText pointNumField;
    public final Spinner intervalSpinner;

    public SaveSettingsListener(
            RawLogHeader antSettings,
            EditText sessionField,
            EditText pointNumField,
            EditText pointNameField,
            EditText rcvNameField,
            EditText rcvSnField,
            EditText antTypeField,
            EditText antSnField,
            EditText measureField,
            ArrayAdapter intervalAdapter,
            Spinner intervalSpinner,
            MainActivity main) {
        this.settings = antSettings;
        this.sessionField = sessionField;
        this.pointNumField = pointNumField;
        this.pointNameField = pointNameField;
        this.rcvNameField = rcvNameField;
        this.rcvSnField = rcvSnField;
        this.antTypeField = antTypeField;
        this.antSnField = antSnField;
        this.measureField = measureField;
        this.intervalAdapter = intervalAdapter;
        this.intervalSpinner = intervalSpinner;
        this.activity = main;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String session = sessionField.getText().toString();
        byte[] sessionBuffer = settings.session;
        // Each fixed-size buffer is cleared before copying, so a shorter value leaves none of the
        // old bytes behind. Text whose bytes exceed the buffer length is cut to it.
        RawLogHeader.clearBytes(sessionBuffer);
        // getBytes uses the platform default charset; cutting to the buffer length can split a
        // multi-byte character at the end.
        byte[] sessionBytes = session.getBytes();
        int sessionLength = sessionBytes.length;
        sessionLength = Math.min(sessionLength, sessionBuffer.length);
        System.arraycopy(sessionBytes, 0, sessionBuffer, 0, sessionLength);
        String pointNumber = pointNumField.getText().toString();
        byte[] pointNumberBuffer = settings.pointNumber;
        RawLogHeader.clearBytes(pointNumberBuffer);
        byte[] pointNumberBytes = pointNumber.getBytes();
        int pointNumberLength = pointNumberBytes.length;
        pointNumberLength = Math.min(pointNumberLength, pointNumberBuffer.length);
        System.arraycopy(pointNumberBytes, 0, pointNumberBuffer, 0, pointNumberLength);
        String pointName = pointNameField.getText().toString();
        byte[] pointNameBuffer = settings.pointName;
        RawLogHeader.clearBytes(pointNameBuffer);
        byte[] pointNameBytes = pointName.getBytes();
        int pointNameLength = pointNameBytes.length;
        pointNameLength = Math.min(pointNameLength, pointNameBuffer.length);
        System.arraycopy(pointNameBytes, 0, pointNameBuffer, 0, pointNameLength);
        String receiverName = rcvNameField.getText().toString();
        byte[] receiverNameBuffer = settings.receiverName;
        RawLogHeader.clearBytes(receiverNameBuffer);
        byte[] receiverNameBytes = receiverName.getBytes();
        int receiverNameLength = receiverNameBytes.length;
        receiverNameLength = Math.min(receiverNameLength, receiverNameBuffer.length);
        System.arraycopy(receiverNameBytes, 0, receiverNameBuffer, 0, receiverNameLength);
        String receiverSerial = rcvSnField.getText().toString();
        byte[] receiverSerialBuffer = settings.receiverSerial;
        RawLogHeader.clearBytes(receiverSerialBuffer);
        byte[] receiverSerialBytes = receiverSerial.getBytes();
        int receiverSerialLength = receiverSerialBytes.length;
        receiverSerialLength = Math.min(receiverSerialLength, receiverSerialBuffer.length);
        System.arraycopy(receiverSerialBytes, 0, receiverSerialBuffer, 0, receiverSerialLength);
        // The antenna type goes through its setter as a string rather than a raw buffer copy.
        settings.setAntennaType(antTypeField.getText().toString());
        String antennaSerial = antSnField.getText().toString();
        byte[] antennaSerialBuffer = settings.antennaSerial;
        RawLogHeader.clearBytes(antennaSerialBuffer);
        byte[] antennaSerialBytes = antennaSerial.getBytes();
        int antennaSerialLength = antennaSerialBytes.length;
        antennaSerialLength = Math.min(antennaSerialLength, antennaSerialBuffer.length);
        System.arraycopy(antennaSerialBytes, 0, antennaSerialBuffer, 0, antennaSerialLength);
        String measure = measureField.getText().toString();
        // The parsed measure replaces antennaMeasure and feeds the stored antenna height below.
        double antennaMeasure = Converter.toDouble(measure);
        settings.antennaMeasure = antennaMeasure;
        int position = intervalSpinner.getSelectedItemPosition();
        String intervalText = (String) intervalAdapter.getItem(position);
        int interval = Converter.toInt(intervalText);
        // Stored as a byte, so values above 127 read back negative and values above 255 wrap; for
        // example 300 becomes 44.
        settings.interval = (byte) interval;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        // trim removes the zero padding left by clearBytes, but also any leading or trailing
        // spaces the user typed.
        editor.putString("RAW_HD_SESSION", new String(settings.session).trim());
        editor.putString("RAW_HD_POINTNAME", new String(settings.pointName).trim());
        editor.putString("RAW_HD_POINTNUM", new String(settings.pointNumber).trim());
        editor.putString("NAVI_WAYPOINT_RCVNAME", new String(settings.receiverName).trim());
        editor.putString("NAVI_WAYPOINT_RCVSN", new String(settings.receiverSerial).trim());
        String antennaType = settings.getAntennaType();
        // Saved as returned by the getter, without the trim used for the buffer fields.
        editor.putString("NAVI_WAYPOINT_ANT_TYPE", antennaType);
        editor.putString("NAVI_WAYPOINT_ANT_NUM", new String(settings.antennaSerial).trim());
        editor.putFloat("NAVI_WAYPOINT_ANT_MESURE", (float) settings.antennaMeasure);
        editor.putFloat("NAVI_WAYPOINT_ANT_CONST", (float) settings.antennaConstant);
        // The stored height is measure plus constant; for example 1.5 and 0.1 give 1.6.
        editor.putFloat("NAVI_WAYPOINT_ANT_HEIGHT", (float) ((float) settings.antennaMeasure + settings.antennaConstant));
        editor.putFloat("RAW_HD_LAT", (float) settings.latitude);
        editor.putFloat("RAW_HD_LON", (float) settings.longitude);
        editor.putFloat("RAW_HD_ELE", (float) settings.elevation);
        editor.putLong("RAW_HD_START_TIME", settings.startTime);
        // Masking with 0xFF reads the byte as unsigned, so a stored -56 is saved as 200.
        editor.putInt("RAW_HD_INTERVAL", settings.interval & 0xFF);
        // commit writes synchronously, so the values are saved before the command below is sent.
        editor.commit();
        MainActivity main = activity;
        DrGPSLocationService service = main.locationService;
        int requestCode = main.pendingLogCommand;
        // The second argument is the activity's pendingLogCommand, passed on unchanged.
        service.sendCommand(16777216, requestCode);
    }
}
