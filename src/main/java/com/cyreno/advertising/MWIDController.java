/*
 * Exchanges a device identifier for an MWX_id, and stores a random UUID as the ID when no
 * identifier, network or usable server reply is available. requestDeviceAdvertisingID starts the
 * chain. With Google Play services, the advertising ID is read on a background thread; otherwise,
 * on Amazon-made devices, it is read from secure settings. A zeroed advertising ID switches to the
 * App Set ID path. requestMWXID compares the identifiers with copies cached in the default
 * SharedPreferences, then either reports the stored ID or posts the identifiers to the id service.
 * Paths that set or reuse an ID end in makeMWIDReceivedCallback, which hands the ID to the
 * activity on the main thread.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.cyreno.mweventservice.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.RequestData;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves a CyreNo ID (MWX_id) from the device advertising ID, App Set ID or Amazon ID, and
 * falls back to a locally generated random UUID when none can be fetched from the server.
 */
public class MWIDController {

    public static String TAG = MWIDController.class.getSimpleName();
    /** The id service; tests and the example point it at a server on this machine. */
    public static String mwIDURL = "https://mwid.example/api/mw-id";
    private final MWActivity mwActivity;
    private final Activity activity;
    private final MWAdNetController controller;
    /**
     * Set by the App Set ID success listener and read by the worker thread that listener starts.
     */
    private String deviceASID;
    /**
     * Created lazily by getPreferences, so other code reads it only through that method.
     */
    private SharedPreferences preferences;

    public MWIDController(MWActivity mwActivity, MWAdNetController controller){
        this.mwActivity = mwActivity;
        this.activity = mwActivity.getActivity();
        this.controller = controller;
    }


    /***** Advertising_Id *****/
    public void requestDeviceAdvertisingID() {
        // A Throwable from the availability check counts as unavailable, so the Amazon path runs
        // instead.
        if(isGoogleServicesAvail()) {
            handleGoogleAdvertisingID();
        } else {
            handleAmazonAdvertisingID();
        }
    }

    public boolean isGoogleServicesAvail() {
        boolean gmsAvail = false;
        try {
            // True only when the check reports SUCCESS; any other result or any throwable leaves
            // false.
            gmsAvail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            controller.log("Google Play Services Unavailable.");
        }
        return gmsAvail;
    }

    public void handleGoogleAdvertisingID() {
        // getAdvertisingIdInfo blocks and may not run on the main thread, so both the lookup and
        // the server request that follows run on a new thread.
        new Thread(() -> {
            try {
                controller.deviceAdvertisingID = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
                controller.log("*deviceAdvertisingID=" + controller.deviceAdvertisingID);
                requestMWXID(controller.deviceAdvertisingID, null, null);
            }
            catch (Throwable t) {
                // Any failure, including a null info, marks ad tracking as limited, and no MWX_id
                // request is made from here.
                controller.limitAdTrackingSet = true;
            }
        }).start();
    }

    public void handleAmazonAdvertisingID() {
        try {
            // Only Amazon-made devices are handled; on any other device nothing is read and no ID
            // is requested.
            if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                ContentResolver cr = activity.getContentResolver();

                controller.deviceAdvertisingID = Settings.Secure.getString(cr, "advertising_id");
                // Settings.Secure.getInt throws when limit_ad_tracking is missing, which lands in
                // the catch below and marks tracking limited without sending a request.
                controller.limitAdTrackingSet = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;

                controller.log("*deviceAdvertisingID=" + controller.deviceAdvertisingID);
                // The Amazon ID travels as the third, AAID, argument.
                requestMWXID(null, null, controller.deviceAdvertisingID);
            }
        }
        catch (Throwable t) {
           controller.limitAdTrackingSet = true;
        }
    }


    /*** MWX_Id ***/
    public void postMWXID(URL url, JSONObject data){
        // On HTTP 200 with a usable cyrenoId, the ID is stored, queued events are flushed and the
        // offline flag is cleared before the activity is notified. A non-200 status, an unreadable
        // body, a missing key or a rejected ID all go through generateOfflineMWID, which keeps any
        // valid stored ID.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            // The body is encoded as UTF-8 bytes to match the charset declared in the header.
            byte[] input = data.toString().getBytes("utf-8");
            os.write(input, 0, input.length);
            os.close();

            int status = conn.getResponseCode();
            // Any status other than 200 falls back to an offline ID, and that only happens when no
            // valid MWX_id is stored yet.
            if (status != HttpURLConnection.HTTP_OK) {
                controller.logError("postMWXID error " + status);
                generateOfflineMWID();
                return;
            }

            StringBuilder sb = new StringBuilder();
            byte[] buff = new byte[8092];
            int len;
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            // Reads until end of stream, appending each chunk as UTF-8 text.
            while ((len = in.read(buff)) != -1) {
                if (len > 0) {
                    sb.append(new String(buff, 0, len, "utf-8"));
                }
            }
            in.close();
            JSONObject json = new JSONObject(sb.toString().trim());
            // getString throws when cyrenoId is absent, and that reaches the catch below.
            String mwxid = json.getString("cyrenoId");

            // Check for invalid CyreNoId before storing
            if (mwxid != null && (mwxid.equals("00000000-0000-0000-0000-000000000000") || mwxid.equals("11111111-1111-1111-1111-111111111111"))) {
                generateOfflineMWID();
                return;
            }

            // An empty ID is neither stored nor announced, and the offline flag is left untouched.
            if (mwxid.length() > 0) {
                RequestData.storeMWXID("api.prod.mwx.ext.cyreno.com", mwxid);

                // Events are uploaded once an ID is stored, but only when the event service
                // instance already exists.
                if (MWEventService.sharedInstance != null) {
                    MWEventService.sharedInstance().uploadEventsWithCallback(null);
                }

                SharedPreferences.Editor ed = getPreferences().edit();
                // With isOffline removed, the next requestMWXID no longer sends the isoffline
                // marker, and does not attach the stored ID unless an identifier changed.
                ed.remove("isOffline");
                ed.apply();

                makeMWIDReceivedCallback();
            }

        } catch (Throwable t) {
            t.printStackTrace();
            generateOfflineMWID();
        } finally {
            // Disconnecting in finally releases the connection on every outcome, including the
            // early returns.
            if (conn != null)
                conn.disconnect();
        }
    }

    public String getAdControl2MWXGlobalID() {
        return AdControl2.getMWXGlobalID();
    }

    public SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        }
        return preferences;
    }

    public void cacheIDValues(String gaid, String asid, String aaid){
        // A null argument is written as null, which SharedPreferences treats as removing the key,
        // so a later read returns the default null.
        SharedPreferences.Editor ed = getPreferences().edit();
        ed.putString("cachedGAID", gaid);
        ed.putString("cachedASID", asid);
        ed.putString("cachedAAID", aaid);
        ed.apply();
    }

    public void requestMWXID(String gaid, String asid, String aaid) {

        // Chooses between offline generation, reporting the stored ID and a server request.
        // Example: online, with a valid stored ID, the cached GAID equal to gaid, the other two
        // IDs null and uncached, and not offline. idChange stays false and the callback fires with
        // the stored ID. If gaid differs from the cached GAID, idChange becomes true and the
        // stored ID is sent as cyrenoId with the identifiers.
        try {
            if (MWXSettings.context == null) {
                // MWXSettings.context is filled with the activity when unset, before any ID is
                // read or stored.
                MWXSettings.context = activity;
            }

            String existingMwxid = getAdControl2MWXGlobalID();

            // With no identifiers at all there is nothing to send, so a stored ID is kept
            // unchanged and only a missing or all-zero one is generated offline; no callback fires
            // when an ID already exists.
            if ((gaid == null) && (asid == null) && (aaid == null)) {
                controller.log("GAID, ASID & AAID are null");
                if (existingMwxid == null || existingMwxid.equals("00000000-0000-0000-0000-000000000000")) {
                    generateOfflineMWID();
                }
                return;
            }

            // isOffline stays true from generateOfflineMWID until a successful post removes it.
            Boolean wasOffline = getPreferences().getBoolean("isOffline", false);
            String cachedGAID = getPreferences().getString("cachedGAID", null);
            String cachedASID = getPreferences().getString("cachedASID", null);
            String cachedAAID = getPreferences().getString("cachedAAID", null);

            // Without a network, a missing or all-zero ID is replaced by a random one; any other
            // stored ID, including the all-one ID, is reported as it stands.
            if (!isNetAvail() && (existingMwxid == null || existingMwxid.equals("00000000-0000-0000-0000-000000000000"))) {
                generateOfflineMWID();
                return;
            } else if (!isNetAvail() && existingMwxid != null) {
                // Callback returns previously cached MWX_id
                makeMWIDReceivedCallback();
                return;
            } else {
                // Check for device identifier change
                Boolean idChange = false;
                // An ID counts as changed when the argument differs from the cached value,
                // counting null against non-null either way; a null argument with no cached value
                // is no change.
                if ((gaid != null && cachedGAID == null) || (cachedGAID != null && !cachedGAID.equals(gaid))) {
                    idChange = true;
                }

                // A zeroed GAID (either form checked) without an App Set ID returns here and
                // restarts the request asynchronously with the App Set ID, so caching and the ASID
                // and AAID checks are skipped for this call.
                if (asid == null && gaid != null && (gaid.equals("00000000-0000-0000-0000-000000000000") || gaid.equals("0000-0000"))) {
                    handleDeviceASID();
                    return;
                }

                if ((asid != null && cachedASID == null) || (cachedASID != null && !cachedASID.equals(asid))) {
                    idChange = true;
                }

                if ((aaid != null && cachedAAID == null) || (cachedAAID != null && !cachedAAID.equals(aaid))) {
                    idChange = true;
                }

                // The identifiers are cached before the post runs, so a later call compares
                // against these values even when the post fails.
                if (isNetAvail()) {
                    cacheIDValues(gaid, asid, aaid);
                }

                // Reuse needs all of these: not in offline mode, a stored ID longer than one
                // character that is neither all-zero nor all-one, and no identifier change.
                if (!wasOffline && existingMwxid != null && existingMwxid.length() > 1 && idChange == false && !existingMwxid.equals("00000000-0000-0000-0000-000000000000") && !existingMwxid.equals("11111111-1111-1111-1111-111111111111")) {
                    // Callback returns previously cached MWX_id
                    makeMWIDReceivedCallback();
                    return;
                }

                // If here, then not previously cached or device id recently changed
                JSONObject json = new JSONObject();
                JSONArray jArr = new JSONArray();
                JSONObject jObj = new JSONObject();

                // A zeroed GAID is left out of the identifiers array.
                if ((gaid != null) && !gaid.equals("00000000-0000-0000-0000-000000000000")) {
                    jObj.put("identifierValue", gaid);
                    jObj.put("identifierType", "GAID");
                    jArr.put(jObj);
                }

                if (asid != null) {
                    jObj.put("identifierValue", asid);
                    jObj.put("identifierType", "APPSETID");
                    jArr.put(jObj);
                }

                if (aaid != null) {
                    jObj.put("identifierValue", aaid);
                    jObj.put("identifierType", "AAID");
                    jArr.put(jObj);
                }

                json.put("identifiers", jArr);

                // Include the existing MWX_Id in the request
                if ((wasOffline || idChange) && existingMwxid != null && !existingMwxid.equals("00000000-0000-0000-0000-000000000000") && existingMwxid.length() > 1) {
                    json.put("cyrenoId", existingMwxid);
                }
                // The isoffline key is sent only while the offline flag is set.
                if (wasOffline) {
                    json.put("isoffline", true);
                }

                // Set the newly obtained MWX_id
                URL url = new URL(mwIDURL);
                // postMWXID runs on the calling thread and blocks on the network.
                postMWXID(url, json);
            }

        } catch (Throwable t) {
            // Exceptions here are only logged; this path generates no offline ID.
            controller.logCriticalError("requestMWXID exception", t);
        }
    }

    public void makeMWIDReceivedCallback() {
        // Deliver the current MWX_id on the main thread after a short delay
        final String mwxid = getAdControl2MWXGlobalID();
        // The ID is read before posting, so the activity receives the value current at scheduling
        // time, delivered 300 ms later on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(() -> mwActivity.onMWIDReceived(mwxid), 300);
    }

    public void generateOfflineMWID() {
        // A stored valid ID is never replaced by a random one; an all-zero or all-one one is.
        String stored = AdControl2.getMWXGlobalID();
        if (stored != null && !stored.equals("00000000-0000-0000-0000-000000000000") && !stored.equals("11111111-1111-1111-1111-111111111111")) return;
        // The isOffline guard generates at most one ID per offline period; while the flag stays
        // set, further calls neither create an ID nor fire the callback.
        if (!getPreferences().getBoolean("isOffline", false)) {
            SharedPreferences.Editor ed = getPreferences().edit();
            // With the cached GAID and ASID cleared, the next online request sees those IDs as
            // changed whenever they are non-null.
            ed.remove("cachedGAID");
            ed.remove("cachedASID");
            ed.putBoolean("isOffline", true);
            ed.apply();

            String mwxid = UUID.randomUUID().toString();
            RequestData.storeMWXID("api.prod.mwx.ext.cyreno.com", mwxid);

            makeMWIDReceivedCallback();
        }
    }

    public static String getProdMWXID() {
        return RequestData.getProdMWXID();
    }

    /**
     * requestMWXID calls this up to three times, so the answer can differ between the offline
     * check and the caching step. A null or unconnected active network yields false.
     */
    public boolean isNetAvail() {
        try {
            ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = connManager.getActiveNetworkInfo();
            if (net != null && net.isConnected()) {
                return true;
            }
        } catch (Throwable t) {
            // assume connected when the check itself fails
            return true;
        }
        return false;
    }

    public void handleDeviceASID(){
        // Asks Play services for the App Set ID. On success with an ID, requestMWXID is re-entered
        // with a zeroed GAID and that ID; because asid is then set, the zeroed-GAID branch there
        // is not taken again. A null ID, a failed task or any throwable falls back to
        // generateOfflineMWID.
        try {
            AppSetIdClient client = AppSet.getClient(activity.getApplicationContext());
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            task.addOnSuccessListener(info -> {
                try {
                    deviceASID = info.getId();
                    controller.log("*deviceASID=" + deviceASID);
                    if (deviceASID != null) {
                        // Task listeners without an executor run on the main thread, so the
                        // request, which ends in a blocking post, is moved to a worker thread.
                        new Thread(() -> {
                            try {
                                requestMWXID("00000000-0000-0000-0000-000000000000", deviceASID, null);
                            } catch (Throwable t) {
                                // do nothing
                            }
                        }).start();
                    } else {
                        generateOfflineMWID();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    generateOfflineMWID();
                }
            });
            task.addOnFailureListener(e -> generateOfflineMWID());
        } catch (Throwable t) {
            t.printStackTrace();
            generateOfflineMWID();
        }
    }
}
