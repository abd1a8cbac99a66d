/*
 * Adds a notice, with the task and its name, when a queued task starts.
 */
package app.survey;

public interface TaskListener extends ProgressListener {
    public void onTaskStart(app.survey.Task task, String name);
}
