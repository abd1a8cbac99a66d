package app.gnss;

import androidx.lifecycle.MutableLiveData;

/**
 * Common base of the objects handed from the service to its clients through LiveData (decoder
 * results, display states, NTRIP state); observers cast it back to the kind they subscribed to.
 */
public abstract class ClientBase {
    // the stream the service posts this object to, and the main screen observes
    public final MutableLiveData<Object> liveData = new MutableLiveData<>();
}
