/*
 * Callback for plain-text responses: parse returns the response string unchanged.
 */
package com.dalnorix.data.acquisition.net.result;

import com.dalnorix.data.acquisition.net.callback.Callback;

public abstract class SimpleCallBack extends Callback<String> {
    @Override
    public String parse(String response) {
        return response;
    }
}
