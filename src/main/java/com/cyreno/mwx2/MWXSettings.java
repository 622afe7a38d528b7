/*
 * Holds process-wide SDK settings in static fields and sends a one-time start-session request.
 * startSession stores the application context and host, sets the user agent, then asks the AppSet
 * client for an app set id and posts to the host's startsession endpoint on the AsyncTask thread
 * pool once that lookup ends.
 */
package com.cyreno.mwx2;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

public final class MWXSettings {
	public static final String SDK_VERSION = "7.0.2.23";
	public static final String API_VERSION = "6";

	public static String appSetID;

	private static final int DEFAULT_LOCATION_PRECISION = 6;

	/**
	 * Location is off and prefetch is disabled until a setter changes these.
	 */
	private static LocationSetting LOCATION_SETTING = LocationSetting.DISABLED;
	private static int LOCATION_PRECISION = DEFAULT_LOCATION_PRECISION;
	private static boolean PREFETCH = false;

	private static String primaryHost;
	private static int mwxDelay = 0;
	public static Context context;

	private MWXSettings() {
	}

	public static LocationSetting getLocationSetting() {
		return LOCATION_SETTING;
	}


	public static void setLocationSetting(final LocationSetting locationSetting) {
		MWXSettings.LOCATION_SETTING = locationSetting;
	}

	public static int getLocationPrecision() {
		return LOCATION_PRECISION;
	}

	public static void setLocationPrecision(final int locationPrecision) {
		LOCATION_PRECISION = locationPrecision;
	}

	public static boolean getPrefetch() {
		return PREFETCH;
	}

	public static void setPrefetch(final boolean prefetch) {
		PREFETCH = prefetch;
	}

	public static boolean startSessionSent = false;
	public static void startSession(Context context,String hostname) {
		try {
			// The flag is set before any request runs, so a later call returns here even if this
			// session request failed.
			if (startSessionSent) { return; }
			// Keeping the application context instead of the given one stops this static field
			// from holding an Activity.
			MWXSettings.context = context.getApplicationContext();
			primaryHost = hostname;
			startSessionSent = true;
			RequestData.setUserAgent(context);
			AsyncTask asyncTask  = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					try {
						String requestUrl = new AdRequestUrlBuilder(context,(primaryHost.startsWith("http") ? "" : "https://") + primaryHost + "/ads/adserver/startsession",null,null).getAdRequestUrl();
						new DefaultRequestHandler(null,null, MWXContextualParamsUtil.AdType.NONE).httpPost(RequestData.getInstance(context),requestUrl);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(final String result) {
				}
			};
			// The session request is sent once the app set id lookup finishes, whether it succeeds or not
			try {
				Task task = AppSet.getClient(context).getAppSetIdInfo();
				task.addOnSuccessListener((OnSuccessListener<AppSetIdInfo>) appSetIdInfo -> {
					appSetID = appSetIdInfo.getId();
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
				});
				task.addOnFailureListener(e -> asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null));
			} catch (Throwable t) {
				// If the AppSet client cannot be reached at all, the request is sent without an
				// app set id.
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void setMWXDelay(int delay) {
		// Caps the delay at 7, so 10 becomes 7; zero and negative values are stored as given.
		if (delay > 7) {
			delay = 7;
		}
		mwxDelay = delay;
	}

	public static int getMWXDelay() {
		return mwxDelay;
	}
}
