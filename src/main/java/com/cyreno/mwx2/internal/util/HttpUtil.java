package com.cyreno.mwx2.internal.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtil {
    /**
     * Applies to connecting and to each read separately, so one request can take longer than ten
     * seconds in all.
     */
    private static final int TIMEOUT_MS = 10000;

    private HttpUtil() {
    }

    /**
     * Opens, but does not connect, a connection with the given user agent, ten-second timeouts
     * and no caching.
     */
    public static HttpURLConnection getHttpUrlConnection(final String url, final String userAgent) throws IOException {
        final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        // With null, the connection keeps its default User-Agent.
        if (userAgent != null)
            urlConnection.setRequestProperty("User-Agent", userAgent);
        urlConnection.setConnectTimeout(TIMEOUT_MS);
        urlConnection.setReadTimeout(TIMEOUT_MS);
        urlConnection.setUseCaches(false);
        return urlConnection;
    }
}
