/*
 * Stateless helpers for logging under one tag, relative times, screen size in pixels, showing or
 * hiding the soft keyboard, and dp conversion.
 */
package com.teltario.messaging.messenger.zenui.ultility;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Ultility {
    public static void log(String message) {
        Log.d("zenui", message);
    }

    /**
     * "Just now" within a minute, else the relative time ("5 minutes ago", "Yesterday", a date).
     */
    public static String getTimeAgo(long time) {
        long now = System.currentTimeMillis();
        // Math.abs makes times up to a minute in the future, e.g. from clock skew, also read "Just
        // now".
        if (Math.abs(now - time) < DateUtils.MINUTE_IN_MILLIS) return "Just now";
        // Minute resolution keeps seconds out of the text past the first minute.
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token names the window whose keyboard to hide, so the view must be
        // attached.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded, e.g. 3 dp at density 1.5 is 4.5, giving 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
