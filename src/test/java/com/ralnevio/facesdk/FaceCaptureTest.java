/*
 * Robolectric tests of the face capture screen, driven through FaceSdkManager. Each test starts a
 * capture, launches the activity from the intent it left, and feeds synthetic NV21 frames from
 * Harness straight into the camera fragment. They check the success result and its bitmap, the
 * hint for each face position, cancel through close and back, config options and camera swap, the
 * time limit, and camera errors.
 */
package com.ralnevio.facesdk;

import static com.ralnevio.facesdk.Harness.app;
import static com.ralnevio.facesdk.Harness.feed;
import static com.ralnevio.facesdk.Harness.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cc.Strings;
import cc.ViewIds;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import jc.FaceCaptureErrorType;

import oc.FaceCaptureResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {
    /**
     * The capture callback stores its result here. Tests read it after the flow ends, or assert
     * that it stayed null.
     */
    private final AtomicReference<FaceCaptureResult> result = new AtomicReference<>();

    @Before
    public void setUp() throws InterruptedException {
        // A front camera turned 90 degrees: 640 x 480 frames, a 480 x 640 upright preview, an oval of 216 x 280.
        Harness.setUp(Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
    }

    private FaceCaptureActivity start() {
        // The capture must start before launching, because launched() builds the activity from the
        // intent the SDK started.
        FaceSdkManager.getInstance().startFaceCapture(app(), result::set);
        return Harness.launched(FaceCaptureActivity.class);
    }

    private static String message(FaceCaptureActivity activity) {
        return ((TextView) activity.findViewById(ViewIds.messageText)).getText().toString();
    }

    @Test
    public void faceHeldInTheOvalComesBackAsFaceImage() {
        FaceCaptureActivity activity = start();
        feed(activity, frame(640, 480, 0, 0, 0, 0));
        // An empty frame, with box size 0, shows the no-face hint and gives no result.
        assertEquals(activity.getString(Strings.msgNoFace), message(activity));
        // 288 x 208 in the frame is 208 x 288 upright, about the oval's height.
        for (int i = 0; i < 3; i++) feed(activity, frame(640, 480, 320, 240, 288, 208));
        Harness.waitFor(() -> result.get() != null);
        Bitmap face = result.get().getFaceImage().getBitmap();
        // The returned face is upright, so the 288 x 208 box in the frame comes back 208 wide and
        // 288 high.
        assertEquals(208, face.getWidth());
        assertEquals(288, face.getHeight());
        // The centre pixel's low byte, which is blue, is above 150. It therefore lies inside the
        // 200-luma box rather than the 40 background.
        assertTrue((face.getPixel(104, 144) & 0xff) > 150);
        assertNull(result.get().getError());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hintsFollowWhereTheFaceIs() {
        FaceCaptureActivity activity = start();
        feed(activity, frame(640, 480, 320, 240, 288, 208));
        // Each frame replaces the hint. The 208 x 288 upright box gives hold-still, half that size
        // gives too far, and 336 x 448 gives too close.
        assertEquals(activity.getString(Strings.msgHoldStill), message(activity));
        feed(activity, frame(640, 480, 320, 240, 144, 104));
        assertEquals(activity.getString(Strings.msgTooFar), message(activity));
        Harness.idle();
        feed(activity, frame(640, 480, 320, 240, 448, 336));
        assertEquals(activity.getString(Strings.msgTooClose), message(activity));
        // idle() runs the main looper for 100 ms between hints.
        Harness.idle();
        // Moving the centre 120 px along the frame's width moves it 120 px along the upright
        // height, out of the oval.
        feed(activity, frame(640, 480, 440, 240, 288, 208));
        assertEquals(activity.getString(Strings.msgFaceNotDetected), message(activity));
        // None of these frames ends the capture.
        assertNull(result.get());
    }

    @Test
    public void closeAndBackGiveCancel() {
        FaceCaptureActivity activity = start();
        // The close button reports CANCEL synchronously, with no looper run in between.
        activity.findViewById(ViewIds.closeUiButton).performClick();
        assertEquals(FaceCaptureErrorType.CANCEL, result.get().getError().getErrorType());
        // The result is reset so that the back-press cancel is checked on its own.
        result.set(null);
        FaceSdkManager.getInstance().startFaceCapture(app(), result::set);
        ActivityController<FaceCaptureActivity> back = Harness.controller(FaceCaptureActivity.class);
        back.get().onBackPressed();
        assertEquals(FaceCaptureErrorType.CANCEL, result.get().getError().getErrorType());
        // Coming back after the finish resumes through the framework and finishes again.
        back.pause().resume();
        assertTrue(back.get().isFinishing());
    }

    /**
     * Public and static, with the default constructor, so it can be created from its class alone
     * as the config's UI fragment.
     */
    public static class CustomUi extends lc.DefaultCaptureUi {
    }

    @Test
    public void configOptionsTakeEffectAndSwapMovesToTheNextCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Adds a second, back-facing camera at id 1, next to the front camera at 0.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(1, back);
        FaceSdkManager.getInstance().startFaceCaptureActivity(app(), new gc.FaceCaptureConfig.Builder().setCameraId(1)
                .setControlsVisible(false).setUiFragmentClass(CustomUi.class).build(), result::set);
        FaceCaptureActivity activity = Harness.launched(FaceCaptureActivity.class);
        assertTrue(activity.uiFragment instanceof CustomUi);
        // With controls hidden, help is GONE while the controls row is INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(ViewIds.helpContainer).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(ViewIds.controls).getVisibility());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, Harness.camera(activity).getCameraFacing());
        activity.findViewById(ViewIds.swapButton).performClick();
        // With only ids 0 and 1, swapping from camera 1 lands on the front camera 0.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, Harness.camera(activity).getCameraFacing());
    }

    @Test
    public void timeLimitGivesTimeout() {
        FaceCaptureActivity activity = start();
        // After 31 s of looper time, feeding one frame ends the capture with TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        feed(activity, frame(640, 480, 0, 0, 0, 0));
        assertEquals(FaceCaptureErrorType.TIMEOUT, result.get().getError().getErrorType());
    }

    @Test
    public void cameraErrorsAreReportedWhenTheUserCloses() {
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        // With the permission denied, the error button reports CAMERA_NO_PERMISSION.
        start().findViewById(ViewIds.errorButton).performClick();
        assertEquals(FaceCaptureErrorType.CAMERA_NO_PERMISSION, result.get().getError().getErrorType());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // With no camera registered, a back press reports CAMERA_NOT_AVAILABLE instead of a
        // cancel.
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();
        start().onBackPressed();
        assertEquals(FaceCaptureErrorType.CAMERA_NOT_AVAILABLE, result.get().getError().getErrorType());
    }
}
