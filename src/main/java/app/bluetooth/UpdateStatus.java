package app.bluetooth;

import app.transfer.TransferProgress;

/**
 * Progress of a firmware transfer: code 0-100 percent, 202 done, -2 failed (message says why).
 * The screen's observer (MultiEventHandler kind 14) reads it as the TransferProgress it is.
 */
public class UpdateStatus extends TransferProgress {
}
