package com.caldedex.lagutimur;

import android.content.Context;

/**
 * Screen facts for layouts that adapt to the screen.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return whether the screen is large enough for adaptive columns (smallest width 600dp or more)
     */
    public static boolean isAdaptiveLayout(final Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return the display's width in pixels
     */
    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
