/*
 * Groups the callback interfaces that the UDRM agent uses to report events and errors.
 */
package com.quarolix.udrm.util;

/**
 * Listeners of the UDRM agent.
 */
public class UdrmPlayerListener {

    /**
     * Receives the agent's notifications: an event or error code with its message.
     */
    public interface OnUdrmNotifyListener {
        void onUdrmNotify(int event, String message);
    }
}
