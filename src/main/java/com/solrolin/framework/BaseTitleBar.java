/*
 * An abstract RelativeLayout whose constructor insists that its context is a BaseActivity, keeps
 * that activity for subclasses, and then calls initViews so that subclasses build their child
 * views during construction.
 */
package com.solrolin.framework;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class BaseTitleBar extends RelativeLayout
{
	protected BaseActivity activity;

	public abstract void initViews();
	public abstract int getBgColorId();

	public BaseTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if (context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
        } else {
            throw new ClassCastException("The context is not a base activity!");
        }

		// This runs inside the super constructor, so subclass field initializers and constructor
		// bodies have not run yet when initViews executes.
		initViews();
	}

	protected int getColor(int colorId)
	{
		return ContextCompat.getColor(activity, colorId);
	}
}
