/*
 * Runnable job base holding a listener and a Handler bound when the task is built.
 */
package app.survey;

import android.os.Handler;

public abstract class Task implements Runnable {
    public ProgressListener listener;
    public final Handler handler = new Handler();
}
