package action;

/**
 * A command code and its value, handed along with a dialog's OK button to be carried out later.
 */
public final class PendingAction {
    public final int code;
    public final int value;

    public PendingAction(int code, int value) {
        this.code = code;
        this.value = value;
    }
}
