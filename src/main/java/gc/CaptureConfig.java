/*
 * Options common to both capture screens. As a Parcelable it is written by serializing the whole
 * object, so a subclass instance comes back as the same subclass.
 */
package gc;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import lc.CaptureUi;

/**
 * Options shared by both capture screens. It travels to the activity as the "configuration" extra.
 */
public abstract class CaptureConfig implements Parcelable, Serializable {
    int cameraId = -1;
    /**
     * One flag drives the help text animation, help view and help button getters alike.
     */
    boolean helpEnabled;
    boolean cameraSwitchEnabled = true;
    Class<? extends CaptureUi> uiFragmentClass;

    public static final Creator<CaptureConfig> CREATOR = new Creator<CaptureConfig>() {
        @Override
        public CaptureConfig createFromParcel(Parcel in) {
            // Reads back the Serializable that writeToParcel wrote, so the object returned is
            // whatever subclass was written.
            return (CaptureConfig) in.readSerializable();
        }

        @Override
        public CaptureConfig[] newArray(int size) {
            return new CaptureConfig[size];
        }
    };

    public int getCameraId() {
        return cameraId;
    }

    public Class<? extends CaptureUi> getUiFragmentClass() {
        return uiFragmentClass;
    }

    public boolean isHelpTextAnimationEnabled() {
        return helpEnabled;
    }

    public boolean isHelpViewEnabled() {
        return helpEnabled;
    }

    public boolean isHelpButtonEnabled() {
        return helpEnabled;
    }

    public boolean isCameraSwitchEnabled() {
        return cameraSwitchEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the object through Java serialization, so every field, subclass fields and
        // uiFragmentClass included, has to be serializable.
        out.writeSerializable(this);
    }
}
