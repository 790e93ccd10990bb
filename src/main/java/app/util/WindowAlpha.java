package app.util;

import android.app.Activity;
import android.view.WindowManager;

public class WindowAlpha {

    /** Dims (alpha < 1) or restores (alpha 1) the activity's window, e.g. behind a popup. */
    public static void setAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
