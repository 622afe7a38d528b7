/*
 * Shows a banner ad: it builds an ad request, receives the parsed response through an inner
 * response handler, and renders it either as HTML in an MRAID web-view controller or through a
 * bidder banner object. The shared fields mraidBannerViewController, adResponse, adReady, clicked
 * and precache hold the state of the current load, and each new request resets them. Impression
 * and click tracker URLs are fired once the ad loads or is first clicked. An optional refresh loop
 * runs on its own HandlerThread and repeats the same request on the main thread every interval,
 * postponing while the ad is expanded. precacheAd must be followed by precacheLoad to render the
 * stored response.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidBannerListener;
import com.cyreno.mwx2.internal.mraid.MraidBannerViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends MWXBanner implements MraidBannerListener {
	/**
	 * Message code for the refresh handler; the handler ignores any other code.
	 */
	private static final int REFRESH_AD = 2;
	private final Context context;
	private String adUnitId;
	private Map<String, String> parameters;
	private MWXBannerListener listener;
	private MraidBannerViewController mraidBannerViewController;
	private HandlerThread refreshHandlerThread;
	private Handler refreshHandler;
	private int autoRefreshInterval;
	/**
	 * Atomic because the expand and collapse callbacks write it while the refresh thread reads it.
	 */
	private AtomicBoolean expanded;
	private String hostname = "https://api.prod.mwx.ext.cyreno.com/ads/adserver/m/ad";
	/**
	 * One-shot flag: the next response or error clears it, so only that one load is precached.
	 */
	private boolean precache;
	private AdResponse adResponse;
	private boolean adReady;
	/**
	 * Limits click tracking to one per load; loadAd and loadAdPayload reset it.
	 */
	private boolean clicked;
	private MWX2BannerBidder bannerBidder;
	private MWX2OMManager omManager;

	/**
	 * Stores the application context in the shared settings before building the banner, so later
	 * code reading that field sees this app's context without keeping an Activity alive.
	 */
	public static Banner getBanner(final Context context, final String adUnitId,
								   final int autoRefreshInterval, final Map<String, String> parameters) {
		MWXSettings.context = context.getApplicationContext();
		return new Banner(context, adUnitId, autoRefreshInterval, parameters);
	}

	public Banner(final Context context, final String adUnitId,
				  final int autoRefreshInterval, final Map<String, String> parameters) {
		super(context);
		this.context = context;
		this.adUnitId = adUnitId;
		this.autoRefreshInterval = autoRefreshInterval;
		this.parameters = parameters;
		expanded = new AtomicBoolean();
		omManager = new MWX2OMManager(context);
		// The refresh thread is created once an interval is positive, here or in the setter.
		if (autoRefreshInterval > 0) {
			startRefreshIntervalThread();
		}
	}

	/**
	 * Does nothing before the first request, and it applies only to the current controller,
	 * because startAdRequest creates a new one for each request.
	 */
	public void allowClicks() {
		if (mraidBannerViewController != null)
			mraidBannerViewController.allowClicks = true;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setHostname(final String hostname) {
		this.hostname = hostname;
	}

	public void setListener(final MWXBannerListener listener) {
		this.listener = listener;
	}

	public AdResponse getAdResponse() {
		return adResponse;
	}

	/**
	 * A thread is started only if none exists yet. A value of zero or less does not stop the
	 * thread; it only keeps startAdRequest from scheduling further refreshes.
	 */
	public void setAutoRefreshInterval(final int autoRefreshInterval) {
		this.autoRefreshInterval = autoRefreshInterval;
		if (autoRefreshInterval > 0 && refreshHandler == null)
			startRefreshIntervalThread();
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(final Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public void loadAd() {
		loadAd(null);
	}

	public void precacheAd() {
		precache = true;
		loadAd(null);
	}

	/**
	 * Requires a stored response, which exists only after onPrecacheLoaded has fired; it renders
	 * that response as a normal load would.
	 */
	public void precacheLoad() {
		realProcessResponse();
	}

	/**
	 * Each array element must be an object whose first key is taken as the header name, e.g.
	 * [{"X-Adtype":"html"},{"X-CreativeId":"42"}] gives {X-Adtype=html, X-CreativeId=42}. A later
	 * duplicate name overwrites an earlier one, and a JSONException returns the entries read so
	 * far.
	 */
	private HashMap convertjsonArrayToMap(JSONArray array){
		HashMap map = new HashMap();
		JSONObject headers;
		try {
			for(int i=0 ; i < array.length(); i++) {
				headers = (JSONObject) array.get(i);
				String key = headers.keys().next();
				map.put(key, headers.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Turns a missing header into "", so the equals checks and setters below never receive null.
	 */
	private String getMapValue(HashMap<String, String> map, final String key) {
		String mappedValue = map.get(key);
		if(mappedValue == null) {
			mappedValue = "";
		}
		return mappedValue;
	}

	/**
	 * Builds the response from a JSON payload supplied by the caller instead of from a network
	 * request. Only the first element of "ads" is used, with its "headers" and "payload". Any
	 * error, including a malformed shape, ends in onFailed with no controller to destroy.
	 */
	public void loadAdPayload(String payload) {
		JSONObject jobj;
		try {
			clicked = false;
			jobj = new JSONObject(payload);
			DefaultAdResponse adResponse = new DefaultAdResponse();
			JSONObject ads = jobj.getJSONArray("ads").getJSONObject(0);
			JSONArray headers_array = ads.getJSONArray("headers");
			HashMap headers = convertjsonArrayToMap(headers_array);
			// realProcessResponse takes the scheme and authority of this URL as the base for the
			// HTML.
			adResponse.setUrl(hostname);
			adResponse.setClickTrackingUrl(getMapValue(headers, "X-Clickthrough"));
			adResponse.setImpressionTrackingUrl(getMapValue(headers, "X-Imptracker"));
			adResponse.setMWX2TrackerUrl(getMapValue(headers, "X-MWX-Tracker"));
			adResponse.setMWX2FailUrl(getMapValue(headers, "X-Failurl"));
			// The header is parsed by DefaultAdResponse; a missing or invalid header falls back to
			// the banner default.
			adResponse.setMWX2AdTimeout(getMapValue(headers, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_BANNER);
			adResponse.setAdType(getMapValue(headers, "X-Adtype"));
			adResponse.setMWXNativeBrowserClick(getMapValue(headers, "MWX-Native-Browser-Click"));
			// A match with either class name sends the response down the third bidder branch of
			// realProcessResponse, with its placement read from the class data.
			if (getMapValue(headers, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
					getMapValue(headers, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
				adResponse.setFANAd(true);
				adResponse.setCustomData(getMapValue(headers, "X-Custom-Event-Class-Data"));
			} else {
				adResponse.setFANAd(false);
			}
			adResponse.setCreativeId(getMapValue(headers, "X-CreativeId"));
			adResponse.setRewardedCurrencyData(getMapValue(headers, "x-rewarded-currencies"));
			// Only the exact string "1" enables the flag; a missing header gives "" and disables
			// it.
			if (getMapValue(headers, "X-MWX-Enable-Om-Viewability").equals("1")) {
				adResponse.setOMEnabled(true);
			} else {
				adResponse.setOMEnabled(false);
			}
			adResponse.setOMVendorValues(getMapValue(headers, "X-MWX-Om-Vendor-Values"));
			if (getMapValue(headers, "X-Precacherequired").equals("1")) {
				adResponse.setPrecacheRequired(true);
			} else {
				adResponse.setPrecacheRequired(false);
			}
			// optString yields "" when there is no payload key, so the HTML branch loads an empty
			// page instead of throwing.
			adResponse.setResponse(ads.optString("payload"));

			// Stored in the field too, since realProcessResponse renders through the field.
			MraidBannerViewController controller = mraidBannerViewController = new MraidBannerViewController(Banner.this, context, Banner.this);
			controller.setOmManager(omManager);
			AdResponseHandler responseHandler = new BannerResponseHandler(controller);
			// The handler stores the response and either reports the precache or renders it at
			// once.
			responseHandler.processResponse(adResponse);
		} catch (final Throwable t) {
			t.printStackTrace();
			onFailed(null);
		}
	}

	public void loadAd(final Map<String, String> extraParam) {
		// Below KitKat no request is made; the load fails straight away.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			onFailed(null);
			return;
		}
		// Resets click tracking so that the first click on the new ad is reported.
		clicked = false;
		synchronized (this) {
			final StringBuilder sb = new StringBuilder();
			if (parameters != null) {
				for (final String key : parameters.keySet()) {
					// Joins the parameters as key:value pairs, e.g. {age=30, genre=news} gives
					// "age:30,genre:news". The pair order follows the map's iteration order.
					sb.append(String.format(Locale.US, "%s%s:%s", sb.length() > 0 ? "," : "", key, parameters.get(key)));
				}
			}
			final AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, sb.toString());
			urlBuilder.setExtraParams(extraParam);
			startAdRequest(urlBuilder);
		}
	}

	/**
	 * Called by the controller once its HTML loads, or with null through bidderLoaded. Holding the
	 * lock keeps the state update and the listener call together.
	 */
	public void onLoaded(final MraidBannerViewController mraidBannerViewController) {
		synchronized (this) {
			if (mraidBannerViewController != null)
				mraidBannerViewController.stopFailTimer();
			adReady = true;
			// An empty URL means the header was absent. Tracker failures are only logged and do
			// not affect the load.
			if (adResponse != null && !adResponse.getImpressionTrackingUrl().isEmpty()) {
				final String impressionTrackingUrl = adResponse.getImpressionTrackingUrl();
				TrackerRequestHandler.track(impressionTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
					@Override
					public void processTrackerError(Throwable error) {
						Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionTrackingUrl));
					}

					@Override
					public void processTrackerResponse(String response) {
						// Do nothing
					}

				});
			}
			// mraidBannerViewController is the parameter here. Bidder loads pass null and are not
			// measured here.
			if(mraidBannerViewController != null && adResponse != null && adResponse.getMWX2EnableOMViewability() && omManager != null) {
				omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
				omManager.activate();
				omManager.createDisplaySession(mraidBannerViewController.getWebView(),
						"7.0.2.23"
						);
				// The impression event is recorded only after a session on the ad's web view has
				// been created and started.
				omManager.startDisplaySession(mraidBannerViewController.getWebView(), null);
				omManager.recordWebImpressionEvent();
			}

			if (listener != null) listener.onBannerLoaded(this);
		}
	}

	/**
	 * A failure discards the response and the controller that reported it. Any refresh that
	 * startAdRequest already scheduled still runs.
	 */
	public void onFailed(final MraidBannerViewController mraidBannerViewController) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (listener != null) listener.onBannerFailed(this);
			return;
		}
		synchronized (this) {
			if (mraidBannerViewController != null)
				mraidBannerViewController.destroy();
			adResponse = null;
			adReady = false;
			if (listener != null) listener.onBannerFailed(this);
		}
	}

	/**
	 * Only the first click after a load is tracked and reported. Later clicks return here until
	 * loadAd or loadAdPayload resets the flag.
	 */
	public void onClicked(final MraidBannerViewController mraidBannerViewController) {
        if (clicked)
            return;
		clicked = true;
		// With no response there is no tracker URL, but the listener is still told of the click.
		if (adResponse != null) {
			final String clickTrackingUrl = adResponse.getClickTrackingUrl();
			TrackerRequestHandler.track(clickTrackingUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
				@Override
				public void processTrackerError(Throwable error) {
					Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
				}

				@Override
				public void processTrackerResponse(String response) {
					// Do nothing
				}

			});
		}
		if (listener != null) listener.onBannerClicked(this);
	}

	public void onExpanded(final MraidBannerViewController mraidBannerViewController) {
		// The refresh handler reads this to postpone refreshes until the ad collapses.
		expanded.getAndSet(true);
		if (listener != null) listener.onBannerExpanded(this);
	}

	public void onCollapsed(final MraidBannerViewController mraidBannerViewController) {
		expanded.getAndSet(false);
		if (listener != null) listener.onBannerCollapsed(this);
	}

	/**
	 * Only these two bridge methods are handled and any other is ignored; method must not be null.
	 */
	public void onBridge(final MraidBannerViewController mraidBannerViewController, final String method, final Map<String, String> args) {
		if (method.equals("MNHideClose"))
			mraidBannerViewController.hideCloseButton();
		else if (method.equals("MNUnhideClose"))
			mraidBannerViewController.showCloseButton();
	}

	/**
	 * Banners are equal by ad unit ID alone, so two instances for the same unit are
	 * interchangeable in sets and maps. adUnitId must not be null.
	 */
	@Override
	public boolean equals(final Object that) {
		if (this == that) return true;
		if (that instanceof Banner) {
			final Banner other = (Banner) that;
			return adUnitId.equals(other.adUnitId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return adUnitId.hashCode();
	}

	/**
	 * The handler's messages carry the request's URL builder, so each refresh repeats the same
	 * request with the same parameters.
	 */
	private void startRefreshIntervalThread() {
		// Prepare handler for background tasks
		refreshHandlerThread = new HandlerThread("Ad Refresh Interval Thread");
		refreshHandlerThread.start();
		refreshHandler = new Handler(refreshHandlerThread.getLooper(), new Handler.Callback() {
			public boolean handleMessage(final Message msg) {
				switch (msg.what) {
					case REFRESH_AD:
						AdRequestUrlBuilder urlBuilder = (AdRequestUrlBuilder)msg.obj;
						// While the ad is expanded the same builder is queued again one interval
						// later, so the expanded ad is never replaced; for example, an interval of
						// 30 checks again every 30000 ms.
						if (expanded.get()) {
							Message refreshMsg = refreshHandler.obtainMessage(REFRESH_AD);
							refreshMsg.obj = urlBuilder;
							refreshHandler.sendMessageDelayed(refreshMsg, autoRefreshInterval * 1000);
						}
						else
							// A request replaces the ad's views, so it runs on the main thread,
							// unless the banner was cleared meanwhile.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									if (refreshHandler != null)
										startAdRequest(urlBuilder);
								}
							});
						return true;
				}
				return false;
			}
		});
	}

	/**
	 * Pending refreshes are removed, and the nulled handler makes any main-thread post already
	 * queued skip its request. It also lets setAutoRefreshInterval start a new thread later.
	 * quitSafely lets messages that are already due finish first.
	 */
	private void stopRefreshIntervalThread() {
		if (refreshHandler != null) {
			refreshHandler.removeCallbacksAndMessages(null);
			refreshHandler = null;
		}
		if (refreshHandlerThread != null) {
			refreshHandlerThread.quitSafely();
		}
	}

	/**
	 * Destroys the previous controller and ignores any error from that, then creates a fresh
	 * controller that the request's response handler will render into.
	 */
	private void startAdRequest(final AdRequestUrlBuilder urlBuilder) {
		if (mraidBannerViewController != null)
		try {
			mraidBannerViewController.destroy();
			mraidBannerViewController = null;
		} catch (Throwable t) {}
		mraidBannerViewController = new MraidBannerViewController(Banner.this, context, this);
		mraidBannerViewController.setOmManager(omManager);
        adReady = false;
        adResponse = null;
		final DefaultRequestHandler handler = new DefaultRequestHandler(urlBuilder, new BannerResponseHandler(mraidBannerViewController), MWXContextualParamsUtil.AdType.MWX_BANNER);
		// Bidder tokens held by the superclass are forwarded only when present.
		if (vungleToken != null) {
			handler.setVungleToken(vungleToken);
			handler.setVungleAppID(vungleAppID);
			handler.setVunglePlacement(vunglePlacement);
		}
		if (googleToken != null) {
			handler.setGoogleToken(googleToken);
			handler.setGooglePlacement(googlePlacement);
			handler.setGoogleHybrid(googleHybrid);
		}
		// The outcome arrives later through BannerResponseHandler's processResponse or
		// processError.
		handler.execute(RequestData.getInstance(context));
		// Schedules the next refresh for every request, whether or not it succeeds. This keeps
		// refreshes going after failures. A refresh still pending is replaced, so repeated loads
		// keep one refresh chain.
		if (autoRefreshInterval > 0) {
			refreshHandler.removeMessages(REFRESH_AD);
			Message refreshMsg = refreshHandler.obtainMessage(REFRESH_AD);
			refreshMsg.obj = urlBuilder;
			refreshHandler.sendMessageDelayed(refreshMsg, autoRefreshInterval * 1000);
		}
	}

	/**
	 * Picks the renderer from the response's flags, checked in this order, so the first true flag
	 * wins. If none is set, the HTML goes to the MRAID controller.
	 */
	private void realProcessResponse() {
		if (adResponse.isGoogleAd()) {
			bannerBidder = new MWX2GoogleBanner();
			bannerBidder.init(Banner.this, adResponse.getResponse(), googlePlacement, null);
			// A payload the bidder cannot process is treated as a failed load.
			if (!bannerBidder.processPayload()) bidderError(null);
		} else if (adResponse.isVungleAd()) {
			bannerBidder = new MWX2VungleBanner();
			bannerBidder.init(Banner.this, adResponse.getResponse(), vunglePlacement, vungleAppID);
			if (!bannerBidder.processPayload()) bidderError(null);
		} else if (adResponse.isFANAd()) {
			bannerBidder = new MWX2FANBanner();
			bannerBidder.init(Banner.this, adResponse.getResponse(), adResponse.getPlacement(), null);
			if (!bannerBidder.processPayload()) bidderError(null);
		} else {
			// Only the scheme and authority are kept as the page's base; the path and query are
			// dropped.
			final Uri uri = Uri.parse(adResponse.getUrl());
			mraidBannerViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
			mraidBannerViewController.loadHtml(adResponse.getResponse(),
					String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getEncodedAuthority()),
					adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout());
		}
	}

	/**
	 * Bidder callbacks pass a null controller, so no fail timer is stopped, no measurement session
	 * starts and nothing is destroyed.
	 */
	protected void bidderLoaded() {
		onLoaded(null);
	}

	protected void bidderError(String error) {
		onFailed(null);
	}

	protected void bidderClicked() {
		onClicked(null);
	}

	@Override
	public void clearBanner() {
		// Stops refreshes before clearing the bidder view, so a pending refresh cannot start a new
		// load afterwards.
		stopRefreshIntervalThread();
		if(bannerBidder != null) {
			bannerBidder.clearBanner();
		}
	}

	/**
	 * Bound to the controller created for a single request, so the error paths destroy that
	 * controller and not one created later.
	 */
	private class BannerResponseHandler implements AdResponseHandler {
		private final MraidBannerViewController mraidBannerViewController;

        public BannerResponseHandler(final MraidBannerViewController mraidBannerViewController) {
			this.mraidBannerViewController = mraidBannerViewController;
		}

		/**
		 * Stores the response before checking precache, so that precacheLoad can render it later.
		 * precacheAd's flag holds for this one response. An error fails the load.
		 */
		public void processResponse(final AdResponse adResponse) {
		    try {
                Banner.this.adResponse = adResponse;
                // The response is stored before this check, so precacheLoad can render it later.
                if (precache) {
                    precache = false;
                    if (listener != null) listener.onPrecacheLoaded(Banner.this);
                    return;
                }
                realProcessResponse();
            } catch (final Throwable t) {
		        // Just prevent the app from crashing
                t.printStackTrace();
                onFailed(mraidBannerViewController);
            }
		}

		/**
		 * A precache error is reported as onPrecacheFailed, with the same cleanup as onFailed; any
		 * other error goes through onFailed.
		 */
		public void processError(final AdResponse adResponse) {
            Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
            if (precache) {
                precache = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    if (listener != null) listener.onPrecacheFailed(Banner.this);
                    return;
                }
                synchronized (this) {
                    if (mraidBannerViewController != null)
                        mraidBannerViewController.destroy();
                    Banner.this.adResponse = null;
                    adReady = false;
                    if (listener != null) listener.onPrecacheFailed(Banner.this);
                }
            } else
                onFailed(mraidBannerViewController);
		}
	}
}
