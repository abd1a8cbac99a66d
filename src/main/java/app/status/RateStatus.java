package app.status;

import androidx.lifecycle.MutableLiveData;

import app.gnss.ClientBase;

/**
 * Update rate of the receiver stream: positions per second over the last (up to) 10 whole
 * seconds, and the count since apply(). The worker calls tick() for each position it decodes.
 */
public final class RateStatus extends ClientBase {
    public boolean active;
    public boolean paused;
    public long startTime;
    public long lastTime;
    public int[] samples = new int[10];
    public int sampleCount;
    public boolean full;
    // a restart of the count asked for, done by the worker through apply()
    public boolean pending;
    public float rate;
    public long msgCount;
    // time of the last whole second counted (ms)
    public long tick;
    private int current;
    public final MutableLiveData<RateStatus> liveData = new MutableLiveData<>();

    // restarts counting
    public synchronized void apply() {
        this.startTime = this.lastTime = System.currentTimeMillis();
        this.sampleCount = 0;
        this.full = false;
        this.current = 0;
        this.msgCount = 0;
        this.rate = 0.0f;
    }

    public synchronized void tick() {
        if (!this.active || this.paused) {
            return;
        }
        long now = System.currentTimeMillis();
        if (this.startTime == 0L) {
            this.startTime = this.lastTime = now;
        }
        // close the seconds that passed since the last message
        while (now - this.lastTime >= 1000L) {
            this.samples[this.sampleCount] = this.current;
            this.current = 0;
            this.sampleCount = (this.sampleCount + 1) % this.samples.length;
            this.full |= this.sampleCount == 0;
            this.lastTime += 1000L;
            this.tick = this.lastTime;
            int n = this.full ? this.samples.length : this.sampleCount;
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += this.samples[i];
            }
            this.rate = n == 0 ? 0.0f : (float) sum / n;
            this.liveData.postValue(this);
        }
        this.current++;
        this.msgCount++;
    }

    // StatusViewObserver kind 1: fixes are going to the mock provider (mockActive), mock output
    // switched on (mockFlag), fixed and all epochs since the start.
    public boolean mockActive;
    public boolean mockFlag;
    public int fixCount;
    public int totalCount;
}
