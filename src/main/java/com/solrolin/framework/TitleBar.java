/*
 * Builds a title bar whose height is 7% of the screen height below the status bar. It places a
 * centred title text, plus left and right containers that span from each parent edge to the title.
 * Colours and the initial title come from the hosting activity and its current fragment. Margins
 * are static, so they are shared by every TitleBar.
 */
package com.solrolin.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TitleBar extends BaseTitleBar {

	/**
	 * These are static, so a setter called on one bar changes the value that every bar reads. Each
	 * getter converts the stored value with dip2px.
	 */
	private static int leftMargin = 10;
	private static int rightMargin = 10;

	private TextView titleText;
	private RelativeLayout leftContainer;
	private RelativeLayout rightContainer;
	private int titleBarHeight;
	
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initViews() {
		//get the height of the status bar
		int statusBarHeight = 0;
		// If the platform has no "status_bar_height" dimen, the identifier is 0 and the status bar
		// height stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0){
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}

		//get the title bar's height
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// For example, a screen height of 1920 and a status bar of 72 give 1848 * 7 = 12936, and
		// 12936 / 100.0f = 129.36, which truncates to 129.
		titleBarHeight = (int) ((screenHeight - statusBarHeight) * 7 / 100.0f);
		
		//set titleBar layout
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleBarHeight);
		setLayoutParams(layoutParams);
		
		// A colour id of 0 means no colour was supplied, so the bar falls back to white.
		if (getBgColorId() != 0) {
			setBackgroundColor(getColor(getBgColorId()));
		} else {
			setBackgroundColor(getColor(android.R.color.white));
		}
		
		titleText = new TextView(activity);
		titleText.setId(ResourceIds.Id.title_text);
		// The activity's current fragment must already exist when this view is constructed; a null
		// title leaves the text empty.
		String text = activity.getCurrentFragment().getTitle();
		if (text != null) titleText.setText(text);
		titleText.setTextSize(24);
		titleText.setTextColor(getColor(android.R.color.white));

		RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(titleText, titleTextLayoutParams);
		
		leftContainer = new RelativeLayout(activity);

		RelativeLayout.LayoutParams leftContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, titleBarHeight);
		leftContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The id assigned above lets both containers anchor to the title, so each one is bounded
		// by the title's edge.
		leftContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, ResourceIds.Id.title_text);
		addView(leftContainer, leftContainerLayoutParams);

		rightContainer = new RelativeLayout(activity);

		RelativeLayout.LayoutParams rightContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, titleBarHeight);
		rightContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, ResourceIds.Id.title_text);
		addView(rightContainer, rightContainerLayoutParams);

	}

	public void setTitle(String text) {
		titleText.setText(text);
	}

	@Override
	public int getBgColorId() {
		return activity.getTitleBarColorId();
	}

	public View getLeftCustomView() {
		return leftContainer;
	}

	public int getLeftMargin() {
		return DisplayUtil.dip2px(activity, leftMargin);
	}

	public View getRightCustomView() {
		return rightContainer;
	}

	public int getRightMargin() {
		return DisplayUtil.dip2px(activity, rightMargin);
	}
	
	public int getTitleBarHeight() {
		return titleBarHeight;
	}

	public void setLeftHidden(boolean hidden) {
		// Only a child with the id left is toggled; if there is no such child, the call does
		// nothing.
		View leftImageView = leftContainer.findViewById(ResourceIds.Id.left);
		if (leftImageView != null) {
			if (hidden) {
				leftImageView.setVisibility(GONE);
			} else {
				leftImageView.setVisibility(VISIBLE);
			}
		}
	}

	public void setLeftMargin(int leftMargin) {
		// This writes the shared static field, so the new value affects every TitleBar on its next
		// getLeftMargin call.
		TitleBar.leftMargin = leftMargin;
	}

	public void setRightHidden(boolean hidden) {
		View rightImageView = rightContainer.findViewById(ResourceIds.Id.right);
		if (rightImageView != null) {
			if (hidden) {
				rightImageView.setVisibility(GONE);
			} else {
				rightImageView.setVisibility(VISIBLE);
			}
		}
	}
	
	public void setRightMargin(int rightMargin) {
		TitleBar.rightMargin = rightMargin;
	}
}
