package app.bluetooth;

/**
 * Progress of a firmware transfer: code 0-100 percent, 202 done, -2 failed (message says why).
 */
public class UpdateStatus {
    public int code;
    public String message = "";
}
