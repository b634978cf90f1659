/*
 * Base for popup menus. A subclass supplies the content view through onCreateView, and this class
 * wraps it in a focusable PopupWindow with a background, then forwards show, dismiss and isShowing
 * to it. The constructors chain down to the Drawable one, with wrap-content size and
 * DEFAULT_BACKGROUND as defaults.
 */
package com.velrelin.cloud.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class PopupMenu {
	/**
	 * ARGB color for ColorDrawable: black with alpha 0xb0, about 69% opaque.
	 */
	static final int DEFAULT_BACKGROUND = 0xb0000000;

	protected PopupWindow mPopupWindow;

	public PopupMenu(Context context) {
		this(context, DEFAULT_BACKGROUND);
	}

	public PopupMenu(Context context, int backgound) {
		this(context, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, backgound);
	}

	public PopupMenu(Context context, int width, int height) {
		this(context, width, height, DEFAULT_BACKGROUND);
	}

	public PopupMenu(Context context, int width, int height, int backgound) {
		this(context, width, height, new ColorDrawable(backgound));
	}

	public PopupMenu(Context context, int width, int height, Drawable backgound) {
		// This is called from the base constructor, so a subclass's own fields are not yet
		// initialized when onCreateView runs.
		View contentView = onCreateView(context);
		// Focusable content can receive the key events that the listener below handles. The menu
		// key closes a shown popup and consumes the event; other keys pass on.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
						return true;
					}
				}
				return false;
			}
		});
		mPopupWindow = new PopupWindow(contentView, width, height, true);
		mPopupWindow.setBackgroundDrawable(backgound);
		mPopupWindow.setOutsideTouchable(false);
	}

	protected abstract View onCreateView(Context context);

	public void showAsDropDown(View anchor) {
		mPopupWindow.showAsDropDown(anchor);
	}

	public void showAsDropDown(View anchor, int xoff, int yoff) {
		mPopupWindow.showAsDropDown(anchor, xoff, yoff);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		mPopupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}

}
