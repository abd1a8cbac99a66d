/*
 * Carries a scroll behavior, scroll flags and an interpolator alongside LinearLayout's layout
 * parameters; each constructor only delegates to the matching superclass form.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import app.scroll.ScrollBehavior;

public final class ScrollLayoutParams extends LinearLayout.LayoutParams {
	/**
	 * No constructor sets the three fields, so they start as null, 0 and null until assigned.
	 */
	public ScrollBehavior behavior;
	public int scrollFlags;
	public Interpolator scrollInterpolator;
	public ScrollLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	public ScrollLayoutParams(ViewGroup.MarginLayoutParams source) {
		super(source);
	}
	public ScrollLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
	public ScrollLayoutParams(LinearLayout.LayoutParams source) {
		super(source);
	}
	public ScrollLayoutParams(int width, int height) {
		super(width, height);
	}
}
