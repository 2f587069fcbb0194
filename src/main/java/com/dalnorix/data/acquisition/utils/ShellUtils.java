/*
 * Runs one command through a fresh sh or su process and collects its exit code, stdout and stderr
 * into a CommandResult. The command goes to the process's stdin followed by exit, stdin is closed,
 * and the call waits up to ten seconds. checkRootPermission reuses this with a trivial echo under
 * su and succeeds only on exit code 0.
 */
package com.dalnorix.data.acquisition.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * 执行shell命令（root时通过su），超时或失败时 result 非0
 */
public class ShellUtils {
    private static final long TIMEOUT_SECONDS = 10;

    /**
     * result holds the exit code, or -1 when the process timed out or could not be started; both
     * messages are trimmed output text.
     */
    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    public static boolean checkRootPermission() {
        return execCommand("echo root", true).result == 0;
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            OutputStream os = process.getOutputStream();
            // The trailing exit and the closed stdin let the shell end after the command instead
            // of waiting for more input.
            os.write((command + "\nexit\n").getBytes("UTF-8"));
            os.close();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return new CommandResult(-1, "", "timeout");
            }
            return new CommandResult(process.exitValue(), read(process.getInputStream()), read(process.getErrorStream()));
        } catch (Exception e) {
            return new CommandResult(-1, "", String.valueOf(e.getMessage()));
        } finally {
            if (process != null) {
                // Destroying the process on every path also ends a shell still running after a
                // timeout.
                process.destroy();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toString("UTF-8").trim();
    }
}
