/*
 * Holds a HeadingFilter's last gyro-derived heading and per-call drift rate, both starting at 0.
 */
package app.audio;

public final class GyroState {
    public double angle;
    public double rate;
    public final HeadingFilter owner;

    public GyroState(HeadingFilter filter) {
        this.owner = filter;
        this.angle = 0.0;
        this.rate = 0.0;
    }
}
