package app.geo;

import android.os.Handler;
import android.os.Looper;

import app.gnss.GnssDecoder;
import app.ui2.SatelliteAdapter;

import jp.garmerix.drgps.view.NonScrollListView;
import jp.garmerix.drgps.view.SkyView;

/**
 * The satellites section of the main screen: the list (SatelliteAdapter) and the sky view, fed
 * with the service's GnssDecoder by listTask and skyTask, emptied by the two clear tasks.
 */
public final class SatellitePanel {
    public SatelliteAdapter adapter;
    public NonScrollListView listView;
    public SkyView skyView;
    public SatellitePanelTask listTask;
    public SatellitePanelTask skyTask;
    public SatellitePanelTask listClearTask;
    public SatellitePanelTask skyClearTask;
    // the decoder state shown last, null after clear()
    public GnssDecoder lastStatus;
    public float elevationMask;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Empties the list and the sky view on the UI thread.
    public final void clear() {
        lastStatus = null;
        handler.post(listClearTask);
        handler.post(skyClearTask);
    }
}
