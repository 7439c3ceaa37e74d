/*
 * A fragment that fills a result panel with a title, a message and optional retry and cancel
 * buttons. When the host activity implements LivenessViewListener, those buttons are wired to its
 * restart and cancel actions. Every callback goes through show, which also reveals the fragment's
 * parent container.
 */
package ec;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.Layouts;
import cc.Strings;
import cc.ViewIds;

import lc.LivenessView;

public class DefaultLivenessView extends LivenessView {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.livenessView, container, false);
        // With any other host the buttons are left without click handlers.
        if (getActivity() instanceof LivenessViewListener) {
            LivenessViewListener listener = (LivenessViewListener) getActivity();
            view.findViewById(ViewIds.resultRetry).setOnClickListener(v -> listener.restartSession());
            view.findViewById(ViewIds.resultCancel).setOnClickListener(v -> listener.onCancelClicked());
        }
        return view;
    }

    @Override
    public void displayResults(int[] resultMessages) {
        // The first id gives the title and the second the message, and missing ones leave blanks;
        // a passed result's single id sets only the title.
        show(resultMessages.length > 0 ? getString(resultMessages[0]) : "",
                resultMessages.length > 1 ? getString(resultMessages[1]) : "", true);
    }

    @Override
    public void prepareFinish() {
        show(getString(Strings.doneMessage), "", false);
    }

    @Override
    public void onFaceDetectionStarted() {
        show(getString(Strings.checkingMessage), "", false);
    }

    private void show(String title, String message, boolean choices) {
        // requireView throws if this runs before onCreateView or after the view is destroyed.
        View view = requireView();
        ((TextView) view.findViewById(ViewIds.resultTitle)).setText(title);
        ((TextView) view.findViewById(ViewIds.resultMessage)).setText(message);
        view.findViewById(ViewIds.resultRetry).setVisibility(choices ? View.VISIBLE : View.GONE);
        view.findViewById(ViewIds.resultCancel).setVisibility(choices ? View.VISIBLE : View.GONE);
        ((View) view.getParent()).setVisibility(View.VISIBLE);
    }
}
