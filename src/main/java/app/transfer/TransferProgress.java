package app.transfer;

/**
 * One progress report of a transfer to the receiver (file upload, firmware update): code is the
 * progress or a result code (-1 done, 211/202/-2 end states), message the text shown with it.
 */
public class TransferProgress {
    public int code;
    public String message = "";
}
