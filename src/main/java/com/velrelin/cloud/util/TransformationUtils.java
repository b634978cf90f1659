/*
 * Glide target that sets the bitmap and then changes the ImageView's height so the view matches
 * the bitmap's aspect ratio at its current width.
 */
package com.velrelin.cloud.util;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Glide 的 Bitmap 目标: 图片铺满 ImageView 的宽度, 高度按图片比例调整
 */
public class TransformationUtils extends BitmapImageViewTarget {

    public TransformationUtils(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(Bitmap resource) {
        super.setResource(resource);
        int viewWidth = view.getWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Resizing is skipped before layout (width 0), when there are no layout params, or when
        // the bitmap has zero width, which also avoids dividing by zero.
        if (resource == null || viewWidth <= 0 || params == null || resource.getWidth() <= 0) {
            return;
        }
        // Computed in long so the product cannot overflow int: width 1080 with an 800x600 bitmap
        // gives 1080 * 600 / 800 = 810.
        params.height = (int) ((long) viewWidth * resource.getHeight() / resource.getWidth());
        view.setLayoutParams(params);
    }
}
