/*
 * Binder that holds a direct reference to a DrGPSLocationService, so whoever holds the binder can
 * reach the service object.
 */
package app.ui2;

import android.os.Binder;

import jp.garmerix.drgps.DrGPSLocationService;

public final class LocationBinder extends Binder {
	public final DrGPSLocationService service;

	public LocationBinder(final DrGPSLocationService service) {
		super();
		this.service = service;
	}
}
