/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (not served): a row whose surface, its last child,
 * slides left on a horizontal drag to pull out the view behind it, its first child.
 */
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode {LayDown, PullOut}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean rightSwipeEnabled = true;
    /**
     * The surface's left edge: 0 closed, minus the bottom view's width open.
     */
    private int offset = 0;
    private float downX, downY;
    private int downOffset;
    private boolean dragging;
    private ValueAnimator settle;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        requestLayout();
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    public void addSwipeListener(SwipeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    public void close() {
        if (offset == 0) return;
        for (SwipeListener l : new ArrayList<>(listeners)) l.onStartClose(this);
        settleTo(0);
    }

    private View bottomView() {
        return getChildAt(0);
    }

    private View surfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) return;
        int width = right - left, height = bottom - top;
        View bottomView = bottomView();
        int bottomWidth = bottomView.getMeasuredWidth();
        int bottomLeft = showMode == ShowMode.PullOut ? width + offset : width - bottomWidth;
        bottomView.layout(bottomLeft, 0, bottomLeft + bottomWidth, height);
        surfaceView().layout(offset, 0, offset + width, height);
    }

    private void setOffset(int newOffset) {
        int max = getChildCount() < 2 ? 0 : bottomView().getMeasuredWidth();
        newOffset = Math.max(-max, Math.min(0, newOffset));
        if (newOffset == offset) return;
        offset = newOffset;
        requestLayout();
        for (SwipeListener l : new ArrayList<>(listeners)) l.onUpdate(this, offset, 0);
    }

    private void settleTo(final int target) {
        if (settle != null) settle.cancel();
        settle = ValueAnimator.ofInt(offset, target).setDuration(200);
        settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
                if (animation.getAnimatedFraction() < 1f) return;
                settle = null;
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    if (target == 0) l.onClose(SwipeLayout.this);
                    else l.onOpen(SwipeLayout.this);
                }
            }
        });
        settle.start();
    }

    /**
     * Starts a drag once the finger has moved further sideways than up or down.
     */
    private boolean startDrag(MotionEvent event) {
        float dx = event.getX() - downX, dy = event.getY() - downY;
        if (dragging || !rightSwipeEnabled || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) return false;
        dragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (offset == 0) l.onStartOpen(this);
            else l.onStartClose(this);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                startDrag(event);
                return dragging;
            default:
                return dragging;
        }
    }

    private void down(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        downOffset = offset;
        dragging = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(event);
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDrag(event)) {
                    // The press turned into a drag: no click for it.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (!dragging) return super.onTouchEvent(event);
                setOffset(downOffset + Math.round(event.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return super.onTouchEvent(event);
                dragging = false;
                // Velocities are always 0 in this stub, unlike the library, which passes the
                // measured release velocity from its drag handling.
                for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(this, 0, 0);
                settleTo(offset < -bottomView().getMeasuredWidth() / 2 ? -bottomView().getMeasuredWidth() : 0);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
