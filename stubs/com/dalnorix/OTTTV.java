// Stand-in for the OTT stream proxy library's OTTTV: init would start the native stream proxy that
// answers on 127.0.0.1:7778. The proxy is not provided, so init does nothing and requests to that
// port fail (OTTTVHelper then reports the stream as not available).
package com.dalnorix;

import android.content.Context;

public class OTTTV {

    public static void init(Context context) {
    }
}
