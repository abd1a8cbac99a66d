package app.widget;

import android.content.DialogInterface;
import android.widget.CheckBox;

import jp.garmerix.drgps.MainActivity;

/**
 * OK of the DMP offset dialog: the checked axes take the current attitude as their new zero.
 */
public final class DmpOffsetListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CheckBox compassCheck;
    public final CheckBox pitchCheck;
    public final CheckBox rollCheck;

    public DmpOffsetListener(MainActivity activity, CheckBox compassCheck, CheckBox pitchCheck, CheckBox rollCheck) {
        this.activity = activity;
        this.compassCheck = compassCheck;
        this.pitchCheck = pitchCheck;
        this.rollCheck = rollCheck;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.saveDmpOffsets(compassCheck.isChecked(), pitchCheck.isChecked(), rollCheck.isChecked());
    }
}
