/*
 * Exposes the SDK's fade-in animation resource id through a public constant.
 */
package cc;

import com.ralnevio.facesdk.R;

/** Resource ids of the SDK, from the R that aapt makes. */
public final class AnimationResources {
    public static final int fadeInAnimation = R.anim.fade_in;
}
