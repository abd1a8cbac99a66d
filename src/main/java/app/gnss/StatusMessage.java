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
    // the moving-base baseline (UBX NAV-RELPOSNED): -1 none, else the carrier solution (0 none,
    // 1 float, 2 fixed); N, E, D and length as cm plus 0.1 mm; heading and its accuracy 1e-5 deg
    public int fixType = -1;
    public int lat1Base;
    public int lat1Offset;
    public int lon1Base;
    public int lon1Offset;
    public int lat2Base;
    public int lat2Offset;
    public int lon2Base;
    public int lon2Offset;
    public int speed;
    public int accuracy;
    public int satellitesUsed;
    public int satellitesTotal;

    // takes a NAV-RELPOSNED (version 1, 64 bytes) payload
    public void applyBaseline(java.nio.ByteBuffer p) {
        if (p.remaining() < 64) {
            return;
        }
        this.lat1Base = p.getInt(8);
        this.lon1Base = p.getInt(12);
        this.lat2Base = p.getInt(16);
        this.lon2Base = p.getInt(20);
        this.speed = p.getInt(24);
        this.lat1Offset = p.get(32);
        this.lon1Offset = p.get(33);
        this.lat2Offset = p.get(34);
        this.lon2Offset = p.get(35);
        this.accuracy = p.getInt(52);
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
}
