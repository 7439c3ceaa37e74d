/*
 * The stock capture screen. It inflates the capture layout with attachToRoot false, because the
 * fragment manager adds the returned view to the container itself.
 */
package lc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.Layouts;

public class DefaultCaptureUi extends CaptureUi {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.captureUi, container, false);
    }
}
