/*
 * Fills a drawable from the left edge of the content area in proportion to the space value over
 * the full value. startAnimation grows that fill from zero to its final width.
 */
package com.velrelin.cloud.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 存储空间条: 已用部分按 已用/总量 的比例画出, startAnimation() 从 0 伸展到该长度
 */
public class StorageSpaceBar extends View {

    private static final long ANIMATION_DURATION = 800;

    private long mFullValue = 0;
    private long mSpaceValue = 0;
    private Drawable mSpaceDrawable;
    /** 动画进度 0 到 1 */
    private float mAnimatedFraction = 1f;

    public StorageSpaceBar(Context context) {
        this(context, null);
    }

    public StorageSpaceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFullValue(long fullValue) {
        mFullValue = fullValue;
        invalidate();
    }

    public void setSpaceValue(int drawableRes, long value) {
        mSpaceDrawable = getResources().getDrawable(drawableRes);
        mSpaceValue = value;
        invalidate();
    }

    public void startAnimation() {
        // Each call starts a new 800 ms animator from 0; each frame stores the fraction and
        // redraws.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatedFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing when no drawable is set or the full value is not positive, which also
        // avoids dividing by zero.
        if (mSpaceDrawable == null || mFullValue <= 0) {
            return;
        }
        // The ratio is clamped to 0..1. Space 30 of full 120 with a width of 400 gives a right
        // edge 100 px past the padding, or 50 px at the animation midpoint.
        double ratio = Math.min(1.0, Math.max(0.0, (double) mSpaceValue / mFullValue));
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int right = getPaddingLeft() + (int) (width * ratio * mAnimatedFraction);
        mSpaceDrawable.setBounds(getPaddingLeft(), getPaddingTop(), right, getHeight() - getPaddingBottom());
        mSpaceDrawable.draw(canvas);
    }
}
