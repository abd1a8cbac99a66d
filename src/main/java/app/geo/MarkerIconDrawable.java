/*
 * Draws a map marker in a square 30 dp wide. Modes 0 and 1 paint a 12 dp circle, filled with a
 * radial gradient whose colors depend on state and outlined in black, and mode 0 adds a red cross
 * over it. Every mode writes label to the right of the circle. setState stores the state and calls
 * invalidateSelf so the marker is redrawn with the new colors.
 */
package app.geo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class MarkerIconDrawable extends Drawable {
  public final float density;
  public final Paint paint = new Paint(1);
  public final int mode;
  public int state = 0;
  public String label;
  public RadialGradient gradient;

  public MarkerIconDrawable(Context context, int mode) {
    this.mode = mode;
    density = context.getResources().getDisplayMetrics().density;
  }

  @Override
  public final int getIntrinsicWidth() {
    return (int) (30 * this.density);
  }

  @Override
  public final int getIntrinsicHeight() {
    return (int) (30 * this.density);
  }

  @Override
  public final void setAlpha(int alpha) {}

  @Override
  public final void setColorFilter(ColorFilter cf) {}

  @Override
  public final int getOpacity() {
    return -3;
  }

  public final void setState(int state) {
    this.state = state;
    invalidateSelf();
  }

  @Override
  public final void draw(Canvas canvas) {
    Rect rect = copyBounds();
    float density = this.density;
    // Example at density 2: radius is 12 px and half is 30 px, so the circle is centered 30 px in
    // from the top-left corner of the bounds.
    int radius = (int) ((12 * density) / 2.0f);
    int half = (int) ((density * 30) / 2.0f);

    // gradient colors depend on the marker state
    int startColor;
    int endColor;
    if (state == 1) {
      startColor = 1727987967;
      endColor = 1724645580;
    } else if (state == 2) {
      startColor = 1711341312;
      endColor = 1711328256;
    } else {
      startColor = 1728052992;
      endColor = 1724697600;
    }
    int mode = this.mode;
    Paint paint = this.paint;
    if (mode == 1 || mode == 0) {
      float circleRadius = radius;
      // The gradient is rebuilt on each draw because it is anchored to the current bounds, which
      // can move between draws.
      this.gradient =
          new RadialGradient(
              rect.left + half,
              rect.top + half,
              circleRadius,
              startColor,
              endColor,
              Shader.TileMode.CLAMP);
      paint.setStyle(Paint.Style.FILL);
      paint.setShader(this.gradient);
      canvas.drawCircle(rect.left + half, rect.top + half, circleRadius, paint);
      paint.setShader(null);
      paint.setColor(Color.BLACK);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.0f * density);
      canvas.drawCircle(rect.left + half, rect.top + half, circleRadius, paint);
    }

    // The incremented radius is also used for the text below, so in mode 0 the label starts two
    // pixels further right: at density 2 it starts 58 px from the left edge instead of 56.
    if (mode == 0) {
      // cross lines reaching one pixel beyond the circle
      radius++;
      paint.setColor(Color.RED);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2.0f * density);
      int left = rect.left;
      int top = rect.top;
      canvas.drawLine(left - radius + half, top + half, left + radius + half, top + half, paint);
      int left2 = rect.left;
      int top2 = rect.top;
      canvas.drawLine(left2 + half, top2 - radius + half, left2 + half, top2 + radius + half, paint);
    }

    paint.setStrokeWidth(density / 2.0f);
    paint.setTextSize(20.0f * density);
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawText(this.label,
        (int) ((rect.left + (radius * 2)) + half + density),
        rect.top + half,
        paint);

    // The same text is drawn again as an outline in a second color over the black fill, giving
    // two-toned lettering.
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0xFFFFFF40);
    canvas.drawText(this.label,
        (int) ((rect.left + (radius * 2)) + half + density),
        rect.top + half,
        paint);
  }
}
