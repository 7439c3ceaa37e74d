/*
 * Builds a FaceDetector wired to a service URL and to listeners, through fields it inherits from
 * DetectorBase, for callers that only need the base type.
 */
package ec;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import mc.EventListener;

public final class FaceDetectorFactory {
    private FaceDetectorFactory() {
    }

    /** A detector that starts sessions on the service at url and sends it the attempts. */
    public static DetectorBase create(String url, WeakReference<EventListener> eventListener,
                                      WeakReference<Consumer<SessionData>> sessionListener) {
        FaceDetector detector = new FaceDetector(null, null);
        detector.serviceUrl = url;
        detector.eventListener = eventListener;
        // The session consumer is taken out of its weak reference once, here, so the detector
        // holds it strongly from now on, or holds null if the reference was already cleared.
        detector.sessionListener = sessionListener.get();
        return detector;
    }
}
