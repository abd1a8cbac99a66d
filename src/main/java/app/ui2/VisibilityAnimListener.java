/*
 * When an animation ends, sets the view's visibility: GONE for action 0, VISIBLE for any other
 * value. The view keeps its current visibility for the whole animation and changes only at its
 * end.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class VisibilityAnimListener extends AnimatorListenerAdapter {
	public final View view;
	public final int action;

	public VisibilityAnimListener(final View view, final int action) {
		super();
		this.action = action;
		this.view = view;
	}

	@Override
	public void onAnimationEnd(final Animator animator) {
		switch (this.action) {
		case 0:
			super.onAnimationEnd(animator);
			this.view.setVisibility(View.GONE);
			break;

		default:
			super.onAnimationEnd(animator);
			this.view.setVisibility(View.VISIBLE);
			break;
		}
	}
}
