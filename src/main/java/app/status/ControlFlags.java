package app.status;

import app.gnss.TimeUpdate;

import bluetooth.GpsDevice;

/**
 * The output switches the app asks of the receiver's bridge firmware, sent as its message-flags
 * command (TimeUpdate, 0xAD): flags carries the switches below, mode the display (debug) level.
 * Bits: 1 enabled, 2 extended output, 4 raw output (setMask), 8 logging, 0x10 recording,
 * 0x20 streaming, 0x40 base, 0x80 rover, 0x100 output, 0x200 input, 0x400 paused. The bridge's
 * SD logs: rover starts its NMEA log and base stops it; output and input keep its raw log on.
 */
public final class ControlFlags {
    public GpsDevice target;
    public boolean enabled;
    public boolean paused;
    public boolean logging;
    public boolean recording;
    public boolean streaming;
    public boolean connected;
    public boolean fixed;
    // set when a switch changed since the last send
    public boolean changed;
    public int level;
    public boolean baseEnabled;
    public boolean roverEnabled;
    public boolean outputEnabled;
    public boolean inputEnabled;
    private byte mask;
    // the receiver panel's switches (StatusViewObserver kind 0) follow each send and link change
    public final androidx.lifecycle.MutableLiveData<ControlFlags> liveData = new androidx.lifecycle.MutableLiveData<>();

    // the extended (2) and raw (4) output bits
    public void setMask(byte mask) {
        if (this.mask != mask) {
            this.mask = mask;
            this.changed = true;
        }
    }

    public int bits() {
        int bits = this.mask & 6;
        bits |= this.enabled ? 1 : 0;
        bits |= this.logging ? 8 : 0;
        bits |= this.recording ? 0x10 : 0;
        bits |= this.streaming ? 0x20 : 0;
        bits |= this.baseEnabled ? 0x40 : 0;
        bits |= this.roverEnabled ? 0x80 : 0;
        bits |= this.outputEnabled ? 0x100 : 0;
        bits |= this.inputEnabled ? 0x200 : 0;
        bits |= this.paused ? 0x400 : 0;
        return bits;
    }

    // a new level: sent at once when a link is there
    public void apply() {
        this.changed = true;
        send();
    }

    // Sends the switches to the receiver; false while there is no open link.
    public boolean send() {
        GpsDevice device = this.target;
        if (device == null || !device.isOpen()) {
            return false;
        }
        TimeUpdate message = new TimeUpdate();
        message.flags = bits() << 8;
        message.mode = (byte) this.level;
        synchronized (device) {
            device.buffer.clear();
            message.writeTo(device.buffer, false);
            device.flush(false);
        }
        this.changed = false;
        this.liveData.postValue(this);
        return true;
    }
}
