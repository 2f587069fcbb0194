/*
 * Copies an InputStream into a file, answering true or false instead of throwing.
 */
package com.dalnorix.aaa.app.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileIOUtils {
    /**
     * Copies the stream into the file, creating missing parent directories. With append false the
     * file is replaced. The stream is read to its end but not closed.
     */
    public static boolean writeFileFromIS(String filePath, InputStream is, boolean append) {
        if (filePath == null || is == null) {
            return false;
        }
        File file = new File(filePath);
        File parent = file.getParentFile();
        // exists() is tested first because mkdirs() returns false for a directory that already
        // exists.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream os = new FileOutputStream(file, append)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Bytes written before the error stay in the file. With append false, the old contents
            // are already gone.
            return false;
        }
    }
}
