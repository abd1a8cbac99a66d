package app.geo;

/**
 * The screen that owns the survey-in panel's update task (MainActivity), held by
 * SurveyInPanel.host.
 */
public interface SurveyInHost {
}
