/*
 * Drives a stream proxy reached over HTTP on the local host, and only while
 * AppFunction.FUNCTION_ENABLE_OTTTV_PROXY is on; otherwise both public calls do nothing.
 * getLocationUrl sends switch_stream, takes the stream index from its XML reply, then asks
 * get_stream_play_url for that index, with both replies parsed by getResultfromXml into Result and
 * Stream. The outcome reaches the caller by setting the LocationObserve fields and then calling
 * run, on success from the second handler or on failure from the barrier's error runnable.
 * stopStream releases a stream by index and only logs the outcome.
 */
package com.dalnorix.aaa.app.utils;

import android.text.TextUtils;

import com.dalnorix.OTTTV;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpStack.XulHttpResponseHandler;
import com.dalnorix.xulapp.http.XulHttpStack.XulHttpTask;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;

public class OTTTVHelper {
    /**
     * Sent as the index query, the same field getLocationUrl reports in _streamIndex; the reply
     * only decides which line is logged.
     */
    public static void stopStream(int stream_id) {
        if (AppFunction.FUNCTION_ENABLE_OTTTV_PROXY) {
            XulHttpStack.newTask("127.0.0.1:7778", "/api/stop_stream")
                    .addQuery("index", stream_id)
                    .get(new XulHttpResponseHandler() {
                        @Override
                        public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                            if (response.code == 200) {
                                XulLog.i("Player", "关闭流成功!");
                            } else {
                                XulLog.i("Player", "关闭流失败!");
                            }
                            return 0;
                        }
                    });
        }
    }

    static class Stream {
        String index;
        String play_url;
        String code;
        String reason;

        @Override
        public String toString() {
            return "Stream [index=" + index + ", play_url=" + play_url + ", code=" + code + ", reason=" + reason + "]";
        }

    }

    static class Result {
        String ret;
        String reason;
        String api_run_ms;
        Stream stream;

        @Override
        public String toString() {
            return "Result [ret=" + ret + ", reason=" + reason + ", api_run_ms=" + api_run_ms + ", stream=" + stream + "]";
        }
    }

    /**
     * Walks only the root's direct children: result fills ret, reason and api_run_ms, each stream
     * element replaces result.stream, and other names are ignored. Parse errors are printed and
     * the partly filled Result is still returned, so the return is never null but stream may be.
     */
    public static Result getResultfromXml(InputStream in) {
        Result result = new Result();
        try {
            XulDataNode respData = XulDataNode.build(in);
            for (XulDataNode node = respData.getFirstChild(); node != null; node = node.getNext()) {
                String nodeName = node.getName();
                if ("result".equals(nodeName)) {
                    result.api_run_ms = node.getAttributeValue("api_run_ms");
                    result.reason = node.getAttributeValue("reason");
                    result.ret = node.getAttributeValue("ret");
                }
                else if ("stream".equals(nodeName)) {
                    Stream stream = new Stream();
                    stream.code = node.getAttributeValue("code");
                    stream.play_url = node.getAttributeValue("play_url");
                    stream.index = node.getAttributeValue("index");
                    stream.reason = node.getAttributeValue("reason");
                    result.stream = stream;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Callers subclass this and read the three fields inside run, which is called only after they
     * are set; on failure they hold false, 0 and null.
     */
    public static abstract class LocationObserve extends CancellableRunnable {
        protected boolean _success;
        protected int _streamIndex;
        protected String _streamUrl;
    }

    public static void getLocationUrl(String url, String cdn, final LocationObserve observe) {
        if (AppFunction.FUNCTION_ENABLE_OTTTV_PROXY) {
            // The OTTTV library is initialised with the app context on every call, before any
            // request goes out.
            OTTTV.init(XulApplication.getAppContext());
            String requestUrl = url;

            XulLog.i("Player", "getLocationUrl 中间件启动  请求启动流 api:" + requestUrl);

            // The one barrier wraps both response handlers, and its onError runnable holds the
            // only failure report to observe.
            final XulHttpTaskBarrier barrier = new XulHttpTaskBarrier();

            barrier.onError(new Runnable() {
                @Override
                public void run() {
                    // With a null observe, failures go unreported; the fields are reset before
                    // run, so stale success data is not read.
                    if (observe != null) {
                        observe._success = false;
                        observe._streamIndex = 0;
                        observe._streamUrl = null;
                        observe.run();
                    }
                }
            });
            XulHttpStack.newTask("127.0.0.1:7778", "/api/switch_stream")
                    .addQuery("cdn", cdn)
                    .addQuery("data_url", requestUrl)
                    .get(barrier.wrap(new XulHttpResponseHandler() {
                        @Override
                        public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                            // A non-200 switch reply ends here without calling observe directly,
                            // leaving failure to the barrier.
                            if (response.code != 200) {
                                return 0;
                            }
                            final Result mResult = getResultfromXml(response.data);
                            XulLog.i("Player", "getLocationUrl 中间件启动流成功");
                            // A switch reply without a stream element is failed the same way,
                            // since its index is needed for the next request.
                            if (mResult.stream == null) {
                                response.code = 400;
                                return 0;
                            }
                            // The second request looks up the play URL for the index the proxy
                            // assigned in the switch reply.
                            XulHttpStack.newTask("127.0.0.1:7778", "/api/get_stream_play_url")
                                    .addQuery("index", mResult.stream.index)
                                    .get(barrier.wrap(new XulHttpResponseHandler() {
                                        @Override
                                        public int onResult(XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                            if (response.code == 200) {
                                                XulLog.i("Player", "getLocationUrl 中间件获得播放流收到回应");
                                                // mResult.stream is replaced by the second reply's
                                                // stream, so the index and URL given to observe come
                                                // from that reply, not from the switch reply.
                                                mResult.stream = getResultfromXml(response.data).stream;
                                                XulLog.i("Player", "getLocationUrl 中间件获得播放流地址成功");
                                                // Success needs a non-null observe and a stream with
                                                // a non-empty play_url; otherwise the code is
                                                // rewritten to 400, as in the missing-stream case,
                                                // so it fails like a non-200 reply.
                                                if (observe != null && mResult.stream != null && !TextUtils.isEmpty(mResult.stream.play_url)) {
                                                    observe._success = true;
                                                    observe._streamIndex = Integer.valueOf(mResult.stream.index);
                                                    observe._streamUrl = mResult.stream.play_url;
                                                    observe.run();
                                                } else {
                                                    response.code = 400;
                                                }
                                            }
                                            return 0;
                                        }
                                    }));
                            return 0;
                        }
                    }));
        }
    }
}
