/*
 * Pairs an oval's bounds with its integer centre, which face offsets are measured from; bounds 198
 * to 522 put the centre x at 360.
 */
package ec;

import android.graphics.Point;
import android.graphics.Rect;

/** An oval's bounds in upright frame coordinates, and its centre. */
public class FaceRect {
    public final Rect rect;
    public final Point point;

    public FaceRect(Rect rect) {
        this.rect = rect;
        this.point = new Point(rect.centerX(), rect.centerY());
    }
}
