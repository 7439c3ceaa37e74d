/*
 * Which of the two session ovals FaceDetector measures the face against.
 */
package ec;

/** Normal until the first sector is done; the face is then expected nearer, in the larger oval. */
public enum ProcessingStage {
    eFL_ProcessingStage_Normal, eFL_ProcessingStage_Near
}
