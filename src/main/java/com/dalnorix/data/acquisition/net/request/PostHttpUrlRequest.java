/*
 * POST request with a JSON content type; the superclass sets up url, tag, maps and method, then
 * the supplied text goes into the inherited content field.
 */
package com.dalnorix.data.acquisition.net.request;

import java.util.Map;

/**
 * POST request whose body is the given JSON text.
 */
public class PostHttpUrlRequest extends HttpUrlRequest {

    public PostHttpUrlRequest(String url, Object tag, Map<String, String> headers, Map<String, String> params, String content) {
        super(url, tag, params, headers, "application/json; charset=utf-8", "POST");
        this.content = content;
    }
}
