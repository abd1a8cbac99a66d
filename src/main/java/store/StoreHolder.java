package store;

import androidx.lifecycle.MutableLiveData;

/**
 * The service's shared store of the receiver's SD-card file listing: the LiveData the SD-file
 * screen's list observes (created on first use by DeferredAction case 23).
 */
public final class StoreHolder {
    public MutableLiveData store;
}
