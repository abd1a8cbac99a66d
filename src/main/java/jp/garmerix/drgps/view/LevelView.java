package jp.garmerix.drgps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bubble level of the receiver's attitude. The attitude observer (SensorDisplayObserver) puts
 * the bubble at centre + scale * angle / 2 with roll and pitch clamped to +-2 degrees, keeps it 3
 * px inside the view and picks bubbleColor; this view sizes the level so that the bubble stays
 * inside its ring, and draws it.
 */
public class LevelView extends View {
    // NaN until the first attitude, so the first one always places the bubble.
    public double lastPitch = Double.NaN;
    public double lastRoll = Double.NaN;
    public double centerX, centerY;
    public double scale;
    public double bubbleX, bubbleY;
    public int bubbleRadius;
    public int viewWidth, viewHeight;
    public int bubbleColor = Color.WHITE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float ringRadius;

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        centerX = w / 2.0;
        centerY = h / 2.0;
        ringRadius = Math.min(w, h) / 2f - 3;
        bubbleRadius = Math.max(1, (int) (ringRadius / 6));
        // The clamped corner (2, 2) lies scale * sqrt(2) from the centre; the bubble then touches
        // the ring from inside.
        scale = Math.max(0, (ringRadius - bubbleRadius) / Math.sqrt(2));
        bubbleX = centerX;
        bubbleY = centerY;
        lastPitch = Double.NaN;
        lastRoll = Double.NaN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = (float) centerX;
        float cy = (float) centerY;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, ringRadius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, ringRadius, paint);
        canvas.drawCircle(cx, cy, bubbleRadius + 2, paint);
        canvas.drawLine(cx - ringRadius, cy, cx + ringRadius, cy, paint);
        canvas.drawLine(cx, cy - ringRadius, cx, cy + ringRadius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bubbleColor);
        canvas.drawCircle((float) bubbleX, (float) bubbleY, bubbleRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawCircle((float) bubbleX, (float) bubbleY, bubbleRadius, paint);
    }
}
