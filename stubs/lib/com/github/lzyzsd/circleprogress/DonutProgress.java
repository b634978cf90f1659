// Replacement of the CircleProgress library's DonutProgress, written from this app's calls; not the original.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress 0..100: the finished part in the finished colour, the rest grey, an
 * image in the middle (android:src or setAttributeResourceId) and a text under it.
 */
public class DonutProgress extends View {

    private static final float MAX = 100f;

    private final Paint mFinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRing = new RectF();

    private float mProgress;
    private String mInnerBottomText = "";
    private Drawable mCenterImage;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mFinishedPaint.setStyle(Paint.Style.STROKE);
        mFinishedPaint.setColor(Color.rgb(66, 145, 241));
        mFinishedPaint.setStrokeWidth(6 * density);
        mUnfinishedPaint.setStyle(Paint.Style.STROKE);
        mUnfinishedPaint.setColor(Color.rgb(204, 204, 204));
        mUnfinishedPaint.setStrokeWidth(6 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.rgb(66, 145, 241));
        mTextPaint.setTextSize(14 * density);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src });
            mCenterImage = a.getDrawable(0);
            a.recycle();
        }
    }

    public void setProgress(float progress) {
        // Progress is clamped to 0..100 in this stub, unlike the library's DonutProgress, which
        // keeps a negative value as given, takes a value above its max modulo that max (150 with
        // max 100 gives 50), and lets the max be changed with setMax.
        mProgress = Math.max(0f, Math.min(MAX, progress));
        invalidate();
    }

    public void setInnerBottomText(String text) {
        mInnerBottomText = text == null ? "" : text;
        invalidate();
    }

    public void setInnerBottomTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setInnerBottomTextSize(float size) {
        mTextPaint.setTextSize(size);
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        mFinishedPaint.setColor(color);
        invalidate();
    }

    /** The image drawn in the middle of the ring. */
    public void setAttributeResourceId(int drawableRes) {
        mCenterImage = getResources().getDrawable(drawableRes, getContext().getTheme());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = mFinishedPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = (size - stroke) / 2f;
        mRing.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(mRing, 0, 360, false, mUnfinishedPaint);
        canvas.drawArc(mRing, -90, 360 * mProgress / MAX, false, mFinishedPaint);

        if (mCenterImage != null) {
            int half = (int) (radius / 2);
            mCenterImage.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            mCenterImage.draw(canvas);
        }
        if (!mInnerBottomText.isEmpty()) {
            canvas.drawText(mInnerBottomText, cx, cy + radius * 0.75f, mTextPaint);
        }
    }
}
