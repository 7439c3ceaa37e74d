/*
 * Exposes the SDK's raw intro video resource id through a public constant.
 */
package cc;

import com.ralnevio.facesdk.R;

/** Resource ids of the SDK, from the R that aapt makes. */
public final class RawResources {
    public static final int introVideo = R.raw.intro_video;
}
