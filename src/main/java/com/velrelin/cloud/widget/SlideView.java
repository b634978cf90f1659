/*
 * Swipe-to-reveal row built on ViewDragHelper. onFinishInflate takes the menu (child 0) and the
 * content (child 1), and onLayout places the content at left 0, or at -mRange when open, with the
 * menu directly to its right. Touch events go through the drag helper, whose callback clamps each
 * child's horizontal position, moves the other child by the same dx and, on release, settles the
 * row open or closed. computeScroll drives that settle frame by frame. Each position change
 * recomputes the status from the content's left edge and reports it to the listener.
 */
package com.velrelin.cloud.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 侧滑条目: 第一个子 View 是藏在右侧的操作菜单, 第二个子 View 是前景内容, 向左滑动露出菜单
 */
public class SlideView extends FrameLayout {

    /**
     * Called from dispatchSwipeEvent on each position change; onDraging fires every time, the
     * other callbacks only when the status changes.
     */
    public interface OnSwipeChangeListener {
        void onDraging(SlideView swipeLayout);

        void onOpen(SlideView swipeLayout);

        void onClose(SlideView swipeLayout);

        void onStartOpen(SlideView swipeLayout);

        void onStartClose(SlideView swipeLayout);
    }

    /**
     * DRAGING covers any content left edge strictly between 0 (closed) and -mRange (open),
     * including the frames of a settle animation.
     */
    private enum Status {
        CLOSE, OPEN, DRAGING
    }

    /**
     * Starts as CLOSE. onLayout reads it to keep an open row open across relayouts.
     */
    private Status mStatus = Status.CLOSE;
    private ViewDragHelper mDragHelper;
    private View mBackView;
    private View mFrontView;
    /** 菜单宽度, 即可滑动的距离 */
    private int mRange;
    /**
     * When false, tryCaptureView refuses every child, so no drag starts. open() and close() do not
     * go through capture and still work.
     */
    private boolean mSwipeEnable = true;
    private OnSwipeChangeListener mListener;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mCallback is set by a field initialiser, which runs after super() and before this line,
        // so it is already non-null here. A sensitivity of 1.0 keeps the helper's default touch
        // slop.
        mDragHelper = ViewDragHelper.create(this, 1.0f, mCallback);
    }

    public void setSwipeEnable(boolean enable) {
        mSwipeEnable = enable;
    }

    public void setSwipeChangeListener(OnSwipeChangeListener listener) {
        mListener = listener;
    }

    private ViewDragHelper.Callback mCallback = new ViewDragHelper.Callback() {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Either child can be grabbed, so the row can be dragged from the menu as well as from
            // the content.
            return mSwipeEnable && (child == mFrontView || child == mBackView);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A positive range lets ViewDragHelper start a horizontal drag even over children that
            // handle clicks. It stays 0 until the first layout.
            return mRange;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The content's left edge stays within -mRange..0; with mRange 200, a left of -250
            // becomes -200 and 30 becomes 0. The menu's left edge stays within width -
            // mRange..width, which is 880..1080 for width 1080. The two edges therefore stay one
            // width apart.
            if (child == mFrontView) {
                return Math.max(-mRange, Math.min(0, left));
            }
            int width = getMeasuredWidth();
            return Math.max(width - mRange, Math.min(width, left));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // 前景和菜单一起移动
            if (changedView == mFrontView) {
                // The other child moves by the same dx, so the menu stays attached to the
                // content's right edge.
                mBackView.offsetLeftAndRight(dx);
            } else if (changedView == mBackView) {
                mFrontView.offsetLeftAndRight(dx);
            }
            // Runs on every move, including settle frames, so the status always follows the
            // content's current left edge.
            dispatchSwipeEvent();
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING && getParent() != null) {
                // 横向拖动时不让列表抢走事件
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // With mRange 200: a release with no horizontal speed at left -150 is past the halfway
            // point of -100 and opens. Any leftward fling opens. A rightward fling, or a still
            // release at -50, closes. -mRange / 2 uses integer division.
            if (xvel == 0 && mFrontView.getLeft() < -mRange / 2) {
                open();
            } else if (xvel < 0) {
                open();
            } else {
                close();
            }
        }
    };

    private void dispatchSwipeEvent() {
        // Keeping the previous status means the edge events fire only on a change, while onDraging
        // fires on every call.
        Status preStatus = mStatus;
        int left = mFrontView.getLeft();
        // Only the exact ends count as CLOSE or OPEN, and any left edge in between is DRAGING.
        // When mRange is 0, a left of 0 matches CLOSE first.
        if (left == 0) {
            mStatus = Status.CLOSE;
        } else if (left == -mRange) {
            mStatus = Status.OPEN;
        } else {
            mStatus = Status.DRAGING;
        }

        if (mListener == null) {
            return;
        }
        mListener.onDraging(this);
        if (preStatus == mStatus) {
            return;
        }
        // Into CLOSE calls onClose, and into OPEN calls onOpen. CLOSE to DRAGING calls
        // onStartOpen, and OPEN to DRAGING calls onStartClose. A jump straight from CLOSE to OPEN
        // calls only onOpen.
        if (mStatus == Status.CLOSE) {
            mListener.onClose(this);
        } else if (mStatus == Status.OPEN) {
            mListener.onOpen(this);
        } else if (preStatus == Status.CLOSE) {
            mListener.onStartOpen(this);
        } else if (preStatus == Status.OPEN) {
            mListener.onStartClose(this);
        }
    }

    public void open() {
        // smoothSlideViewTo returns true while motion remains, and the posted invalidate leads to
        // computeScroll, which keeps the animation going. The target is -mRange, so this depends
        // on onLayout having set mRange.
        if (mDragHelper.smoothSlideViewTo(mFrontView, -mRange, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void close() {
        // Settles the content back to left 0. The menu follows through onViewPositionChanged.
        if (mDragHelper.smoothSlideViewTo(mFrontView, 0, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling(true) advances the scroller one step and moves the view. Re-posting
        // each frame until it returns false completes the settle.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepts once the helper sees a drag past touch slop over a child it can capture.
        // Until then, children such as buttons receive the events.
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Returning true claims the whole gesture, so the helper receives the MOVE and UP events
        // that follow.
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are looked up only here, after inflation from XML. The menu must be
        // declared first and the content second, or the two roles swap.
        mBackView = getChildAt(0);
        mFrontView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout lays out both children first, and the two layout calls below then override
        // their positions.
        super.onLayout(changed, left, top, right, bottom);
        // mRange follows the menu's measured width, so a change in the menu's width moves the open
        // position at the next layout.
        mRange = mBackView.getMeasuredWidth();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Keeps the open state across relayouts. With width 1080 and mRange 200, an open row puts
        // the content at -200..880 and the menu at 880..1080. A closed row puts the content at
        // 0..1080 and the menu at 1080..1280, outside the view.
        int frontLeft = mStatus == Status.OPEN ? -mRange : 0;
        mFrontView.layout(frontLeft, 0, frontLeft + width, height);
        mBackView.layout(frontLeft + width, 0, frontLeft + width + mRange, height);
    }
}
