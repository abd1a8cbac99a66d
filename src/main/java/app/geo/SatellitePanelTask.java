/*
 * Runs one satellite-panel job chosen by kind. As an observer of the service's GnssDecoder it
 * stores the status in panel.lastStatus, then either refreshes the list with the elevation mask
 * (kind 0) or rebuilds the sky view's arrays (any other kind). As a runnable, kind 2 empties the
 * list and kind 3 the sky view; kinds 0 and 1 do nothing there.
 */
package app.geo;

import androidx.lifecycle.Observer;

import app.gnss.GnssDecoder;
import app.gnss.SatelliteEntry;

/**
 * The satellite panel's jobs by kind: 0 list update and 1 sky update (observers of the service's
 * GnssDecoder), 2 list clear and 3 sky clear (runnables posted by SatellitePanel.clear).
 */
public final class SatellitePanelTask implements Observer, Runnable {
    public final SatellitePanel panel;
    public final int kind;

    public SatellitePanelTask(SatellitePanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object status) {
        GnssDecoder decoder = (GnssDecoder) status;
        panel.lastStatus = decoder;
        if (kind == 0) {
            if (panel.adapter != null) {
                panel.adapter.update(decoder, panel.elevationMask);
            }
        } else if (panel.skyView != null) {
            int count = decoder.satelliteCount;
            int[] ids = new int[count];
            int[] azimuths = new int[count];
            int[] elevations = new int[count];
            int[] snrs = new int[count];
            // The arrays are sized to satelliteCount, but the loop stops at the first null entry,
            // so only the first n slots are filled and passed on.
            int n = 0;
            for (int i = 0; i < count; i++) {
                SatelliteEntry sat = decoder.getSatellite(i);
                if (sat == null) {
                    break;
                }
                // Masking keeps the low 8 bits as an unsigned value, so a byte stored as -56 is
                // shown as 200; the same applies to snr.
                ids[n] = sat.svId & 0xFF;
                azimuths[n] = sat.azimuth;
                elevations[n] = sat.elevation;
                snrs[n] = sat.snr & 0xFF;
                n++;
            }
            panel.skyView.setSatellites(n, ids, azimuths, elevations, snrs);
        }
    }

    @Override
    public final void run() {
        if (kind == 2) {
            if (panel.adapter != null) {
                panel.adapter.clear();
            }
        } else if (kind == 3) {
            if (panel.skyView != null) {
                // Zero satellites with empty arrays blank the sky view.
                panel.skyView.setSatellites(0, new int[0], new int[0], new int[0], new int[0]);
            }
        }
    }
}
