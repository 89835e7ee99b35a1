/*
 * An ImageView that shows one of two star drawables, lit or gray, looked up by name through the
 * stored context. It shows no star image until setState is first called.
 */
package com.bralavo.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bralavo.core.util.ResourceUtil;

public class StarLevelView extends ImageView {
	Context context;
	public StarLevelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		this.context = context;
	}

	
	public StarLevelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public StarLevelView(Context context) {
		this(context, null);
		this.context = context;
	}
	
	
	/**
	 * The drawable is looked up by name on each call, so switching back and forth needs no cached
	 * state.
	 */
	public void setState(boolean lit){
		if(lit){
			setImageResource(ResourceUtil.getResId(context,"bralavo_video_star", "drawable"));
		}else{
			setImageResource(ResourceUtil.getResId(context,"bralavo_video_star_gray", "drawable"));
		}
	}

}
