/*
 * Exposes the SDK's layout ids, read from R when this class is initialized, for the capture
 * screen, its UI and the liveness view.
 */
package cc;

import com.ralnevio.facesdk.R;

/** Resource ids of the SDK, from the R that aapt makes. */
public final class Layouts {
    public static final int captureActivity = R.layout.capture_activity;
    public static final int captureUi = R.layout.capture_ui;
    public static final int livenessView = R.layout.liveness_view;
}
