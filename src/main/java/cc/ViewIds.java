/*
 * Exposes the SDK's view ids as public constants so views can be looked up from code outside the R
 * package.
 */
package cc;

import com.ralnevio.facesdk.R;

/** Resource ids of the SDK, from the R that aapt makes. */
public final class ViewIds {
    /**
     * Ids of the containers and controls of the capture screen and its overlay.
     */
    public static final int faceArea = R.id.face_area;
    public static final int cameraContainer = R.id.camera_container;
    public static final int uiContainer = R.id.ui_container;
    public static final int frameContainer = R.id.frame_container;
    public static final int backgroundContainer = R.id.background_container;
    public static final int helpTextView = R.id.help_text;
    public static final int helpContainer = R.id.help_container;
    public static final int animationContainer = R.id.animation_container;
    public static final int errorContainer = R.id.error_container;
    public static final int errorButton = R.id.error_button;
    public static final int loadingContainer = R.id.loading_container;
    public static final int videoView = R.id.video_view;
    public static final int imageView = R.id.image_view;
    public static final int goView = R.id.go_view;
    public static final int closeButton = R.id.close_button;
    public static final int retryButton = R.id.retry_button;
    public static final int overlayFrame = R.id.overlay_frame;
    public static final int progressFrame = R.id.progress_frame;
    public static final int fragmentContainer = R.id.fragment_container;
    public static final int messageText = R.id.message_text;
    public static final int progressBar = R.id.progress_bar;
    public static final int controls = R.id.controls;
    public static final int closeUiButton = R.id.close_ui_button;
    public static final int swapButton = R.id.swap_button;
    public static final int helpButton = R.id.help_button;
    /**
     * These four ids make up the result panel that DefaultLivenessView fills in: resultTitle and
     * resultMessage receive the text, while resultRetry and resultCancel are wired to the host's
     * restart and cancel actions and hidden when no choice is offered.
     */
    public static final int resultTitle = R.id.result_title;
    public static final int resultMessage = R.id.result_message;
    public static final int resultRetry = R.id.result_retry;
    public static final int resultCancel = R.id.result_cancel;
}
