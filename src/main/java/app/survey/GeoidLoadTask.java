/*
 * Runs one download through ResourceHelper.load on the calling thread and turns any exception into
 * a listener onError call.
 */
package app.survey;

/**
 * Downloads url into targetPath, reporting through listener.
 */
public final class GeoidLoadTask extends Task {
    public String url;
    public String targetPath;

    public GeoidLoadTask(String url, String targetPath, ProgressListener listener) {
        this.url = url;
        this.targetPath = targetPath;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            ResourceHelper.load(this.url, this.targetPath, this.listener);
        } catch (final Exception e) {
            e.getMessage();
            if (listener != null) {
                // Posted to the Task's Handler so that onError runs on the thread that created
                // this task; nothing is posted without a listener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(e.getMessage());
                    }
                });
            }
        }
    }
}
