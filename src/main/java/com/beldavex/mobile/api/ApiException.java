/*
 * Checked exception for API failures that carries an ApiType; one constructor also stores the
 * request URL as a string, keeping a null URL as empty. Both constructors pass the new exception
 * to the current CachedApi when one exists, so creating it reports it even if it is never thrown.
 */
package com.beldavex.mobile.api;

import com.beldavex.mobile.CachedApi;

import java.net.URL;

/**
 * An API error that reports itself to {@link com.beldavex.mobile.CachedApi} when created.
 */
public class ApiException extends Exception {

    public enum ApiType {
        NETWORK, ERROR, UNAUTHORISED, NOTFOUND
    }

    private static final long serialVersionUID = 1L;

    private ApiType errorType;

    /**
     * Stays null when the two-argument constructor is used.
     */
    private String url;

    public ApiException(final String message, final ApiType errorType) {
        super(message);
        this.errorType = errorType;

        CachedApi api = CachedApi.peekInstance();
        if (api != null) {
            api.onApiException(this);
        }
    }

    public ApiException(final String message, final ApiType errorType, final URL url) {
        super(message);
        this.errorType = errorType;
        this.url = url == null ? "" : url.toString();

        CachedApi api = CachedApi.peekInstance();
        if (api != null) {
            api.onApiException(this);
        }
    }

    public ApiType getErrorType() {
        return errorType;
    }
}
