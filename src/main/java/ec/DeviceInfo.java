/*
 * Holds static app, user and location values that the host sets, and builds the JSON that starts a
 * liveness session. addCamera appends one camera's characteristics to the cameras array, and
 * collect packs all of the fields with the selected camera id and the device model and SDK level
 * into one object.
 */
package ec;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Size;

import ac.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** What a liveness session is started with: the app, the user and the device's cameras. */
public final class DeviceInfo {
    public static String packageName;
    public static String appVersion;
    public static JSONArray cameras;
    public static String userID;
    public static Location location;

    private DeviceInfo() {
    }

    /**
     * Sizes go in through Size.toString, as "WIDTHxHEIGHT" strings; a null lensFacing leaves out
     * the "facing" key because JSONObject.put drops null values.
     */
    public static void addCamera(JSONArray array, int id, Integer lensFacing, int sensorOrientation, int hardwareLevel,
                                 Size[] sizes, float focalLength, float horizontalAngle, float verticalAngle,
                                 int minSensitivity, int maxSensitivity) throws JSONException {
        JSONArray sizeList = new JSONArray();
        for (Size size : sizes) sizeList.put(size.toString());
        array.put(new JSONObject().put("id", id).put("facing", lensFacing).put("orientation", sensorOrientation)
                .put("hardwareLevel", hardwareLevel).put("sizes", sizeList).put("focalLength", focalLength)
                .put("horizontalAngle", horizontalAngle).put("verticalAngle", verticalAngle)
                .put("minSensitivity", minSensitivity).put("maxSensitivity", maxSensitivity));
    }

    public static JSONObject collect(Context context) {
        JSONObject info = new JSONObject();
        try {
            // Fields that are still null are left out of the object for the same reason.
            info.put("packageName", packageName).put("appVersion", appVersion).put("userId", userID)
                    .put("cameras", cameras).put("selectedCamera", DeviceUtils.selectedCameraId)
                    .put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT);
            // Location is added only when set, as a nested latitude and longitude object.
            if (location != null) {
                info.put("location", new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude()));
            }
        } catch (JSONException e) {
            // On failure the error is logged and whatever was filled in so far is returned.
            Logger.error(e);
        }
        return info;
    }
}
