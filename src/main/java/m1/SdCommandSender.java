package m1;

import jp.garmerix.drgps.DrGPSLocationService;

/**
 * Worker-thread step of the SD-card browser (kind 2): sends the page's SD command (its request
 * code; 0 lists the card) to the service.
 */
public final class SdCommandSender implements Runnable {
    public final int command;
    public final int kind;
    public final Object target;

    public SdCommandSender(int command, int kind, Object target) {
        this.command = command;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (this.kind == 2) {
            DrGPSLocationService.sendCommand(33554432, this.command);
        }
    }
}
