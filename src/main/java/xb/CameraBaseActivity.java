/*
 * Base for the capture activities. onFrameReceived records each frame into videoEncoder when one
 * is set. finishCapture ends that recording at the end of an attempt, and also stops the camera
 * once the user has closed the screen. Whether to record comes from the launching intent.
 */
package xb;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import bc.VideoEncoder;

/**
 * Holds the camera, the recording and the state the capture screens share, with empty bodies for
 * the detector's calls that only one of them takes.
 */
public abstract class CameraBaseActivity extends FragmentActivity {
    protected CameraFragment cameraFragment;
    protected VideoEncoder videoEncoder;
    /** Whether the next session records a video. */
    protected boolean videoEncoderReady;
    protected int captureMode;
    /** Set when the user closed the screen. */
    protected int closeRequest;
    protected boolean recordLiveness;
    protected boolean detectorActive;
    /** Why the last attempt stopped: 2 detector timeout, 3 paused. */
    protected int stopReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means no recording. videoEncoderReady starts with the same value, so the
        // first session follows the same choice.
        recordLiveness = getIntent().getBooleanExtra("DoRecordLiveness", false);
        videoEncoderReady = recordLiveness;
    }

    /** Ends the recording; when the user closed the screen the camera stops as well. */
    protected void finishCapture() {
        releaseResources();
        // While closeRequest is 0 the camera keeps detecting, so frames keep arriving for the next
        // attempt.
        if (closeRequest != 0 && cameraFragment != null) cameraFragment.setDetecting(false);
    }

    /** Ends the attempt's recording. */
    protected void releaseResources() {
        if (videoEncoder != null) videoEncoder.finish();
    }

    protected void onFrameReceived(byte[] data) {
        // cameraFragment must be set whenever videoEncoder is. The frame is passed at the camera's
        // unrotated frame size.
        if (videoEncoder != null) videoEncoder.encode(data, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
    }

    public void onTimeout() {
    }

    public void onPhotoReceived(byte[] frame, String format) {
    }

    public void onFrameFailed() {
    }

    public void abortOperation(byte[] body, String publicKey) {
    }
}
