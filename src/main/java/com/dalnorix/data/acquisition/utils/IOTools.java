/*
 * Provides a stream-to-text helper that buffers everything in a ByteArrayOutputStream before
 * decoding, so memory grows with the stream length.
 */
package com.dalnorix.data.acquisition.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOTools {

    /**
     * Reads the stream to its end as UTF-8 text. The stream is not closed.
     */
    public static String convertStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // Reads in 1 KB pieces until end of stream; a stream that never ends keeps this call
        // blocked.
        while ((len = inputStream.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toString("UTF-8");
    }
}
