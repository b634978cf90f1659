/*
 * Shows a drawable through two matrices: a base matrix that fits the whole image, centered, into
 * the padded content area, and a user matrix applied after it for pinch zoom and drag. Pinch, drag
 * and double tap each change only the user matrix and then call applyMatrix. applyMatrix maps the
 * image's bounds, shifts the user matrix so the image stays centered or leaves no gap, and then
 * sets base followed by user as the image matrix. The base is rebuilt when the drawable or the
 * view size changes. Touch handling also decides whether the parent may take the gesture.
 */
package com.velrelin.cloud.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放的图片: 图片先居中完整显示, 双指放大 (最多 4 倍), 放大后可拖动, 双击还原
 */
public class ZoomImageView extends ImageView {

    /**
     * Upper bound on the user matrix's scale, relative to the fitted size; the lower bound is 1,
     * the fitted size itself.
     */
    private static final float MAX_SCALE = 4f;

    /** 居中完整显示的矩阵 */
    private final Matrix mBaseMatrix = new Matrix();
    /** 用户缩放和拖动 */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Reused on every update so gestures allocate no matrices; mRect is likewise scratch space for
     * the mapped image bounds.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls the superclass directly because this class's own setScaleType ignores calls;
        // setImageMatrix only takes effect in MATRIX mode.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Example: scale 3.5 with factor 1.5 gives 5.25, which is clamped to 4; postScale
                // then multiplies by 4/3.5 about the fingers' focus, so the scale lands exactly on
                // 4.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                mSuppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At scale 1 the image fits inside the view, so a drag is ignored, but the event
                // is still reported as handled.
                if (getScale() > 1f) {
                    // The scroll distance is the previous position minus the current one, so it is
                    // negated to move the image with the finger.
                    mSuppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mSuppMatrix.reset();
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Left empty so no caller can switch the view out of the MATRIX mode the constructor set.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // 始终用矩阵显示
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView 的构造方法里也会调用, 那时矩阵还没创建
        if (mSuppMatrix != null) {
            mSuppMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // A new size needs a new fit; the user matrix is kept, so the current zoom survives a
        // resize and is re-clamped by applyMatrix.
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            updateBaseMatrix();
        }
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // 放大时自己处理拖动, 否则让 ViewPager 翻页
        if (getParent() != null) {
            // With one finger at scale 1 the parent may intercept, so horizontal swipes still
            // reach it; a second finger or any zoom keeps the gesture here.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        // Always consumes the event so the detectors receive the rest of the gesture.
        return true;
    }

    /**
     * Reads only the X scale of the user matrix; this works because only uniform scales are
     * posted. The value is 1 at rest.
     */
    private float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        mBaseMatrix.reset();
        // With no drawable, zero content size or zero intrinsic size, the base stays identity.
        if (d != null && width > 0 && height > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // Example: a 2000×1000 drawable in a 1000×1000 area is scaled by 0.5 to 1000×500 and
            // shifted down by 250.
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * 限制拖动范围: 图片比视图大时不露出空白, 比视图小时居中
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mSuppMatrix);
            mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDrawMatrix.mapRect(mRect);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            // The correction is posted to the user matrix so the next gesture starts from the
            // clamped position.
            mSuppMatrix.postTranslate(fix(mRect.left, mRect.right, width), fix(mRect.top, mRect.bottom, height));
        }
        // Recomposed because the user matrix may have just been shifted.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    /**
     * Returns the shift along one axis. If the image fits, it is centered: 600 px at 100 in a 1000
     * px area gives 200 − 100 = 100. If it is larger, a gap at the start is closed (start 50 gives
     * −50), a gap at the end is closed (end 900 gives 100), and otherwise the shift is 0.
     */
    private static float fix(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
