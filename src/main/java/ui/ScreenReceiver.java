package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.audio.TrackingService;

/**
 * Screen on/off broadcasts: the receiver's output and power settings follow the screen, through
 * the driver's screen-state switch run on the worker thread.
 */
public final class ScreenReceiver extends BroadcastReceiver {
    public final TrackingService service;

    public ScreenReceiver(TrackingService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        if (service.handler != null && service.stateUpdater != null) {
            service.handler.post(() -> {
                if (service.stateUpdater != null && service.handler.ready) {
                    service.stateUpdater.setFlags(on, false);
                }
            });
        }
    }
}
