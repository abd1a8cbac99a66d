/*
 * Draws the byte samples in the public sample list as a yellow line graph on a dark gray
 * background, with red reference lines at values 7 and 10 on a 15-unit vertical scale.
 * onSizeChanged stores the view size that onDraw uses to scale both axes. setCLAS picks a span of
 * 300 or 160 samples, and the plot restarts at the left edge each time the list fills a span.
 */
package jp.garmerix.drgps.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MsgGraph  extends View {

	public int width, height;

	public final Rect rect = new Rect();
	public final Paint paint = new Paint();
	public final ArrayList<Byte> sample = new ArrayList<Byte>();

	public boolean lngSpan = true;

	public MsgGraph(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes effect at the next draw, since nothing here invalidates the view.
	 */
	public void setCLAS(boolean lngSpan) {
		this.lngSpan = lngSpan;
	}

	@Override
	public final void onSizeChanged(final int w, final int h, final int ow,final int oh) {
		rect.left = 0;
		rect.right = width = w;
		rect.top = 0;
		rect.bottom = height = h;
	}

	@Override
	public final void onDraw(final Canvas canvas) {

		// Canvasをクリアして背景を設定する
		rect.top = 0;
		rect.left = 0;
		rect.right = width;
		rect.bottom = height;
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(rect, paint);

		int sIndex;
		float xw, yh;
		
		Byte s1, s2;
		
		int SAMPLE_MAX_X = lngSpan ? 300 : 160;
		// The pixel step keeps its fraction, so a width of 1000 gives 1000 / 305 = 3.28.
		xw = width / (float) (SAMPLE_MAX_X + 5);
		// Integer division, so a height of 100 gives 6 pixels per unit.
		yh = height / 15;

		// bottomライン10
		// topライン07
		paint.setStrokeWidth(2);
		paint.setColor(Color.RED);
		canvas.drawLine(0, height - (yh * 10), width, height - (yh * 10), paint);
		canvas.drawLine(0, height - (yh * 07), width, height - (yh * 07), paint);

		paint.setColor(Color.YELLOW);
		
		//sampleの点はSAMPLE_MAX_X範囲、Lineはxwにするから抜けるため
		//何も描画しなくなるのを防ぐ。
		int startSample = sample.size() / SAMPLE_MAX_X * SAMPLE_MAX_X;

		// Only samples past the last full multiple of SAMPLE_MAX_X are drawn; with 650 samples and
		// span 300, samples 600 to 649 are drawn at x positions 0 to 49.
		for (int i = startSample; i < sample.size() - 1; i++) {
			sIndex = i % SAMPLE_MAX_X;
			s1 = sample.get(i);
			s2 = sample.get(i + 1);
			// Each segment joins sample i to i + 1 one step right, measuring values upward from
			// the bottom edge.
			canvas.drawLine(xw * sIndex, height - (s1 * yh), xw * sIndex + xw, height - (s2 * yh), paint);
		}
		
	}
}
