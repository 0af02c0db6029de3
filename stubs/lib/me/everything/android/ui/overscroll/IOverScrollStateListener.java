/*
 * Stand-in for me.everything.android.ui.overscroll: told of each change of over-scroll state.
 */
package me.everything.android.ui.overscroll;

public interface IOverScrollStateListener {
    void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState);
}
