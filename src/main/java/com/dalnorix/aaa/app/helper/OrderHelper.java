/*
 * Sends the purchase provider's pay QR code query for an order and hands the outcome to the
 * caller's callback.
 */
package com.dalnorix.aaa.app.helper;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class OrderHelper {
    private final static String TAG = OrderHelper.class.getSimpleName();

    /**
     * Every argument becomes a query field, and isRecharge is always "false"; timeout comes from
     * the persisted "weixin_qrcode_count_down" string, which String.valueOf turns into "null" when
     * it is null.
     */
    public static void requestUnionPayQrCode(String orderId, String channelId, String productId, String mediaId, String notifyUrl, boolean initiatePayment, XulDataCallback requestCallback) {
        XulLog.d(TAG, String.format("requestUnionPayQrCode,orderId=%s,channelId=%s,productId=%s,mediaId=%s,notifyUrl=%s,isThirdRecharge=%s", orderId, channelId, productId, mediaId, notifyUrl, initiatePayment));
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PURCHASE_QUERY_PAY_QRCODE)
                .where("orderId").is(orderId)
                .where("payChannelId").is(channelId)
                .where("payProductId").is(productId)
                .where("isRecharge").is(String.valueOf(false))
                .where("notifyUrl").is(notifyUrl)
                .where("mediaId").is(mediaId)
                .where("initiatePayment").is(String.valueOf(initiatePayment))
                .where("timeout").is(String.valueOf(ProviderCacheManager.loadPersistentString("weixin_qrcode_count_down")))
                .exec(requestCallback);
    }
}
