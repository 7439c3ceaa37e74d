/*
 * Pairs a captured bitmap with the capture mode it came from; both are kept as given.
 */
package image;

import android.graphics.Bitmap;

import jc.FaceCaptureMode;

public class FaceImage {
    private final FaceCaptureMode mode;
    private final Bitmap bitmap;

    public FaceImage(FaceCaptureMode mode, Bitmap bitmap) {
        this.mode = mode;
        this.bitmap = bitmap;
    }

    public FaceCaptureMode getMode() {
        return mode;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
