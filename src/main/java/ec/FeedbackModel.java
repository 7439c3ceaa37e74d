/*
 * Nesting holder for the per-frame placement measures that FaceDetector reports.
 */
package ec;

public final class FeedbackModel {
    public static final class Result {
        public static final class Details {
            /** Where the face is against the oval: centre offset in oval widths and heights, and size. */
            public static final class FeedbackInfo {
                public final float offsetX;
                public final float offsetY;
                public final float size;

                /**
                 * Package-private, so only ec code builds these. Offsets of 0,0 mean a centred
                 * face, and size 1 means a face exactly as tall as the oval.
                 */
                FeedbackInfo(float offsetX, float offsetY, float size) {
                    this.offsetX = offsetX;
                    this.offsetY = offsetY;
                    this.size = size;
                }
            }
        }
    }
}
