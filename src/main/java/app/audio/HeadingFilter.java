/*
 * Holds the state that CompassListener.filterHeading carries between calls: the learned offset, a
 * ten-slot history, the smoothed and filtered headings, and a GyroState pointing back here. The
 * static helpers fold an angle into range by repeated 360-degree steps.
 */
package app.audio;

public final class HeadingFilter {
    public int counter;
    public int sampleCount;
    public final CompassListener owner;
    public final GyroState gyro;
    public boolean hasCorrection;
    public boolean turning;
    public final int[] history;
    public int historyIndex;
    public double offset;
    public double filteredHeading;
    public double smoothedHeading;
    public double lastHeading;
    public double smoothedSpeed;

    public HeadingFilter(CompassListener compassListener) {
        this.owner = compassListener;
        this.gyro = new GyroState(this);
        this.counter = 0;
        // The base smoothing weight in filterHeading is 1/sampleCount, which is 0.2 here.
        this.sampleCount = 5;
        this.hasCorrection = false;
        this.offset = 0.0;
        this.filteredHeading = 0.0;
        this.smoothedHeading = 0.0;
        this.history = new int[10];
        this.historyIndex = 0;
    }

    /**
     * Both ends are kept as they are, so 0 and 360 stay unchanged and -720 becomes 0.
     */
    public static double normalize360(double value) {
        while (value < 0.0) {
            value += 360.0;
        }
        while (value > 360.0) {
            value -= 360.0;
        }
        return value;
    }

    /**
     * -180 and 180 are both kept; e.g. 190 becomes -170.
     */
    public static double normalize180(double value) {
        while (value < -180.0) {
            value += 360.0;
        }
        while (value > 180.0) {
            value -= 360.0;
        }
        return value;
    }
}
