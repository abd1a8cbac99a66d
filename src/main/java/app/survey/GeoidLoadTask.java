package app.survey;

/**
 * Loads path and fileName, reporting through listener.
 */
public final class GeoidLoadTask extends Task {
    public String path;
    public String fileName;

    public GeoidLoadTask(String path, String fileName, ProgressListener listener) {
        this.path = path;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            // Failures are posted through handler, so onError runs on the handler's thread, not
            // the worker's.
            ResourceHelper.load(this.path, this.fileName, this.listener);
        } catch (final Exception e) {
            e.getMessage();
            if (listener != null) {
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
