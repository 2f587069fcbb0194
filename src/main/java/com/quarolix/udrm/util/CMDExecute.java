/*
 * Runs an external command, with the standard error output merged into the standard output, and
 * collects everything it prints as one string.
 */
package com.quarolix.udrm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command and returns what it printed.
 */
public class CMDExecute {

    /**
     * Runs cmd in workDir (the current directory when workDir does not exist) and returns its
     * standard output. Never null: a command that cannot be run gives "".
     */
    public synchronized String run(String[] cmd, String workDir) throws IOException {
        // All output is buffered in memory, so the whole output of the command is held until the
        // call returns.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            // A null workDir or a path that is not a directory leaves the child in this process's
            // working directory.
            if (workDir != null && new File(workDir).isDirectory()) {
                builder.directory(new File(workDir));
            }
            // With the error output merged, the single read loop drains both streams, so the
            // returned text includes error messages, and the child cannot stall on a full error
            // pipe.
            builder.redirectErrorStream(true);
            Process process = builder.start();
            InputStream in = process.getInputStream();
            byte[] buf = new byte[1024];
            int len;
            // The loop ends at end of stream, which comes when the command closes its output,
            // normally when it exits.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bytes are decoded with the platform's default charset.
        return out.toString();
    }
}
