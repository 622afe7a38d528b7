package com.cyreno.mwx2.internal.mraid;

/**
 * Adds the banner events: a click-through, and the creative expanding and collapsing again.
 */
public interface MraidBannerListener extends MraidListener<MraidBannerViewController>
{
    void onClicked(MraidBannerViewController controller);

    void onExpanded(MraidBannerViewController controller);

    /**
     * Only ever follows onExpanded; a close without an expand does not call it.
     */
    void onCollapsed(MraidBannerViewController controller);
}
