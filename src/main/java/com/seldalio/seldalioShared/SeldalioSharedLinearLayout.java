/*
 * A LinearLayout that plays an optional entry animation when it is made visible and an optional
 * exit animation when it is hidden, with both animations set through setAnimation.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class SeldalioSharedLinearLayout extends LinearLayout
{
    private Animation inAnimation = null;
    private Animation outAnimation = null;

	public SeldalioSharedLinearLayout (Context context, AttributeSet attrs)
	{
        super (context, attrs);
	}

    public void setAnimation (Animation inAnimation, Animation outAnimation)
    {
        this.inAnimation = inAnimation;
        this.outAnimation = outAnimation;
    }

    @Override
    public void setVisibility (int visibility)
    {
        // The animations run only when the visibility really changes, so repeating the same value
        // never restarts them, and a null animation is skipped.
        if (getVisibility() != visibility)
        {
            if (visibility == VISIBLE)
            {
                if (inAnimation != null) startAnimation (inAnimation);
            }
            else
            {
                if (visibility == INVISIBLE || visibility == GONE)
                {
                    if (outAnimation != null) startAnimation (outAnimation);
                }
            }
        }
        super.setVisibility (visibility);
    }
}
