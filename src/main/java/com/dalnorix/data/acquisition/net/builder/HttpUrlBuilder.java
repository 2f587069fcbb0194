/*
 * Holds the url, tag, headers and params shared by request builders; each subclass supplies
 * build() to turn them into an HttpUrlCall.
 */
package com.dalnorix.data.acquisition.net.builder;

import com.dalnorix.data.acquisition.net.request.HttpUrlCall;

import java.util.Map;

/**
 * Base of the request builders. url() returns the concrete builder so calls can be chained.
 */
public abstract class HttpUrlBuilder<T extends HttpUrlBuilder<T>> {
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        // The unchecked cast holds because subclasses declare themselves as T, so chained calls
        // keep the subclass type.
        return (T) this;
    }

    public abstract HttpUrlCall build();
}
