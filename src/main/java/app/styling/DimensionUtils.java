/*
 * Scales dp by the display density and rounds half up. For example, 10.5 dp at density 1.5 gives
 * 15.75, which rounds to 16 px.
 */
package app.styling;

import android.content.Context;

/**
 * Converts density-independent sizes to pixels.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * Pixels for dp on the context's display, rounded to the nearest whole pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
