/*
 * Runs queued tasks in order on the calling thread, acting as each task's listener so its progress
 * and errors reach that task's original listener. Once an error sets cancelled, the loop stops at
 * its next check and no completion is sent. Start and completion notices are posted to the
 * Handler's thread.
 */
package app.survey;

import android.os.Handler;

import java.util.ArrayList;

public final class TaskQueue implements Runnable, ProgressListener {
    public ProgressListener listener;
    public final ArrayList<ProgressListener> taskListeners;
    public final Handler handler;
    public final ArrayList<Task> tasks;
    public final ArrayList<String> taskNames;
    public TaskListener callback;
    public boolean cancelled;

    public TaskQueue() {
        handler = new Handler();
        tasks = new ArrayList<>();
        taskNames = new ArrayList<>();
        taskListeners = new ArrayList<>();
        callback = null;
        cancelled = false;
    }

    // Queues a task and routes its progress through this queue
    public final void addTask(Task task, String name) {
        tasks.add(task);
        taskNames.add(name);
        // The task's own listener is saved at the same index before it is replaced; tasks,
        // taskNames and taskListeners stay index-aligned.
        taskListeners.add(task.listener);
        task.listener = this;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(String message) {
        cancelled = true;
        if (listener != null) listener.onError(message);
    }

    @Override
    public void onProgress(long progress, long max) {
        if (listener != null) listener.onProgress(progress, max);
    }

    @Override
    public void run() {
        // Cleared so a queue stopped by an error can be run again.
        cancelled = false;
        for (int index = 0; index < tasks.size(); index++) {
            if (callback != null) {
                final String name = taskNames.get(index);
                final Task task = tasks.get(index);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTaskStart(task, name);
                    }
                });
            }
            try {
                // An interrupt only ends this 100 ms pause early.
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {}

            // Forwarding target for the current task. If it is null, progress and error messages
            // are dropped, though an error still sets cancelled.
            listener = taskListeners.get(index);
            tasks.get(index).run();
            if (cancelled) return;
        }
        if (!cancelled && listener != null && !cancelled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the Handler's thread, where an error posted by a task may
                    // arrive after the loop has ended.
                    if (!cancelled) listener.onComplete();
                }
            });
        }
    }
}
