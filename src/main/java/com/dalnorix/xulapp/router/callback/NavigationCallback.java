package com.dalnorix.xulapp.router.callback;

import com.dalnorix.xulapp.router.model.JumpParams;

/**
 * Callback of route
 *
 */
public interface NavigationCallback {
    /**
     * callback when jump custom page destination find route
     */
    boolean onFound(JumpParams params);

    /**
     * callback when jump failed.
     */
    boolean onLost(int errorCode, JumpParams params);

    /**
     * callback when jump delivery arrived.
     */
    boolean onArrival(JumpParams params);

    /**
     * callback when jump delivery interrupt.
     */
    boolean onInterrupt(JumpParams params);
}
