/*
 * Wraps the Open Measurement library for display (WebView) and video ads. Shared static state
 * downloads the service script once and keeps activation until it succeeds. Each instance tracks
 * one display session and one video session, and every guarded method first checks isEnabled,
 * which needs the global option, the per-instance flag and activation all true. Sessions run
 * create, start, impression, events and end; a failure while creating or starting a session
 * switches the instance off rather than throwing. For video, quartile and pause flags stop events
 * from being sent twice, and a settings observer reports volume while a video session runs.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.iab.omid.library.mobilityware.Omid;
import com.iab.omid.library.mobilityware.adsession.AdEvents;
import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.AdSessionConfiguration;
import com.iab.omid.library.mobilityware.adsession.AdSessionContext;
import com.iab.omid.library.mobilityware.adsession.CreativeType;
import com.iab.omid.library.mobilityware.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.mobilityware.adsession.ImpressionType;
import com.iab.omid.library.mobilityware.adsession.Owner;
import com.iab.omid.library.mobilityware.adsession.Partner;
import com.iab.omid.library.mobilityware.adsession.VerificationScriptResource;
import com.iab.omid.library.mobilityware.adsession.media.InteractionType;
import com.iab.omid.library.mobilityware.adsession.media.MediaEvents;
import com.iab.omid.library.mobilityware.adsession.media.Position;
import com.iab.omid.library.mobilityware.adsession.media.VastProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MWX2OMManager {

    private static final String TAG = MWX2OMManager.class.getSimpleName();
    /** Where the OM service script is fetched from; a setting, so tests can point it elsewhere. */
    public static String OM_JS_URL = "https://omsdk.example/v1.3/Service/omsdk-v1.js";
    /**
     * Skip offset in seconds given to skippable video, that is every ad type other than
     * rewarded_video.
     */
    private static final int DEFAULT_SKIP_TIME = 5;
    /**
     * Global switch shared by all instances; while it is false, isEnabled returns false for every
     * manager.
     */
    private static boolean enableOMFromOptions = true;
    /**
     * Cached service script text. It is null until a download finishes and becomes null again if
     * one fails; without it, createVideoSession builds no new video context.
     */
    static String omidJS = null;
    /**
     * Per-instance switch, set by setOmEnabled and cleared by a failure while creating or starting
     * a session.
     */
    private boolean isEnabled = false;
    /**
     * Guard each quartile so it is sent at most once per start; startVideoSession and
     * endVideoSession reset them.
     */
    private boolean firstQuartileViewed = false, midpointViewed = false, thirdQuartileViewed = false;
    private SettingsContentObserver settingsContentObserver;
    private String vendorValues;
    private String adType;
    private AdSessionContext webAdSessionContext = null, videoAdSessionContext = null;
    private AdSessionConfiguration webAdSessionConfiguration = null;
    private AdSession webAdSession = null, videoAdSession = null;
    private VastProperties vProps = null;
    private MediaEvents mediaEvents = null;
    private AdEvents adEvents;
    private Context context;
    private boolean isComplete;
    private boolean hasStarted;
    private boolean isPaused;
    /**
     * Shared by all instances and one of the three conditions checked by isEnabled.
     */
    private static boolean sActivated;

    /**
     * Player events accepted by fireVideoEvent, each mapped to one media event or state change;
     * the name appears in its log lines.
     */
    public enum VideoEvent {
        AD_LOADED(1, "LoadedEvent"),
        AD_STARTED(2, "StartedEvent"),
        AD_FIRST_QUARTILE(3, "FirstQuartileEvent"),
        AD_MIDPOINT(4, "MidpointEvent"),
        AD_THIRD_QUARTILE(5, "ThirdQuartileEvent"),
        AD_COMPLETE(6, "CompleteEvent"),
        AD_PAUSED(7, "PausedEvent"),
        AD_RESUMED(8, "ResumeEvent"),
        AD_SKIPPED(9, "SkippedEvent"),
        AD_CLICKED(10, "ClickEvent"),
        AD_VOLUME_CHANGED(11, "VolumeChangeEvent");

        private Integer id;
        private String eventName;

        VideoEvent(final Integer id, final String eventName) {
            this.id = id;
            this.eventName = eventName;
        }

        public Integer getId() {
            return this.id;
        }

        public String getEventName() {
            return this.eventName;
        }
    }

    /**
     * Starts a background download only while no script is cached; an empty string counts as
     * missing, so a later call tries again.
     */
    static void downloadJavascript() {
        if (null == omidJS || omidJS.isEmpty()) {
            new GetJavascriptFromNetworkTask().execute();
        }
    }

    static class GetJavascriptFromNetworkTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(OM_JS_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                StringBuilder sb = new StringBuilder();
                BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Lines are appended without their line breaks, so the cached script is the body
                // joined into one line.
                for (String line; (line = r.readLine()) != null; ) {
                    sb.append(line);
                }
                return sb.toString();
            } catch (Exception e) {
                Log.d("MBW", "Failed to download Omid JS", e);
            } finally {
                if (null != urlConnection)
                    urlConnection.disconnect();
            }
            // Any failure ends here with null, including an error HTTP status, which makes
            // getInputStream throw.
            return null;
        }

        @Override
        protected void onPostExecute(final String readData) {
            // Runs on the main thread and overwrites the cache even with null, so after a failed
            // download downloadJavascript will try again.
            omidJS = readData;
        }
    }

    MWX2OMManager(final Context context) {
        this.context = context;
    }

    public static void setEnableOMFromOptions(boolean enableOMFromOptions) {
        MWX2OMManager.enableOMFromOptions = enableOMFromOptions;
    }

    void setOmEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Activation is retried on each call until it succeeds: after a failure sActivated stays
     * false; once it is true, later calls return at once without touching the library.
     */
    boolean activate() {
        try {
            if (!sActivated) {
                Omid.activate(context.getApplicationContext());
                // The stored result comes from Omid.isActive, not from activate returning without
                // an exception.
                sActivated = Omid.isActive();
                logEvent("activate", sActivated);
            }
            return sActivated;
        } catch (Exception e) {
            sActivated = false;
            logEvent("activate", false);
        }
        return false;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    void setVendorValues(String vendorValues) {
        this.vendorValues = vendorValues;
    }

    /**
     * Builds only the HTML context and configuration; startDisplaySession creates the session from
     * them, so this must run first. When the library is not activated it does nothing and leaves
     * the fields as they were.
     */
    public void createDisplaySession(final WebView adView, final String vendorVersion) {
        if (!isEnabled()) {
            return;
        }
        if (sActivated) {
            try {
                Partner partner = Partner.createPartner("ExampleCo", vendorVersion);
                webAdSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, adView, "");
                // Impressions count from the start of rendering, the native side owns impression
                // events, and no media events are reported.
                webAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE, false);
                logEvent("createDisplaySession", true);
            } catch (Exception e) {
                isEnabled = false;
                logEvent("createDisplaySession", false);
            }
        }
    }


    /**
     * Creates the session on the first call and reuses it until endDisplaySession clears it. A
     * given close button is marked as a friendly obstruction covering the ad.
     */
    void startDisplaySession(final WebView adWebView, final ImageButton closeButton) {
        if (!isEnabled()) {
            return;
        }
        try {
            if (null == webAdSession) {
                webAdSession = AdSession.createAdSession(webAdSessionConfiguration, webAdSessionContext);
            }
            if (null != closeButton) {
                webAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);
            }
            // The view and obstruction are set before start, so the session begins with its view
            // known.
            webAdSession.registerAdView(adWebView);
            webAdSession.start();

            logEvent("startDisplaySession", true);
        } catch (Exception e) {
            isEnabled = false;
            logEvent("startDisplaySession", false);
        }
    }

    /**
     * Sends loaded and then the impression. With no display session nothing is sent, but success
     * is still logged.
     */
    void recordWebImpressionEvent() {
        if (!isEnabled()) {
            return;
        }
        try {
            if (null != webAdSession) {
                AdEvents adEvents = AdEvents.createAdEvents(webAdSession);
                adEvents.loaded();
                adEvents.impressionOccurred();
            }
            logEvent("recordWebImpressionEvent", true);
        } catch (Exception e) {
            logEvent("recordWebImpressionEvent", false);
        }
    }

    /**
     * Dropping the session means the next startDisplaySession builds a new one from the stored
     * context and configuration.
     */
    public void endDisplaySession() {
        if (!isEnabled()) {
            return;
        }
        try {
            if (null != webAdSession) {
                webAdSession.finish();
                webAdSession = null;
                logEvent("endDisplaySession", true);
            }
        } catch (Exception e) {
            logEvent("endDisplaySession", false);
        }
    }

    /**
     * vendorValues must be set before this call, since a missing or empty value disables the
     * instance; adType is read to choose skippable or non-skippable properties.
     */
    public void createVideoSession(final View video, ImageButton closeButton, final String vendorVersion) {
        if (!isEnabled()) {
            return;
        }

        if (sActivated) {
            if (null == vendorValues || vendorValues.isEmpty()) {
                isEnabled = false;
                logEvent("createVideoSession - Invalid vendorValues", false);
                return;
            }
            try {
                Partner partner = Partner.createPartner("ExampleCo", vendorVersion);
                List<VerificationScriptResource> verificationScriptResources = new ArrayList<>();

                // Vendor values are a JSON object with "vendorKey", "vendorURL" and an optional "params".
                JSONObject vendorKeys = new JSONObject(vendorValues);
                // A missing vendorKey or vendorURL throws into the outer catch and disables the
                // instance; only params has a fallback.
                String vendorKey = vendorKeys.getString("vendorKey");
                String params;
                try {
                    params = vendorKeys.getString("params");
                } catch (Throwable e) {
                    // If params are missing use the default params string.
                    params = "{}";
                }
                String vendorURL = vendorKeys.getString("vendorURL");

                // Only add the verification script for validation-verification URLs.
                if (vendorURL.contains("validation-verification")) {
                    // For any other URL the list stays empty and the context is built without a
                    // verification script.
                    verificationScriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, new URL(vendorURL), params));
                }
                // Without the cached script no new context is made; unless one remains from an
                // earlier call, no session is created below and nothing is logged.
                if (null != omidJS && !omidJS.isEmpty())
                    videoAdSessionContext = AdSessionContext.createNativeAdSessionContext(partner, omidJS, verificationScriptResources, null);

                AdSessionConfiguration videoAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false);

                // An existing session is kept, so a second call before endVideoSession creates
                // nothing new.
                if (null == videoAdSession && null != videoAdSessionContext) {
                    videoAdSession = AdSession.createAdSession(videoAdSessionConfiguration, videoAdSessionContext);
                    videoAdSession.registerAdView(video);
                    videoAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);

                    // Rewarded video is reported as non-skippable; every other type gets a skip
                    // offset of DEFAULT_SKIP_TIME, 5 seconds. Both are autoplay and standalone.
                    if (adType.equals("rewarded_video")) {
                        vProps = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
                    } else {
                        vProps = VastProperties.createVastPropertiesForSkippableMedia(DEFAULT_SKIP_TIME, true, Position.STANDALONE);
                    }
                    // mediaEvents gates fireVideoEvent: until this line runs, every video event is
                    // ignored.
                    mediaEvents = MediaEvents.createMediaEvents(videoAdSession);
                    logEvent("createVideoSession", true);
                }
            } catch (Exception e) {
                logEvent("createVideoSession", false);
                isEnabled = false;
            }
        }
    }

    void startVideoSession() {
        if (!isEnabled()) {
            return;
        }
        try {
            // Cleared here so that replaying in the same session reports its quartiles again.
            firstQuartileViewed = false;
            midpointViewed = false;
            thirdQuartileViewed = false;

            // One observer, and only for a session, since endVideoSession removes it with the
            // session.
            if (null != videoAdSession && null == settingsContentObserver) {
                // The observer watches every system setting and its descendants, and any change
                // there is reported as a volume change.
                settingsContentObserver = new SettingsContentObserver(new Handler());
                context.getApplicationContext().getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true, settingsContentObserver);
            }
            videoAdSession.start();
            logEvent("startVideoSession", true);
        } catch (Exception e) {
            isEnabled = false;
            logEvent("startVideoSession", false);
        }
    }

    void recordNativeImpressionEvent() {
        if (!isEnabled()) {
            return;
        }
        try {
            if (null != videoAdSession) {
                // Replaces any earlier AdEvents. Unlike the display path, this sends no loaded
                // call here; video load goes through fireVideoEvent with AD_LOADED.
                adEvents = AdEvents.createAdEvents(videoAdSession);
                adEvents.impressionOccurred();
            }
            logEvent("recordNativeImpressionEvent", true);
        } catch (Exception e) {
            logEvent("recordNativeImpressionEvent", false);
        }
    }

    /**
     * Always reports a volume of 1.0, the same player volume passed when the video starts.
     */
    private void fireEventAdjustVolume() {
        if (!isEnabled()) {
            return;
        }
        try {
            if (null != mediaEvents) {
                mediaEvents.volumeChange(1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Events are dropped while mediaEvents is null, that is before createVideoSession succeeds or
     * after endVideoSession.
     */
    public void fireVideoEvent(final VideoEvent videoEvent) {
        if (!isEnabled()) {
            return;
        }
        {
            if (null != mediaEvents) {
                try {
                    switch (videoEvent) {
                        case AD_LOADED: {
                            mediaEvents.loaded(vProps);
                            break;
                        }
                        case AD_STARTED: {
                            // hasStarted lets a later AD_RESUMED tell a real resume from a first
                            // start; isComplete is cleared so a skip after a restart is reported.
                            hasStarted = true;
                            isComplete = false;
                            // Both arguments are fixed at 1.0: the duration and the player volume.
                            mediaEvents.start(1.0f, 1.0f);
                            break;
                        }
                        case AD_FIRST_QUARTILE: {
                            if (!firstQuartileViewed) {
                                mediaEvents.firstQuartile();
                                firstQuartileViewed = true;
                            }
                            break;
                        }
                        case AD_MIDPOINT: {
                            if (!midpointViewed) {
                                mediaEvents.midpoint();
                                midpointViewed = true;
                            }
                            break;
                        }
                        case AD_THIRD_QUARTILE: {
                            if (!thirdQuartileViewed) {
                                mediaEvents.thirdQuartile();
                                thirdQuartileViewed = true;
                            }
                            break;
                        }
                        case AD_COMPLETE: {
                            isComplete = true;
                            mediaEvents.complete();
                            break;
                        }
                        case AD_PAUSED: {
                            if (!isPaused && !thirdQuartileViewed) { // Pauses after the third quartile are not reported
                                mediaEvents.pause();
                                // isPaused also stops a second pause in a row from being sent, and
                                // lets AD_RESUMED know a pause is open.
                                isPaused = true;
                            }
                            break;
                        }
                        case AD_RESUMED: {
                            if (isPaused) {
                                mediaEvents.resume();
                                isPaused = false;
                            } else if (!hasStarted) {
                                fireVideoEvent(VideoEvent.AD_STARTED);
                            }
                            break;
                        }
                        case AD_SKIPPED: {
                            // A skip after completion is ignored until the next start clears
                            // isComplete.
                            if (!isComplete) {
                                mediaEvents.skipped();
                            }
                            break;
                        }
                        case AD_CLICKED: {
                            mediaEvents.adUserInteraction(InteractionType.CLICK);
                            break;
                        }
                        case AD_VOLUME_CHANGED: {
                            fireEventAdjustVolume();
                            break;
                        }
                        default:
                            Log.d(TAG, "Unexpected video event: " + videoEvent.getEventName());
                            break;
                    }
                    logEvent("fireVideoEvent: " + videoEvent.getEventName(), true);
                } catch (Exception e) {
                    logEvent("fireVideoEvent: " + videoEvent.getEventName() + " : " + e.getMessage(), false);
                }
            }
        }
    }

    public void endVideoSession() {
        if (!isEnabled()) {
            return;
        }
        try {
            if (null != videoAdSession) {
                // Every per-session object and the quartile flags are cleared, so the next
                // createVideoSession and startVideoSession begin fresh.
                videoAdSession.finish();
                videoAdSession = null;
                adEvents = null;
                mediaEvents = null;
                firstQuartileViewed = false;
                midpointViewed = false;
                thirdQuartileViewed = false;
                // The observer is registered only with a session, so it goes with the session.
                context.getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
                settingsContentObserver = null;
                logEvent("endVideoSession", true);
            }
        } catch (Exception e) {
            logEvent("endVideoSession", false);
        }
    }

    private void logEvent(final String msg, final boolean success) {
        String status = success ? "SUCCESSFUL" : "FAILED";
        // Produces lines such as "startVideoSession: SUCCESSFUL." under the class name; the US
        // locale keeps the formatting independent of the device's settings.
        Log.d(TAG, String.format(Locale.US, "%s: %s.", msg, status));
    }

    public boolean isEnabled() {
        // All three must hold: the global option, this instance's flag and shared activation.
        // Clearing any one silences every method guarded by this check.
        return enableOMFromOptions && isEnabled && sActivated;
    }

    /**
     * An inner class, so onChange can reach the enclosing manager's isEnabled and volume
     * reporting; startVideoSession registers it and endVideoSession removes it.
     */
    public class SettingsContentObserver extends ContentObserver {
        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (isEnabled()) {
                fireEventAdjustVolume();
            }
        }
    }

}
