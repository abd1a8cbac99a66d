package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import app.geo.FocusListener;
import app.geo.WaypointFromLogListener;
import app.survey.SurveySettings;

import jp.garmerix.drgps.R;

/**
 * The "waypoint from log" dialog: a start time (HH:mm:ss) in a survey log file; OK
 * (WaypointFromLogListener mode 0) averages the log's fixes over the session's averaging seconds
 * from that time and appends the point to the session's waypoint file. listener, when set, is
 * the screen that lists the files and gets them refreshed.
 */
public final class DialogHolder {
    public AlertDialog dialog;
    public Context context;
    public EditText timeEdit;
    public TextView messageText;
    public File file;
    public SurveySettings settings;
    public Object listener;
    public final FocusListener focusListener = new FocusListener(this, 0);

    public final void show(Context context, File file, Object listener) {
        this.context = context;
        this.file = file;
        this.listener = listener;
        this.settings = new SurveySettings(null);
        settings.load(context);
        View layout = LayoutInflater.from(context).inflate(R.layout.wp_log_time_dialog, null, false);
        messageText = (TextView) layout.findViewById(R.id.txtLogMsg);
        messageText.setText(String.format("%s\n%d s", file.getName(), settings.averageSeconds));
        timeEdit = (EditText) layout.findViewById(R.id.edtLogTime);
        timeEdit.setOnFocusChangeListener(new FocusListener(this, 1));
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setTitle("Waypoint from log");
        builder.setView(layout);
        builder.setPositiveButton("OK", null);
        builder.setNegativeButton("Cancel", null);
        dialog = builder.create();
        dialog.show();
        // set after show() so that a failed extraction keeps the dialog open
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new WaypointFromLogListener(this, 0));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new WaypointFromLogListener(this, 1));
    }

    public final void showMessage(String message) {
        messageText.setText(message);
        messageText.setTextColor(Color.RED);
    }
}
