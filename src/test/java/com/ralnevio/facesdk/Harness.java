/*
 * Shared Robolectric setup. device() resets the manager and core and registers camera 0 with the
 * permission granted. setUp() adds an initialize it waits for, and controller() launches the
 * activity from the last intent the SDK started. frame() and turnedTo() build NV21 frames
 * containing a bright box, and feed() pushes them through the camera fragment. waitFor() and
 * idle() advance the main looper, so waiting also moves the capture's timers.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import ec.FaceDetector;
import ec.SdkCore;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import xb.CameraFragment;

/** What the tests and the example share: the app's setup, frames with a face, and waiting. */
public final class Harness {
    private Harness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh SDK with a camera of the given facing and orientation, and the camera permission. */
    public static void setUp(int facing, int orientation) throws InterruptedException {
        device(facing, orientation);
        CountDownLatch done = new CountDownLatch(1);
        FaceSdkManager.getInstance().initialize(app(), (ok, error) -> done.countDown());
        // Initialization answers off the main thread, and the setup waits for it for at most five
        // seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The device before the SDK starts: one camera, the camera permission granted. */
    public static void device(int facing, int orientation) {
        // Clearing the singleton and the core first makes each test start uninitialized.
        FaceSdkManager.instance = null;
        SdkCore.deinit();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Runs the activity the SDK started. */
    public static <T extends Activity> T launched(Class<T> type) {
        return controller(type).get();
    }

    /** Runs the activity the SDK started; the controller takes it through pause and resume. */
    public static <T extends Activity> ActivityController<T> controller(Class<T> type) {
        // getNextStartedActivity consumes the SDK's intent, so each start serves one launch.
        // setup() runs create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(app()).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    /**
     * An NV21 frame of a dark background with a bright box of faceWidth x faceHeight centred at
     * (centerX, centerY); no box when faceWidth is 0.
     */
    public static byte[] frame(int width, int height, int centerX, int centerY, int faceWidth, int faceHeight) {
        // For 640 x 480 this is 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 40);
        // Chroma 128 is neutral, so only luma carries the picture.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // The box spans from the centre minus half the size to the centre plus half, clipped to
        // the frame. Width 288 at x 320 fills columns 176 to 463, and an odd size loses one pixel
        // to the halving.
        for (int y = Math.max(0, centerY - faceHeight / 2); y < Math.min(height, centerY + faceHeight / 2); y++)
            Arrays.fill(frame, y * width + Math.max(0, centerX - faceWidth / 2), y * width + Math.min(width, centerX + faceWidth / 2), (byte) 200);
        return frame;
    }

    /** Hands a frame to the camera's preview callback and waits until the detector is done with it. */
    public static void feed(BaseCaptureActivity<?> activity, byte[] frame) {
        // The camera argument is null because onPreviewFrame ignores it. The frame reaches the
        // activity only while detecting.
        camera(activity).onPreviewFrame(frame, null);
        waitFor(() -> !((FaceDetector) activity.faceDetector).isBusy());
    }

    /** Each sector of the session in turn: the face held turned toward it, then the pause. */
    public static void followSectors(LivenessCaptureActivity activity) {
        waitFor(() -> activity.sessionData != null);
        for (int sector : activity.sessionData.sectors) {
            // Three frames for each sector, then a second of looper time before the next sector.
            for (int i = 0; i < 3; i++) feed(activity, turnedTo(sector));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The face 100 px off the oval's centre toward the sector, upright; the frame is turned 90 degrees. */
    public static byte[] turnedTo(int sector) {
        // Sector k is k quarter-turns around: sector 0 gives upX 100 and upY 0, and sector 1 gives
        // upX 0 and upY 100.
        int upX = (int) Math.round(100 * Math.cos(sector * Math.PI / 2));
        int upY = (int) Math.round(100 * Math.sin(sector * Math.PI / 2));
        // Upright x becomes frame y with its sign flipped, and upright y becomes frame x. Sector 0
        // therefore centres the box at (320, 140) and sector 1 at (420, 240).
        return frame(640, 480, 320 + upY, 240 - upX, 288, 208);
    }

    public static CameraFragment camera(BaseCaptureActivity<?> activity) {
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
    }

    public static void waitFor(BooleanSupplier condition) {
        // Runs at most 400 rounds of 100 ms looper time plus a 5 ms sleep. That is up to 40 s of
        // looper time, enough to reach a capture's time limit.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        // Fails the test if the condition still does not hold after one last idle.
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
