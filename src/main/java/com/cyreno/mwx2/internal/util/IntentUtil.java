/*
 * Small static helpers: one tells whether a URL uses http or https, the other hands a URI to
 * another app with an ACTION_VIEW intent.
 */
package com.cyreno.mwx2.internal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtil {
    private IntentUtil() {
    }

    public static boolean isHttpUrl(final String url) {
        if (url == null)
            return false;
        final String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Hands the URI to whatever app views it (browser, store, another app). Returns false when no
     * app takes it.
     */
    public static boolean openExternal(final Context context, final Uri uri) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Starting an activity from a non-activity context requires a new task.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
