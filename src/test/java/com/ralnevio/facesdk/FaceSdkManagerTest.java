/*
 * Robolectric tests of FaceSdkManager's public calls, using a front camera at orientation 0 so
 * that frame and upright coordinates match. They cover initialize and deinitCore, start errors for
 * both capture kinds, dropping the face capture callback, the service address check, and face
 * finding. Faces are found on bitmaps and NV21 frames, with results in pixel coordinates and the
 * largest face first.
 */
package com.ralnevio.facesdk;

import static com.ralnevio.facesdk.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;

import ec.SdkCore;

import gc.LivenessConfig;
import gc.ProcessConfig;

import hc.ImageRequest;

import ic.ProcessResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jc.FaceCaptureErrorType;
import jc.InitErrorType;
import jc.LivenessStatus;
import jc.ProcessErrorType;

import kc.InitError;

import oc.FaceCaptureResult;
import oc.LivenessResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pc.ProcessingResult;

import qc.ProcessInput;

@RunWith(RobolectricTestRunner.class)
public class FaceSdkManagerTest {
    private FaceSdkManager sdk;

    @Before
    public void setUp() throws InterruptedException {
        Harness.setUp(Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        sdk = FaceSdkManager.getInstance();
    }

    @Test
    public void initializeAndDeinitialize() throws InterruptedException {
        // setUp has already initialized the core, so the first deinitCore reports true and a
        // second reports false.
        assertTrue(sdk.deinitCore());
        assertFalse(sdk.isInitialized());
        assertFalse(sdk.deinitCore());
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Thread> thread = new AtomicReference<>();
        // A fresh initialize answers on another thread, so the test waits on a latch before
        // reading the thread.
        sdk.initialize(app(), (ok, error) -> {
            thread.set(Thread.currentThread());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), thread.get());
        assertTrue(sdk.isInitialized());
        List<Object> answers = new ArrayList<>();
        // Once the core is initialized, a second call answers true before it returns.
        sdk.initialize(app(), (ok, error) -> answers.add(ok));
        assertEquals(List.of(true), answers);
    }

    @Test
    public void initializeErrors() {
        sdk.deinitCore();
        AtomicReference<InitError> error = new AtomicReference<>();
        // A null context fails before anything else, and the callback runs before initialize
        // returns.
        sdk.initialize(null, (ok, e) -> error.set(e));
        assertEquals(InitErrorType.CONTEXT_IS_NULL, error.get().getErrorType());
        // With the core's in-progress flag set, initialize refuses. The flag is cleared straight
        // after so later tests are unaffected.
        SdkCore.initInProgress = true;
        sdk.initialize(app(), (ok, e) -> error.set(e));
        SdkCore.initInProgress = false;
        assertEquals(InitErrorType.IN_PROGRESS_ALREADY, error.get().getErrorType());
    }

    @Test
    public void serviceUrlKeepsOnlyValidUrls() {
        assertEquals("5.1.2371", sdk.getVersion());
        // A trailing slash is dropped from the stored address.
        sdk.setServiceUrl("https://liveness.example.org/api/");
        assertEquals("https://liveness.example.org/api", sdk.getServiceUrl());
        // An invalid string clears the stored address instead of leaving the earlier one.
        sdk.setServiceUrl("not a url");
        assertNull(sdk.getServiceUrl());
        sdk.setServiceUrl("https://api.service.example");
        assertNull(sdk.getServiceUrl());
    }

    @Test
    public void captureStartErrorsReachTheCallback() {
        AtomicReference<FaceCaptureResult> face = new AtomicReference<>();
        AtomicReference<LivenessResult> live = new AtomicReference<>();
        // Null contexts fail at once for both capture kinds, each with its own error type.
        sdk.startFaceCapture(null, face::set);
        sdk.startLivenessCapture(null, live::set);
        assertEquals(FaceCaptureErrorType.CONTEXT_IS_NULL, face.get().getError().getErrorType());
        assertEquals(LivenessStatus.CONTEXT_IS_NULL, live.get().getError().getStatus());
        sdk.startFaceCapture(app(), face::set);
        // Only one capture runs at a time: a second face capture and a liveness start both get
        // IN_PROGRESS_ALREADY.
        sdk.startFaceCapture(app(), face::set);
        sdk.startLivenessCaptureActivity(app(), new LivenessConfig.Builder().build(), live::set);
        assertEquals(FaceCaptureErrorType.IN_PROGRESS_ALREADY, face.get().getError().getErrorType());
        assertEquals(LivenessStatus.IN_PROGRESS_ALREADY, live.get().getError().getStatus());
        sdk.deinitCore();
        // The next getInstance() builds a new manager. With the core down, both starts report
        // NOT_INITIALIZED.
        FaceSdkManager.instance = null;
        FaceSdkManager.getInstance().startFaceCapture(app(), face::set);
        FaceSdkManager.getInstance().startLivenessCapture(app(), live::set);
        assertEquals(FaceCaptureErrorType.NOT_INITIALIZED, face.get().getError().getErrorType());
        assertEquals(LivenessStatus.NOT_INITIALIZED, live.get().getError().getStatus());
    }

    @Test
    public void finishFaceCaptureDropsTheCallback() {
        AtomicReference<FaceCaptureResult> face = new AtomicReference<>();
        sdk.startFaceCapture(app(), face::set);
        FaceCaptureActivity activity = Harness.launched(FaceCaptureActivity.class);
        // After finishFaceCapture, closing the activity reaches no callback, and the manager's app
        // context is null.
        sdk.finishFaceCapture(activity);
        activity.onBackPressed();
        assertNull(face.get());
        assertNull(sdk.getAppContext());
    }

    /**
     * A 320 x 240 dark grey bitmap with up to two white boxes. The first is 80 x 104 at (40, 40),
     * area 8320; the second is 64 x 80 at (200, 80), area 5120.
     */
    private static Bitmap image(int faces) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.WHITE);
        if (faces > 0) canvas.drawRect(40, 40, 120, 144, paint);
        if (faces > 1) canvas.drawRect(200, 80, 264, 160, paint);
        return bitmap;
    }

    @Test
    public void processImageFindsTheFacesAndTellsTheEventListener() {
        List<String> events = new ArrayList<>();
        // The listener records event names only.
        sdk.setEventListener((event, data) -> events.add(event));
        AtomicReference<ProcessResult> result = new AtomicReference<>();
        // A null config with a scenario is accepted.
        sdk.processImage(new ImageRequest(image(2), null, "faces"), result::set);
        // The faces come back as the drawn boxes, with the larger area, 8320, first.
        assertEquals(List.of(new Rect(40, 40, 120, 144), new Rect(200, 80, 264, 160)), result.get().getFaces());
        // This single processImage call sends exactly one process event.
        assertEquals(List.of("process"), events);
        // A config without a scenario is accepted too, and maxFaces 1 keeps only the larger box.
        sdk.processImage(new ImageRequest(image(2), new ProcessConfig.Builder().setMaxFaces(1).build(), null), result::set);
        assertEquals(List.of(new Rect(40, 40, 120, 144)), result.get().getFaces());
        sdk.processImage(new ImageRequest(image(0), null, "faces"), result::set);
        // No box gives an empty list, not an error.
        assertTrue(result.get().getFaces().isEmpty());
    }

    @Test
    public void processImageValidation() {
        AtomicReference<ProcessResult> result = new AtomicReference<>();
        sdk.processImage(null, result::set);
        // Each missing input has its own message, and having both config and scenario null is also
        // an error.
        assertEquals("Input request cannot be null", result.get().getError().getMessage());
        sdk.processImage(new ImageRequest(null, null, "faces"), result::set);
        assertEquals("Image cannot be null", result.get().getError().getMessage());
        sdk.processImage(new ImageRequest(image(1), null, null), result::set);
        assertEquals("Configuration and scenario cannot be null both", result.get().getError().getMessage());
        sdk.deinitCore();
        // With the core unloaded, even a valid request fails.
        sdk.processImage(new ImageRequest(image(1), null, "faces"), result::set);
        assertEquals("Face core is not loaded", result.get().getError().getMessage());
    }

    @Test
    public void processFrame() {
        AtomicReference<ProcessingResult> result = new AtomicReference<>();
        // A 64 x 96 box centred at (160, 120) is found in frame pixels as 160 - 32 = 128, 120 - 48
        // = 72, 160 + 32 = 192 and 120 + 48 = 168.
        sdk.processWithDefaults(new ProcessInput(Harness.frame(320, 240, 160, 120, 64, 96), 320, 240), result::set);
        assertEquals(List.of(new Rect(128, 72, 192, 168)), result.get().getFaces());
        // maxFaces 0 returns no faces at all rather than meaning no limit.
        sdk.processWithConfig(new ProcessInput(Harness.frame(320, 240, 160, 120, 64, 96), 320, 240), new ProcessConfig.Builder().setMaxFaces(0).build(), result::set);
        assertTrue(result.get().getFaces().isEmpty());
        // A null input comes back through the callback as PROCESSING_FAILED, not as an exception.
        sdk.processWithDefaults(null, result::set);
        assertEquals(ProcessErrorType.PROCESSING_FAILED, result.get().getError().getErrorType());
    }
}
