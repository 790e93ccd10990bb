/*
 * Reads the screen size, density and status bar height from the context's resources, and converts
 * dp to pixels using that density.
 */
package app.util;

import android.content.Context;

public class ScreenUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 11
        // dp at density 1.5 is 16.5 and becomes 17 instead of being cut to 16.
        return (int) (dp * getDensity(context) + 0.5f);
    }

    /** The system status bar height in pixels, or 0 when the platform does not define it. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
