package app.geo;

/**
 * The screen that hosts a map controller (MainActivity); the controller keeps it in
 * BaseNavigationController.host and has it refresh the find-marker button when markers change.
 */
public interface MapHost {
    void updateFindMarkerButton();
}
