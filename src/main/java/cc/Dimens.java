/*
 * Exposes the SDK's sector offset dimension id through a public constant.
 */
package cc;

import com.ralnevio.facesdk.R;

/** Resource ids of the SDK, from the R that aapt makes. */
public final class Dimens {
    public static final int sectorOffset = R.dimen.sector_offset;
}
