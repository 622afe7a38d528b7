package com.cyreno.mwx2.internal;

/**
 * Receives the outcome of a {@link TrackerRequestHandler#track} call.
 */
public interface TrackerResponseHandler {
    /**
     * Called on the main thread with the response body.
     */
    void processTrackerResponse(String response);

    /**
     * Called on the background thread that made the request.
     */
    void processTrackerError(Throwable error);
}
