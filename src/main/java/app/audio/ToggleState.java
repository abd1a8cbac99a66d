package app.audio;

/**
 * A two-step switch flipped by a timer (TaskTimer kind 1): queued is the request, pending the
 * state the timer hands on.
 */
public final class ToggleState {
    public boolean pending;
    public boolean queued;
}
