/*
 * Follows HTTP redirects for a URL on a background thread and reports the final URL to a handler.
 * resolve starts the task and returns it, so the caller can cancel it. Each request has automatic
 * redirects turned off, and the Location header is read by hand. onPostExecute hands a non-null
 * result to processUrlResolutionResponse, while a null result or cancellation ends in
 * processUrlResolutionError.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class UrlResolutionRequestHandler {
    private UrlResolutionRequestHandler() {}

    public static AsyncTask<String, Void, String> resolve(final String url,
                          final UrlResolutionResponseHandler urlResolutionResponseHandler) {

        final AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(final String... strings) {
                if (strings == null || strings.length == 0)
                    return null;

                String nextUrl = strings[0];
                String lastUrl = null;
                int redirectCount = 0;

                // The post-increment test allows at most ten requests, retries included. After the
                // tenth, the last URL reached is returned even if it was still redirecting, and if
                // every attempt failed the result is null.
                while (nextUrl != null && redirectCount++ < 10) {
                    HttpURLConnection urlConnection = null;
                    // stop at the first url that isn't HTTP/HTTPS and return the last one followed
                    if (!IntentUtil.isHttpUrl(nextUrl))
                        return lastUrl;

                    lastUrl = nextUrl;
                    try {
                        // Every hop is requested with the fixed user agent "Android".
                        urlConnection = HttpUtil.getHttpUrlConnection(nextUrl, "Android");
                        urlConnection.setInstanceFollowRedirects(false);

                        final int responseCode = urlConnection.getResponseCode();

                        // A 3xx response with no Location header makes nextUrl null, which ends
                        // the loop with the redirecting URL as the result.
                        if (responseCode >= 300 && responseCode < 400) {
                            nextUrl = urlConnection.getHeaderField("Location");
                        } else {
                            nextUrl = null;
                        }
                    } catch (final IOException e) {
                        // nextUrl is left unchanged, so the same url is tried again; lastUrl is
                        // cleared, so a url no try reaches is reported as an error
                        lastUrl = null;
                    } finally {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }

                return lastUrl;
            }

            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                // A null result is routed through onCancelled, so it reaches
                // processUrlResolutionError just as a cancellation does.
                if (super.isCancelled() || result == null) {
                    onCancelled();
                } else if (urlResolutionResponseHandler != null){
                    urlResolutionResponseHandler.processUrlResolutionResponse(result);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (urlResolutionResponseHandler != null) {
                    urlResolutionResponseHandler.processUrlResolutionError();
                }
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return asyncTask;
    }
}
