package app.gnss;

import androidx.lifecycle.MutableLiveData;

/**
 * The receiver's status as the worker last decoded it: fix quality (GGA quality indicator), the
 * fix flags of the solution, and the last raw reply (status, length, body) from the receiver.
 */
public final class StatusMessage extends ClientBase {
    public int status;
    public int length;
    public byte[] body;
    public int flags;
    public int quality;
    public final MutableLiveData<StatusMessage> liveData = new MutableLiveData<>();
    // takes a NAV-RELPOSNED (version 1, 64 bytes) payload
    public void applyBaseline(java.nio.ByteBuffer p) {
        if (p.remaining() < 64) {
            return;
        }
        this.relPosN = p.getInt(8);
        this.relPosE = p.getInt(12);
        this.relPosD = p.getInt(16);
        this.relPosLength = p.getInt(20);
        this.relPosHeading = p.getInt(24);
        this.relPosHpN = p.get(32);
        this.relPosHpE = p.get(33);
        this.relPosHpD = p.get(34);
        this.relPosHpLength = p.get(35);
        this.accHeading = p.getInt(52);
        int flags = p.getInt(60);
        this.fixType = (flags & 4) != 0 ? (flags >> 3) & 3 : -1;
    }

    public String describe() {
        String fix;
        switch (this.quality) {
            case 0: fix = "No fix"; break;
            case 1: fix = "GNSS"; break;
            case 2: fix = "DGNSS"; break;
            case 4: fix = "RTK fixed"; break;
            case 5: fix = "RTK float"; break;
            case 6: fix = "Dead reckoning"; break;
            default: fix = "Quality " + this.quality; break;
        }
        return fix + " flags=0x" + Integer.toHexString(this.flags);
    }

    // The moving-base baseline (NAV-RELPOSNED) shown by SensorDisplayObserver kind 2: fixType -1
    // none; north, east, down and length as cm plus offset in 0.01 cm; heading and its accuracy
    // in 1e-5 deg; satellites used of those tracked.
    public int fixType = -1;
    public int relPosN, relPosHpN, relPosE, relPosHpE;
    public int relPosD, relPosHpD, relPosLength, relPosHpLength;
    public int relPosHeading;
    public int accHeading;
    public int satellitesUsed;
    public int satellitesTotal;
}
