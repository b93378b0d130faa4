package com.norlavik.library.util;

import android.content.res.Resources;

/**
 * Converts between dp and pixels with the system display metrics, so no Context is needed.
 */
public final class UnitConverter {

    private UnitConverter() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px) {
        return px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }
}
