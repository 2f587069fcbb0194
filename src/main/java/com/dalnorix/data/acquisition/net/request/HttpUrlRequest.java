/*
 * Abstract holder for one HTTP request's settings: url, tag, params, headers, body content, media
 * type and method. Subclasses supply the values through the constructor, and build wraps the
 * request in an HttpUrlCall so it can be executed.
 */
package com.dalnorix.data.acquisition.net.request;

import java.util.Map;

public abstract class HttpUrlRequest {
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;
    /**
     * No code in this class assigns content, so getContent returns null unless a subclass sets it.
     */
    protected String content;
    /**
     * This default is always overwritten by the constructor, even with null, so subclasses must
     * pass the media type they want.
     */
    protected String mediaType = "text/html; charset=utf-8";
    protected String method;

    public HttpUrlRequest(String url, Object tag, Map<String, String> params,
                          Map<String, String> headers, String mediaType, String method) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.mediaType = mediaType;
        this.method = method;
    }


    public HttpUrlCall build() {
        // The HttpUrlCall is a raw type, so the response type T is not checked here; it comes only
        // from the callback later passed to execute.
        return new HttpUrlCall(this);
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMethod() {
        return method;
    }

    public String getContent() {
        return content;
    }
}
