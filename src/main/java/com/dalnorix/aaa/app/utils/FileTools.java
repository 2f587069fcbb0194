/*
 * Deletes a path depth-first, children before their directory.
 */
package com.dalnorix.aaa.app.utils;

import java.io.File;

public class FileTools {
    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left at the path.
     */
    public static boolean deleteFolder(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // listFiles() is null for a plain file or a missing path, which ends the recursion.
        // Failures further down are not reported, except through the final exists() check.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child.getPath());
            }
        }
        file.delete();
        return !file.exists();
    }
}
