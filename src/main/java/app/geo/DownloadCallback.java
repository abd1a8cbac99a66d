package app.geo;

/**
 * Receiver of download results (MainActivity): DownloadDialog and the map controllers keep it to
 * refresh the screen when a download ends.
 */
public interface DownloadCallback {
}
