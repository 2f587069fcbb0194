package com.dalnorix.xulapp.router.callback;

import com.dalnorix.xulapp.router.model.JumpParams;

/**
 * Interceptor callback.
 *
 */
public interface InterceptorCallback {
    /**
     * Continue process
     *
     */
    void onContinue(JumpParams params);

    /**
     * Interrupt process.
     *
     * @param exception Something exception.
     */
    void onInterrupt(Throwable exception);

}
