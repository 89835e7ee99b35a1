/*
 * Builds a horizontal row of star images and lights the first N of them. setStarNum rebuilds the
 * row: it clears both the child views and the stars list, so each list index matches the star
 * shown at that position. setRating then walks that list. It needs a prior setStarNum call,
 * because stars stays null until then.
 */
package com.bralavo.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bralavo.core.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class AppRatingView extends LinearLayout {
	/**
	 * Holds the same StarLevelView objects that were added as children, in left-to-right order. It
	 * is null until the first setStarNum call.
	 */
	private List<StarLevelView> stars;
	private Context context;
	public AppRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}


	/**
	 * Instantiates a new app rating view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public AppRatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Instantiates a new app rating view.
	 *
	 * @param context the context
	 */
	public AppRatingView(Context context) {
		super(context);
		this.context = context;
	}
	
	
	/**
	 * Sets the star num.
	 *
	 * @param starNum the new star num
	 */
	public void setStarNum(int starNum){
		if(stars==null){
			stars = new ArrayList<StarLevelView>();
		}
		stars.clear();
		removeAllViews();
		setOrientation(LinearLayout.HORIZONTAL);
		for(int i=0;i<starNum;i++){
			StarLevelView starView = new StarLevelView(getContext());
			// Each star is a 12dp square with a 2dp right margin. For example, five stars take 5 ×
			// 14 = 70dp of width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ResourceUtil.dip2px(context,12), ResourceUtil.dip2px(context,12));
			params.setMargins(0, 0, ResourceUtil.dip2px(getContext(), 2), 0);
			starView.setLayoutParams(params);
			addView(starView);
			stars.add(starView);
		}
	}


	/**
	 * Same rebuild as setStarNum(int), but the star side comes from dpSize and the right margin is
	 * 3dp. For example, dpSize 16 with four stars spans 4 × 19 = 76dp.
	 */
	public void setStarNum(int starNum,int dpSize) {
		if (stars == null) {
			stars = new ArrayList<>();
		}
		stars.clear();
		removeAllViews();
		setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < starNum; i++) {
			StarLevelView starView = new StarLevelView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ResourceUtil.dip2px(context, dpSize), ResourceUtil.dip2px(context, dpSize));
			params.setMargins(0, 0, ResourceUtil.dip2px(getContext(), 3), 0);
			starView.setLayoutParams(params);
			addView(starView);
			stars.add(starView);
		}
	}

	
	/**
	 * Sets the rating.
	 *
	 * @param ratingNum the new rating
	 */
	public void setRating(int ratingNum){
		for(int i=0;i<stars.size();i++){
			StarLevelView starWidget = stars.get(i);
			// With five stars and ratingNum 3, indexes 0–2 are lit and 3–4 gray. A ratingNum above
			// the star count lights every star; zero or negative lights none.
			if(i<ratingNum){
				starWidget.setState(true);
			}else{
				starWidget.setState(false);
			}
		}
	}

}
