/*
 * Polls a payment status endpoint for one order until it reports a final status, the time limit
 * passes or stop is called, then posts a purchase success or failure message. query sends the
 * first request. The wrapped response handler stores status and reason in payState and reason,
 * which are state shared with the barrier's onOk callback. That callback reads them to decide
 * whether to post an event or to schedule another request two seconds later on the main looper.
 * stop cancels any pending poll and prevents further ones.
 */
package com.dalnorix.aaa.app.provider;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;

public class PayStateHelper {
    private static final String TAG = PayStateHelper.class.getSimpleName();
    /**
     * Multiplied by 1000 before comparing with elapsed XulUtils.timestamp() values, so 600 gives a
     * limit of 600000 in those units.
     */
    public static final int TIME_QUERY_PURCHASE_RESULT = 600;  //查询购买结果时间

    private String orderId;
    private String productId;
    private String isRecharge;
    private String channelId;
    private int timeout = TIME_QUERY_PURCHASE_RESULT;
    private String payState = "";
    private String reason = "";
    /**
     * Cleared only by stop; a delayed poll checks it before sending its request.
     */
    private boolean needPolling = true;
    /**
     * Bound to the main looper, so delayed polls run on the main thread; removing its callbacks
     * before each post keeps at most one poll pending.
     */
    private Handler queryPayStateHandler;

    public PayStateHelper(String orderId, String productId, String isRecharge, String channelId) {
        this.orderId = orderId;
        this.productId = productId;
        this.isRecharge = isRecharge;
        this.channelId = channelId;
        XulMessageCenter.getDefault().register(this);
        queryPayStateHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns this so it can be chained before query; the value is read each time a result
     * arrives.
     */
    public PayStateHelper setTimeout(int value) {
        timeout = value;
        return this;
    }

    public PayStateHelper query() {
        XulLog.d(TAG, "query:" + toString());
        // The limit counts from this call, not from each request, so all polls in the chain share
        // one deadline.
        final long lastQueryTime = XulUtils.timestamp();
        final XulHttpTaskBarrier queryPayResult = new XulHttpTaskBarrier();
        // The same node is reused for the event, with extInfo, and isRecharge on success, added
        // only when a final status arrives.
        final XulDataNode dataNode = XulDataNode.obtainDataNode("info");
        dataNode.appendChild("orderId", orderId);
        dataNode.appendChild("productId", productId);
        dataNode.appendChild("payChannel", channelId);

        // A failed request runs this empty callback, so no event is posted and no further poll is
        // scheduled.
        queryPayResult.onError(new Runnable() {
            @Override
            public void run() {
            }
        });

        queryPayResult.onOk(new Runnable() {
            @Override
            public void run() {
                // Checked first, so once the deadline passes polling ends with no event even if
                // the latest status is final.
                if (XulUtils.timestamp() - lastQueryTime > timeout * 1000) {
                    XulLog.d(TAG, "timeout:" + orderId);
                } else if ("310002".equals(payState)) {
                    dataNode.appendChild("extInfo", reason);
                    XulLog.d(TAG, "failed:" + orderId);
                    notifyEvent(CommonMessage.EVENT_PURCHASE_FAILED, dataNode);
                } else if ("310001".equals(payState)) {
                    dataNode.appendChild("extInfo", reason);
                    dataNode.appendChild("isRecharge", isRecharge);
                    XulLog.d(TAG, "success:" + orderId);
                    notifyEvent(CommonMessage.EVENT_PURCHASE_SUCCESS, dataNode);
                } else {
                    // Any other status, including one never read, schedules one more request after
                    // 2000 ms, replacing any poll already pending.
                    queryPayStateHandler.removeCallbacksAndMessages(null);
                    queryPayStateHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (needPolling) {
                                queryState(orderId, productId, "polling", queryPayResult);
                            }
                        }
                    }, 2000);
                }
            }
        });
        // Drops a poll left from an earlier query on this instance before the new chain starts.
        queryPayStateHandler.removeCallbacksAndMessages(null);
        queryState(orderId, productId, "polling", queryPayResult);
        return this;
    }

    private void queryState(String orderId, String productId, String nns_action, XulHttpTaskBarrier queryPayResult) {
        // Only the productId part parsed from productId is sent, while the order id goes out as
        // nns_business_id.
        DataModelUtils.ProductId payProduct = DataModelUtils.parseProductId(productId);
        XulHttpStack.XulHttpTask xulHttpTask = XulHttpStack.newTask("n60_a_13");
        xulHttpTask.addQuery("nns_business_id", orderId);
        xulHttpTask.addQuery("nns_product_id", payProduct.productId);
        xulHttpTask.addQuery("nns_action", nns_action);
        xulHttpTask.get(queryPayResult.wrap(new XulHttpStack.XulHttpResponseHandler() {
            @Override
            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                response.code = 200;
                try {
                    XulDataNode rootNode = XulDataNode.build(response.data);
                    XulDataNode data = rootNode.getChildNode("data");
                    // If the body or its data node is missing, the exception is logged and
                    // payState and reason keep their previous values, so onOk repeats its last
                    // decision.
                    payState = data.getChildNodeValue("status");
                    reason = data.getChildNodeValue("reason");
                } catch (Exception e) {
                    XulLog.e(TAG, e);
                }
                return 0;
            }
        }));
    }

    /**
     * Removes the pending delayed poll and clears needPolling so a poll already dequeued sends no
     * request.
     */
    public void stop() {
        queryPayStateHandler.removeCallbacksAndMessages(null);
        needPolling = false;
        XulLog.d(TAG, "stop:" + orderId);
    }

    private void notifyEvent(int code, Object data) {
        XulMessageCenter.buildMessage().setTag(code).setData(data).post();
    }

    @Override
    public String toString() {
        return "PayStateHelper{" +
                "orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", isRecharge='" + isRecharge + '\'' +
                ", channelId='" + channelId + '\'' +
                ", timeout=" + timeout +
                ", payState='" + payState + '\'' +
                ", reason='" + reason + '\'' +
                ", needPolling=" + needPolling +
                ", queryPayStateHandler=" + queryPayStateHandler +
                '}';
    }
}
