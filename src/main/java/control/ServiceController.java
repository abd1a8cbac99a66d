package control;

import jp.garmerix.drgps.DrGPSLocationService;

import update.UpdateNotifier;

/**
 * The running service instance's notifier: the service and the start id it was started with, and
 * whether the process exits once the service stops.
 */
public final class ServiceController extends UpdateNotifier {
    public final DrGPSLocationService service;
    public int startId;
    public boolean exiting;

    public ServiceController(DrGPSLocationService service) {
        this.service = service;
    }
}
