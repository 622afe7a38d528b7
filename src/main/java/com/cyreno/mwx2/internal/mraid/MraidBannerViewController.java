package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.MWX2DeepLink;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.util.Locale;

/**
 * Shows an inline MRAID creative inside a banner. An expand moves the view over the activity's
 * whole content and a close brings it back; a resize only changes what the creative is told.
 * Click-throughs are ignored until allowClicks is set.
 */
public class MraidBannerViewController extends MraidViewController<MraidBannerListener>
{
    private static final int DEFAULT_WIDTH_DP = 320;
    private static final int DEFAULT_HEIGHT_DP = 50;

    /**
     * False by default, so click-throughs from the creative are dropped, neither opened nor
     * reported, until the owner sets it.
     */
    public boolean allowClicks;
    private final MWXBanner banner;
    private MWX2OMManager omManager;
    private String mwxNativeBrowserClick = "0";
    private Rect defaultFrame;
    private boolean expanded;

    public MraidBannerViewController(final MWXBanner banner, final Context context, final MraidBannerListener listener)
    {
        super(context, listener);
        this.banner = banner;
        this.viewGroup = banner;
    }

    public void setOmManager(final MWX2OMManager omManager)
    {
        this.omManager = omManager;
    }

    /**
     * "1" sends http click-throughs to the device browser instead of MWXBrowser.
     */
    public void setMwxNativeBrowserClick(final String mwxNativeBrowserClick)
    {
        this.mwxNativeBrowserClick = mwxNativeBrowserClick;
    }

    /**
     * Puts a new MraidView with the creative into the banner, replacing an earlier one, and fails
     * the load when the creative has not reported itself loaded within timeout ms.
     */
    public void loadHtml(final String html, final String baseUrl, final String failUrl, final long timeout)
    {
        // After destroy nothing is loaded and no view is added to the banner.
        if (destroyed)
        {
            return;
        }
        this.failUrl = failUrl;
        // Goes backwards so that removing a child does not shift those still to check. Children
        // that are not MraidViews stay.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--)
        {
            if (viewGroup.getChildAt(i) instanceof MraidView)
            {
                viewGroup.removeViewAt(i);
            }
        }
        // Kept as the frame that onClose restores after an expand.
        defaultFrame = bannerFrame();
        mraidView = new MraidView(context, defaultFrame, MraidPlacementType.INLINE, omManager);
        mraidView.setListener(this);
        viewGroup.addView(mraidView);
        if (timeout > 0)
        {
            startFailTimer(timeout);
        }
        mraidView.webView.loadDataWithBaseUrl(baseUrl, html, "text/html", "UTF-8", null);
    }

    private Rect bannerFrame()
    {
        final float density = context.getResources().getDisplayMetrics().density;
        // Sizes of 0 or less fall back to 320x50 dp. E.g. 320x50 at density 2.625 gives 840x132
        // px, as 131.25 rounds up.
        final int width = banner.width > 0 ? banner.width : DEFAULT_WIDTH_DP;
        final int height = banner.height > 0 ? banner.height : DEFAULT_HEIGHT_DP;
        return new Rect(0, 0, (int) Math.ceil(width * density), (int) Math.ceil(height * density));
    }

    /**
     * The banner is on show once its ad has loaded, so the creative becomes viewable then.
     */
    @Override
    public void onLoaded(final MraidView mraidView)
    {
        if (destroyed)
        {
            return;
        }
        mraidView.setIsVisible(true);
        super.onLoaded(mraidView);
    }

    @Override
    public void onReorient(final MraidView mraidView)
    {
        // An inline ad does not change the activity's orientation.
    }

    /**
     * Two-part expands (with a URL) are shown like one-part ones: the creative itself fills the
     * screen.
     */
    @Override
    public void onExpand(final MraidView mraidView, final Uri uri)
    {
        // A second expand while expanded is ignored: the view already sits in the content, and
        // adding a view that has a parent throws.
        if (destroyed || expanded)
        {
            return;
        }
        final ViewGroup content = contentView();
        if (content == null)
        {
            Log.d("MWX2", "no activity to expand into");
            return;
        }
        // Set only once the content is found, so a refused expand leaves onClose doing nothing.
        expanded = true;
        viewGroup.removeView(mraidView);
        content.addView(mraidView);
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mraidView.setFrame(new Rect(0, 0, dm.widthPixels, dm.heightPixels));
        if (listener != null)
        {
            listener.onExpanded(this);
        }
    }

    private ViewGroup contentView()
    {
        // The banner's activity comes first, then the context if it is an activity. With neither,
        // the expand is refused.
        final Activity activity = banner.activity != null ? banner.activity : (context instanceof Activity ? (Activity) context : null);
        return activity != null ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
    }

    @Override
    public void onResize(final MraidView mraidView)
    {
        // The view keeps the banner's frame; MraidView has already told the creative its new position.
    }

    /**
     * Called when an expanded or resized creative closes back to its default state.
     */
    @Override
    public void onClose(final MraidView mraidView)
    {
        // Only an expand is undone; a close after a resize alone leaves the view where it is.
        if (destroyed || !expanded)
        {
            return;
        }
        expanded = false;
        if (mraidView.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) mraidView.getParent()).removeView(mraidView);
        }
        viewGroup.addView(mraidView);
        // The frame from the last loadHtml, not a new measure of the banner.
        mraidView.setFrame(defaultFrame);
        if (listener != null)
        {
            listener.onCollapsed(this);
        }
    }

    @Override
    public void onOpen(final MraidView mraidView, final Uri uri)
    {
        if (destroyed)
        {
            return;
        }
        if (!allowClicks)
        {
            Log.d("MWX2", "click ignored before allowClicks: " + uri);
            return;
        }
        openClick(context, uri, mwxNativeBrowserClick);
        if (listener != null)
        {
            listener.onClicked(this);
        }
    }

    /**
     * deeplink+ URLs go through MWX2DeepLink; other non-http URLs, and every URL when
     * nativeBrowserClick is "1", go to the app that views them; http ones open in MWXBrowser.
     */
    static void openClick(final Context context, final Uri uri, final String nativeBrowserClick)
    {
        try
        {
            // Lower-cased, so "DEEPLINK+" matches too. A URI with no scheme is not http, so it
            // goes to openExternal.
            final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            if (scheme.equals("deeplink+"))
            {
                new MWX2DeepLink(context, uri).open();
            }
            else if ("1".equals(nativeBrowserClick) || !IntentUtil.isHttpUrl(uri.toString()))
            {
                IntentUtil.openExternal(context, uri);
            }
            else
            {
                MWXBrowser.open(context, uri.toString());
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
