package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches tracker URLs in the background and passes the response body or the
 * error to a {@link TrackerResponseHandler}.
 */
public final class TrackerRequestHandler {

    private TrackerRequestHandler() {
    }

    /**
     * Executes a tracker URL in the background.
     *
     * @param url The tracker URL to execute.
     * @param userAgent the user agent to send with the request
     * @param responseHandler The {@link TrackerResponseHandler} that will process the server
     * response or an error that occurred while executing the request.
     */
    public static void track(final String url, final String userAgent,
                                 final TrackerResponseHandler responseHandler) {
        // Runs on the thread pool, so trackers do not queue behind other AsyncTasks.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(final String... strings) {
                String urlString = strings[0];
                HttpURLConnection urlConnection = null;
                InputStream is = null;
                String response = null;

                try {
                    urlConnection = HttpUtil.getHttpUrlConnection(urlString, userAgent);
                    is = new BufferedInputStream(urlConnection.getInputStream());
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(8192);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        // The bytes are decoded once at the end, so a multi-byte UTF-8 character
                        // split across reads stays whole.
                        bytes.write(buffer, 0, n);
                    }
                    response = bytes.toString("UTF-8");
                } catch (final Exception exception) {
                    if (responseHandler != null) {
                        responseHandler.processTrackerError(exception);
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (final Exception e) { }
                    }

                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // the response is handed over on the main thread in onPostExecute
                return response;
            }

            @Override
            protected void onPostExecute(final String response) {
                // On failure, the error handler has already been called in the background and
                // response is null, so the success handler is skipped.
                if (response != null && responseHandler != null) {
                    responseHandler.processTrackerResponse(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
