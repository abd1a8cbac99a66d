package link;

/**
 * Told when a receiver link comes up or drops.
 */
public interface LinkCallbacks {
    void onLinked();

    void onLinkSuspended(int status);
}
