package app.device;

/**
 * The receiver's base-station role as the driver last reported it: active while the receiver
 * sends corrections as a base; peerLocked when a P2P peer has fixed the role.
 */
public final class BaseStationState {
    public boolean active;
    public boolean peerLocked;

    public boolean isActive() {
        return active;
    }
}
