package app.gnss;

/**
 * Common base of the objects handed from the service to its clients through LiveData (decoder
 * results, display states, NTRIP state); observers cast it back to the kind they subscribed to.
 */
public abstract class ClientBase {
}
