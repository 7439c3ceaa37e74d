/*
 * Mutable record of one session; FaceDetector reads its sector list, sector count, key and session
 * id.
 */
package ec;

import kc.ErrorResult;

/** A liveness session as the service started it, or the error that kept it from starting. */
public class SessionData {
    public String sessionId;
    public String videoFileName;
    public String key;
    public int numSectors;
    /** The sectors to visit, in order. */
    public int[] sectors;
    public ErrorResult error;
}
