// Stand-in for the remote-control host's AirControlHost: keeps the listeners pages register. No
// remote device is attached, so nothing is ever delivered to them.
package com.dalnorix.remote_key;

import java.util.concurrent.CopyOnWriteArrayList;

public class AirControlHost {
    private static final CopyOnWriteArrayList<IAirCommandListener> listeners = new CopyOnWriteArrayList<>();

    public static void registerAirCommandListener(IAirCommandListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterAirCommandListener(IAirCommandListener listener) {
        listeners.remove(listener);
    }
}
