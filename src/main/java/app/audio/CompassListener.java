/*
 * Integrates uncalibrated gyroscope rotation into an azimuth and uses it to filter the heading
 * carried by a DisplayState. onSensorChanged adds each y-axis step to data.gyroAzimuth under a
 * lock on data. filterHeading copies that angle, blends it with the incoming heading through the
 * shared HeadingFilter state, and writes the result back. release counts holders down; at zero it
 * unregisters and saves the last heading under DMP_LAST_HEAD, which filterHeading reads before any
 * correction has been learned.
 */
package app.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import app.gnss.DisplayState;

// bearing filter
public final class CompassListener implements SensorEventListener {
    public static CompassListener instance;
    public SensorManager sensorManager;
    public int refCount;
    /**
     * Shared with the sensor callback: gyroAzimuth and azimuth are only written inside
     * synchronized (data) blocks.
     */
    public compass.CompassData data;
    public HeadingFilter filter;
    public Context context;
    /**
     * With both flags false, filterHeading only shifts a negative heading into range and skips the
     * filtering branch.
     */
    public boolean useBiasCorrection;
    public boolean useSmoothing;

    public final void filterHeading(DisplayState displayState) {
        // heading from the integrated gyroscope angle, turned by 90 degrees in landscape
        synchronized (data) {
            data.azimuth = data.gyroAzimuth;
        }
        Configuration config = data.context.getResources().getConfiguration();
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        double azimuthDegrees = Math.toDegrees(data.azimuth);
        // Adding 360, or 450 in landscape, before the modulo keeps the result non-negative for
        // angles not below -360 degrees; e.g. -30 degrees in landscape gives 420 % 360 = 60.
        float mod = (float) (azimuthDegrees + (isLandscape ? 450 : 360));
        data.heading = mod % 360.0f;

        float rawHeading = displayState.heading;
        float accuracy = displayState.headingAccuracy;

        // gyroscope and compass data
        {
            if (rawHeading < 0.0f) {
                rawHeading += 360.0f;
            }
            double heading = rawHeading;
            // This is the final smoothing weight; with the constructor's sampleCount of 5 it
            // starts at 0.2 and can be halved twice, down to 0.05.
            double headingPerIteration = 1.0 / filter.sampleCount;
            int previousCount = filter.counter++;

            // The reported accuracy is used only when both bits of 768 (0x300) are set in status;
            // otherwise it counts as 180.
            if ((displayState.status & 768) == 768) {
                accuracy = displayState.headingAccuracy;
            } else {
                accuracy = 180.0f;
            }

            // counter restarts at 0 for accuracy 180 or deviation above 0.7, and otherwise grows
            // by 2 from its value on entry.
            if (accuracy == 180.0f || displayState.deviation > 0.7d) {
                filter.counter = 0;
            } else {
                filter.counter = previousCount + 2;
            }

            CompassListener owner = filter.owner;
            if (!(owner.useBiasCorrection || owner.useSmoothing)) {
                displayState.heading = (float) heading;
            } else {
                // compassHeading is the gyro-derived data.heading and heading is the DisplayState
                // value; offset is learned as the gap between them, so compassHeading - offset
                // tracks the course.
                double compassHeading = data.heading;
                double compassAccuracy = displayState.headingAccuracy;
                double actualSpeed = displayState.speed;
                // exponential moving average of the speed
                filter.smoothedSpeed = (filter.smoothedSpeed * 0.8d) + (actualSpeed * 0.2d);
                boolean stationaryOrPoorAccuracy = actualSpeed < 0.09d || compassAccuracy > 100.0d;
                int[] previousHeadings = filter.history;
                GyroState gyro = filter.gyro;
                int stationaryStepSize = 10;
                // heading flipped by 180 degrees when the compass points against the course
                double courseHeading = heading;

                if (!stationaryOrPoorAccuracy) {
                    if (compassAccuracy < 70.0d) {
                        double referenceHeading = filter.hasCorrection ? filter.filteredHeading : compassHeading;
                        double headingDelta = referenceHeading - heading;
                        double normalizedDelta = HeadingFilter.normalize360(headingDelta);
                        // A gap strictly between 90 and 270 at speed under 1.4 flips the course;
                        // e.g. reference 10 and heading 200 give -190, normalized to 170, and the
                        // course becomes 20.
                        boolean isTurning = normalizedDelta > 90.0d && normalizedDelta < 270.0d && actualSpeed < 1.4d;
                        filter.turning = isTurning;
                        if (isTurning) {
                            courseHeading = HeadingFilter.normalize180(heading - 180.0d);
                        }
                    }

                    filter.offset += gyro.rate;
                    int min = 361;
                    int max = 0;

                    // find min/max headings in the last reads
                    for (int idx = 0; idx < 10; idx++) {
                        int val = previousHeadings[idx];
                        if (val > max) {
                            max = val;
                        }
                        if (val < min) {
                            min = val;
                        }
                    }

                    // This is the range of the ten stored values without wrap handling, so 359 and
                    // 1 give 358.
                    int spread = max - min;
                    // Before the first correction, learning needs accuracy under 5, spread under 5
                    // and speed above 0.2. Afterwards, accuracy under 5 with spread under 5, or
                    // accuracy under 20 with spread under 1, is enough. No learning happens while
                    // turning.
                    if (!filter.turning && (filter.hasCorrection ? ((compassAccuracy < 5.0d && spread < 5) || (compassAccuracy < 20.0d && spread < 1)) : (compassAccuracy < 5.0d && spread < 5 && actualSpeed > 0.2d))) {
                        double headingError = compassHeading - courseHeading;
                        double adjustedHeading = headingError - filter.offset;
                        double normalizedAdjustedHeading = HeadingFilter.normalize180(adjustedHeading);
                        // Moves offset halfway toward the observed gap: offset 10, compass 100 and
                        // course 80 give 20 - 10 = 10, so offset becomes 15.
                        filter.offset += normalizedAdjustedHeading * 0.5d;
                        filter.hasCorrection = true;
                    }

                    // Slower speeds cut the step from 10 to 7, 8 or 9 tenths, so both estimates
                    // follow new values more slowly.
                    if (actualSpeed < 0.18d) {
                        stationaryStepSize = 7;
                    } else if (actualSpeed < 0.27d) {
                        stationaryStepSize = 8;
                    } else if (actualSpeed < 0.36d) {
                        stationaryStepSize = 9;
                    }
                } else {
                    if (!filter.hasCorrection) {
                        Context context = owner.context;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                        // last stored heading
                        float defaultValue = (float) owner.filter.lastHeading;
                        // lastHeading is only the fallback for getFloat; with no stored key the
                        // reference is 0, not lastHeading.
                        if (prefs.contains("DMP_LAST_HEAD")) {
                            defaultValue = prefs.getFloat("DMP_LAST_HEAD", defaultValue);
                        } else {
                            defaultValue = 0.0f;
                        }

                        // smooth heading offset
                        double headingError = compassHeading - defaultValue;
                        double adjustedHeading = headingError - filter.offset;
                        double normalizedAdjustedHeading = HeadingFilter.normalize180(adjustedHeading);
                        filter.offset += normalizedAdjustedHeading * 0.5d;
                    } else {
                        double lastHeading = gyro.angle;
                        // 0 is the GyroState start value, so the first call only records the
                        // angle.
                        if (lastHeading != 0.0d) {
                            double currentRate = gyro.rate;
                            // The rate moves 80% toward the latest change; e.g. rate 0, previous
                            // 100 and now 100.5 give 0.4.
                            double headingDiff = (compassHeading - lastHeading - currentRate) * 0.8d;
                            gyro.rate = HeadingFilter.normalize180(headingDiff + currentRate);
                        }

                        double sensorRate = gyro.rate;
                        // Rates beyond ±1 degree per call are reset to 0, so a jump is not added
                        // to offset.
                        if (sensorRate > 1.0d || sensorRate < -1.0d) {
                            gyro.rate = 0.0d;
                        }
                        gyro.angle = compassHeading;
                        filter.offset += gyro.rate;
                    }
                }

                // calculate filtered heading
                double adjustedResult = compassHeading - filter.offset;
                double normalizedResult = HeadingFilter.normalize360(adjustedResult);
                int historyLength = 10;

                // adjust index
                filter.historyIndex++;
                filter.history[filter.historyIndex % historyLength] = (int) normalizedResult;

                // calculate smoothed heading
                double deltaHeading = courseHeading - filter.smoothedHeading;
                // Wrapping to ±180 makes the step go the short way; e.g. from 350 to 10 it is +20,
                // not -340.
                double wrappedDelta = HeadingFilter.normalize180(deltaHeading);
                double scaledDelta = wrappedDelta * stationaryStepSize;
                // Moves stationaryStepSize tenths of the gap, e.g. step 7 covers 70%;
                // smoothedHeading is not wrapped here.
                filter.smoothedHeading += scaledDelta / 10.0d;

                // calculate filtered heading
                double deltaFiltered = adjustedResult - filter.filteredHeading;
                double wrappedDeltaFiltered = HeadingFilter.normalize180(deltaFiltered);
                double scaledDeltaFiltered = wrappedDeltaFiltered * stationaryStepSize;
                filter.filteredHeading += scaledDeltaFiltered / 10.0d;
                filter.filteredHeading = HeadingFilter.normalize360(filter.filteredHeading);

                displayState.validFlags = displayState.validFlags | 1;

                if (owner.useBiasCorrection) {
                    double smoothedSpeed = filter.smoothedSpeed;
                    if (filter.smoothedSpeed < 2.777777671813965d) {
                        headingPerIteration *= 0.5d;
                    }
                    // This is false only when smoothed speed exceeds about 1.39 and accuracy is
                    // below 5, which picks the course-smoothed heading; otherwise the
                    // offset-corrected filtered heading is used.
                    boolean lowSpeedAndPoorAccuracy = !(smoothedSpeed > 1.3888880014419556d && displayState.headingAccuracy < 5.0f);
                    if (lowSpeedAndPoorAccuracy) {
                        headingPerIteration *= 0.5d;
                        heading = filter.filteredHeading;
                        heading = HeadingFilter.normalize180(heading);
                    } else {
                        heading = filter.smoothedHeading;
                    }
                }
                // Moves from the previous output by headingPerIteration of the short gap; e.g.
                // weight 0.2 from 350 toward 10 gives 350 + 0.2 × 20 = 354.
                if (owner.useSmoothing) {
                    double actualOffset = filter.lastHeading;
                    heading -= actualOffset;
                    heading = HeadingFilter.normalize180(heading);
                    heading = (headingPerIteration * heading) + actualOffset;
                }

                // set heading
                displayState.heading = (float) heading;
                // normalize and remember the heading
                double newHeading = displayState.heading;
                double normalizedHeading = HeadingFilter.normalize360(newHeading);
                displayState.heading = (float) normalizedHeading;
                filter.lastHeading = displayState.heading;
            }
        }
    }

    /**
     * Each call undoes one hold; at zero the listener stops and the last heading is saved as the
     * seed for the next session.
     */
    public final synchronized void release() {
        int refs = --refCount;
        if (refs <= 0) {
            sensorManager.unregisterListener(this);
            refCount = 0;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // store last measured bearing
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("DMP_LAST_HEAD", (float) filter.lastHeading);
            editor.commit();
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
            // integrate the rotation around the y axis
            long lastUpdate = data.lastTimestamp;
            float step = 0.0f;
            if (lastUpdate != 0.0f) {
                float interval = (event.timestamp - lastUpdate) * 1.0E-9f;
                float[] values = event.values;
                float y = values[1];
                // Rate times interval, halved and scaled by 1.9, is 0.95 of the plain integral;
                // e.g. 0.5 rad/s over 0.02 s gives 0.0095 rad.
                float spin = (y * interval) / 2.0f;
                step = spin * 1.9f;
            }
            data.lastTimestamp = event.timestamp;
            synchronized (data) {
                // Subtracted under the lock that filterHeading uses to read gyroAzimuth, so a
                // positive y rate lowers the azimuth.
                Math.toDegrees(data.gyroAzimuth -= step);
            }
        }
    }
}
