package com.cyreno.mwx2.internal.util;

import android.net.Uri;

import java.util.EnumMap;
import java.util.Map;

/**
 * Context of earlier ads that is sent along with the next request: whether the last ad of a type
 * was clicked, and where the last video ad was clicked.
 */
public final class MWXContextualParamsUtil {
    public enum AdType {
        NONE,
        MWX_BANNER,
        MWX_NATIVE
    }

    /**
     * Static state shared by every ad; the synchronized methods are the only access.
     */
    private static final Map<AdType, Integer> LAST_CLICK = new EnumMap<>(AdType.class);
    /**
     * 0 for none yet, 1 for a click on the video itself, 2 for a click on its companion.
     */
    private static int lastVastClickType;

    private MWXContextualParamsUtil() {
    }

    /**
     * Whether the ad of this type that was just replaced was clicked: 1 clicked, 0 not.
     */
    public static synchronized void setLastClick(final AdType adType, final int clicked) {
        // Replaces the earlier value for this type.
        LAST_CLICK.put(adType, clicked);
    }

    public static synchronized void setLastVastClickType(final int clickType) {
        lastVastClickType = clickType;
    }

    /**
     * Adds "lastclk" for the type being requested once an ad of that type has been replaced, and
     * "lastvclk" once a video ad was clicked.
     */
    public static synchronized void addParams(final Uri.Builder builder, final AdType adType) {
        final Integer lastClick = LAST_CLICK.get(adType);
        // A type never set sends no lastclk at all, unlike the 0 sent after an unclicked ad.
        if (lastClick != null)
            builder.appendQueryParameter("lastclk", String.valueOf(lastClick));
        // Once set, lastvclk goes on every request, whatever the type, until it is set to 0 again.
        if (lastVastClickType != 0)
            builder.appendQueryParameter("lastvclk", String.valueOf(lastVastClickType));
    }
}
