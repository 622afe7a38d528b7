/*
 * Base controller that sits between an MraidView and a listener. It relays the view's load,
 * failure and bridge callbacks to the listener with itself as the source, and it shows or hides
 * the view's close button. It can also run a fail timer. If the timer expires before it is
 * stopped, the page load is halted and the listener is told of the failure. When a fail URL is
 * set, the reason is appended and the URL is tracked. destroy sets a flag that silences later
 * bridge and close-button calls, and it releases the view.
 */
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.TrackerRequestHandler;
import com.cyreno.mwx2.internal.TrackerResponseHandler;
import com.cyreno.mwx2.internal.WebView;

import java.util.Locale;
import java.util.Map;

public abstract class MraidViewController<T extends MraidListener> implements MraidViewListener
{
    protected final Context context;
    protected final T listener;
    protected MraidView mraidView;
    protected ViewGroup viewGroup;
    /**
     * Once true it stays true; the close-button methods and onBridge check it first.
     */
    protected boolean destroyed;
    /**
     * When null or empty, no failure tracking request is sent.
     */
    String failUrl;
    private CountDownTimer failTimer;

    public MraidViewController(final Context context, final T listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Any error, such as a null view, is swallowed, so callers never see an exception from either
     * close-button method.
     */
    public void showCloseButton()
    {
        try
        {
            if (destroyed)
            {
                return;
            }

            mraidView.closeButton.setVisibility(View.VISIBLE);
        }
        catch (Throwable ignore)
        {
        }
    }

    public void hideCloseButton()
    {
        try
        {
            if (destroyed)
            {
                return;
            }

            mraidView.closeButton.setVisibility(View.GONE);
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void onLoaded(final MraidView mraidView)
    {
        if (listener != null)
        {
            listener.onLoaded(this);
        }
    }

    @Override
    public void onFailed(final MraidView mraidView)
    {
        if (listener != null)
        {
            listener.onFailed(this);
        }
    }

    @Override
    public void onBridge(final MraidView mraidView, final String key, final Map<String, String> arguments)
    {
        // Bridge calls arriving after destroy are dropped, while load and failure callbacks are
        // still forwarded.
        if (destroyed)
        {
            return;
        }

        if (listener != null)
        {
            listener.onBridge(this, key, arguments);
        }
    }

    public final void destroy()
    {
        // The flag is set and the timer cancelled before the view is released, so a pending expiry
        // cannot report failure for a destroyed controller.
        destroyed = true;
        stopFailTimer();

        if (mraidView != null)
        {
            mraidView.destroy();
            mraidView = null;
        }
    }

    void startFailTimer(final long ms)
    {
        // Ticks every second, but only the finish does anything. The failure path runs once ms has
        // elapsed, unless stopFailTimer cancels the timer first.
        failTimer = new CountDownTimer(ms, 1000)
        {
            public void onFinish()
            {
                onFailTimerFinished();
            }

            public void onTick(long millisUntilFinished)
            {
            }
        }.start();
    }

    public void stopFailTimer()
    {
        try
        {
            if (failTimer != null)
            {
                failTimer.cancel();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    private void onFailTimerFinished()
    {
        try
        {
            // The view may be null; the catch lets the failure report still go out.
            mraidView.webView.stopLoading();
        }
        catch (Throwable t)
        {
        }

        // Prefers the view's own reason and falls back to "Timeout", also when the view is already
        // null.
        String failReason = (mraidView != null && mraidView.failReason != null) ? mraidView.failReason : "Timeout";
        onFailed(mraidView);

        if (failUrl != null && !failUrl.isEmpty())
        {
            if (failReason != null)
            {
                // Rewrites the field itself, so the logged URL carries the reason. For example, a
                // reason of "no fill" appends "&failreason=no%20fill".
                failUrl += "&failreason=" + Uri.encode(failReason);
            }
            TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler()
            {
                @Override
                public void processTrackerResponse(final String response)
                {
                    Log.d("MWX2", String.format(Locale.US, "X-Failurl called %s successfully", failUrl));
                }

                @Override
                public void processTrackerError(final Throwable error)
                {
                    Log.d("MWX2", String.format(Locale.US, "X-Failurl call to %s failed", failUrl));
                }
            });
        }
    }

    /**
     * Only valid while mraidView is set; after destroy it is null, and both getters throw
     * NullPointerException.
     */
    public WebView getWebView()
    {
        return mraidView.webView;
    }

    public ImageButton getCloseButton()
    {
        return mraidView.closeButton;
    }
}
