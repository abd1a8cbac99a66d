package jp.garmerix.drgps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * The sky plot of the satellite panel: the zenith at the centre, the horizon on the outer ring,
 * north up. Each satellite is a dot at its azimuth and elevation, green while its signal is tracked
 * (SNR above 0), grey otherwise, labelled with its number. In rotate mode the plot turns so that
 * the heading given by setSensorData points up. A tap switches rotate mode; MainActivity saves it.
 */
public class SkyView extends View {
    private static final String[] CARDINALS = {"N", "E", "S", "W"};

    private boolean rotateMode;
    private float heading;
    private int count;
    private int[] svIds = new int[0];
    private int[] azimuths = new int[0];
    private int[] elevations = new int[0];
    private int[] snrs = new int[0];

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PointF point = new PointF();

    public SkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setRotateMode(boolean rotateMode) {
        this.rotateMode = rotateMode;
        invalidate();
    }

    public boolean getRotateMode() {
        return rotateMode;
    }

    /** Heading in degrees clockwise from north; used in rotate mode. */
    public void setSensorData(float heading) {
        this.heading = heading;
        invalidate();
    }

    /**
     * The first count satellites of the arrays, e.g. the entries below GnssDecoder.satelliteCount
     * (svId, azimuth, elevation, snr). The values are copied.
     */
    public void setSatellites(int count, int[] svIds, int[] azimuths, int[] elevations, int[] snrs) {
        this.count = count;
        this.svIds = Arrays.copyOf(svIds, count);
        this.azimuths = Arrays.copyOf(azimuths, count);
        this.elevations = Arrays.copyOf(elevations, count);
        this.snrs = Arrays.copyOf(snrs, count);
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        setRotateMode(!rotateMode);
        return true;
    }

    private float plotRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - 12;
    }

    /** Screen position of a direction: elevation 90 at the centre, 0 on the outer ring. */
    void project(float azimuth, float elevation, PointF out) {
        float e = Math.max(0, Math.min(90, elevation));
        double r = plotRadius() * (90 - e) / 90.0;
        double a = Math.toRadians(azimuth - (rotateMode ? heading : 0));
        out.x = (float) (getWidth() / 2.0 + r * Math.sin(a));
        out.y = (float) (getHeight() / 2.0 - r * Math.cos(a));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = plotRadius();
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);

        // Rings at elevation 0, 30 and 60, and the north-south and east-west lines.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.LTGRAY);
        for (int e = 0; e < 90; e += 30) {
            canvas.drawCircle(cx, cy, radius * (90 - e) / 90f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 8);
        for (int i = 0; i < 2; i++) {
            project(i * 90, 0, point);
            float x = point.x;
            float y = point.y;
            project(i * 90 + 180, 0, point);
            canvas.drawLine(x, y, point.x, point.y, paint);
        }
        for (int i = 0; i < 4; i++) {
            project(i * 90, 0, point);
            paint.setColor(i == 0 ? Color.RED : Color.WHITE);
            canvas.drawText(CARDINALS[i], point.x, point.y + paint.getTextSize() / 3, paint);
            paint.setColor(Color.LTGRAY);
        }

        float dot = radius / 12;
        for (int i = 0; i < count; i++) {
            project(azimuths[i], elevations[i], point);
            paint.setColor(snrs[i] > 0 ? Color.GREEN : Color.GRAY);
            canvas.drawCircle(point.x, point.y, dot, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(Integer.toString(svIds[i]), point.x, point.y + paint.getTextSize() / 3, paint);
        }
    }
}
