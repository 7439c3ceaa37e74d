/*
 * Hints FaceDetector.onFaces picks for each analysed frame; the first check that matches wins.
 */
package ec;

/** What the user is told; BaseCaptureActivity picks the hint for each. */
public enum FeedbackMessage {
    eFL_Message_None, eFL_Message_TurnHead, eFL_Message_HoldStill, eFL_Message_TooFar, eFL_Message_TooClose,
    eFL_Message_NoFace, eFL_Message_FaceNotDetected, eFL_Message_ReturnToSector
}
