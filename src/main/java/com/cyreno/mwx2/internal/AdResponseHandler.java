package com.cyreno.mwx2.internal;

/**
 * Receives the outcome of a {@link DefaultRequestHandler} request on the main thread.
 */
public interface AdResponseHandler {
    /**
     * Called only when the response carries no error code.
     */
    void processResponse(AdResponse adResponse);

    /**
     * The response carries the error code and the requested URL.
     */
    void processError(AdResponse adResponse);
}
