/*
 * Converts between NV21 camera frames and Android bitmaps. decodeFrame builds a full ARGB bitmap
 * from the luma and interleaved chroma planes, and toLuma produces only the luma bytes of a
 * bitmap. Both pass every channel through clamp, so no value leaves 0..255.
 */
package ac;

import android.graphics.Bitmap;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * Converts an NV21 frame (a luma plane, then interleaved V and U at half resolution) to ARGB.
     */
    public static Bitmap decodeFrame(byte[] nv21, int width, int height) {
        // The frame is expected to hold width*height luma bytes followed by half as many chroma
        // bytes, with even width and height; a 4x2 frame needs 12 bytes.
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two luma rows, hence y >> 1; with width 640 and height 480,
            // rows 2 and 3 both read chroma from offset 307200 + 640.
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int l = (nv21[y * width + x] & 0xff) - 16;
                // Clearing the low bit makes pixels 4 and 5 share one V/U pair at offsets 4 (V)
                // and 5 (U) of the chroma row.
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                // Luma below the offset of 16 is treated as 0 before scaling, so very dark input
                // cannot go negative.
                float c = 1.164f * Math.max(l, 0);
                colors[y * width + x] = 0xff000000 | clamp(c + 1.596f * v) << 16
                        | clamp(c - 0.813f * v - 0.391f * u) << 8 | clamp(c + 2.018f * u);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The luma plane of a bitmap, one byte a pixel, as an NV21 frame starts.
     */
    public static byte[] toLuma(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        byte[] luma = new byte[width * height];
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            // Alpha is ignored and red, green and blue are read from bits 16-23, 8-15 and 0-7;
            // black maps to 16 and white to 235.
            luma[i] = (byte) clamp(16 + 0.257f * (c >> 16 & 0xff) + 0.504f * (c >> 8 & 0xff) + 0.098f * (c & 0xff));
        }
        return luma;
    }

    /**
     * Rounds to the nearest integer first, so -3.2 gives 0, 127.5 gives 128 and 300 gives 255.
     */
    private static int clamp(float value) {
        return Math.min(255, Math.max(0, Math.round(value)));
    }
}
