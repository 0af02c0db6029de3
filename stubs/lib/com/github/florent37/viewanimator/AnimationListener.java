/*
 * Stand-in for com.github.florent37.viewanimator (not served): the listener ViewAnimator calls.
 */
package com.github.florent37.viewanimator;

public interface AnimationListener {
    interface Stop {
        void onStop();
    }
}
