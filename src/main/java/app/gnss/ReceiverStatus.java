package app.gnss;

/**
 * The receiver's survey-in progress as the main screen's survey-in row shows it
 * (MultiEventHandler kind 18): state 1 while in progress, elapsed count in seconds, mean accuracy
 * in 0.1 mm (value / 100 = mm), active 1 once the survey-in runs.
 */
public class ReceiverStatus extends ClientBase {
    public int state;
    public int count;
    public int value;
    public int active;
}
