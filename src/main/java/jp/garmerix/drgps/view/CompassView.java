package jp.garmerix.drgps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A compass rose with a heading needle. setSensorData gives the heading in degrees clockwise from
 * north. With rotateScale the rose turns so that the heading points up; otherwise north stays up
 * and the needle turns. A tap switches between the two; MainActivity saves the choice.
 */
public class CompassView extends View {
    private static final String[] CARDINALS = {"N", "E", "S", "W"};

    public boolean rotateScale;

    private float azimuth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setSensorData(float azimuth) {
        this.azimuth = azimuth;
        invalidate();
    }

    public void setRotateScale(boolean rotateScale) {
        this.rotateScale = rotateScale;
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        setRotateScale(!rotateScale);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 2;
        if (radius <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);

        // The rose: ticks every 30 degrees and the four cardinal letters, north in red.
        canvas.save();
        if (rotateScale) {
            canvas.rotate(-azimuth, cx, cy);
        }
        paint.setStrokeWidth(2);
        paint.setColor(Color.LTGRAY);
        for (int angle = 0; angle < 360; angle += 30) {
            float inner = angle % 90 == 0 ? radius * 0.8f : radius * 0.88f;
            canvas.drawLine(cx, cy - radius, cx, cy - inner, paint);
            canvas.rotate(30, cx, cy);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * 0.3f);
        for (int i = 0; i < 4; i++) {
            paint.setColor(i == 0 ? Color.RED : Color.WHITE);
            canvas.drawText(CARDINALS[i], cx, cy - radius * 0.45f, paint);
            canvas.rotate(90, cx, cy);
        }
        canvas.restore();

        // The needle points at the heading: straight up while the rose turns.
        canvas.save();
        if (!rotateScale) {
            canvas.rotate(azimuth, cx, cy);
        }
        needle.reset();
        needle.moveTo(cx, cy - radius * 0.75f);
        needle.lineTo(cx + radius * 0.12f, cy + radius * 0.2f);
        needle.lineTo(cx - radius * 0.12f, cy + radius * 0.2f);
        needle.close();
        paint.setColor(Color.YELLOW);
        canvas.drawPath(needle, paint);
        canvas.restore();
    }
}
