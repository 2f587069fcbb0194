/*
 * Wraps one HttpUrlRequest so it can be run: execute hands this call and the caller's callback to
 * the shared HttpUrlConUtils instance, which can read the request back through getRequest.
 */
package com.dalnorix.data.acquisition.net.request;

import com.dalnorix.data.acquisition.net.HttpUrlConUtils;
import com.dalnorix.data.acquisition.net.callback.Callback;

public class HttpUrlCall<T> {

    private HttpUrlRequest request;

    public HttpUrlCall(HttpUrlRequest request) {
        this.request = request;
    }

    public void execute(Callback<T> callback) {

        HttpUrlConUtils.getInstance().execute(this, callback);

    }


    public HttpUrlRequest getRequest() {
        return request;
    }
}
