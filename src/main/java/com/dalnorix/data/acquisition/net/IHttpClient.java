/*
 * Contract for running an HTTP call and reporting its outcome to a Callback.
 */
package com.dalnorix.data.acquisition.net;

import com.dalnorix.data.acquisition.net.callback.Callback;
import com.dalnorix.data.acquisition.net.request.HttpUrlCall;

public interface IHttpClient {
    void execute(HttpUrlCall call, Callback callback);
}
