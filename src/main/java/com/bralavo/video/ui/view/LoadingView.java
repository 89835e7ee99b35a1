/*
 * Image view with a fallback icon; the no-argument startAnimation overload builds the rotation and
 * hands it to View.startAnimation(Animation).
 */
package com.bralavo.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.bralavo.core.util.ResourceUtil;

/**
 * Loading icon that spins from startAnimation() until clearAnimation(). Without an image from its
 * layout it shows the drawable bralavo_common_icon_loading.
 */
public class LoadingView extends ImageView {

	public LoadingView(Context context) {
		super(context);
		initIcon();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initIcon();
	}

	private void initIcon() {
		// The two-argument constructor has already applied any image from the layout, so only a
		// view without one gets the fallback.
		if (getDrawable() == null) {
			setImageResource(ResourceUtil.getResId(getContext(), "bralavo_common_icon_loading", "drawable"));
		}
	}

	/**
	 * Turns the icon around its centre, one turn a second, until clearAnimation() is called.
	 */
	public void startAnimation() {
		RotateAnimation rotate = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		// Linear keeps the speed constant; the default interpolator would slow down at the end of
		// each turn.
		rotate.setInterpolator(new LinearInterpolator());
		startAnimation(rotate);
	}
}
