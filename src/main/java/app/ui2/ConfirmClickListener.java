package app.ui2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.garmerix.drgps.DrGPSLocationService;

/**
 * OK of the main screen's confirm dialogs. kind 0 clears the DMP offsets stored in the receiver,
 * kind 1 resets the GNSS module (receiver reset mode 4, everything cleared), kind 2 records that
 * the EULA was agreed (target is then the default SharedPreferences).
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ConfirmClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                DrGPSLocationService.sendCommand(4194304, 0);
                break;
            case 1:
                DrGPSLocationService.sendCommand(512, 4);
                break;
            default:
                SharedPreferences.Editor editor = ((SharedPreferences) target).edit();
                editor.putBoolean("EULA", true);
                editor.commit();
                break;
        }
    }
}
