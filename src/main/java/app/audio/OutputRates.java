package app.audio;

/**
 * The receiver's output rate table: for each output (NMEA sentences under their CFG-MSG ids, then
 * UBX and RTCM outputs) its period in ms, 0 for off. read turns a period into the rate the
 * receiver takes (every n-th solution at the measurement period); a negative index stands for
 * a fixed rate of minus that index.
 */
public class OutputRates {
    // NMEA sentences (CFG-MSG id in class 0xF0)
    public final byte gga = 0;
    public final byte gll = 1;
    public final byte gsa = 2;
    public final byte gsv = 3;
    public final byte rmc = 4;
    public final byte vtg = 5;
    public final byte gst = 7;
    public final byte zda = 8;
    public final byte gns = 13;
    // UBX outputs
    public final byte pvt = 16;
    public final byte sfrbx = 17;
    public final byte rawx = 18;
    public final byte timegps = 19;
    public final byte hpposllh = 20;
    public final byte relposned = 21;
    // RTCM outputs of a base: 1005, MSM7, MSM4, 4072.0, 4072.1, 1230
    public final byte rtcm1005 = 22;
    public final byte msm7 = 23;
    public final byte msm4 = 24;
    public final byte rtcm4072a = 25;
    public final byte rtcm4072b = 26;
    public final byte rtcm1230 = 27;
    public final int[] rates = new int[28];
    // measurement period (ms) the rates are counted in; a negative sign: rates are counts already
    public int measRate = 1000;
    public int rateSign = 1;
    // output interval of the other family's streams (ms)
    public int interval = 1000;
    // UART2 output: ids and values of the bridge's 0xB2 config (cfgA-D, cfgE-H), its options
    public int cfgA;
    public int cfgB;
    public int cfgC;
    public int cfgD;
    public int cfgE;
    public int cfgF;
    public int cfgG;
    public int cfgH;
    public int cfgK;
    public int cfgL;
    // maximum elevation setting of the navigation filter
    public int maxElevation = 90;
    // message counters of the receiver's outputs, cleared on a state reset
    public int countV;
    public int countW;
    public int countX;
    public int countY;
    public int countZ;
    public int countA;
    public int countB;
    public int countC;
    public int countD;
    public boolean autoStart;
    public boolean autoStop;
    // satellite messages on their own stream; extended and raw output; streaming and logging
    public boolean satEnabled;
    public boolean extendedOutput;
    public boolean rawOutput;
    public boolean streamEnabled;
    public boolean logEnabled;

    public OutputRates() {
        this.rates[gga] = 1000;
        this.rates[gsa] = 1000;
        this.rates[gsv] = 1000;
        this.rates[rmc] = 1000;
        this.rates[pvt] = 1000;
        // the baseline each epoch: 1 reads as one epoch whether rates are periods or counts
        this.rates[relposned] = 1;
    }

    // The rate for the output at index: 0 off, else its period in measurement periods (1-255).
    public byte read(byte index) {
        if (index < 0) {
            return (byte) -index;
        }
        int period = this.rates[index];
        if (period <= 0) {
            return 0;
        }
        if (this.rateSign < 0 || this.measRate <= 0) {
            return (byte) Math.min(period, 255);
        }
        return (byte) Math.max(1, Math.min(period / this.measRate, 255));
    }

    public byte rateOf(byte index) {
        return read(index);
    }

    // raw measurements go out only while raw output is on
    public byte currentRate() {
        return this.rawOutput ? read(this.rawx) : 0;
    }

    // how many base outputs (RTCM) are on
    public int activeCount() {
        int count = 0;
        for (int i = rtcm1005; i <= rtcm1230; i++) {
            if (this.rates[i] > 0) {
                count++;
            }
        }
        return count;
    }
}
