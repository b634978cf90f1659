/*
 * Draws a light full ring, then a colored arc from the top covering the progress share, with the
 * percentage as centered text. setProgress clamps the value and triggers a redraw.
 */
package com.velrelin.cloud.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velrelin.cloud.R;

/**
 * 圆环进度条, 进度 0 到 100, 中间显示百分比
 */
public class CircleProgressBar extends View {

    private static final int MAX = 100;

    private int mProgress = 0;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths and text size are given in dp and scaled by density: 6 dp becomes 18 px at
        // density 3.
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(6 * density);
        mRingPaint.setColor(0xFFDDDDDD);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(6 * density);
        mProgressPaint.setColor(getResources().getColor(R.color.title_bg));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(16 * density);
        mTextPaint.setColor(0xFF333333);
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped: 150 shows 100% and -5 shows 0%.
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mRingPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Subtracting half the stroke keeps the ring inside the content box: a 200x120 content
        // area with an 18 px stroke gives size 120 and radius 51.
        float radius = size / 2 - half;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(mOval, 0, 360, false, mRingPaint);
        // Starts at -90 degrees (12 o'clock) and sweeps clockwise 3.6 degrees per percent, so 25
        // sweeps 90 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mProgressPaint);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centers the text on cy.
        float textY = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mProgress + "%", cx, textY, mTextPaint);
    }
}
