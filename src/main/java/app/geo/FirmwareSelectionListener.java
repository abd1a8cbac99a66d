/*
 * Reacts to a selection in the firmware list. When the picked entry differs from the version shown
 * in currentText, or the receiver state can't be read, it shows the update button and stores the
 * entry and hardware value in default shared preferences. Otherwise, and when nothing is selected,
 * it hides the button.
 */
package app.geo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.audio.ReceiverReport;

import app.activity.FirmwareHost;

import jp.garmerix.drgps.DrGPSLocationService;

public final class FirmwareSelectionListener implements AdapterView.OnItemSelectedListener {

    public final TextView currentText;
    public final FirmwareHost context;
    public final ArrayAdapter adapter;
    public final Button button;
    public final DrGPSLocationService service;
    public final int hardware;

    public FirmwareSelectionListener(Button button, DrGPSLocationService service, ArrayAdapter adapter, TextView currentText, FirmwareHost context, int hardware) {
        this.button = button;
        this.service = service;
        this.adapter = adapter;
        this.currentText = currentText;
        this.context = context;
        this.hardware = hardware;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // -1 is the adapter view's invalid position, meaning nothing is selected.
        if (position == -1) {
            button.setVisibility(View.INVISIBLE);
            return;
        }
        ReceiverReport state = DrGPSLocationService.refreshAndGetState();
        // A null state shows the button for any entry, even one equal to the current version.
        if (state == null || !adapter.getItem(position).equals(currentText.getText().toString())) {
            button.setVisibility(View.VISIBLE);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("FIRM_UPDATE_TARGET", (String) adapter.getItem(position));
            edit.putInt("FIRM_UPDATE_HARDWARE", hardware);
            // commit writes synchronously, so the target is stored before the method returns.
            edit.commit();
            return;
        }
        button.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        button.setVisibility(View.INVISIBLE);
    }
}
