package com.renvolor.djharusnyaaku;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's size class and width, as ColumnGridLayoutManager compares them.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** True for tablet widths: the screen's smaller side is 600 dp or more. */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in dp. */
    public static int getScreenWidth(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.screenWidthDp;
    }
}
