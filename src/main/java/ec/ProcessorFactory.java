/*
 * Hands out the processor for image and frame analysis; every call returns a new FaceProcessor
 * holding the given listener reference.
 */
package ec;

import android.content.Context;

import java.lang.ref.WeakReference;

import mc.EventListener;

public final class ProcessorFactory {
    /** What the factory makes; FaceSdkManager casts it to FaceProcessor. */
    public interface Processor {
    }

    private ProcessorFactory() {
    }

    public static Processor create(Context context, WeakReference<EventListener> eventListener) {
        return new FaceProcessor(eventListener);
    }
}
