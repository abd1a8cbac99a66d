package app.maps;

/**
 * The screen that listens to the map (MainActivity), kept by the map controllers in mapListener.
 */
public interface MapClickListener {
}
