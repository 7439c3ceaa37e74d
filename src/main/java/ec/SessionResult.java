/*
 * Built only inside ec. Index 0 of faceRects is the normal oval and index 1 the near one;
 * initialSector is -1 when there are no sectors.
 */
package ec;

import java.util.List;

/** The layout of a started session: the normal and near ovals, and its sectors. */
public class SessionResult {
    public final List<FaceRect> faceRects;
    public final int numSectors;
    public final int initialSector;

    SessionResult(List<FaceRect> faceRects, int numSectors, int initialSector) {
        this.faceRects = faceRects;
        this.numSectors = numSectors;
        this.initialSector = initialSector;
    }
}
