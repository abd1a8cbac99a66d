package jp.garmerix.drgps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar of up to four stacked segments from the left, each value a share of max in its
 * own colour (e.g. the receiver's available buffer, 0 to 2048). Negative values take no room. The
 * right-hand text marks the end of the scale ("Full").
 */
public class BarGraph extends View {
    private int max = 100;
    private String rText = "";
    private final int[] values = new int[4];
    private final int[] colors = new int[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setRText(String text) {
        rText = text;
        invalidate();
    }

    public void setBarColor(int color1, int color2, int color3, int color4) {
        colors[0] = color1;
        colors[1] = color2;
        colors[2] = color3;
        colors[3] = color4;
        invalidate();
    }

    public void setValue(int value1, int value2, int value3, int value4) {
        values[0] = value1;
        values[1] = value2;
        values[2] = value3;
        values[3] = value4;
        invalidate();
    }

    /** Right edge of segment index in a bar width wide; the stack stops at max. */
    float segmentEnd(int index, float width) {
        long sum = 0;
        for (int i = 0; i <= index; i++) {
            sum += Math.max(0, values[i]);
        }
        return max <= 0 ? 0 : width * Math.min(sum, max) / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, width, height, paint);

        float left = 0;
        for (int i = 0; i < 4; i++) {
            float right = segmentEnd(i, width);
            paint.setColor(colors[i]);
            canvas.drawRect(left, 0, right, height, paint);
            left = right;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, width - 1, height - 1, paint);
        if (rText != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(rText, width - 4, (height + paint.getTextSize()) / 2 - 2, paint);
        }
    }
}
