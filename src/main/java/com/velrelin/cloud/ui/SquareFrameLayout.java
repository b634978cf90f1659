/*
 * A frame layout that measures itself as a square whose side is the width given by its parent.
 */
package com.velrelin.cloud.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareFrameLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Use the measured width for both dimensions to keep the layout square
		width = View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY);
		// Children are measured with the width as an exact height too, and super.onMeasure sets
		// the final size. For example, a width of exactly 300 and a height of at most 500 gives
		// 300 by 300.
		super.onMeasure(width, width);
	}

}
