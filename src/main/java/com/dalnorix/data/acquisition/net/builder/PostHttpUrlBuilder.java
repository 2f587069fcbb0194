/*
 * Fluent builder for POST calls that adds a text body to the shared builder settings.
 */
package com.dalnorix.data.acquisition.net.builder;

import com.dalnorix.data.acquisition.net.request.HttpUrlCall;
import com.dalnorix.data.acquisition.net.request.PostHttpUrlRequest;

public class PostHttpUrlBuilder extends HttpUrlBuilder<PostHttpUrlBuilder> {

    /**
     * Body text sent as-is; stays null if content is never called.
     */
    private String content;

    public PostHttpUrlBuilder content(String content) {
        this.content = content;
        return this;
    }

    @Override
    public HttpUrlCall build() {
        // The url, tag, headers and params come from the base builder and are combined with the
        // body into a ready call.
        return new PostHttpUrlRequest(url, tag, headers, params, content).build();
    }
}
