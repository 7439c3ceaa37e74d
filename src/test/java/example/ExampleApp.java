/*
 * Calls the SDK as an app would, against a local LivenessService: it sets the URL and listeners,
 * initializes and waits for the callback, then processes a given or drawn image, a blank image, a
 * frame, and null input. After that it runs a face capture fed with frames, a liveness capture
 * that follows the sectors, and finally deinitCore. Each callback prints what it received, so the
 * printed lines are the output. Each capture activity is finished before the next step, and
 * deinitCore comes only after both have finished.
 */
package example;

import static com.ralnevio.facesdk.Harness.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import com.ralnevio.facesdk.FaceCaptureActivity;
import com.ralnevio.facesdk.FaceSdkManager;
import com.ralnevio.facesdk.Harness;
import com.ralnevio.facesdk.LivenessCaptureActivity;

import gc.LivenessConfig;

import hc.ImageRequest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import jc.LivenessStep;

import livenessservice.LivenessService;

import oc.FaceCaptureResult;
import oc.LivenessResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qc.ProcessInput;

/**
 * What an app does with the SDK, run under Robolectric: each SDK call once, each callback printed.
 * -Dexample.image=FILE names an image to process; without it one is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        // Sets up a front camera with 90, the same arguments the liveness tests give
        // Harness.setUp.
        Harness.device(Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        FaceSdkManager sdk = FaceSdkManager.getInstance();
        // try-with-resources stops the HTTP server when the run ends, even if a step throws.
        try (LivenessService service = new LivenessService()) {
            sdk.setServiceUrl(service.url());
            System.out.println("version " + sdk.getVersion() + ", service " + sdk.getServiceUrl());
            sdk.setEventListener((event, data) -> System.out.println("  event " + event + ": " + data));
            sdk.setSecondaryListener((request, code, body) -> System.out.println("  answer " + code + " to " + request));

            AtomicBoolean initialized = new AtomicBoolean();
            sdk.initialize(app(), (ok, error) -> {
                System.out.println("initialize: " + ok + ", error " + error);
                initialized.set(true);
            });
            // initialize answers through its callback, so the example waits for it before printing
            // isInitialized and before any processing.
            Harness.waitFor(initialized::get);
            System.out.println("isInitialized: " + sdk.isInitialized());

            String file = System.getProperty("example.image");
            // Without the property, bytes stays null and the drawn oval is used in place of a
            // file.
            byte[] bytes = file == null ? null : Files.readAllBytes(Paths.get(file));
            Bitmap image = bytes == null ? drawnFace() : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            sdk.processImage(new ImageRequest(image, null, "faces"), r -> System.out.println("processImage: faces " + r.getFaces()));
            // A freshly created ARGB_8888 bitmap is all zero pixels, so an empty face list is
            // expected and printed as "no face found".
            sdk.processImage(new ImageRequest(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888), null, "faces"),
                    r -> System.out.println("processImage, blank image: " + (r.getFaces().isEmpty() ? "no face found" : r.getFaces())));
            // The width and height passed to ProcessInput, 640 x 480, repeat those given to
            // Harness.frame.
            sdk.processWithDefaults(new ProcessInput(Harness.frame(640, 480, 320, 240, 160, 200), 640, 480),
                    r -> System.out.println("processWithDefaults: faces " + r.getFaces()));
            // A null input is not expected to throw: the callback is expected to carry an error
            // and prints its message.
            sdk.processWithDefaults(null, r -> System.out.println("processWithDefaults(null): " + r.getError().getMessage()));

            sdk.startFaceCapture(app(), ExampleApp::printFace);
            FaceCaptureActivity face = Harness.launched(FaceCaptureActivity.class);
            // The first frame's hint is read from the message text before any frame with a face is
            // fed.
            Harness.feed(face, Harness.frame(640, 480, 0, 0, 0, 0));
            System.out.println("face capture hint: " + ((android.widget.TextView) face.findViewById(cc.ViewIds.messageText)).getText());
            for (int i = 0; i < 3; i++) Harness.feed(face, Harness.frame(640, 480, 320, 240, 288, 208));
            // The three frames should end the capture. finishFaceCapture is called only once the
            // activity is finishing.
            Harness.waitFor(face::isFinishing);
            sdk.finishFaceCapture(face);

            AtomicBoolean delivered = new AtomicBoolean();
            sdk.startLivenessCaptureActivity(app(), new LivenessConfig.Builder().setRecordVideo(true)
                    .setSteps(LivenessStep.START_STEP).build(), result -> {
                printLiveness(result);
                delivered.set(true);
            });
            LivenessCaptureActivity liveness = Harness.launched(LivenessCaptureActivity.class);
            Harness.followSectors(liveness);
            Harness.waitFor(delivered::get);
            // The video can reach the service after the result callback, so it needs a wait of its
            // own.
            Harness.waitFor(() -> !service.videos.isEmpty());
            service.videos.forEach((id, video) -> System.out.println("service holds video of " + id + ": " + video.length + " bytes"));
            sdk.finishLivenessCapture(liveness);
            System.out.println("deinitCore: " + sdk.deinitCore() + ", isInitialized: " + sdk.isInitialized());
        }
    }

    private static Bitmap drawnFace() {
        // Draws a white oval 100 by 140 pixels on a dark grey 320 x 240 bitmap, a single bright
        // region on a uniform background.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawOval(100, 40, 200, 180, paint);
        return bitmap;
    }

    private static void printFace(FaceCaptureResult result) {
        // When there is an error, only its type is printed; otherwise the image's mode and the
        // bitmap's size are printed.
        System.out.println("face capture: " + (result.getError() != null ? "error " + result.getError().getErrorType()
                : result.getFaceImage().getMode() + " face image " + result.getFaceImage().getBitmap().getWidth()
                + " x " + result.getFaceImage().getBitmap().getHeight()));
    }

    private static void printLiveness(LivenessResult result) {
        // A result may carry no images, and a null array is printed as 0.
        System.out.println("liveness: " + result.getStatus() + ", session " + result.getSessionId() + ", video "
                + result.getVideoName() + ", error " + (result.getError() == null ? "none" : result.getError().getMessage())
                + ", images " + (result.getImages() == null ? 0 : result.getImages().length));
    }
}
