/*
 * Builds a StoreProvider from an owner that must also be a y0_2.
 */
package app.loader;

import androidx.lifecycle.t_2;
import androidx.lifecycle.y0_2;

public abstract class ViewModelHelper {
    public static StoreProvider createProvider(t_2 owner) {
        return new StoreProvider(owner, ((y0_2) owner).getViewModelStore());
    }
}
