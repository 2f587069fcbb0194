/*
 * Registers under a fixed name as an HTTP filter and overrides nothing else, so the base filter
 * behaviour applies to every request.
 */
package com.dalnorix.aaa.app.ottapi;

import com.dalnorix.xulapp.http.XulHttpFilter;

/**
 * The filter slot for encoding OTT request URLs and decoding the replies. The backend takes plain
 * requests, so requests and responses pass through unchanged.
 */
public class OttUrlCodec extends XulHttpFilter {
    @Override
    public String name() {
        return "OTT URL codec";
    }
}
