/*
 * A RelativeLayout that plays an optional enter animation when it becomes visible and an optional
 * exit animation when it is hidden.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class SeldalioSharedRelativeLayout extends RelativeLayout {
	private Animation inAnimation = null;
	private Animation outAnimation = null;

	public SeldalioSharedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public SeldalioSharedRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	public void setAnimation(Animation inAnimation, Animation outAnimation) {
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
	}

	@Override
	public void setVisibility(int visibility) {
		// Animations run only when the visibility really changes, so repeated calls with the same
		// value do not restart them.
		if (getVisibility() != visibility) {
			if (visibility == VISIBLE) {
				if (inAnimation != null)
					startAnimation(inAnimation);
			} else if (visibility == INVISIBLE || visibility == GONE) {
				if (outAnimation != null)
					startAnimation(outAnimation);
			}
		}
		// Always applied, whether or not an animation started.
		super.setVisibility(visibility);
	}
}
