/*
 * Callbacks for progress counts, an error message, and completion.
 */
package app.survey;

public interface ProgressListener {
    public void onProgress(long progress, long max);
    public void onError(String message);
    public void onComplete();
}
