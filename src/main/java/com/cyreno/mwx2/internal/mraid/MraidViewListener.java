package com.cyreno.mwx2.internal.mraid;

import android.net.Uri;

import java.util.Map;

/**
 * What an MraidView asks of its owner: the creative loaded or failed, and the MRAID calls that
 * change the view around it (expand, resize, close, orientation) or leave it (open).
 */
public interface MraidViewListener
{
    void onLoaded(MraidView mraidView);

    void onFailed(MraidView mraidView);

    void onBridge(MraidView mraidView, String key, Map<String, String> arguments);

    void onReorient(MraidView mraidView);

    /**
     * uri is null for a one-part expand.
     */
    void onExpand(MraidView mraidView, Uri uri);

    /**
     * Comes after MraidView has told the creative its new position; the owner need not move the
     * view.
     */
    void onResize(MraidView mraidView);

    void onClose(MraidView mraidView);

    void onOpen(MraidView mraidView, Uri uri);
}
