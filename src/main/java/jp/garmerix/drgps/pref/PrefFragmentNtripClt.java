package jp.garmerix.drgps.pref;

import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * NTRIP client settings screen.
 */
public class PrefFragmentNtripClt extends PrefFragmentNtripCltBase {
    /**
     * Supplies no creation extras to view models created here.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
