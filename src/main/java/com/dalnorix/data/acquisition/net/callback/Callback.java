/*
 * Receives a request outcome: parse converts raw text to T, then onResponse or onError.
 */
package com.dalnorix.data.acquisition.net.callback;

public abstract class Callback<T> {

    public abstract void onError(Exception e);

    public abstract void onResponse(T response);

    public abstract T parse(String response);
}
