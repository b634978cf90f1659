// Replacement of Android-PullToRefresh's PullToRefreshBase, written from this app's calls; not the original.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A vertical layout with a busy indicator above a scrolling view. Pulling down while the view is
 * scrolled to its top (and released past a distance) calls the refresh listener; the indicator
 * shows until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_DISTANCE_DP = 60;

    private final T mRefreshableView;
    private final ProgressBar mIndicator;
    private final int mTouchSlop;
    private final float mPullDistance;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mDownY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;

        mIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mIndicator.setVisibility(GONE);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        addView(mIndicator, indicatorParams);

        mRefreshableView = createRefreshableView(context, attrs);
        // The inner view takes the layout's attributes (divider, selector...) but not its id or
        // visibility: those stay with this layout.
        mRefreshableView.setId(android.R.id.list);
        mRefreshableView.setVisibility(VISIBLE);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setPullToRefreshEnabled(boolean enabled) {
        setMode(enabled ? Mode.PULL_FROM_START : Mode.DISABLED);
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        mIndicator.setVisibility(GONE);
    }

    private boolean canPull() {
        return mMode != Mode.DISABLED && !mRefreshing;
    }

    /** The inner view is at its top, so a downward drag belongs to the pull. */
    private boolean isReadyForPull() {
        return !mRefreshableView.canScrollVertically(-1);
    }

    private void startPullIfDragged(MotionEvent ev) {
        if (!mPulling && ev.getY() - mDownY > mTouchSlop && isReadyForPull()) {
            mPulling = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startPullIfDragged(ev);
                break;
            default:
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startPullIfDragged(ev);
                break;
            case MotionEvent.ACTION_UP:
                if (mPulling && ev.getY() - mDownY > mPullDistance) {
                    startRefresh();
                }
                mPulling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void startRefresh() {
        mRefreshing = true;
        mIndicator.setVisibility(VISIBLE);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }
}
