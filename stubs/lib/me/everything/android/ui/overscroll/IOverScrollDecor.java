/*
 * Stand-in for me.everything.android.ui.overscroll (its served build is on androidx, not the
 * support RecyclerView): an over-scroll effect put on a view.
 */
package me.everything.android.ui.overscroll;

public interface IOverScrollDecor {
}
