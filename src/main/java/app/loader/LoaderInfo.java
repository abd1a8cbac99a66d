/*
 * Binds one loader to a base class supplied by the library. The constructor makes this object the
 * loader's only listener and refuses a loader that already has one. The f and g overrides set and
 * clear the loader's flags, and f also restarts its work. The h and i overrides clear the stored
 * owner and observer, or reset and drop a pending loader. reattach replaces the stored observer
 * using the stored owner.
 */
package app.loader;

import android.os.Bundle;

import androidx.lifecycle.a0_2;
import androidx.lifecycle.b0_2;
import androidx.lifecycle.t_2;

import v1.g_2;

public final class LoaderInfo extends a0_2 implements w0.c_2 {
    public GpxExporter observer;
    public t_2 owner;
    public final int loaderId;
    public final Bundle loaderArgs;
    public final w0.b_2 loaderCallbacks;
    public w0.b_2 pendingLoader;

    /**
     * Throws if the loader's b field already holds a listener; loaderId is always 0 and loaderArgs
     * always null.
     */
    public LoaderInfo(j1.e_2 loader) {
        this.loaderId = 0;
        this.loaderArgs = null;
        this.loaderCallbacks = loader;
        this.pendingLoader = null;
        if (loader.b != null) {
            throw new IllegalStateException("There is already a listener registered");
        }
        loader.b = this;
        loader.a = 0;
    }

    @Override
    public final void h(b0_2 observer) {
        super.h(observer);
        this.owner = null;
        this.observer = null;
    }

    @Override
    public final void i(Object obj) {
        super.i(obj);
        w0.b_2 pending = this.pendingLoader;
        if (pending != null) {
            pending.e = true;
            pending.c = false;
            pending.d = false;
            pending.f = false;
            this.pendingLoader = null;
        }
    }

    /**
     * Sets c and clears e and d, then drains the permits of j before calling a, installing a new
     * w0.a_2 in h and calling b, in that order.
     */
    @Override
    public final void f() {
        w0.b_2 loader = this.loaderCallbacks;
        loader.c = true;
        loader.e = false;
        loader.d = false;
        j1.e_2 signInLoader = (j1.e_2) loader;
        signInLoader.j.drainPermits();
        signInLoader.a();
        signInLoader.h = new w0.a_2(signInLoader);
        signInLoader.b();
    }

    @Override
    public final void g() {
        this.loaderCallbacks.c = false;
    }

    /**
     * Does nothing unless both an owner and an observer are stored. It removes the observer
     * through super.h, so the stored fields survive, and then passes the same pair to d.
     */
    public final void reattach() {
        t_2 currentOwner = this.owner;
        GpxExporter currentObserver = this.observer;
        if (currentOwner == null || currentObserver == null) {
            return;
        }
        super.h(currentObserver);
        d(currentOwner, currentObserver);
    }

    /**
     * Renders as "LoaderInfo{<identity hash> #0 : <loader text>}}".
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("LoaderInfo{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" #");
        sb.append(this.loaderId);
        sb.append(" : ");
        g_2.d(sb, this.loaderCallbacks);
        sb.append("}}");
        return sb.toString();
    }
}
