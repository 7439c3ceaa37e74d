/*
 * Holds process-wide camera state and reads the rotation of the default display, a
 * Surface.ROTATION_ constant from 0 to 3, for the capture screens.
 */
package ec;

import android.content.Context;
import android.view.WindowManager;

public final class DeviceUtils {
    /** The camera the last capture screen opened with. */
    public static int selectedCameraId = -1;

    private DeviceUtils() {
    }

    public static int getDisplayRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }
}
