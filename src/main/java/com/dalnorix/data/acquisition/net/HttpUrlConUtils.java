/*
 * Runs HTTP requests on a fixed-size thread pool whose size comes from STCBigDataConfig and
 * delivers results through a Callback. execute logs the call, then the pool thread runs request,
 * which opens the connection, writes the body for POST, and reads the whole response as UTF-8
 * text. The status must be exactly 200, otherwise an error is reported. The outcome is passed to
 * sendSuccessResultCallback or sendFailResultCallback, which move it onto a ThreadManager thread.
 * On success the callback's parse turns the text into its own type before onResponse receives it.
 */
package com.dalnorix.data.acquisition.net;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.manager2.ThreadManager;
import com.dalnorix.data.acquisition.net.builder.PostHttpUrlBuilder;
import com.dalnorix.data.acquisition.net.callback.Callback;
import com.dalnorix.data.acquisition.net.request.HttpUrlCall;
import com.dalnorix.data.acquisition.net.result.SimpleCallBack;
import com.dalnorix.data.acquisition.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUrlConUtils implements IHttpClient {
    private static volatile HttpUrlConUtils mInstance;

    private ExecutorService executor;
    /**
     * Static record of the pool size used when the instance was built.
     */
    private static int threadPoolSize;

    private HttpUrlConUtils() {
        threadPoolSize = STCBigDataConfig.getThreadPoolSize();
        executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    /**
     * A new instance is made only while mInstance is null. A config size that differs from
     * threadPoolSize alone does not replace the existing one or its pool.
     */
    public static HttpUrlConUtils getInstance() {
        if (mInstance == null || threadPoolSize != STCBigDataConfig.getThreadPoolSize()) {
            if (mInstance == null) {
                synchronized (HttpUrlConUtils.class) {
                    mInstance = new HttpUrlConUtils();
                }
            }
        }
        return mInstance;
    }

    public PostHttpUrlBuilder postString() {
        return new PostHttpUrlBuilder();
    }

    @Override
    public void execute(final HttpUrlCall call, final Callback callback) {
        Log.d("-REQUEST " ,"http url is :" + call.getRequest().getUrl() + " --- content is :"+ call.getRequest().getContent());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                request(call, new SimpleCallBack() {
                    @Override
                    public void onError(Exception e) {
                        sendFailResultCallback(e, callback);
                    }

                    @Override
                    public void onResponse(String response) {
                        sendSuccessResultCallback(response, callback);
                    }
                });
            }
        });
    }

    /**
     * Static and synchronous: called directly, it blocks the caller's thread until the exchange
     * ends. callBack may be null, in which case outcomes are dropped.
     */
    public static void request(HttpUrlCall call, SimpleCallBack callBack) {
        HttpURLConnection urlConnection = null;

        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            URL url = new URL(call.getRequest().getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", call.getRequest().getMediaType());
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            urlConnection.setRequestMethod(call.getRequest().getMethod());
            // Config intervals are in seconds and become milliseconds here, e.g. 10 becomes 10000.
            urlConnection.setConnectTimeout(STCBigDataConfig.getTimeOutInterval() * 1000);
            urlConnection.setReadTimeout(STCBigDataConfig.getReadTimeOutInterval() * 1000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            // Only POST sends a body. Other methods still enable output but write nothing.
            if ("POST".equalsIgnoreCase(call.getRequest().getMethod())) {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                byte[] bytes = call.getRequest().getContent().getBytes("UTF-8");
                wr.write(bytes);
                wr.flush();
                wr.close();
            }

            // Any other status, including other 2xx codes, ends in onError with a generic
            // IOException and the body unread.
            if (urlConnection.getResponseCode() == 200) {
                in = new BufferedInputStream(urlConnection.getInputStream());
                out = new ByteArrayOutputStream();

                // Reads in 1024-byte chunks until end of stream, so the whole body is buffered in
                // memory before decoding.
                byte[] buf = new byte[1024];
                int len = 0;

                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }

                if (callBack != null)
                    callBack.onResponse(new String(out.toByteArray(), "UTF-8"));
            } else {
                if (callBack != null)
                    callBack.onError(new IOException("Data read error"));
            }
        } catch (Exception e) {
            if (callBack != null)
                callBack.onError(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    if (callBack != null)
                        callBack.onError(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (callBack != null)
                        callBack.onError(e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    /**
     * Does nothing for a null callback. The error is delivered on a ThreadManager thread, not the
     * pool thread.
     */
    public void sendFailResultCallback(final Exception e, final Callback callback) {
        if (callback != null) {
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
    }

    /**
     * parse runs on the ThreadManager thread too, so parsing errors surface there and not in
     * request.
     */
    public void sendSuccessResultCallback(final Object object, final Callback callback) {
        if (callback != null) {
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    Log.d("-RESPONSE", "response is :" + object);
                    callback.onResponse(callback.parse(object.toString()));
                }
            });
        }
    }
}
