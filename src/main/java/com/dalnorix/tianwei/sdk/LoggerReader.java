/*
 * Turns collected logcat bytes into one password-protected zip. readComplete writes a CPU snapshot
 * from top, the contents of /proc/meminfo, the logcat bytes and optional ANR traces into one text
 * buffer. That buffer becomes a single entry written through EncryptZipOutput. Both the password
 * and the file name come from the capture time and Logger.reportTerminalLogSecretPrefix via
 * Tools.MD5. Non-crash results are queued on UploadService, while crash results are only returned
 * for the caller to save.
 */
package com.dalnorix.tianwei.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.upload.UploadService;
import com.dalnorix.tianwei.sdk.utils.LoggerTime;
import com.dalnorix.tianwei.sdk.utils.Tools;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nochump.util.zip.EncryptZipEntry;
import nochump.util.zip.EncryptZipOutput;

/**
 * 日志读取器
 */
public class LoggerReader {

    /**
     * Each header is wrapped in "\n\r" so that a section starts on its own line even when the
     * preceding output lacks a trailing newline.
     */
    private final static String SPLIT_LINE_CPU = "\n\r====================CPU INFO====================\n\r";
    private final static String SPLIT_LINE_MEMORY = "\n\r====================MEMORY INFO====================\n\r";
    private final static String SPLIT_LINE_LOGCAT = "\n\r====================LOGCAT INFO====================\n\r";
    private final static String SPLIT_LINE_ANR = "\n\r====================ANR INFO====================\n\r";

    private BaseInfo info;

    /**
     * The BaseInfo is attached unchanged to every UploadInfo this reader produces, and isCrash
     * inspects its errcode.
     */
    LoggerReader(BaseInfo info) {
        this.info = info;
    }

    /**
     * 解析并上传
     *
     * @param outputStream 已收集的logcat日志
     * @param needANR      是否需要抓取ANR日志
     * @param isCrash      是否为崩溃日志,为true时不加入上传队列
     */
    UploadInfo readComplete(ByteArrayOutputStream outputStream, boolean needANR, boolean isCrash) {
        if (outputStream == null) {
            Log.d(Logger.TAG, "readComplete>>>>>logs is empty");
            return null;
        } else {

            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try {
                content.write(SPLIT_LINE_CPU.getBytes());
                content.write(getCpuInfo().getBytes());
                content.write(SPLIT_LINE_MEMORY.getBytes());
                content.write(getMemoryInfo().getBytes());
                content.write(SPLIT_LINE_LOGCAT.getBytes());
                // writeTo copies the whole buffer. ByteArrayOutputStream.close has no effect, so
                // the caller's Pair still holds readable bytes afterward.
                outputStream.writeTo(content);
                outputStream.close();

                if (needANR) {
                    content.write(SPLIT_LINE_ANR.getBytes());
                    content.write(getANRInfo().getBytes());
                }
                content.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //将日志内容写入压缩包,并且设置密码进行加密。
            UploadInfo uploadInfo = new UploadInfo();
            uploadInfo.info = info;
            String logTime = LoggerTime.getCurrentTime();
            // The file name is the hash of the password, so both are fixed by logTime plus the
            // prefix. If LoggerTime returns the same string twice, the two captures get the same
            // name.
            String psw = Tools.MD5(logTime + Logger.reportTerminalLogSecretPrefix);
            String fileName = Tools.MD5(psw) + ".zip";
            uploadInfo.fileName = fileName;  // 名称
            ByteArrayOutputStream zipArray = new ByteArrayOutputStream();

            try {
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(zipArray);
                EncryptZipOutput out = new EncryptZipOutput(bufferedOutputStream, psw);
                EncryptZipEntry entry = new EncryptZipEntry(logTime + ".txt");
                out.putNextEntry(entry);
                content.writeTo(out);
                content.close();
                // The entry must be closed before the stream. zipArray receives the buffered bytes
                // only once out.close flushes through the BufferedOutputStream.
                out.closeEntry();
                out.close();
                zipArray.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            uploadInfo.byteArrayOutputStream = zipArray;
            // Crash captures are returned without queueing, because the crash handler persists
            // them itself.
            if (!isCrash) {
                UploadService.getInstance().add(uploadInfo);
            }
            return uploadInfo;
        }
    }

    private static String getMemoryInfo() {
        StringBuilder memoryInfo = new StringBuilder("");
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                memoryInfo.append(line).append("\n");
            }
            // Ends the section with "\r", matching the other snapshot helpers. A read failure
            // returns whatever lines were read so far.
            memoryInfo.append("\r");
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return memoryInfo.toString();
    }

    private static String getCpuInfo() {
        StringBuilder cpuInfo = new StringBuilder("");

        try {
            // Output is read to the end of the stream. Any exception, including a missing command,
            // yields a partial or empty section rather than aborting the capture.
            Process ps = Runtime.getRuntime().exec("top -n 1 -d 1 -m 30 -t");
            if (ps != null) {
                InputStream inputStream = ps.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = in.readLine()) != null) {
                    cpuInfo.append(line).append("\n");
                }
                cpuInfo.append("\r");
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpuInfo.toString();
    }

    private static String getANRInfo() {
        StringBuilder anrInfo = new StringBuilder("");
        try {
            // If the traces file cannot be read, the command's standard output is empty and the
            // ANR section holds only the trailing "\r".
            Process process = Runtime.getRuntime().exec("cat /data/anr/traces.txt");
            InputStream inputStream = process.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = in.readLine()) != null) {
                anrInfo.append(line).append("\n");
            }
            anrInfo.append("\r");
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return anrInfo.toString();
    }

    /**
     * Crash readers are recognised by an errcode equal to ERROR_CODE_CRASH.
     * LoggerService.addLoggerReader runs them at once instead of queueing them.
     */
    boolean isCrash() {
        return info != null && TextUtils.equals(info.getErrcode(), Logger.ERROR_CODE_CRASH);
    }

}
