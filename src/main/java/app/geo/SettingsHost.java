package app.geo;

/**
 * Marks the screen whose settings a save dialog writes (the settings screen).
 */
public interface SettingsHost {
}
