/*
 * Stand-in for the outside library's DisplayUtils (not served by any registry): only the member
 * that the app calls.
 */
package co.app.common.util;

import android.content.Context;

public class DisplayUtils {
    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
