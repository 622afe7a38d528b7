/*
 * Plays a video ad bundled in the app's assets in a full-screen view. onCreate copies the asset
 * named by the "creative" extra into a cache file and plays it in a VideoView. A close button sits
 * over the video; CountDownTask sets its text to the seconds left, and it changes to "X" when
 * playback completes. The clickable flag is false while the video plays and true after it
 * completes, and it gates ad clicks, the close button and Back. A click opens clickurl, fires the
 * kochavaurl link and sets adClicked so the next onResume closes the activity; dismiss and
 * onDestroy report the dismissal to MWAdNetController, and the dismissed flag stops onDestroy from
 * reporting it again.
 */
package com.cyreno.advertising;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MWInternalVideoActivity extends Activity {
    /**
     * Static so the static CountDownTask can update the countdown text; it holds the button of the
     * most recently created instance until that instance is destroyed.
     */
    private static MWInternalCloseButton closeButton;
    /**
     * Cache copy of the asset that VideoView plays; dismiss, onDestroy and a failed onCreate all
     * delete it.
     */
    private File tempFile;
    private String creative;
    /**
     * Set by clickAd; onResume reads it to close the ad once the user comes back from the click
     * target.
     */
    private boolean adClicked;
    private String kochavaurl;
    private String clickurl;
    /**
     * False from preparation until playback completes; while it is false, taps on the video, the
     * close button and Back are all ignored.
     */
    private boolean clickable;
    /**
     * Set once internalVideoDismissed has been reported, so onDestroy does not report it a second
     * time.
     */
    private boolean dismissed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InputStream in = null;
        OutputStream out = null;
        try {
            // The creative extra names the asset without its extension; for "promo" the file
            // opened is "promo.mp4".
            creative = this.getIntent().getExtras().getString("creative");
            clickurl = this.getIntent().getExtras().getString("clickurl");
            kochavaurl = this.getIntent().getExtras().getString("kochavaurl");
            String impressionUrl = this.getIntent().getExtras().getString("impurl");

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            RelativeLayout layout = new RelativeLayout(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT,
                    Gravity.CENTER);
            layout.setLayoutParams(layoutParams);
            layout.setBackgroundColor(Color.BLACK);

            // The cache file has a fixed name, so each run reuses it; createNewFile leaves an
            // existing file in place and the FileOutputStream below truncates it before the copy.
            tempFile = new File(this.getCacheDir(), "temp.mp4");
            tempFile.createNewFile();
            in = this.getAssets().open(creative + ".mp4");
            out = new FileOutputStream(tempFile);
            byte[] buf = new byte[in.available()];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // On success the streams are closed here, before playback, so the video reads a
            // complete file; the catch closes them only when this point is not reached.
            out.flush();
            out.close();
            in.close();

            final VideoView videoView = new VideoView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(params);
            videoView.setVideoURI(Uri.parse(tempFile.getPath()));
            // Runs once the media is ready: it blanks the button, starts playback, keeps the ad
            // unclickable and starts the countdown task on this VideoView.
            videoView.setOnPreparedListener(mediaPlayer -> {
                mediaPlayer.setLooping(false);
                closeButton.setTextSize(16);
                closeButton.setText("");
                videoView.start();
                clickable = false;
                new CountDownTask().execute(videoView);
            });
            // Clicks count only after playback has completed; after the click is handled, the URI
            // on the VideoView is cleared.
            videoView.setOnClickListener(view -> {
                if (clickable) {
                    clickAd();
                    videoView.setVideoURI(null);
                }
            });
            // On completion the button shows a larger "X" and the ad becomes clickable and
            // closable; the null check covers the static button having already been cleared by
            // onDestroy.
            videoView.setOnCompletionListener(mediaPlayer -> {
                if (closeButton != null) {
                    closeButton.setTextSize(26);
                    closeButton.setText("X");
                }
                clickable = true;
            });
            layout.addView(videoView);

            // The prepared listener and CountDownTask both read this static field rather than a
            // local reference.
            closeButton = new MWInternalCloseButton(MWInternalVideoActivity.this);
            closeButton.setOnClickListener(view -> {
                if (clickable) {
                    dismiss();
                }
            });
            // Index -1 appends the button after the VideoView, so the button is drawn on top of
            // the video.
            layout.addView(closeButton, -1);

            // The impression is fired only for a non-blank impurl, with "InternalVideo" passed as
            // the ID that is substituted into it.
            if (null != impressionUrl && impressionUrl.trim().length() > 0) {
                triggerImpressionLink("InternalVideo", impressionUrl);
            }

            adClicked = false;
            setContentView(layout);
        }
        catch (Throwable t) {
            t.printStackTrace();
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Throwable closeError) {
            }
            // dismiss both finishes the activity and reports the dismissal, so a failed ad still
            // closes and is still reported.
            this.dismiss();

            if(tempFile != null)
            {
                tempFile.delete();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adClicked is true only after clickAd has run, so this closes the ad when the user
        // returns from the click target.
        if (adClicked) {
            this.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try
        {
            // Reports only if dismiss has not already done so, so an activity that is destroyed
            // without going through dismiss is still reported once.
            if(!dismissed)
            {
                MWAdNetController.internalVideoDismissed();
                dismissed = true;
            }

            if(tempFile != null)
            {
                tempFile.delete();
            }

            // A newer ad's button is kept; this one's would keep the destroyed activity alive.
            if (closeButton != null && closeButton.getContext() == this) {
                closeButton = null;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static void triggerKochavaLink(final String advertisingID, final String kochavaURL) {
        // The request runs on a new thread because it is a blocking network call.
        Runnable senderThread = () -> {
            try {
                String thisID = advertisingID;
                String kURL = kochavaURL;

                // A null ID becomes "0" before any substitution.
                if (thisID == null) {
                    thisID = "0";
                }

                // Each "%s" is replaced by the ID; any other '%' in the URL, such as a
                // percent-encoded character, is left as it is.
                if (kURL.contains("%s")) {
                    kURL = kURL.replace("%s", thisID);
                } else {
                    // Without a "%s", only the literal "device_id=device_id" pair gets the ID; for
                    // "...?device_id=device_id" and the ID "InternalVideo" the result is
                    // "...?device_id=InternalVideo".
                    Log.e("MWInternalVideoActivity", "triggerKochavaLink() URL = " + kURL);
                    if (kURL.contains("device_id=device_id")) {
                        // Try to rectify the Kochava URL if no format flag is specified.
                        String updatedKURL = kURL.replace("device_id=device_id", "device_id=%s");
                        kURL = updatedKURL.replace("%s", thisID);
                    }
                }

                // The [GAID] and {GAID} placeholders also receive the ID. Below, [MWID] and {MWID}
                // receive the value from MWIDController.getProdMWXID, or are removed when that
                // value is null.
                if (kURL.contains("[GAID]")) {
                    kURL = kURL.replace("[GAID]", thisID);
                }
                if (kURL.contains("{GAID}")) {
                    kURL = kURL.replace("{GAID}", thisID);
                }

                String mwid = MWIDController.getProdMWXID();
                if (mwid == null) {
                    kURL = kURL.replace("[MWID]", "").replace("{MWID}", "");
                } else {
                    kURL = kURL.replace("[MWID]", mwid).replace("{MWID}", mwid);
                }

                //Send request
                URL url = new URL(kURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Reading the response code is what sends the GET; unlike getInputStream it does
                // not throw on an error status, so the connection is always disconnected.
                conn.getResponseCode();
                conn.disconnect();

            } catch (Throwable t) {
                // Any failure on this thread, including a malformed URL or a null kochavaURL, is
                // only logged.
                Log.i("MWInternalVideoActivity", "Exception", t);
            }
        };
        Thread thread = new Thread(senderThread);
        thread.start();
    }

    /**
     * Applies the same substitution and fire-and-forget GET as triggerKochavaLink to an impression
     * URL, and logs at error level when the URL has no "%s".
     */
    public static void triggerImpressionLink(final String advertisingID, final String impurl) {
        Runnable senderThread = () -> {
            try {
                String thisID = advertisingID;
                String imURL = impurl;

                if (thisID == null) {
                    thisID = "0";
                }

                if (imURL.contains("%s")) {
                    imURL = imURL.replace("%s", thisID);
                } else {
                    Log.e("MWInternalVideoActivity",
                            "triggerImpressionLink() Error: No %s present in Impression URL (attempting to rectify)");
                    Log.e("MWInternalVideoActivity", "triggerImpressionLink() URL = " + imURL);
                    if (imURL.contains("device_id=device_id")) {
                        // Force rectify the Impression URL's GAID flag
                        String updatedImURL = imURL.replace("device_id=device_id", "device_id=%s");
                        imURL = updatedImURL.replace("%s", thisID);
                    }
                }

                if (imURL.contains("[GAID]")) {
                    imURL = imURL.replace("[GAID]", thisID);
                }
                if (imURL.contains("{GAID}")) {
                    imURL = imURL.replace("{GAID}", thisID);
                }

                String mwid = MWIDController.getProdMWXID();
                if (mwid == null) {
                    imURL = imURL.replace("[MWID]", "").replace("{MWID}", "");
                } else {
                    imURL = imURL.replace("[MWID]", mwid).replace("{MWID}", mwid);
                }

                //Send request
                URL url = new URL(imURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Reading the response code sends the request; the body is never read.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Throwable t) {
                Log.i("MWInternalVideoActivity", "Exception", t);
            }
        };
        Thread thread = new Thread(senderThread);
        thread.start();
    }


    /**
     * Opens clickurl only when some activity can handle it, and fires the kochavaurl link just
     * before that. Whether or not the link opens, the click is reported and adClicked is set, so
     * returning to this activity closes it.
     */
    private void clickAd() {
        try {
            Uri myUri = Uri.parse(clickurl);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, myUri);
            if (isCallable(myIntent)) {
                if (kochavaurl != null && kochavaurl.trim().length() > 0) {
                    triggerKochavaLink("InternalVideo", kochavaurl);
                }
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(myIntent);
            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        MWAdNetController.internalAdClicked();
        adClicked = true;
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY; any exception
     * from the query gives false.
     */
    private boolean isCallable(Intent intent) {
        boolean result;
        try {
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            result = list.size() > 0;
        }
        catch (Throwable t) {
            result = false;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        try {
            if (clickable)
            {
                dismiss();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void log(String str) {
        Log.e("MWInternalVideoActivity", str);
    }

    private void dismiss() {
        // finish is called first, so the activity still closes if a later step throws; dismissed
        // is set only when all three steps succeed.
        try {
            finish();
            tempFile.delete();
            MWAdNetController.internalVideoDismissed();
            dismissed = true;
        } catch (Throwable t) {
        }
    }

    /**
     * Converts dp to pixels for the current display density and truncates the result: 50 dp at
     * density 2.625 gives 131.25, stored as 131.
     */
    private int convertDipToPx(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (dip), context.getResources().getDisplayMetrics());
    }

    /**
     * Polls the VideoView on a background thread and publishes the seconds left each time the
     * whole-second position changes. For a 30000 ms video, a position of 1000 to 1999 ms publishes
     * 29, and a position of 29 s publishes 1. Position 0 is never published because lastPosition
     * starts at 0.
     */
    private static class CountDownTask extends AsyncTask<VideoView, Integer, Void> {
        @Override
        protected Void doInBackground(VideoView... videoViews) {
            try {
                int duration = videoViews[0].getDuration() / 1000;
                int lastPosition = 0;
                int currentPosition;
                while ((currentPosition = videoViews[0].getCurrentPosition() / 1000) < duration) {
                    if (lastPosition != currentPosition) {
                        int count = duration - currentPosition;
                        publishProgress(count);
                        // The half-second sleep follows a publish only; the loop ends when the
                        // position reaches the whole-second duration or when any exception is
                        // thrown.
                        Thread.sleep(500);
                        lastPosition = currentPosition;
                    }
                }
            }
            catch (Throwable t) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {
                // Values below 1 show a blank space instead of "0".
                if (values[0] >= 1) {
                    closeButton.setText(String.valueOf(values[0]));
                } else {
                    closeButton.setText(" ");
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


    /**
     * A non-static inner class, so each button holds its activity; the static closeButton field
     * therefore keeps that activity reachable until onDestroy clears it.
     */
    class MWInternalCloseButton extends AppCompatButton {
        public final int size;

        protected MWInternalCloseButton(Context context) {
            super(context);
            // The button is a 50 dp square pinned to the parent's top-right corner; the padding
            // below is in pixels and, together with right gravity, keeps the text near that
            // corner.
            size = convertDipToPx(super.getContext(), 50);
            try {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(size, size);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                setLayoutParams(rlp);
                setWidth(size);
                setHeight(size);
                setTextSize(16);
                setTextColor(Color.WHITE);
                setBackground(getBackground());
                setGravity(Gravity.RIGHT);
                setPadding(0, 15, 30, 0);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
