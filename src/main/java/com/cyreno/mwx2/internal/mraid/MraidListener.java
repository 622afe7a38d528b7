package com.cyreno.mwx2.internal.mraid;

import java.util.Map;

/**
 * Told by an MRAID controller when its creative has loaded or failed, and of bridge calls the
 * creative makes that the view does not handle itself.
 */
public interface MraidListener<C extends MraidViewController>
{
    /**
     * C fixes the controller type, so each listener gets its own kind without a cast.
     */
    void onLoaded(C controller);

    void onFailed(C controller);

    void onBridge(C controller, String method, Map<String, String> args);
}
