/*
 * Fetches a URL into a file on a new thread for each start(), and can resume a partial file with
 * an HTTP Range request. Each start() first stops the previous download. That download's own
 * stopped flag then silences its thread, so only the newest download reports to the handler.
 * Progress is shared through volatile fields that the worker writes and getProgress() reads.
 */
package com.dalnorix.aaa.app.utils;

import android.os.Handler;

import com.dalnorix.xul.XulWorker;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file on a worker thread and reports to the handler: MSG_STARTING once,
 * MSG_RECIVING while bytes arrive, then MSG_FINISHED (obj: JSONObject with "filePath") or
 * MSG_ERROR. After stop() nothing more is reported.
 */
public class FileDownloader {
    public static final int MSG_STARTING = 1;
    public static final int MSG_ERROR = 2;
    public static final int MSG_FINISHED = 3;
    public static final int MSG_RECIVING = 4;

    /**
     * Minimum number of milliseconds between two MSG_RECIVING messages.
     */
    private static final long RECEIVING_INTERVAL = 200;

    private final Handler handler;
    /**
     * The download that getProgress() reports on. It is null before any start and after stop().
     */
    private volatile Download current;

    public FileDownloader(Handler handler) {
        this.handler = handler;
    }

    /**
     * With overwrite the file is written from the start; without it, bytes already in the file are
     * kept and only the rest is asked for.
     */
    public void start(String url, File target, boolean overwrite) {
        stop();
        Download download = new Download(url, target, overwrite);
        current = download;
        new Thread(download, "FileDownloader").start();
    }

    public void stop() {
        Download download = current;
        if (download != null) {
            // The old thread is not interrupted. It leaves its read loop once the read in progress
            // returns, and it sends nothing more.
            download.stopped = true;
            current = null;
        }
    }

    /**
     * Fraction done, 0 to 1; 0 while the size is unknown.
     */
    public float getProgress() {
        Download download = current;
        // done divided by total, capped at 1, e.g. done 1200 of total 1500 gives 0.8.
        return download == null || download.total <= 0 ? 0 : Math.min(1f, (float) download.done / download.total);
    }

    private class Download implements Runnable {
        final String url;
        final File target;
        final boolean overwrite;
        volatile boolean stopped;
        volatile long done;
        volatile long total;

        Download(String url, File target, boolean overwrite) {
            this.url = url;
            this.target = target;
            this.overwrite = overwrite;
        }

        @Override
        public void run() {
            send(MSG_STARTING, null);
            HttpURLConnection conn = null;
            try {
                // length() is 0 for a missing file, so a first download asks for the whole file.
                long kept = overwrite ? 0 : target.length();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(XulWorker.DEFAULT_CONNECT_TIMEOUT);
                conn.setReadTimeout(XulWorker.DEFAULT_READ_TIMEOUT);
                if (kept > 0) {
                    conn.setRequestProperty("Range", "bytes=" + kept + "-");
                }
                int code = conn.getResponseCode();
                // Any other status ends in MSG_ERROR, e.g. 416 when the kept bytes already reach
                // the end of the file.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IllegalStateException("HTTP " + code);
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 means the server ignored Range and is sending the whole file, so the
                    // file is written from the start instead of appended to.
                    kept = 0;
                }
                done = kept;
                long length = conn.getContentLengthLong();
                // For example, 1000 bytes kept and a 206 with 500 bytes give done 1000 and total
                // 1500. total is -1 when the server sends no length.
                total = length < 0 ? -1 : kept + length;
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target, kept > 0)) {
                    byte[] buf = new byte[8192];
                    // Starting at 0 makes the first chunk report at once.
                    long lastReport = 0;
                    int len;
                    while (!stopped && (len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        done += len;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= RECEIVING_INTERVAL) {
                            lastReport = now;
                            send(MSG_RECIVING, null);
                        }
                    }
                }
                // A stopped download keeps its partial file, which a later start without overwrite
                // can resume.
                if (!stopped) {
                    // Setting total to done makes progress read 1 even when the length was
                    // unknown.
                    total = done;
                    JSONObject result = new JSONObject();
                    result.put("filePath", target.getAbsolutePath());
                    send(MSG_FINISHED, result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(MSG_ERROR, null);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void send(int what, Object obj) {
            // Checked for each message, so a stop() between steps drops all the rest.
            if (!stopped && handler != null) {
                handler.sendMessage(handler.obtainMessage(what, obj));
            }
        }
    }
}
