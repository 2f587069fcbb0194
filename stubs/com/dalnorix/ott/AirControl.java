// Stand-in for the remote-control host's AirControl: replies to a request a remote device made
// through the host. No remote device is attached, so the reply is only logged.
package com.dalnorix.ott;

import android.util.Log;

public class AirControl {
    private static final String TAG = "AirControl";

    public static void replyEvent(int eventId, int code, String message, String data) {
        Log.d(TAG, "replyEvent eventId=" + eventId + " code=" + code + " message=" + message + " data=" + data);
    }
}
