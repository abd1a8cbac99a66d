package link;

import status.LinkResult;

/** Told when a receiver link cannot be made. */
public interface LinkFailureListener {
    void onLinkFailed(LinkResult result);
}
