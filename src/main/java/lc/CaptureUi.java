/*
 * Base fragment for the overlay drawn above the camera preview. Once its view exists it wires the
 * close, swap and help buttons to the hosting activity. Every setter looks up its view by id and
 * does nothing when that view is missing or not yet created, so a layout may leave out any
 * control.
 */
package lc;

import android.graphics.RectF;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cc.ViewIds;

import ec.ProcessingStatus;

/**
 * The controls and messages over the camera. A custom class extends it, has a public no-argument
 * constructor and a layout with the same view ids (each optional).
 */
public abstract class CaptureUi extends Fragment {
    /** The capture screen, told of the user's clicks. */
    public interface Listener {
        void onCloseRequested();

        void onSwapClicked();
    }

    protected RectF ovalRect;

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must implement Listener; if it does not, this cast throws
        // ClassCastException when the view is created.
        Listener listener = (Listener) requireActivity();
        bind(ViewIds.closeUiButton, v -> listener.onCloseRequested());
        bind(ViewIds.swapButton, v -> listener.onSwapClicked());
        // The help button toggles the activity's help container between VISIBLE and GONE.
        bind(ViewIds.helpButton, v -> {
            View help = requireActivity().findViewById(ViewIds.helpContainer);
            help.setVisibility(help.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
    }

    private void bind(int id, View.OnClickListener onClick) {
        View view = find(id);
        if (view != null) view.setOnClickListener(onClick);
    }

    protected <T extends View> T find(int id) {
        // Returns null before the view is created, after it is destroyed, and for ids the layout
        // lacks.
        return getView() == null ? null : getView().findViewById(id);
    }

    public void setBrightness(float brightness) {
        // Ignored without an attached activity. screenBrightness takes 0 to 1, or a negative value
        // for the system setting, and applies to this window only.
        if (getActivity() == null) return;
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.screenBrightness = brightness;
        getActivity().getWindow().setAttributes(params);
    }

    public void setSwapEnabled(boolean enabled) {
        View swap = find(ViewIds.swapButton);
        if (swap != null) swap.setEnabled(enabled);
    }

    public void setMessage(String message) {
        TextView text = find(ViewIds.messageText);
        if (text != null) text.setText(message);
    }

    /** The message turns green while the face holds its place. */
    public void setProcessingStatus(ProcessingStatus status) {
        TextView text = find(ViewIds.messageText);
        // 0xffffffff is opaque white, used for every status other than Holding.
        if (text != null) text.setTextColor(status == ProcessingStatus.eFL_Status_Holding ? 0xff66bb6a : 0xffffffff);
    }

    public void setVisibility(int visibility) {
        // Hides or shows this fragment's whole view, not the activity.
        if (getView() != null) getView().setVisibility(visibility);
    }

    public void setHelpVisibility(int visibility) {
        // Only the help button is shown or hidden; the help container keeps its current state.
        View help = find(ViewIds.helpButton);
        if (help != null) help.setVisibility(visibility);
    }

    /** The face oval in this screen's coordinates, for layouts that place things around it. */
    public void setOvalRect(RectF ovalRect) {
        // Only stored here; subclasses read ovalRect when they lay out their views.
        this.ovalRect = ovalRect;
    }

    public void setControlsVisibility(int visibility) {
        View controls = find(ViewIds.controls);
        if (controls != null) controls.setVisibility(visibility);
    }

    /** The number of steps the progress bar counts. */
    public void setState(int steps) {
        // Sets the bar's maximum, and the values passed to setProgress are counted against it.
        ProgressBar bar = find(ViewIds.progressBar);
        if (bar != null) bar.setMax(steps);
    }

    /** Shows the progress bar while detection runs. */
    public void setDetecting(boolean detecting) {
        ProgressBar bar = find(ViewIds.progressBar);
        if (bar != null) bar.setVisibility(detecting ? View.VISIBLE : View.GONE);
    }

    public void setProgress(int progress) {
        ProgressBar bar = find(ViewIds.progressBar);
        if (bar != null) bar.setProgress(progress);
    }

    public void hideProgress() {
        setDetecting(false);
    }
}
