/*
 * A plain ImageView subclass with the two constructors needed to create it in code and to inflate
 * it from a layout, adding no behaviour.
 */
package com.bralavo.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for ad icons and banners, built in code or from layouts.
 */
public class RecycleImageView extends ImageView {

	public RecycleImageView(Context context) {
		super(context);
	}

	public RecycleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
