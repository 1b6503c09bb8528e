package com.belvivo.util;

/**
 * Holds the request type that HTTPComRequest implements.
 */
public class SeqComUtil {

    /**
     * One request. run() does the work and returns its result (HTTPComRequest: the response body,
     * or null on failure).
     */
    public interface ComRequest {
        Object run();
    }
}
