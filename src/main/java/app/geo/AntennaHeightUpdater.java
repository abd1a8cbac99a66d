package app.geo;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import app.util.Converter;
import app.ui.MultiEventHandler;
import jp.garmerix.drgps.R;
import listing.ItemCallback;
import listing.ListItem;
import listing.ListOwner;
import tasks.TaskRunnable;

/**
 * Both fields are untyped and depend on the constructor. After the TaskRunnable constructor,
 * spinner holds the hub, which onSatelliteItemClick casts to ListOwner. onAntennaSelected instead
 * needs a Spinner there.
 */
public final class AntennaHeightUpdater implements ItemCallback {

    public Object gcStarted;

    public Object spinner;

    /**
     * gcStarted stays null here, so startGarbageCollector needs the other constructor.
     */
    public AntennaHeightUpdater() {
    }

    public AntennaHeightUpdater(TaskRunnable hub) {
        this.gcStarted = new AtomicBoolean(false);
        this.spinner = hub;
    }

    /**
     * Total = constant field + measured text, e.g. 1.2 and 0.5 give "1.700".
     */
    public static void updateTotalHeight(String measuredText, EditText binderTarget, TextView heightTarget) {
        double measured = Converter.parseDoubleOrZero(measuredText);
        double binder = Converter.parseDoubleOrZero(binderTarget.getText().toString());
        heightTarget.setText(String.format("%.3f", binder + measured));
    }

    public final void startGarbageCollector() {
        // start the collector thread only once
        if (((AtomicBoolean) this.gcStarted).getAndSet(true)) {
            return;
        }

        Thread thread = new Thread(new TaskRunnable(2, this));
        thread.setName("GarbageCollector");
        // Priority 1 is Thread.MIN_PRIORITY.
        thread.setPriority(1);
        thread.start();
    }

    @Override
    public boolean onSatelliteItemClick(int index) {
        ListOwner owner = (ListOwner) this.spinner;
        MultiEventHandler handler = owner.handler;
        if (handler == null) {
            return false;
        }

        boolean consumed = false;
        ListItem item = (ListItem)
                owner.items.get(index);
        MultiEventHandler target = owner.handler;
        ConnectionState source = (ConnectionState) target.target;
        // The click is consumed only while the source is not connected. The item's payload is then
        // posted to the UI handler.
        if (!source.connected) {
            DeviceItem payload = (DeviceItem) item.payload;
            source.uiHandler.post(new j.Runnable(target, 18, payload));
            consumed = true;
        }
        return consumed;
    }

    public final void onAntennaSelected(View container, int position) {
        TextView heightView = (TextView) container.findViewById(R.id.edtAntennaHeight);
        EditText measuredView = (EditText) container.findViewById(R.id.antennaBottom);
        EditText constantView = (EditText) container.findViewById(R.id.antennaConst);

        String selectedItem = (String) ((Spinner) this.spinner).getItemAtPosition(position);
        if (selectedItem != null) {
            // "Other" lets the user type the constant. Presets fill it from antennaOffset and lock
            // the field.
            if (selectedItem.indexOf("Other") >= 0) {
                constantView.setEnabled(true);
            } else {
                constantView.setEnabled(false);
                constantView.setText(Double.toString(WayPointDialogController.antennaOffset(selectedItem)));
            }
        }

        // Recomputed after the constant is set, so the total uses the new offset.
        updateTotalHeight(measuredView.getText().toString(), constantView, heightView);
    }
}
