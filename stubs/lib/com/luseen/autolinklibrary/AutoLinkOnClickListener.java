/*
 * Stand-in for com.luseen.autolinklibrary (not served): told of a tap on a link.
 */
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
