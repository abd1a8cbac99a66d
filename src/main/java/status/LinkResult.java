package status;

/** Why a receiver link failed: the platform's status code. */
public final class LinkResult {
    public final int errorCode;

    public LinkResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
