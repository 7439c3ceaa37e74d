package ec;

/** Control of a running detection from the liveness screen. */
public interface FaceDetectorModule {
    /** Ends the attempt and hands what was logged to the listener's abortOperation. */
    void abort();

    /** Takes frames again after a finished sector. */
    void resume();

    /** Drops the running session. */
    void reset();
}
