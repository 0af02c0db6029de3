/*
 * Stand-in for com.github.florent37.viewanimator (not served): animates the width, height and
 * translationY of views, group by group, each group with its own duration.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {
    private interface Property {
        float get(View view);

        void set(View view, float value);
    }

    private static final Property WIDTH = new Property() {
        public float get(View view) {
            return view.getWidth();
        }

        public void set(View view, float value) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = (int) value;
            view.setLayoutParams(params);
        }
    };
    private static final Property HEIGHT = new Property() {
        public float get(View view) {
            return view.getHeight();
        }

        public void set(View view, float value) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) value;
            view.setLayoutParams(params);
        }
    };
    private static final Property TRANSLATION_Y = new Property() {
        public float get(View view) {
            return view.getTranslationY();
        }

        public void set(View view, float value) {
            view.setTranslationY(value);
        }
    };

    private final List<ValueAnimator> animators = new ArrayList<>();
    private final List<Integer> groupStarts = new ArrayList<>();
    private final List<Long> groupDurations = new ArrayList<>();
    private View[] views;
    private Interpolator interpolator;
    private AnimationListener.Stop stopListener;
    private AnimatorSet animatorSet;
    private boolean cancelled;

    public static ViewAnimator animate(View... views) {
        return new ViewAnimator().andAnimate(views);
    }

    /**
     * Starts a new group: the calls after it animate these views.
     */
    public ViewAnimator andAnimate(View... views) {
        this.views = views;
        groupStarts.add(animators.size());
        groupDurations.add(3000L);
        return this;
    }

    private ViewAnimator property(final Property property, float... values) {
        for (final View view : views) {
            float[] from = values.length == 1 ? new float[]{property.get(view), values[0]} : values;
            ValueAnimator animator = ValueAnimator.ofFloat(from);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    property.set(view, (Float) animation.getAnimatedValue());
                }
            });
            animators.add(animator);
        }
        return this;
    }

    public ViewAnimator width(float... values) {
        return property(WIDTH, values);
    }

    public ViewAnimator height(float... values) {
        return property(HEIGHT, values);
    }

    public ViewAnimator translationY(float... values) {
        return property(TRANSLATION_Y, values);
    }

    /**
     * The duration of the current group.
     */
    public ViewAnimator duration(long duration) {
        groupDurations.set(groupDurations.size() - 1, duration);
        return this;
    }

    public ViewAnimator accelerate() {
        interpolator = new AccelerateInterpolator();
        return this;
    }

    public ViewAnimator decelerate() {
        interpolator = new DecelerateInterpolator();
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        for (int group = 0; group < groupStarts.size(); group++) {
            int end = group + 1 < groupStarts.size() ? groupStarts.get(group + 1) : animators.size();
            for (int i = groupStarts.get(group); i < end; i++) animators.get(i).setDuration(groupDurations.get(group));
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(new ArrayList<Animator>(animators));
        if (interpolator != null) animatorSet.setInterpolator(interpolator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android's AnimatorSet.cancel also ends the set, so onAnimationEnd runs; the flag
                // keeps onStop from firing then, whereas the library's listener calls onStop on
                // any end, cancel included.
                if (!cancelled && stopListener != null) stopListener.onStop();
            }
        });
        animatorSet.start();
        return this;
    }

    /**
     * Stops where it is, without calling onStop.
     */
    public void cancel() {
        cancelled = true;
        if (animatorSet != null) animatorSet.cancel();
    }
}
