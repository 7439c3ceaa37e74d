/*
 * Subclasses render the three display calls. The user's retry or cancel goes back through
 * LivenessViewListener to the liveness screen that implements it, which starts another session or
 * cancels.
 */
package lc;

import androidx.fragment.app.Fragment;

/**
 * The screen between liveness attempts: it shows the outcome and offers retry and cancel. A
 * custom class from LivenessConfig needs a public no-argument constructor.
 */
public abstract class LivenessView extends Fragment {
    /** The liveness screen, told of the user's choice. */
    public interface LivenessViewListener {
        void restartSession();

        void onCancelClicked();
    }

    /** Shows the texts of the given string ids. */
    public abstract void displayResults(int[] resultMessages);

    /** Shows that the attempt passed, just before the screen closes. */
    public abstract void prepareFinish();

    /** Shows that the attempt is being checked. */
    public abstract void onFaceDetectionStarted();
}
