package message;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

/**
 * A status or error event of the service: codes and text in bundle, handed to the observers of
 * liveData each time the service posts it.
 */
public final class ServiceEvent {
    public final Bundle bundle = new Bundle();
    public final MutableLiveData<ServiceEvent> liveData = new MutableLiveData<>();
}
