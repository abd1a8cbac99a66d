/*
 * b clears every LoaderInfo held in the map's backing array. For each entry it calls a on the
 * loader and sets d, then detaches any observer. It checks that the entry is the loader's
 * registered listener, throwing if there is none or a different one, then unregisters it and
 * resets the loader flags. Finally it nulls each array slot and sets the count to zero.
 */
package app.loader;

import androidx.lifecycle.t0_2;

import d3.e_2;

import n.l_2;

public final class LoaderViewModel extends t0_2 {
    public static final e_2 FACTORY = new e_2(1);
    public final l_2 loaders = new l_2();
    public boolean cleared = false;

    @Override
    public final void b() {
        l_2 loaderMap = loaders;
        for (int i = 0; i < loaderMap.d; i++) {
            LoaderInfo info = (LoaderInfo) loaderMap.c[i];

            (info.loaderCallbacks).a();

            info.loaderCallbacks.d = true;
            GpxExporter observer = info.observer;
            if (observer != null) {
                info.h(observer);
            }
            w0.c_2 listener = info.loaderCallbacks.b;
            if (listener == null) {
                throw new IllegalStateException("No listener register");
            }
            // The loader must still point at this entry; a mismatch stops the teardown with an
            // exception.
            if (listener != info) {
                throw new IllegalArgumentException("Attempting to unregister the wrong listener");
            }
            info.loaderCallbacks.b = null;
            if (observer != null) {
                boolean delivered = observer.busy;
            }
            info.loaderCallbacks.e = true;
            info.loaderCallbacks.c = false;
            info.loaderCallbacks.d = false;
            info.loaderCallbacks.f = false;
        }
        int count = loaderMap.d;
        Object[] values = loaderMap.c;
        for (int j = 0; j < count; j++) {
            values [j] = null;
        }
        loaderMap.d = 0;
    }
}
