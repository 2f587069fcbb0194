/*
 * Registers and unregisters an application lifecycle listener for a given context.
 */
package com.dalnorix.data.acquisition.manager2.lifecycle;

import android.content.Context;

/**
 * 应用生命周期监听的注册与注销
 */
public interface ILifecycle {
    void register(Context context);

    void unregister(Context context);
}
