// Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (SwipeRevealLayout library, not served here).
package com.chauthai.swipereveallayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * A row with two children: the first (secondary) view lies at the right edge under the second (main)
 * view. Swiping the main view to the left reveals the secondary view; swiping it back hides it.
 */
public class SwipeRevealLayout extends ViewGroup {

    /** Told when the layout settles open or closed; ViewBinderHelper keeps the state by key. */
    interface OnStateChangeListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private static final int SETTLE_DURATION = 200;

    private final int touchSlop;
    private final int minFlingVelocity;
    private OnStateChangeListener stateListener;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;
    private boolean opened;
    private boolean dragging;
    private float downX;
    private float downY;
    private float dragStartOffset;
    private float offset; // how far the main view is moved left, 0 .. secondary width

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    /**
     * The library reads its own attributes here (drag edge, mode, fling velocity), but this stub
     * passes the AttributeSet only to ViewGroup and reads none of them, so the secondary view is
     * always revealed at the right edge by sliding the main view left.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // The stub uses the system's scaled minimum fling velocity as its fling threshold, where
        // the library uses its own fling velocity setting, 300 dp per second by default.
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public void open(boolean animate) {
        opened = true;
        settleTo(secondaryWidth(), animate);
        notifyState();
    }

    public void close(boolean animate) {
        opened = false;
        settleTo(0, animate);
        notifyState();
    }

    public boolean isOpened() {
        return opened;
    }

    void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    private void notifyState() {
        if (stateListener != null) stateListener.onStateChanged(this, opened);
    }

    private View mainView() {
        return getChildCount() > 1 ? getChildAt(1) : getChildAt(0);
    }

    private View secondaryView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int secondaryWidth() {
        View secondary = secondaryView();
        return secondary == null ? 0 : secondary.getMeasuredWidth();
    }

    private void setOffset(float value) {
        offset = Math.max(0, Math.min(value, secondaryWidth()));
        View main = mainView();
        // The library moves the main view with ViewDragHelper, while this stub shifts it only by
        // translationX, so the main view's layout position stays at 0 whatever the offset.
        if (main != null) main.setTranslationX(-offset);
    }

    private void settleTo(final float target, boolean animate) {
        if (animator != null) animator.cancel();
        if (!animate || !isLaidOut()) {
            setOffset(target);
            return;
        }
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(SETTLE_DURATION);
        animator.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        width = resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec);
        height = resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // children that match the parent get the row's final size
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = child.getLayoutParams();
            if (lp.width == LayoutParams.MATCH_PARENT || lp.height == LayoutParams.MATCH_PARENT) {
                int w = lp.width == LayoutParams.MATCH_PARENT ? exactWidth
                        : MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY);
                int h = lp.height == LayoutParams.MATCH_PARENT ? exactHeight
                        : MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY);
                child.measure(w, h);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        View secondary = secondaryView();
        if (secondary != null) {
            secondary.layout(width - secondary.getMeasuredWidth(), 0, width, secondary.getMeasuredHeight());
        }
        View main = mainView();
        if (main != null) main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        setOffset(opened ? secondaryWidth() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (secondaryView() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                return checkDragStart(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (secondaryView() == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && checkDragStart(ev)) {
                    // the press becomes a drag: drop the pending click
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    setOffset(dragStartOffset + downX - ev.getX());
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    trackVelocity(ev);
                    finishDrag();
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    finishDrag();
                    return true;
                }
                return super.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        if (animator != null) animator.cancel();
        downX = ev.getX();
        downY = ev.getY();
        dragStartOffset = offset;
        dragging = false;
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker != null) velocityTracker.addMovement(ev);
    }

    /** A horizontal move past the touch slop starts a drag; the list then keeps its hands off. */
    private boolean checkDragStart(MotionEvent ev) {
        if (dragging) return true;
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dx > touchSlop && dx > dy) {
            dragging = true;
            downX = ev.getX();
            dragStartOffset = offset;
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    private void finishDrag() {
        dragging = false;
        float velocityX = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocityX = velocityTracker.getXVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
        }
        boolean open;
        if (Math.abs(velocityX) > minFlingVelocity) {
            open = velocityX < 0; // a fling to the left opens
        } else {
            open = offset > secondaryWidth() / 2f;
        }
        if (open) open(true); else close(true);
    }
}
