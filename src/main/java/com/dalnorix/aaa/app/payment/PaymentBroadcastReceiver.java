/*
 * Handles a payment broadcast from a calling app. onReceive reads the order details from the
 * intent extras, stores the caller's id, session, package and product data in cpHolder, and opens
 * either the recharge screen or the product-list screen with the details packed into a Bundle. The
 * static cpHolder links this call to backToCp, which later relaunches the caller by its package
 * name. backToCp therefore works only after a broadcast has been handled, and only once per
 * broadcast.
 */
package com.dalnorix.aaa.app.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * 支付广播接受器
 */
public class PaymentBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = PaymentBroadcastReceiver.class.getSimpleName();

    /**
     * Holds the latest caller's details between onReceive and backToCp; each handled broadcast
     * overwrites it, and a successful backToCp clears it to null.
     */
    public static PaymentHelper cpHolder = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        XulLog.i(TAG, "onReceive");
        XulMessageCenter.getDefault().register(this);
        String sessionId = intent.getStringExtra("session_id");
        String packageName = intent.getStringExtra("package_name");
        String cpId = intent.getStringExtra("cp_id");
        String videoId = intent.getStringExtra("video_id");
        String videoName = intent.getStringExtra("video_name");
        String videoIndexId = intent.getStringExtra("video_index_id");
        String videoSourceId = intent.getStringExtra("video_source_id");
        String playbillId = intent.getStringExtra("playbill_id");
        String products = intent.getStringExtra("products");
        String exData = intent.getStringExtra("ex_data");
        String cpName = intent.getStringExtra("cp_name");
        String cpOrderId = intent.getStringExtra("cp_order_id");
        String productId = intent.getStringExtra("product_id");
        String productName = intent.getStringExtra("product_name");
        String isCharge = intent.getStringExtra("is_charge");
        String orderPrice = intent.getStringExtra("order_price");
        String currencyType = intent.getStringExtra("currency_type");
        String productDesc = intent.getStringExtra("product_desc");
        String cpVideoId = intent.getStringExtra("cp_video_id");
        String cpVideoIndexId = intent.getStringExtra("cp_video_index_id");
        String cpVideoSourceId = intent.getStringExtra("cp_video_source_id");
        String cpVideoName = intent.getStringExtra("cp_video_name");
        String cpPayId = intent.getStringExtra("cp_pay_id");
        String notifyUrl = intent.getStringExtra("notify_url");
        String singleDiscountId = intent.getStringExtra("single_discount_id");
        String singleDiscountPrice = intent.getStringExtra("single_discount_price");
        String cpOrderSource = intent.getStringExtra("cp_order_source");
        String cpActivityId = intent.getStringExtra("cp_activity_id");
        String cpActivityName = intent.getStringExtra("cp_activity_name");
        String cpAssetId = intent.getStringExtra("cp_asset_id");
        String cpCategoryId = intent.getStringExtra("cp_category_id");
        XulLog.i(TAG, "sessionId:" + sessionId + " packageName:" + packageName + " cpId:" + cpId + " videoId:" + videoId + " videoIndexId:" + videoIndexId
                + " videoSourceId:" + videoSourceId + " playbillId:" + playbillId + " products:" + products + " exData:" + exData + " cpName:" + cpName
                + " cpOrderId:" + cpOrderId + "productId:" + productId + " productName:" + productName + " isCharge:" + isCharge
                + " orderPrice:" + orderPrice + " currencyType:" + currencyType + " productDesc:" + productDesc
                + " cpVideoId:" + cpVideoId + " cpVideoIndexId:" + cpVideoIndexId + " cpVideoSourceId:" + cpVideoSourceId + " cpVideoName:" + cpVideoName
                + " cpPayId:" + cpPayId + " notifyUrl:" + notifyUrl
                + " singleDiscountId:" + singleDiscountId + " singleDiscountPrice:" + singleDiscountPrice + " videoName:" + videoName
                + " cpOrderSource:" + cpOrderSource + " cpActivityId:" + cpActivityId + " cpActivityName" + cpActivityName + " cpAssetId:" + cpAssetId
                + " cpCategoryId:" + cpCategoryId);
        // An empty or missing cp_id ends handling here: no event is posted, cpHolder keeps its
        // previous value and no screen is opened.
        if (TextUtils.isEmpty(cpId)) {
            XulLog.d(TAG, "CPID is empty !!!");
            return;
        }
        // The cp id is reported as a data-collection event before the target screen is chosen.
        BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA,
                new Pair<>("sp_id", cpId));
        Intent mIntent;
        // Only the exact string "true" selects recharge; null, "TRUE" or any other value falls
        // through to purchase. In the recharge branch the single product_id fills PaymentHelper's
        // products slot, while purchase passes the products extra.
        if ("true".equals(isCharge)) {//充值
            cpHolder = new PaymentHelper(cpId, sessionId, packageName, productId, exData);
            mIntent = new Intent("com.dalnorix.aaa.app.show.third.recharge");//充值
        } else {//购买
            cpHolder = new PaymentHelper(cpId, sessionId, packageName, products, exData);
            mIntent = new Intent("com.dalnorix.aaa.app.show.product.list");//购买
        }

        // mediaId is built from the video id with type "vod". cpMediaId is built from the cp id
        // and the cp video, index and source ids, with an empty string as the third argument. Each
        // id is passed through nullToString first.
        String mediaId = DataModelUtils.buildMediaId(DataModelUtils.nullToString(videoId), "vod");
        String cpMediaId = DataModelUtils.buildCPMediaId(cpId, DataModelUtils.nullToString(cpVideoId), "",
                DataModelUtils.nullToString(cpVideoIndexId), DataModelUtils.nullToString(cpVideoSourceId));

        // Keys mix camelCase such as mediaId with snake_case such as cp_order_id. Some values go
        // through nullToString, while others, such as products and cpName, are put exactly as
        // received.
        Bundle bundle = new Bundle();
        bundle.putString("mediaId", mediaId);
        bundle.putString("video_name", videoName);
        bundle.putString("videoIndexId", DataModelUtils.nullToString(videoIndexId));
        bundle.putString("videoSourceId", DataModelUtils.nullToString(videoSourceId));
        bundle.putString("playbillId", DataModelUtils.nullToString(playbillId));
        bundle.putString("cpMediaId", DataModelUtils.nullToString(cpMediaId));
        // productIds always carries the products extra, even in the recharge branch where cpHolder
        // took product_id instead.
        bundle.putString("productIds", products);
        bundle.putString("cpId", cpId);
        bundle.putString("cpName", cpName);
        bundle.putString("cp_order_id", cpOrderId);
        bundle.putString("product_id", productId);
        bundle.putString("product_name", productName);
        bundle.putString("order_price", orderPrice);
        bundle.putString("currency_type", currencyType);
        bundle.putString("product_desc", productDesc);
        bundle.putString("cp_video_id", DataModelUtils.nullToString(cpVideoId));
        bundle.putString("cp_video_name", cpVideoName);
        bundle.putString("cp_pay_id", cpPayId);
        bundle.putString("notify_url", notifyUrl);
        bundle.putString("single_discount_id", singleDiscountId);
        bundle.putString("single_discount_price", singleDiscountPrice);
        bundle.putString("cp_order_source", cpOrderSource);
        bundle.putString("cp_activity_id", cpActivityId);
        bundle.putString("cp_activity_name", cpActivityName);
        bundle.putString("cp_asset_id", cpAssetId);
        bundle.putString("cp_category_id", cpCategoryId);

        // The whole Bundle travels under the single extra xul_behavior_params.
        mIntent.putExtra("xul_behavior_params", bundle);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // Context such as the application context used here; MULTIPLE_TASK alongside it allows a
        // new task even if a matching one exists.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        App.getAppContext().startActivity(mIntent);
    }

    /**
     * 返回CP
     *
     * @return 是否返回成功
     */
    public static boolean backToCp() {
        // Returns false at once when no broadcast has set cpHolder or it was already used.
        if (cpHolder != null) {
            try {
                // getLaunchIntentForPackage returns null when the package has no launch activity,
                // so addFlags then throws. That exception, and any failure to start, lands in the
                // catch, which leaves cpHolder set and returns false.
                App.getAppContext().startActivity(App.getAppContext().getPackageManager().getLaunchIntentForPackage(cpHolder.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // Cleared only after the start call returns, so a second call returns false.
                cpHolder = null;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
