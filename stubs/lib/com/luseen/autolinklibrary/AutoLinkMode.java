/*
 * Stand-in for com.luseen.autolinklibrary (not served): the kinds of link AutoLinkTextView finds.
 */
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_URL
}
