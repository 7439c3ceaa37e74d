/*
 * Loads and unloads the native face core, and keeps a process-wide flag that is set while loading
 * runs.
 */
package ec;

import android.content.Context;

import facecore.FaceCore;

import fc.InitCallback;

/**
 * Loads and releases the face-analysis core.
 */
public final class SdkCore {
    /** Set while init runs, so a second initialize is told IN_PROGRESS_ALREADY. */
    public static volatile boolean initInProgress;

    private SdkCore() {
    }

    /** Runs on the caller's thread and reports through the completion. */
    public static void init(Context context, InitCallback completion) {
        initInProgress = true;
        try {
            FaceCore.load();
        } finally {
            initInProgress = false;
        }
        // Success is reported only after load has returned.
        completion.onResult(true, null);
    }

    /** Returns whether a loaded core was released. */
    public static boolean deinit() {
        return FaceCore.unload();
    }
}
