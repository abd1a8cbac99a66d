package app.maps;

/**
 * The screen that is told when a map view is ready (MainActivity); the map controllers ask the
 * map library for readiness themselves.
 */
public interface MapReadyListener {
}
