package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.WebView;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A FrameLayout that holds the WebView and the close button; setFrame positions this layout in
 * pixels while the page receives density-independent values.
 */
public class MraidView extends FrameLayout
{
	private static final boolean MRAIDDEBUG = false;

	// Interface to MraidViewListener implemented by creator of the MRAID View,
	// which listens out for Related events.
	private MraidViewListener listener;

	/**
	 * Mirrors the last value sent with mraid._setIsViewable; the expand command and
	 * onRenderProcessGone both branch on it.
	 */
	boolean isVisible;
	/**
	 * Starts true from the constructor; an orientationProperties command changes it only for the
	 * exact strings "true" or "false".
	 */
	boolean allowOrientationChange;
	MraidOrientation forceOrientation;
	/**
	 * Chooses where updateCloseButton places the button; it must be non-null before any
	 * interstitial or expanded layout, because the switch there reads it.
	 */
	private MraidButtonPosition customClosePosition;
	private boolean allowOffscreen;
	/**
	 * setFrame resets this to the full screen frame, and a resizeProperties command overwrites it
	 * with offsets that resize() applies relative to defaultPosition.
	 */
	private Rect resizePosition;

	private MraidPlacementType placementType;
	private MraidState state;

	/**
	 * These rectangles hold density-independent units, because setFrame divides pixel values by
	 * display density; currentPosition must be set before updateCloseButton or fireSizeChange read
	 * it.
	 */
	private Rect currentPosition;
	/**
	 * Captured only on the first setFrame call; close() restores it when leaving EXPANDED or
	 * RESIZED.
	 */
	private Rect defaultPosition;
	private Rect expandSize;
	private Rect maxSize;
	private Rect screenSize;

	private boolean useCustomClose;
	private boolean supportsInlineVideo;

	/**
	 * Makes sure AD_STARTED reaches the OM manager at most once, whether the first event seen is
	 * omstart or omresume.
	 */
	private boolean omStart;

	/**
	 * Once true, inject and every injecting setter or fire method return at once, so late WebView
	 * callbacks cannot touch a torn-down view.
	 */
	private boolean destroyed;

	/**
	 * Set to null by destroy() and by onRenderProcessGone, after which inject silently skips
	 * scripts.
	 */
	WebView webView;

	ImageButton closeButton;
	/**
	 * Holds two images keyed on pressed state; the touch listener sets its state by hand while the
	 * button is dragged.
	 */
	private StateListDrawable closeButtonStateListDrawables;

	/**
	 * When true, the mraid load command does not finish loading; loadCommand waits for an mwx URL
	 * containing "precachecomplete", and handleMWXURL ignores everything unless this is set.
	 */
	protected boolean preCacheRequired;
	/**
	 * The last error seen: onReceivedError and elog overwrite it, while failload only fills it
	 * when it is still null.
	 */
	protected String failReason;

	private MWX2OMManager omManager;

	/**
	 * Cleared by destroy(); buildWebViewClient shadows it with its own local copy, so the client's
	 * callbacks still pass this view to the listener.
	 */
	private MraidView instance = this;

	/**
	 * Close button delay in seconds (multiplied by 1000 for postDelayed), read once from
	 * MWXSettings; showDelayedCloseButton sets it to zero.
	 */
	private int mwxDelay;

	MraidView(Context context, Rect frame, MraidPlacementType placement, MWX2OMManager omManager)
	{
		super(context);

		placementType = placement;
		this.omManager = omManager;

		mwxDelay = MWXSettings.getMWXDelay();

		setPadding(0,0,0,0);
		// A FrameLayout.LayoutParams placeholder is needed here because setFrame casts
		// getLayoutParams() to that type and fills in its margins and size.
		setLayoutParams(new FrameLayout.LayoutParams(0, 0));
		setBackgroundColor(Color.BLACK);

		webView = new WebView(getContext());
		webView.setScrollContainer(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(buildWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode exists only from API 21; any failure to set it is swallowed so
		// construction carries on.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		} catch(Throwable t){
		}

		webView.setBackgroundColor(Color.TRANSPARENT);
		// Also a FrameLayout.LayoutParams, since setFrame casts it and sets the WebView to the
		// frame size at offset zero.
		webView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

		addView(webView);

		closeButtonStateListDrawables = new StateListDrawable();
		// The negated attribute means "not pressed", so the dark icon is shown at rest and the
		// white one while pressed.
		closeButtonStateListDrawables.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.cancel));
		closeButtonStateListDrawables.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.cancel_white));

		closeButton = new ImageButton(getContext());
		closeButton.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// Lets the user drag the close button. DOWN, UP and CANCEL return false, so the button's
		// own touch handling still runs and can deliver a click; MOVE returns true, which keeps
		// moves from reaching that handling.
		closeButton.setOnTouchListener(new View.OnTouchListener() {

			float lastTouchX, lastTouchY;
			int activePointerId = MotionEvent.INVALID_POINTER_ID;
			boolean moved = false;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int index;
				switch(event.getActionMasked()) {

					case MotionEvent.ACTION_DOWN:
						index = event.getActionIndex();
						final float x0 = event.getX();
						final float y0 = event.getY();
						lastTouchX = x0;
						lastTouchY = y0;
						// The first finger down becomes the tracked pointer; pointer ids stay
						// stable while pointer indexes shift as fingers come and go.
						activePointerId = event.getPointerId(0);
						closeButtonStateListDrawables.setState(new int[]{android.R.attr.state_pressed});
						moved = false;
						break;

					case MotionEvent.ACTION_MOVE:
						// Looks the pointer up by id because its index can change between events.
						final int pointerIndex = event.findPointerIndex(activePointerId);
						final float x = event.getX(pointerIndex);
						final float y = event.getY(pointerIndex);

						// Calculate the distance moved
						final float dx = x - lastTouchX;
						// lastTouch is not updated during moves on purpose: event coordinates are
						// relative to the view, which moves with the finger. For example, a down
						// at x=10 followed by a move to x=15 gives dx=5, the view shifts 5 pixels,
						// and the finger is back at x=10 in view coordinates.
						final float dy = y - lastTouchY;

						// Move the button
						if((dx != 0) || (dy != 0)) {
							moved = true;
							closeButtonStateListDrawables.setState(new int[]{-android.R.attr.state_pressed});
						}
						view.setX(view.getX()+dx);
						view.setY(view.getY()+dy);
						view.invalidate();
						return(true);

					case MotionEvent.ACTION_POINTER_UP:
						index = event.getActionIndex();
						final int pointerId = event.getPointerId(index);
						if(pointerId == activePointerId) {
							// This was our active pointer going up. Choose a new
							// active pointer and adjust accordingly.
							final int newPointerIndex = index == 0 ? 1 : 0;
							lastTouchX = event.getX(newPointerIndex);
							lastTouchY = event.getY(newPointerIndex);
							activePointerId = event.getPointerId(newPointerIndex);
						}
						break;

					case MotionEvent.ACTION_CANCEL:
						activePointerId = MotionEvent.INVALID_POINTER_ID;
						break;

					case MotionEvent.ACTION_UP:
						activePointerId = MotionEvent.INVALID_POINTER_ID;
						break;
				}
				return(false);
			}
		});
		// Clicking routes through close(), which applies the same state rules as the page's close
		// command.
		closeButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				close();
			}
		});

		addView(closeButton);

		try
		{
			// Reads the mraid script bundle line by line and adds back the newline that readLine
			// strips, then injects it as one script. It is injected before the setters below
			// because their scripts call mraid functions. If it fails, the error is swallowed and
			// the view is still built.
			try (BufferedReader assetBufferedReader = new BufferedReader(new InputStreamReader(this.getContext().getResources().openRawResource(R.raw.mraidjs)))) {
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while((line = assetBufferedReader.readLine()) != null)
				{
					stringBuilder.append(line + "\n");
				}
				inject(stringBuilder.toString());
			}
		}
		catch(Throwable throwable)
		{
		}

		// LOADING stays in place until loadCommand runs; expand, resize and close all ignore or
		// reject requests while in this state.
		setState(MraidState.LOADING);

		// Each setter both updates the native field and tells the page, so both sides start from
		// the same defaults.
		setIsVisible(false);
		setUseCustomClose(false);
		setAllowOrientationChange(true);
		setForceOrientation(MraidOrientation.NONE);
		setCustomClosePosition(MraidButtonPosition.TOP_RIGHT);
		setAllowOffscreen(true);
		setSupportsInlineVideo(true);
		setPlacementType(placement);
		// Runs last because its updateCloseButton call needs customClosePosition and placementType
		// to be set already.
		setFrame(frame);

		// Forwards the page's load event to mraid._call with "load"; a mraid URL whose host is
		// load is what triggers loadCommand in shouldOverrideUrlLoading.
		inject("window.addEventListener(\"load\", function () { mraid._call(\"load\"); });");
		// Page script errors go to mraid.elog; an elog command then stores the message in
		// failReason.
		inject("window.addEventListener(\"error\", function (event) { mraid.elog(\"error=\" + event.message + \" source=\" + event.filename); });");

		// Replaces window.orientation with a getter that returns a value that only
		// mraid.orientation.set changes (starting at 0); each set also dispatches an
		// orientationchange event.
		inject("(function () { var orientationOverride = 0; mraid.orientation = {}; mraid.orientation.set = function (orientation) { orientationOverride = orientation; window.dispatchEvent(new Event(\"orientationchange\")); }; window.__defineGetter__(\"orientation\", function () { return orientationOverride; }); })();");
	}

	void setListener(MraidViewListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The single path for scripts into the page. It does nothing after destroy or once the WebView
	 * is gone, and prints exceptions instead of throwing, so callers never see a failure.
	 */
	public void inject(String script)
	{
		try {
			if (destroyed) {
				return;
			}
			if (webView != null) {
				webView.inject(script);
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void dispatchOrientationChange()
	{
		if (destroyed) {
			return;
		}
		inject("var event = document.createEvent('DeviceOrientationEvent');" +
				"event.initEvent('orientationchange', false, false); " +
				"window.dispatchEvent(event);");
	}


	/**
	 * Shows the button only for interstitials or expanded ads, sized 40 dp and placed from
	 * currentPosition scaled back to pixels. For example, at density 2 with a current width of 320
	 * dp: currentWidth is 640, the button is 80 pixels, and TOP_RIGHT gives leftMargin 560. For
	 * the center positions, currentWidth / 2 is integer division, so a width of 641 gives 320.
	 */
	private void updateCloseButton()
	{
		if (destroyed) {
			return;
		}


		if ((placementType != MraidPlacementType.INTERSTITIAL) && (state != MraidState.EXPANDED))
		{
			closeButton.setVisibility(GONE);
		}
		else
		{
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			// Real metrics cover the whole display, including system decorations, matching what
			// setFrame uses.
			display.getRealMetrics(dm);
			float densityPixels = dm.density;
			float buttonSizeDp = 40.0f;

			int currentWidth = (int) Math.ceil((currentPosition.right - currentPosition.left) * densityPixels);
			int currentHeight = (int) Math.ceil((currentPosition.bottom - currentPosition.top) * densityPixels);

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
			layoutParams.width = (int) Math.ceil(buttonSizeDp * densityPixels);
			layoutParams.height = (int) Math.ceil(buttonSizeDp * densityPixels);

			switch (customClosePosition)
			{
				case TOP_LEFT:
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = 0;
					break;
				case TOP_RIGHT:
					layoutParams.leftMargin = currentWidth - (int) Math.ceil(buttonSizeDp * densityPixels);
					layoutParams.topMargin = 0;
					break;
				case BOTTOM_LEFT:
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = currentHeight - (int) Math.ceil(buttonSizeDp * densityPixels);
					break;
				case BOTTOM_RIGHT:
					layoutParams.leftMargin = currentWidth - (int) Math.ceil(buttonSizeDp * densityPixels);
					layoutParams.topMargin = currentHeight - (int) Math.ceil(buttonSizeDp * densityPixels);
					break;
				case TOP_CENTER:
					layoutParams.leftMargin = (int) Math.ceil(currentWidth / 2) - (int) Math.ceil((buttonSizeDp * densityPixels) / 2.0f);
					layoutParams.topMargin = 0;
					break;
				case BOTTOM_CENTER:
					layoutParams.leftMargin = (int) Math.ceil(currentWidth / 2) - (int) Math.ceil((buttonSizeDp * densityPixels) / 2.0f);
					layoutParams.topMargin = currentHeight - (int) Math.ceil(buttonSizeDp * densityPixels);
					break;
				default:
					break;
			}

			// A nonzero mwxDelay keeps the button hidden here; showDelayedCloseButton reveals it
			// later, once the view becomes visible, and clears the delay so it stays shown.
			if (useCustomClose || mwxDelay != 0)
			{
				closeButton.setImageResource(android.R.color.transparent);
				closeButton.setVisibility(GONE);
			} else {
				closeButton.setImageDrawable(closeButtonStateListDrawables);
				closeButton.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * postDelayed runs the reveal on the UI thread after mwxDelay seconds. It checks
	 * useCustomClose as it stands at that moment, and zeroes mwxDelay so later updateCloseButton
	 * calls keep the button shown. Each call posts its own runnable.
	 */
	private void showDelayedCloseButton()
	{
		try
		{
			closeButton.postDelayed(() -> { // post to main after a delay
				mwxDelay = 0;
				if (!useCustomClose) {
					closeButton.setImageDrawable(closeButtonStateListDrawables);
					closeButton.setVisibility(VISIBLE);
				}
			}, mwxDelay * 1000L);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Takes the frame in pixels. The layout parameters get pixels, while the page gets values
	 * divided by density and rounded up. For example, at density 2 the frame (0,100,640,1380)
	 * becomes position (0,50) with size 320x640. A 1080x2340 display at density 2.625 becomes
	 * 412x892, since 411.43 and 891.43 round up.
	 */
	void setFrame(Rect frame) {

		if (destroyed) {
			return;
		}

		if (webView == null) {
			Log.d("MWX2", "webView is null in setFrame");
			return;
		}

		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getRealMetrics(dm);
		float densityPixels = dm.density;

		int actualLeftPixel = frame.left;
		int actualTopPixel = frame.top;
		int actualWidthPixels = frame.right - frame.left;
		int actualHeightPixels = frame.bottom - frame.top;

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
		layoutParams.leftMargin = actualLeftPixel;
		layoutParams.topMargin = actualTopPixel;
		layoutParams.width = actualWidthPixels;
		layoutParams.height = actualHeightPixels;

		FrameLayout.LayoutParams webLP = (FrameLayout.LayoutParams) webView.getLayoutParams();
		webLP.leftMargin = 0;
		webLP.topMargin = 0;
		webLP.width = actualWidthPixels;
		webLP.height = actualHeightPixels;

		int leftDisplayPixel = (int) Math.ceil(actualLeftPixel / densityPixels);
		int topDisplayPixel = (int) Math.ceil(actualTopPixel / densityPixels);
		int widthDisplayPixels = (int) Math.ceil(actualWidthPixels / densityPixels);
		int heightDisplayPixels = (int) Math.ceil(actualHeightPixels / densityPixels);

		Rect devicePosition = new Rect(leftDisplayPixel, topDisplayPixel, leftDisplayPixel + widthDisplayPixels, topDisplayPixel + heightDisplayPixels);

		int deviceWidthPixels = dm.widthPixels;
		int deviceHeightPixels = dm.heightPixels;

		int widthDisplayDevicePixels = (int) Math.ceil(deviceWidthPixels / densityPixels);
		int heightDisplayDevicePixels = (int) Math.ceil(deviceHeightPixels / densityPixels);
		Rect deviceFrame = new Rect(0, 0, widthDisplayDevicePixels, heightDisplayDevicePixels);

		// The order matters: currentPosition is set before fireSizeChange and updateCloseButton,
		// which read it. Expand size, resize position, max size and screen size are all reset to
		// the full screen on every call.
		setExpandSize(deviceFrame);
		setResizePosition(deviceFrame);
		setCurrentPosition(devicePosition);
		fireSizeChange();
		setMaxSize(deviceFrame);
		// Only the first frame becomes the default position, so later setFrame calls do not change
		// where close() returns to.
		if (defaultPosition == null)
		{
			setDefaultPosition(devicePosition);
		}
		setScreenSize(deviceFrame);
		updateCloseButton();
	}

	/**
	 * Sets destroyed first so that every later call returns early. With an enabled OM manager, the
	 * WebView is not destroyed here; its reference is dropped, and removeAllViews still detaches
	 * it from this layout.
	 */
	void destroy()
	{
		try
		{
			destroyed = true;
			instance = null;

			if (webView != null)
			{
				try
				{
					if (omManager == null || !omManager.isEnabled())
					{
						removeView(webView);
						webView.destroy();
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				webView = null;
			}

			removeAllViews();
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Moves from LOADING to DEFAULT, fires ready, lays out the close button and sends an
	 * orientation event. If any step throws, the listener gets onFailed instead of onLoaded. It is
	 * reached from the mraid load command when no precache is required, or from a precachecomplete
	 * URL when it is.
	 */
	private void loadCommand()
	{
		try
		{
			if (destroyed) {
				return;
			}
			setState(MraidState.DEFAULT);
			fireReady();
			updateCloseButton();
			dispatchOrientationChange();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			if (listener != null)
				listener.onFailed(this);
			return;
		}
		if (listener != null)
			listener.onLoaded(this);
	}

	private void handleMWXURL(String url)
	{
		int type;
		if (destroyed) {
			return;
		}
		if (preCacheRequired)
		{
			if (url.toLowerCase().indexOf("failload") != -1)
			{
				Log.d("MWX2", "failload");
				if (failReason == null)
					failReason = "failLoad received";
				return;
			}
			if (url.toLowerCase().indexOf("precachecomplete") != -1)
			{
				loadCommand();
				return;
			}

			switch (url)
			{
				case "mwx://omstart":
					type = 0;
					break;
				case "mwx://omload":
					type = 1;
					break;
				case "mwx://omfirstquartile":
					type = 2;
					break;
				case "mwx://ommidpoint":
					type = 3;
					break;
				case "mwx://omthirdquartile":
					type = 4;
					break;
				case "mwx://omcomplete":
					type = 5;
					break;
				case "mwx://omclick":
					type = 6;
					break;
				case "mwx://ompause":
					type = 7;
					break;
				case "mwx://omresume":
					type = 8;
					break;
				case "mwx://omskip":
					type = 9;
					break;
				case "mwx://videoclick":
					type = 10;
					break;
				case "mwx://companionclick":
					type = 11;
					break;
				default:
					type = -1;
					break;
			}

			switch (type)
			{
				case 0 : // start
					if (!omStart)
					{
						omStart = true;
						fireOM_Start();
					}
					break;

				case 1 : // load
					fireOM_Load();
					break;

				case 2 : // firstQ
					fireOM_First_Quartile();
					break;

				case 3 : // middle
					fireOM_Midpoint();
					break;

				case 4 : // thirdQ
					fireOM_Third_Quartile();
					break;

				// Reports a reward through the bridge, with null arguments, before the OM
				// completion event.
				case 5 : // complete
					if (listener != null)
						listener.onBridge(this, "MWX2Reward", null);
					fireOM_Complete();
					break;

				case 6 : // click
					fireOM_Click();
					break;

				case 7 : // pause
					fireOM_Pause();
					break;

				// A resume that arrives before any start is reported as the start, so the OM
				// manager never sees a resume without a start.
				case 8 : // resume
					if (!omStart)
					{
						omStart = true;
						fireOM_Start();
					}
					else
					{
						fireOM_Resume();
					}
					break;

				case 9 : // skip
					fireOM_Skip();
					break;

				case 10 : // videoclick ~ actual video area
					MWXContextualParamsUtil.setLastVastClickType(1);
					break;

				case 11 : // companionclick ~ click NOT IN actual video area
					MWXContextualParamsUtil.setLastVastClickType(2);
					break;
			}
		}
	}

	/**
	 * Each fireOM_ helper below forwards a single VideoEvent to the OM manager and does nothing
	 * when there is none.
	 */
	private void fireOM_Load()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_LOADED);
		}
	}

	private void fireOM_Start()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_STARTED);
		}
	}

	private void fireOM_First_Quartile()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_FIRST_QUARTILE);
		}
	}

	private void fireOM_Midpoint()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_MIDPOINT);
		}
	}

	private void fireOM_Third_Quartile()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_THIRD_QUARTILE);
		}
	}

	private void fireOM_Complete()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_COMPLETE);
		}
	}

	private void fireOM_Pause()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_PAUSED);
		}
	}

	private void fireOM_Resume()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_RESUMED);
		}
	}

	private void fireOM_Skip()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_SKIPPED);
		}
	}

	private void fireOM_Click()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_CLICKED);
		}
	}

	private void fireOM_VolumeChange()
	{
		if (omManager != null)
		{
			omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_VOLUME_CHANGED);
		}
	}

	/**
	 * The local instance captures this view for the client's callbacks, so it stays valid after
	 * destroy() clears the field.
	 */
	private WebViewClient buildWebViewClient()
	{
		MraidView instance = this;

		return(
			new WebViewClient()
			{
				@Override
				public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request)
				{
					try
					{
						WebResourceResponse webResourceResponse = null;

						// isForMainFrame and getUrl exist only from API 21. On older versions this
						// returns null, and every request loads normally.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							// A non-null response stops the WebView from fetching the resource, so
							// subframe favicon requests are answered with an empty image response.
							if (!request.isForMainFrame() && request.getUrl().getPath().endsWith("/favicon.ico"))
							{
								webResourceResponse = new WebResourceResponse("image/png", null, null);
							} else if (!request.isForMainFrame() && request.getUrl().toString().toLowerCase().indexOf("api.prod.mwx.ext.cyreno.com/mraid.js") > -1)
							{
								Log.d("MWX2", "suppress mraid.js");
								webResourceResponse = new WebResourceResponse("application/javascript", null, null);
							}
						}

						return(webResourceResponse);
					}
					catch (Throwable throwable)
					{
						throwable.printStackTrace();
					}
					return(null);
				}

				@Override
				public void onReceivedError(android.webkit.WebView view,
											int errorCode,
											String description,
											String failingUrl)
				{
					Log.d("MWX2", "errorCode=" + errorCode + " description=" + description + " failingUrl=" + failingUrl);
					// Overwrites any earlier failReason, unlike the failload path.
					failReason = "errorCode=" + errorCode + " description=" + description + " failingUrl=" + failingUrl;
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				// Returning true tells the WebView that the app handled the crash. Only the
				// current WebView is handled: it is nulled so inject stops, then a visible ad is
				// closed and a hidden one reports onFailed.
				@Override
				public boolean onRenderProcessGone (android.webkit.WebView view,
													RenderProcessGoneDetail detail)
				{
					Log.d("MWX2", "onRenderProcessGone");
					try
					{
						if (!destroyed)
						{
							if (view == webView)
							{
								webView = null;
								if (isVisible)
									close();
								else if (listener != null)
									listener.onFailed(instance);
							}
						}
					}
					catch (Throwable throwable)
					{
						throwable.printStackTrace();
					}

					return(true);
				}

				// Dispatch order: after destroy or for data URLs, the WebView loads normally; mwx
				// and mopub URLs go to handleMWXURL; mraid URLs are parsed as commands. Any other
				// URL is handed to open() once loading has finished. A malformed URL or one with
				// no scheme throws, the error is caught, and the method returns false.
				@Override
				public boolean shouldOverrideUrlLoading(final android.webkit.WebView view, final String url)
				{
					try
					{
						if (destroyed) {
							return(false);
						}

						if (url.startsWith("data"))
						{ // embedded data uri
							return(false);
						}

						URI uri = URI.create(url);

						// The mwx and mopub schemes match case-insensitively, while the mraid
						// check below is case-sensitive.
						if (uri.getScheme().equalsIgnoreCase("mwx") || uri.getScheme().equalsIgnoreCase("mopub"))
						{
							handleMWXURL(url);
							return(true);
						}

						if (uri.getScheme().equals("mraid"))
						{
							String command = uri.getHost();

							Map<String, String> arguments = new HashMap<String, String>();
							// The raw query is split on & and = before decoding, so encoded
							// separators stay inside values. For example, a=1&b=x%26y gives a→1
							// and b→x&y. A pair with no = maps its key to null, for "k=a=b" only
							// "a" is kept, and a repeated key keeps its last value.
							String argumentsString = uri.getRawQuery();
							if (argumentsString != null)
							{
								String[] pairs = argumentsString.split("&");
								for (String pair : pairs)
								{
									String[] elements = pair.split("=");
									if (elements.length > 0)
									{
										String key = Uri.decode(elements[0]);
										String value = null;
										if (elements.length > 1)
										{
											value = Uri.decode(elements[1]);
										}
										arguments.put(key, value);
									}
								}
							}

							if (command.equals("load"))
							{
								// Load is accepted only once, while still LOADING; with
								// precaching, this waits for the precachecomplete URL instead.
								if (state == MraidState.LOADING)
								{
									if (!preCacheRequired) {
										loadCommand();
									}
								}
							}
							else if (command.equals("expandProperties"))
							{
								try
								{
									// A missing or non-numeric width or height makes parseInt
									// throw NumberFormatException, leaving expandSize unchanged;
									// this assignment does not inform the page.
									int actualWidth = Integer.parseInt(arguments.get("width"));
									int actualHeight = Integer.parseInt(arguments.get("height"));
									expandSize = new Rect(0, 0, actualWidth, actualHeight);
								}
								catch (NumberFormatException e)
								{
								}
								String actualUseCustomClose = arguments.get("useCustomClose");
								if (actualUseCustomClose != null)
								{
									if (actualUseCustomClose.equals("true"))
									{
										instance.useCustomClose = true;
									}
									else if (actualUseCustomClose.equals("false"))
									{
										instance.useCustomClose = false;
									}
								}
								updateCloseButton();
							}
							else if (command.equals("expand"))
							{
								// Expansion is refused while the ad is not viewable.
								if (!isVisible) {
									Log.d("MWX2", "non viewable ad trying to expand");
								} else {
									String actualURL = arguments.get("url");
									expand(actualURL != null ? Uri.parse(actualURL) : null);
									updateCloseButton();
								}
							}
							else if (command.equals("orientationProperties"))
							{
								String actualAllowOrientationChange = arguments.get("allowOrientationChange");
								if (actualAllowOrientationChange != null)
								{
									if (actualAllowOrientationChange.equals("true"))
									{
										instance.allowOrientationChange = true;
									}
									else if (actualAllowOrientationChange.equals("false"))
									{
										instance.allowOrientationChange = false;
									}
								}
								String actualForceOrientation = arguments.get("forceOrientation");
								// An unrecognized forceOrientation leaves the field unchanged, but
								// the listener is still told to reorient.
								MraidOrientation orientation = MraidOrientation.forValue(actualForceOrientation);
								if (orientation != null)
								{
									instance.forceOrientation = orientation;
								}
								if (listener != null)
									listener.onReorient(instance);
							}
							else if (command.equals("resizeProperties"))
							{
								try
								{
									// All four values must parse, or resizePosition keeps its old
									// value. For example, offsetX 5, offsetY 10, width 300 and
									// height 250 give Rect(5,10,305,260).
									int actualOffsetX = Integer.parseInt(arguments.get("offsetX"));
									int actualOffsetY = Integer.parseInt(arguments.get("offsetY"));
									int actualWidth = Integer.parseInt(arguments.get("width"));
									int actualHeight = Integer.parseInt(arguments.get("height"));
									resizePosition = new Rect(actualOffsetX, actualOffsetY, actualOffsetX + actualWidth, actualOffsetY + actualHeight);
								}
								catch (NumberFormatException e)
								{
								}
								String actualCustomClosePosition = arguments.get("customClosePosition");
								MraidButtonPosition position = MraidButtonPosition.forValue(actualCustomClosePosition);
								if (position != null)
								{
									instance.customClosePosition = position;
								}
								// Only the exact strings "true" and "false" change allowOffscreen;
								// anything else leaves it as it was.
								String actualAllowOffscreen = arguments.get("allowOffscreen");
								if (actualAllowOffscreen != null)
								{
									if (actualAllowOffscreen.equals("true"))
									{
										instance.allowOffscreen = true;
									} else if (actualAllowOffscreen.equals("false"))
									{
										instance.allowOffscreen = false;
									}
								}
								updateCloseButton();
							}
							else if (command.equals("resize"))
							{
								resize();
							}
							else if (command.equals("close"))
							{
								close();
							}
							else if (command.equals("open"))
							{
								String actualURL = arguments.get("url");
								Uri actualURI = Uri.parse(actualURL);
								open(actualURI);
							}
							else if (command.equals("log"))
							{
								String message = arguments.get("message");
								Log.d("MWX2", message);
							}
							else if (command.equals("elog"))
							{
								String message = arguments.get("message");
								Log.d("MWX2", "elog=" + message);
								// The elog message replaces failReason, so the last page error
								// wins.
								failReason = arguments.get("message");
							}
							else
							{
								// Unrecognized commands are passed to the listener along with
								// their decoded arguments.
								command(command, arguments);
							}
							// Returning true keeps the WebView from navigating to the bridge URL.
							return(true);
						}

						// While LOADING, ordinary navigations proceed so the page can load its
						// content; afterwards, each one is handed to open() and suppressed.
						if (state != MraidState.LOADING)
						{
							if (!preCacheRequired)
							{
								if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))
								{
									Log.d("MWX2", "URL=" + url);
								}

							}
							open(Uri.parse(url));
							return(true);
						}

						return(false);
					}
					catch (Throwable throwable)
					{
						throwable.printStackTrace();
					}
					return(false);
				}
			}
		);
	}

	private void command(String name, Map<String, String> arguments)
	{
		if (destroyed) {
			return;
		}
		if (listener != null)
			listener.onBridge(this, name, arguments);
	}

	private void setDebug()
	{
		String script = String.format(Locale.US, "mraid._setDebug(%d)", 1);
		inject(script);
	}

	/**
	 * The field is updated before fireStateChange, because that method reads state for the event
	 * it sends.
	 */
	private void setState(final MraidState actualState)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setState(\"%s\");", actualState.getIdentifier());
		inject(script);
		state = actualState;
		fireStateChange();
	}

	void setPlacementType(final MraidPlacementType actualPlacementType)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setPlacementType(\"%s\");", actualPlacementType.getIdentifier());
		inject(script);
		placementType = actualPlacementType;
	}

	/**
	 * Each call with true while a delay is still pending schedules another delayed reveal of the
	 * close button.
	 */
	void setIsVisible(final boolean actualIsVisible)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setIsViewable(%s);", actualIsVisible ? "true" : "false");
		inject(script);
		isVisible = actualIsVisible;

		if(isVisible && mwxDelay > 0)
			showDelayedCloseButton();

		fireViewableChange();
	}

	/**
	 * Tracking URLs go back through handleMWXURL; any other scheme is handed to the listener to
	 * open.
	 */
	private void open(final Uri uri)
	{
		if (destroyed) {
			return;
		}

		if (uri.getScheme().equalsIgnoreCase("mwx") || uri.getScheme().equalsIgnoreCase("mopub"))
		{
			handleMWXURL(uri.toString());
		}
		else
		{
			if (listener != null)
				listener.onOpen(this, uri);
		}

	}

	/**
	 * Only DEFAULT or RESIZED may expand; other states are ignored without an error event. The
	 * listener is told after the page sees the EXPANDED state.
	 */
	private void expand(final Uri uri)
	{
		if (destroyed) {
			return;
		}
		if ((state == MraidState.DEFAULT) || (state == MraidState.RESIZED))
		{
			setState(MraidState.EXPANDED);
			if (listener != null)
				listener.onExpand(this, uri);
		}
	}

	private void setExpandSize(final Rect actualExpandSize)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setExpandSize(%d, %d)", actualExpandSize.right - actualExpandSize.left, actualExpandSize.bottom - actualExpandSize.top);
		inject(script);
		expandSize = actualExpandSize;
	}

	private void setUseCustomClose(final boolean actualUseCustomClose)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setExpandPropertyUseCustomClose(%s)", actualUseCustomClose ? "true" : "false");
		inject(script);
		useCustomClose = actualUseCustomClose;
	}

	private void setAllowOrientationChange(final boolean actualAllowOrientationChange)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setOrientationPropertyAllowOrientationChange(%s);", actualAllowOrientationChange ? "true" : "false");
		inject(script);
		allowOrientationChange = actualAllowOrientationChange;
	}

	private void setForceOrientation(final MraidOrientation actualForceOrientation)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setOrientationPropertyForceOrientation(\"%s\");", actualForceOrientation.getIdentifier());
		inject(script);
		forceOrientation = actualForceOrientation;
	}

	private void resize()
	{
		if (destroyed) {
			return;
		}
		// Resize is allowed for an inline ad in DEFAULT, or again while already RESIZED; an
		// expanded ad gets an error event, and other states are ignored.
		if (((placementType == MraidPlacementType.INLINE) && (state == MraidState.DEFAULT)) || (state == MraidState.RESIZED))
		{
			setState(MraidState.RESIZED);
			// The offsets in resizePosition are relative to the default position, not to the
			// screen. For example, a default left of 10 and a resize offset of 5 with width 100
			// give left 15 and right 115.
			setCurrentPosition(new Rect(defaultPosition.left + resizePosition.left, defaultPosition.top + resizePosition.top, defaultPosition.left + resizePosition.left + resizePosition.width(), defaultPosition.top + resizePosition.top + resizePosition.height()));
			if (listener != null)
				listener.onResize(this);
		}
		else if (state == MraidState.EXPANDED)
		{
			fireError("", "resize");
		}
	}

	private void setResizePosition(final Rect actualResizePosition)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setResizePosition(%d, %d, %d, %d);", actualResizePosition.left, actualResizePosition.top, actualResizePosition.right - actualResizePosition.left, actualResizePosition.bottom - actualResizePosition.top);
		inject(script);
		resizePosition = actualResizePosition;
	}

	private void setCustomClosePosition(final MraidButtonPosition actualCustomClosePosition)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setResizePropertyCustomClosePosition(\"%s\");", actualCustomClosePosition.getIdentifier());
		inject(script);
		customClosePosition = actualCustomClosePosition;
	}

	private void setAllowOffscreen(final boolean actualAllowOffscreen)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setResizePropertyAllowOffscreen(%s);", actualAllowOffscreen ? "true" : "false");
		inject(script);
		allowOffscreen = actualAllowOffscreen;
	}

	private void close()
	{
		if (destroyed) {
			return;
		}
		if ((state == MraidState.LOADING) || (state == MraidState.HIDDEN))
		{
			Log.e("MWX2", "mraid.close ignored");
		}
		else
		{
			// The OM sessions end on any close that gets past the LOADING and HIDDEN guard, but for
			// an inline ad in its default state, which stays displayed.
			if (omManager != null && (placementType == MraidPlacementType.INTERSTITIAL || state != MraidState.DEFAULT))
			{
				omManager.endDisplaySession();
				omManager.endVideoSession();
			}
			// An interstitial closes to HIDDEN, while an expanded or resized ad returns to DEFAULT
			// at its default position. An inline ad already in DEFAULT matches neither branch and
			// stays as it is.
			if ((placementType == MraidPlacementType.INTERSTITIAL) && ((state == MraidState.DEFAULT) || (state == MraidState.LOADING)))
			{
				setState(MraidState.HIDDEN);
				if (listener != null)
					listener.onClose(this);
			}
			else if ((state == MraidState.EXPANDED) || (state == MraidState.RESIZED))
			{
				setState(MraidState.DEFAULT);
				// Must come before fireSizeChange, which reports currentPosition's size.
				setCurrentPosition(defaultPosition);
				fireSizeChange();
				if (listener != null)
					listener.onClose(this);
			}
		}
	}

	private void setCurrentPosition(final Rect actualCurrentPosition)
	{
		if (destroyed) {
			return;
		}
		// Sends left, top, width and height; width() equals right minus left, as in the other
		// position setters.
		String script = String.format(Locale.US, "mraid._setCurrentPosition(%d, %d, %d, %d);", actualCurrentPosition.left, actualCurrentPosition.top, actualCurrentPosition.width(), actualCurrentPosition.height());
		inject(script);
		currentPosition = actualCurrentPosition;
	}

	private void setMaxSize(final Rect actualMaxSize)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setMaxSize(%d, %d);", actualMaxSize.right - actualMaxSize.left, actualMaxSize.bottom - actualMaxSize.top);
		inject(script);
		maxSize = actualMaxSize;
	}

	private void setDefaultPosition(final Rect actualDefaultPosition)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setDefaultPosition(%d, %d, %d, %d);", actualDefaultPosition.left, actualDefaultPosition.top, actualDefaultPosition.right - actualDefaultPosition.left, actualDefaultPosition.bottom - actualDefaultPosition.top);
		inject(script);
		defaultPosition = actualDefaultPosition;
	}

	private void setScreenSize(final Rect actualScreenSize)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._setScreenSize(%d, %d);", actualScreenSize.right - actualScreenSize.left, actualScreenSize.bottom - actualScreenSize.top);
		inject(script);
		screenSize = actualScreenSize;
	}

	private void setSupportsInlineVideo(final boolean actualSupportsInlineVideo)
	{
		if (destroyed) {
			return;
		}
		if (actualSupportsInlineVideo)
		{
			String script = "mraid._addFeature(\"inlineVideo\");";
			inject(script);
		}
		else
		{
			String script = "mraid._removeFeature(\"inlineVideo\");";
			inject(script);
		}
		supportsInlineVideo = actualSupportsInlineVideo;
	}

	private void fireReady()
	{
		if (destroyed) {
			return;
		}
		String script = "mraid._fireEvent(\"ready\");";
		inject(script);
	}

	private void fireError(final String message, final String action)
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._fireEvent(\"error\", \"%s\", \"%s\");", message, action);
		inject(script);
	}

	private void fireStateChange()
	{
		if (destroyed) {
			return;
		}
		// Reports whatever state currently holds, so it has to be called after the field is
		// assigned.
		String script = String.format(Locale.US, "mraid._fireEvent(\"stateChange\", \"%s\");", state.getIdentifier());
		inject(script);
	}

	private void fireViewableChange()
	{
		if (destroyed) {
			return;
		}
		String script = String.format(Locale.US, "mraid._fireEvent(\"viewableChange\", %s);", isVisible ? "true" : "false");
		inject(script);
	}

	private void fireSizeChange()
	{
		if (destroyed) {
			return;
		}
		// Reports the current size in density-independent units; it needs currentPosition to be
		// non-null, which the constructor's setFrame call ensures.
		String script = String.format(Locale.US, "mraid._fireEvent(\"sizeChange\", %d, %d);", currentPosition.width(), currentPosition.height());
		inject(script);
	}

}
