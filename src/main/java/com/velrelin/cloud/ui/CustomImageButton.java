/*
 * Builds a vertical button from an image stacked above a text label, with the platform default
 * button background, and makes it clickable and focusable. Both constructors create the two
 * children first and then call initView, which adds them in that order; the setters only forward
 * to the children.
 */
package com.velrelin.cloud.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 
 * 组合Button
 *
 */
public class CustomImageButton extends LinearLayout
{
	private ImageView mButtonImage = null;
	private TextView mButtonText = null;
	
	/**
	 * 本部品在xml的layout中使用时的构造函数
	 * @param context context
	 * @param attrs 属性
	 */
	public CustomImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The layout attributes are handed to both children as well, so attributes from the XML
		// tag also apply to the image and the label.
		mButtonImage = new ImageView(context, attrs);
		mButtonImage.setPadding(0, 0, 0, 0);
		mButtonText = new TextView(context, attrs);
		mButtonText.setGravity(Gravity.CENTER_HORIZONTAL);
		mButtonText.setPadding(0, 0, 0, 0);
		initView();
	}

	/**
	 * 构造函数
	 * @param context context
	 */
	public CustomImageButton(Context context, int imageId, int resId)
	{
		super(context);
		mButtonImage = new ImageView(context);
		mButtonText = new TextView(context);
		setImageResource(imageId);
		mButtonImage.setPadding(0, 0, 0, 0);
		setText(resId);
		// Black is the starting label color for buttons built in code; setTextColor can change it
		// later.
		setTextColor(Color.BLACK);
		mButtonText.setPadding(0, 0, 0, 0);
		initView();
	}

	/**
	 * 初始化View
	 */
	private void initView()
	{
		this.setClickable(true);
		this.setFocusable(true);
		this.setBackgroundResource(android.R.drawable.btn_default);
		this.setOrientation(VERTICAL);

		this.addView(mButtonImage);
		this.addView(mButtonText);
	}

	/**
	 * 设置图片ID
	 * @param resId R.id
	 */
	public void setImageResource(int resId)
	{
		mButtonImage.setImageResource(resId);
	}

	/**
	 * 设置文字
	 * @param resId R.id
	 */
	public void setText(int resId)
	{
		mButtonText.setText(resId);
	}
	
	/**
	 * 设置文字
	 * @param cs CharSequence
	 */
	public void setText(CharSequence cs)
	{
		mButtonText.setText(cs);
	}
	
	/**
	 * 文字颜色
	 * @param color color
	 */
	public void setTextColor(int color)
	{
		mButtonText.setTextColor(color);
	}
}
