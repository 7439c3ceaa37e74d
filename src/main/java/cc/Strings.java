/*
 * Exposes the SDK's string ids so code in other packages can look up user-facing text without
 * reaching into R.
 */
package cc;

import com.ralnevio.facesdk.R;

/** Resource ids of the SDK, from the R that aapt makes. */
public final class Strings {
    /**
     * The msg ids hold the feedback given while the face is positioned and tracked.
     */
    public static final int msgTurnHead = R.string.msg_turn_head;
    public static final int msgHoldStill = R.string.msg_hold_still;
    public static final int msgTooFar = R.string.msg_too_far;
    public static final int msgTooClose = R.string.msg_too_close;
    public static final int msgNoFace = R.string.msg_no_face;
    public static final int msgFaceNotDetected = R.string.msg_face_not_detected;
    public static final int msgReturnToSector = R.string.msg_return_to_sector;
    public static final int msgPermissionDenied = R.string.msg_permission_denied;
    /**
     * Also the texts for processing and timeout.
     */
    public static final int processingMessage = R.string.processing_message;
    public static final int timeoutTitle = R.string.timeout_title;
    public static final int timeoutMessage = R.string.timeout_message;
    /**
     * DetectionResultEvent returns this title and the message below for any attempt that did not
     * pass.
     */
    public static final int failedTitle = R.string.failed_title;
    public static final int failedMessage = R.string.failed_message;
    /**
     * Used as the only result id for a passed attempt and by DefaultLivenessView when the view
     * finishes.
     */
    public static final int doneMessage = R.string.done_message;
    /**
     * DefaultLivenessView shows this once face detection starts.
     */
    public static final int checkingMessage = R.string.checking_message;
}
