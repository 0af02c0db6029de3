/*
 * Stand-in for me.everything.android.ui.overscroll: a list dragged past its first or last item
 * follows the finger, slowed, and bounces back when let go.
 */
package me.everything.android.ui.overscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor, IOverScrollState, View.OnTouchListener {
    private static final float RESISTANCE = 3f;

    private final RecyclerViewOverScrollDecorAdapter adapter;
    private IOverScrollStateListener listener;
    private int state = STATE_IDLE;
    private float lastY;
    private boolean hasLastY;

    public VerticalOverScrollBounceEffectDecorator(RecyclerViewOverScrollDecorAdapter adapter) {
        this.adapter = adapter;
        // The library also sets the view's over-scroll mode to never, removing the platform edge
        // glow; this stub leaves the mode alone.
        adapter.getView().setOnTouchListener(this);
    }

    public void setOverScrollStateListener(IOverScrollStateListener listener) {
        this.listener = listener;
    }

    private void setState(int newState) {
        int oldState = state;
        state = newState;
        if (listener != null && oldState != newState) listener.onOverScrollStateChange(this, oldState, newState);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = hasLastY ? event.getRawY() - lastY : 0;
                lastY = event.getRawY();
                hasLastY = true;
                if (state == STATE_IDLE || state == STATE_BOUNCE_BACK) {
                    if (dy > 0 && adapter.isInAbsoluteStart()) setState(STATE_DRAG_START_SIDE);
                    else if (dy < 0 && adapter.isInAbsoluteEnd()) setState(STATE_DRAG_END_SIDE);
                    else return false;
                    view.animate().cancel();
                }
                float translation = view.getTranslationY() + dy / RESISTANCE;
                // Dragged back past where it started: the list scrolls again.
                if ((state == STATE_DRAG_START_SIDE && translation < 0) || (state == STATE_DRAG_END_SIDE && translation > 0)) {
                    view.setTranslationY(0);
                    setState(STATE_IDLE);
                    return false;
                }
                view.setTranslationY(translation);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hasLastY = false;
                if (state != STATE_DRAG_START_SIDE && state != STATE_DRAG_END_SIDE) return false;
                setState(STATE_BOUNCE_BACK);
                view.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (state == STATE_BOUNCE_BACK) setState(STATE_IDLE);
                    }
                });
                return true;
            default:
                return false;
        }
    }
}
