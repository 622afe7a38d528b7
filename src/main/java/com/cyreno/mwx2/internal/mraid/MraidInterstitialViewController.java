/*
 * Hosts a full-screen MRAID creative. The controller loads its MraidView before any activity
 * exists; onCreate then moves that view into a black FrameLayout set as the activity's content,
 * applies the orientation rules and marks the creative visible. The activity forwards
 * configuration, focus, back and destroy events to the matching methods here. The activity field
 * is non-null only between onCreate and onDestroy, so reorients and MRAID closes outside that
 * window do nothing.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A full-screen MRAID creative shown by MraidInterstitialActivity, which finds it in MraidData and
 * hands itself to onCreate; an MRAID close finishes that activity. Rewarded ones ignore the back
 * button.
 */
public class MraidInterstitialViewController extends MraidViewController<MraidListener<MraidInterstitialViewController>>
{
    final boolean rewarded;
    private Activity activity;

    public MraidInterstitialViewController(final Context context, final MraidListener<MraidInterstitialViewController> listener, final boolean rewarded)
    {
        super(context, listener);
        this.rewarded = rewarded;
    }

    /**
     * Uses the real size of the display, including the areas under the system bars, because the
     * layout covers them once immersive mode hides the bars.
     */
    private static Rect screenFrame(final Context context)
    {
        final DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    @Override
    public void onLoaded(final MraidView mraidView)
    {
        // Stops the load timeout so it cannot report a failure after the creative has already
        // loaded.
        stopFailTimer();
        super.onLoaded(mraidView);
    }

    /**
     * Returns false when there is nothing left to show.
     */
    boolean onCreate(final Activity activity)
    {
        if (destroyed || mraidView == null)
        {
            return false;
        }
        this.activity = activity;
        final FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.BLACK);
        // A view can have only one parent, and addView throws if it still has one, so the view is
        // detached from whatever held it while loading.
        if (mraidView.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) mraidView.getParent()).removeView(mraidView);
        }
        layout.addView(mraidView);
        // From here on, viewGroup is the activity's layout rather than the view's earlier holder.
        viewGroup = layout;
        activity.setContentView(layout);
        // Must run after the activity field is set, since onReorient returns early while it is
        // null.
        onReorient(mraidView);
        mraidView.setIsVisible(true);
        return true;
    }

    void onDestroy(final Activity activity)
    {
        // The controller's MraidData entry is keyed by the "interstitial" intent extra, which
        // reads as 0 when the extra is missing. The activity is cleared before destroy so later
        // closes and reorients do nothing.
        MraidData.getInstance().remove(activity.getIntent().getIntExtra("interstitial", 0));
        this.activity = null;
        destroy();
    }

    void onConfigurationChanged(final Activity activity, final Configuration newConfig)
    {
        if (mraidView != null)
        {
            // After a rotation the view is resized to the new screen, e.g. from 1080x2340 to
            // 2340x1080.
            mraidView.setFrame(screenFrame(activity));
        }
    }

    void onBackPressed(final Activity activity)
    {
        activity.finish();
    }

    void onWindowFocusChanged()
    {
        if (activity != null)
        {
            // The immersive flags are reapplied on every focus change.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Applies the creative's orientation properties: a forced orientation, else the current one
     * held when it may not change or the user has locked rotation.
     */
    @Override
    public void onReorient(final MraidView mraidView)
    {
        if (activity == null)
        {
            return;
        }
        // Checks run in priority order: a forced orientation wins, then the current orientation is
        // locked if the creative forbids changes or the user has locked rotation, else the system
        // chooses.
        if (mraidView.forceOrientation == MraidOrientation.PORTRAIT)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if (mraidView.forceOrientation == MraidOrientation.LANDSCAPE)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else if (!mraidView.allowOrientationChange || MraidInterstitialActivity.getOrientationLocked(activity))
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        else
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onExpand(final MraidView mraidView, final Uri uri)
    {
        // Already full screen.
    }

    @Override
    public void onResize(final MraidView mraidView)
    {
        // Already full screen.
    }

    @Override
    public void onClose(final MraidView mraidView)
    {
        if (activity != null)
        {
            activity.finish();
        }
    }

    @Override
    public void onOpen(final MraidView mraidView, final Uri uri)
    {
        if (!destroyed)
        {
            // "0" keeps http click-throughs in MWXBrowser rather than the device browser.
            MraidBannerViewController.openClick(context, uri, "0");
        }
    }
}
