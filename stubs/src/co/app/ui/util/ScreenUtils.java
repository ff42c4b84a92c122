/*
 * Stand-in for the outside library's ScreenUtils (not served by any registry): only the member
 * that the app calls.
 */
package co.app.ui.util;

import android.app.Activity;
import android.graphics.Point;

public class ScreenUtils {
    /** The width in pixels of the display the activity is on. */
    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }
}
