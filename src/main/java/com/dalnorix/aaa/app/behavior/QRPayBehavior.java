/*
 * Drives a QR-code payment page: it checks that the user is online, reads the order from the
 * behavior params, shows the product name and price, and asks the purchase provider for a payment
 * QR code. A seconds countdown, ticked by the one-second message, shows how long the code stays
 * valid; when it runs out it either fetches a new code or, for unionpay, shows an expired panel
 * with a retry button. Success, failure and paying states arrive as message-center events, which
 * open the pay_states page. Success and failure are also broadcast to the package held in
 * PaymentBroadcastReceiver.cpHolder.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.provider.UserInfoProvider;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 扫码支付
 */
public class QRPayBehavior extends BaseBehavior {
    public static final String NAME = "QRPayBehavior";
    /**
     * Chooses the discount-order page as the back-press analytics target when neither recharge
     * flag is set.
     */
    private boolean isSpPurchase = false; // 是否为SP产品内购买
    /**
     * Seconds left before the current QR code expires; only ticks down while startTiming is true.
     */
    private int countDown = 0;
    /**
     * Set by xulDoAction once the QR image reports loaded or failed, and cleared whenever the
     * countdown hits zero or is reloaded with a non-positive value.
     */
    private boolean startTiming = false;
    private String mediaId;
    private String orderId;
    private String productId;
    private String channelId;
    private boolean isRecharge;
    private boolean isThirdRecharge;
    private String notifyUrl;
    private String rulerId;
    private String price;
    /**
     * Set in handleQRPay when the parsed channel's platformId is "unionpay"; switches the
     * countdown source and the expiry handling.
     */
    private boolean isUnionPay = false;
    /**
     * Expiry seconds from the last QR response's expire_time, or -1 until a response arrives or
     * when that field is missing or unparsable.
     */
    private int unionPayCountDown = -1;

    private XulView dialog_title;
    private XulView qrCode_area;
    private XulView purchase_product_name;
    private XulView product_price_label;
    private XulView qrImage;
    private XulView payMethodTip;
    private XulView timeRemain;
    private XulView areaQrInvalid;
    private XulView tryBtn;

    public static final String PAGE_ID = "page_payment";
    public static final String IS_SP_PURCHASE = "is_sp_purchase";
    public static final String IS_RECHARGE = "is_recharge";
    public static final String RULER_ID = "ruler_id";
    /**
     * Format template whose %s receives the text from dealCountDown; setTimRemain passes the
     * formatted string through Html.fromHtml and shows only the plain text.
     */
    private final String remainSpann = "请在<![CDATA[<font color=\"#e34e14\">%s</font>]]>内完成支付";

    public QRPayBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    protected void appOnStartUp(boolean bOK) {

        // Views must be looked up first, because handleQRPay and loadCountDownTime write into
        // them.
        initViews();

        // The query is asynchronous, so the countdown reset below runs right away, usually before
        // handleQRPay has read the params or set isUnionPay.
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                String state = data.getChildNode("state").getValue();
                if ("online".equals(state)) {
                    handleQRPay();
                    // The product id is parsed only after handleQRPay has filled this.productId
                    // from the params.
                    sendPurchaseViewEvent(buildPurchaseData(DataModelUtils.parseProductId(productId)));
                } else {
                    String bossState = data.getChildNodeValue("boss_state");
                    // A non-empty boss_state different from the compared code sends the user to
                    // the boss error page and closes this one; an empty or matching value is
                    // treated as a plain offline user.
                    if (!TextUtils.isEmpty(bossState) && !TextUtils.equals("300000", bossState)) {
                        UiManager.openUiPage("page_boss_error");
                        finish();
                    } else {
                        UserInfoProvider.notifyUserOffline();
                    }
                }
            }

        });
        countDown = 0;
        startTiming = false;
        // Shows the persisted countdown at once; it runs again after the QR response, when a
        // unionpay expiry may replace it.
        loadCountDownTime();
    }

    /**
     * Sets countDown from unionPayCountDown for unionpay orders and from the persisted
     * "weixin_qrcode_count_down" string otherwise, then writes the formatted remaining time. It
     * never sets startTiming to true; that happens only in xulDoAction.
     */
    private void loadCountDownTime() {
        String countDownString = ProviderCacheManager.loadPersistentString("weixin_qrcode_count_down");
        try {
            if (isUnionPay) {
                countDown = unionPayCountDown;
            } else {
                countDown = XulUtils.tryParseInt(countDownString);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (countDown <= 0) {
            startTiming = false;
        }

        String formatStr = String.format(remainSpann, dealCountDown(countDown));
        setTimRemain(formatStr);
    }

    /**
     * Rounds up to the largest unit: 3700 s gives hour 1 with a remainder of 100, so "2小时"; 150 s
     * gives min 2 with a remainder of 30, so "3分钟"; 120 s or less stays in seconds, such as "120秒"
     * or "0秒"; a negative value gives an empty string.
     */
    private String dealCountDown(int countDown) {
        String time = "";
        if (countDown < 0) {
            return time;
        }
        int hour = countDown / 3600;
        if (hour > 0) {
            time = (hour + (countDown % 3600 > 0 ? 1 : 0)) + "小时";
        } else {
            int min = countDown / 60;
            // The minute branch starts above 120 seconds, not at 60, so anything up to two minutes
            // is shown in seconds.
            if (countDown > 120) {
                time = (min + (countDown % 60 > 0 ? 1 : 0)) + "分钟";
            } else {
                time = countDown + "秒";
            }
        }
        return time;
    }

    /**
     * Any id missing from the layout leaves its field null; every later use of these views checks
     * for null except areaQrInvalid and tryBtn in the unionpay expiry path.
     */
    private void initViews() {
        dialog_title = _xulRenderContext.findItemById("dialog_title");
        qrCode_area = _xulRenderContext.findItemById("qrCode_area");
        purchase_product_name = _xulRenderContext.findItemById("purchase_product_name");
        product_price_label = _xulRenderContext.findItemById("product_price_label");
        qrImage = _xulRenderContext.findItemById("qr_image");
        payMethodTip = _xulRenderContext.findItemById("pay_method_tip");
        timeRemain = _xulRenderContext.findItemById("time_remain");
        areaQrInvalid = _xulRenderContext.findItemById("area_qr_invalid");
        tryBtn = _xulRenderContext.findItemById("try_btn");
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
    }

    @Override
    public boolean xulOnBackPressed() {
        // Three analytics events record a cancel: the status, the page id chosen from the flow
        // flags, and a pay-cancel action.
        BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("pay_status", "pay_cancel"));
        String pageId;
        // Priority order matters when several flags are true: recharge wins over third-party
        // recharge, which wins over SP purchase.
        if (isRecharge) {
            pageId = "page_recharge";
        } else if (isThirdRecharge) {
            pageId = "page_third_recharge";
        } else if (isSpPurchase) {
            pageId = "page_product_discount_order";
        } else {
            pageId = "page_product_order";
        }
        BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("event_target", pageId));
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CANCEL, null);
        return super.xulOnBackPressed();
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // Page id and page type both carry PAGE_ID for analytics.
        XulDataNode controlData = XulDataNode.obtainDataNode("bigDataParams");
        controlData.appendChild("page_id", PAGE_ID);
        controlData.appendChild("page_type", PAGE_ID);
        return controlData;
    }

    private void sendPurchaseViewEvent(XulDataNode xulDataNode) {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW).setData(xulDataNode).post();
    }

    /**
     * Reports which product and fee id were shown, along with the current page id.
     */
    private XulDataNode buildPurchaseData(DataModelUtils.ProductId productId) {
        XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
        purchaseData.appendChild("productId", productId.productId);
        purchaseData.appendChild("productFeeId", productId.productFeeId);
        purchaseData.appendChild("pageId", xulGetCurPageId());
        return purchaseData;
    }

    // 注册行为
    public static void register() {
        // Lets the behavior manager create a new QRPayBehavior for each presenter that asks for
        // NAME.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new QRPayBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return QRPayBehavior.class;
            }
        });
    }

    /**
     * 处理二维支付
     */
    private void handleQRPay() {
        // Any exception while reading params or building the request is logged and swallowed,
        // leaving the page without a QR code or an outcome event.
        try {
            Bundle params = xulGetBehaviorParams();
            mediaId = params.getString("media_id");
            orderId = params.getString("order_id");
            productId = params.getString("product_id");
            channelId = params.getString("channel_id");
            DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(channelId);
            if ("unionpay".equals(payChannelId.platformId)) {
                isUnionPay = true;
            }
            try {
                // Boolean.valueOf returns true only for "true", ignoring case, so a missing param
                // leaves the flag false.
                isRecharge = Boolean.valueOf(params.getString(IS_RECHARGE));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                isThirdRecharge = Boolean.valueOf(params.getString("is_third_recharge"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                isSpPurchase = Boolean.valueOf(params.getString(IS_SP_PURCHASE));
            } catch (Exception e) {
                e.printStackTrace();
            }
            rulerId = params.getString(RULER_ID);
            notifyUrl = params.getString("notify_url");
            // Must run before the price check below, because it is what sets this.price.
            setNameAndPriceToView();
            showAlipayWechatPayTip(channelId);
            double d = XulUtils.tryParseDouble(price, 0d);
            // A price parsed as zero skips the QR request; this class posts a success event
            // itself, and its own subscriber then opens the success page and notifies the package.
            if (0d == d) {
                XulDataNode info = XulDataNode.obtainDataNode("info");
                info.appendChild("orderId", orderId);
                info.appendChild("productId", productId);
                info.appendChild("payChannel", channelId);
                info.appendChild("extInfo", "价格为0，成功");
                info.appendChild("isRecharge", String.valueOf(isRecharge));
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PURCHASE_SUCCESS).setData(info).post();
            } else {
                requestPayQrcode(orderId, channelId, productId);
            }
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
    }

    /**
     * Price comes straight from the parsed product id when there is no ruler id, and otherwise
     * from the ruler's calculatePrice; if that throws NumberFormatException, price keeps its
     * earlier value.
     */
    private void setNameAndPriceToView() {
        DataModelUtils.ProductId productId = DataModelUtils.parseProductId(
                this.productId);
        if (TextUtils.isEmpty(this.rulerId)) {
            this.price = productId.price;
        } else {
            DataModelUtils.ProductRulerId rulerId = DataModelUtils.ProductRulerId.parseObject(this.rulerId);
            try {
                this.price = String.valueOf(rulerId.calculatePrice(productId));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (dialog_title != null) {
            // Recharge flows show a recharge title and a fixed "充值金额" label instead of the product
            // name.
            if (isRecharge) {
                dialog_title.setAttr("text", "立即充值");
            } else {
                dialog_title.setAttr("text", "立即购买");
            }

            dialog_title.resetRender();
        }
        String product_name = DataModelUtils.parseProductId(this.productId).name;
        if (purchase_product_name != null) {
            if (isRecharge) {
                purchase_product_name.setAttr("text", "充值金额");
            } else {
                purchase_product_name.setAttr("text", product_name);
            }
            purchase_product_name.resetRender();
        }
        if (product_price_label != null) {
            product_price_label.setAttr("text", "¥" + this.price);
            product_price_label.resetRender();
        }
    }

    /**
     * 请求二维码
     * @param orderId
     * @param payChannelId
     * @param payProductId
     */
    private void requestPayQrcode(String orderId, String payChannelId, String payProductId) {
        // Hides any old code and starts the spinner before querying, so an expired code is never
        // shown while a new one loads.
        XulDataService ds = XulDataService.obtainDataService();

        hideQrCodeImage();
        showLoadingQrCode();

        // Every order detail and flow flag is sent as a where clause; initiatePayment carries the
        // third-party recharge flag, and timeout carries the persisted expiry string.
        ds.query(TestProvider.DP_PURCHASE)
                // action - purchase query_pay_qrcode
                .where(TestProvider.DK_ACTION)
                .is(TestProvider.DKV_ACT_PURCHASE_QUERY_PAY_QRCODE)
                // order id
                .where("orderId").is(orderId)
                // pay channel
                .where("payChannelId").is(payChannelId)
                // pay product id
                .where("payProductId").is(payProductId)
                // isRecharge
                .where("isRecharge").is(String.valueOf(isRecharge))
                // notifyUrl
                .where("notifyUrl").is(notifyUrl)
                .where("mediaId").is(mediaId)
                .where("initiatePayment").is(String.valueOf(isThirdRecharge))
                // timeout(二维码过期时间)
                .where("timeout").is(String.valueOf(ProviderCacheManager.loadPersistentString("weixin_qrcode_count_down")))
                .exec(new XulDataCallback() {

                    @Override
                    public void onResult(XulDataService.Clause dpClause, int errno,
                                         XulDataNode currentData) {
                        if (currentData != null) {
                            String retCode = currentData.getChildNodeValue("code");
                            // Only code "0" with a non-empty url counts as success; any other
                            // result, a null node, or onError goes to purchaseError.
                            if ("0".equals(retCode) && !TextUtils.isEmpty(currentData.getChildNodeValue("url"))) {
                                String QrcodeURL = currentData.getChildNodeValue("url");
                                String time = currentData.getChildNodeValue("expire_time");
                                // The expiry is stored before loadCountDownTime, so a unionpay
                                // order picks up this response's value.
                                unionPayCountDown = XulUtils.tryParseInt(time, -1);
                                loadCountDownTime();
                                stopLoadingQrCode();
                                showQrCodeImage(QrcodeURL);
                            } else {
                                purchaseError();
                            }
                        } else {
                            purchaseError();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause dpClause, int errno) {
                        purchaseError();
                    }
                });

    }

    /**
     * Posts a failure event instead of touching the UI directly; handlePusrchaseFailed, subscribed
     * in this class, opens the failed page and broadcasts the failure.
     */
    private void purchaseError() {
        XulDataNode info = XulDataNode.obtainDataNode("info");
        info.appendChild("orderId", orderId);
        info.appendChild("productId", productId);
        info.appendChild("extInfo", "支付二维码获取失败");
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PURCHASE_FAILED).setData(info).post();
    }

    /**
     * Handles both real payment results and the zero-price success posted by handleQRPay.
     * Analytics go out first, then the state page opens and this page finishes, then the external
     * package is notified.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode object) {
        XulLog.d(TAG, "支付成功");
        DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(channelId);
        DataModelUtils.ProductId productId = DataModelUtils.parseProductId(this.productId);
        sendPurchaseSuccessEvent(payChannelId, productId);
        showPurchaseSuccess();
        onPurchaseSuccess(object);
    }

    private void showPurchaseSuccess() {
        XulDataNode ext_info = XulDataNode.obtainDataNode("ext_info");
        ext_info.appendChild("pay_state", "pay_success");
        // The state page gets the raw product id string plus ruler id and price so it can show the
        // same amount.
        ext_info.appendChild("product_id", productId);
        ext_info.appendChild("is_recharge", String.valueOf(isRecharge));
        ext_info.appendChild("ruler_id", rulerId);
        ext_info.appendChild("price", price);
        UiManager.openUiPage("pay_states", ext_info);
        finish();
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
    private void handlePusrchaseFailed(XulDataNode object) {
        XulLog.d(TAG, "支付失败");
        showPurchaseFailed();
        onPurchaseFailed(object);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_PAYING)
    private void handlePusrchasePaying(Object object) {
        XulLog.d(TAG, "支付中");
        showPurchasePaying();
    }

    /**
     * Runs every second but does nothing until xulDoAction has started timing.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
    public void updateCountDown(Object object) {
        if (!startTiming) {
            return;
        }
        // On expiry, timing stops and the countdown reloads. Unionpay shows the invalid panel and
        // moves focus to the retry button; other channels request a fresh code right away, and the
        // countdown restarts once the new image reports loaded.
        if (countDown <= 0) {
            startTiming = false;
            loadCountDownTime();
            if (isUnionPay) {
                areaQrInvalid.setStyle("display", "block");
                areaQrInvalid.resetRender();
                _xulRenderContext.getLayout().requestFocus(tryBtn);
            } else {
                requestPayQrcode(orderId, channelId, productId);
            }
        } else {
            // The post-decrement shows the value from before this tick, so a countDown of 3 shows
            // "3秒" and leaves 2.
            String formatStr = String.format(remainSpann, dealCountDown(countDown--));
            setTimRemain(formatStr);
        }
    }

    private void setTimRemain(String withCount) {
        if (timeRemain == null) {
            return;
        }
        timeRemain.setAttr("text", Html.fromHtml(withCount).toString());
        timeRemain.resetRender();
    }

    /**
     * Opens the state page and closes this one; unlike showPurchasePaying, which leaves this page
     * open.
     */
    private void showPurchaseFailed() {
        XulDataNode ext_info = XulDataNode.obtainDataNode("ext_info");
        ext_info.appendChild("pay_state", "pay_failed");
        ext_info.appendChild("product_id", productId);
        UiManager.openUiPage("pay_states", ext_info);
        finish();
    }

    private void showPurchasePaying() {
        XulDataNode ext_info = XulDataNode.obtainDataNode("ext_info");
        ext_info.appendChild("pay_state", "pay_paying");
        ext_info.appendChild("product_id", productId);
        UiManager.openUiPage("pay_states", ext_info);
    }

    /**
     * Reports the channel id and product id from the parsed order as a purchase-success analytics
     * event.
     */
    private void sendPurchaseSuccessEvent(DataModelUtils.PayChannelId payChannelId, DataModelUtils.ProductId productId) {
        XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
        purchaseData.appendChild("payChannel", payChannelId.channelId);
        purchaseData.appendChild("productId", productId.productId);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS).setData(purchaseData).post();
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        super.xulDoAction(view, action, type, command, userdata);
        XulLog.d(TAG, String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, userdata));

        // 二维码加载完成（成功或失败）后开始计时
        if ("qrCodeLoadSuccess".equals(command) || "qrCodeLoadFailed".equals(command)) {
            // A zero countdown means no expiry is configured, so the timer stays off and the code
            // never refreshes.
            if (countDown == 0) {
                startTiming = false;
                return;
            }
            startTiming = true;
        }

        // 点击重试按钮，关闭当前页面
        if ("click".equals(action) && "tryGetQr".equals(command)) {
            finish();
        }
    }

    /**
     * Shows a failure dialog with a highlighted line and a contact line, using the 3000 value as
     * its countdown.
     */
    private void showPurchaseFaiedDialog() {
        XulDataNode itemNodes = XulDataNode.obtainDataNode("lines");
        itemNodes.appendChild("line", "<![CDATA[<font color=\"#e55117\">支付失败，请检查微信是否扫码成功或稍后重试</font>]]>").setAttribute("type", "spanned_label");
        itemNodes.appendChild("line", "请联系客服！").setAttribute("type", "label");
        showCountDownDialog("", "", itemNodes, false, false, 3000);
    }

    @Override
    public boolean isNeedCheckFocus() {
        return false;
    }

    /**
     * Reads product and channel from the event data, not from this page's fields. The broadcast
     * goes out only when a cpHolder exists, and when product verification is on, only if the
     * holder's products string is empty or contains the purchased product id.
     */
    public void onPurchaseSuccess(XulDataNode customData) {
        XulLog.d(TAG, "onPurchaseSuccess");
        String productId = customData.getChildNodeValue("productId");
        String payChannelId = customData.getChildNodeValue("payChannel");
        if (PaymentBroadcastReceiver.cpHolder != null) {
            DataModelUtils.ProductId purchaseProduct = DataModelUtils.parseProductId(productId);
            XulLog.i(TAG, "onPurchaseSuccess productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
            XulLog.i(TAG, "onPurchaseSuccess:" + !AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID + ";"
                            + (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(purchaseProduct.productId))
            );
            if (AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID
                    && (!TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) && !PaymentBroadcastReceiver.cpHolder.products.contains(purchaseProduct.productId))) {
                return;
            }
            sendBroadcastToCp("0", "", payChannelId);
        }

    }

    /**
     * Builds the pay-result intent from cpHolder's session id and ex data, the platformId parsed
     * from the channel, and a yyyyMMddHHmmss pay_time from XulTime. It is limited to cpHolder's
     * package when one is set, and sent through the application context.
     */
    private void sendBroadcastToCp(String state, String reason, String payChannelId) {
        XulLog.d(TAG, "s:" + state + " reason:" + reason + "channel:" + payChannelId);
        Intent intent = new Intent("com.dalnorix.aaa.app.authorities.pay.result");
        intent.putExtra("state", state);
        intent.putExtra("session_id", PaymentBroadcastReceiver.cpHolder.sessionId);
        intent.putExtra("reason", reason);
        intent.putExtra("ex_data", PaymentBroadcastReceiver.cpHolder.exData);

        intent.putExtra("pay_platform_id", DataModelUtils.parsePayChannelId(payChannelId).platformId);

        if (!TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.packageName)) {
            intent.setPackage(PaymentBroadcastReceiver.cpHolder.packageName);
        }
        // A failure while formatting the time only drops the pay_time extra; the broadcast still
        // goes out.
        try {
            SimpleDateFormat mFormator = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(XulTime.currentTimeMillis());
            String pay_time = mFormator.format(curDate);
            intent.putExtra("pay_time", pay_time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        XulLog.d(TAG, "sendBroadcastToCp intent:" + intent);
        App.getAppContext().sendBroadcast(intent);

    }

    /**
     * Uses the same verification rule as onPurchaseSuccess, written as the positive condition, and
     * sends state "-1" with the event's extInfo as the reason.
     */
    public void onPurchaseFailed(XulDataNode customData) {
        XulLog.d(TAG, "onPurchaseFailed");
        if (customData == null) { // 屏蔽报错
            return;
        }
        String productId = customData.getChildNodeValue("productId");
        String extInfo = customData.getChildNodeValue("extInfo");
        String payChannelId = customData.getChildNodeValue("payChannel");
        if (PaymentBroadcastReceiver.cpHolder != null) {
            DataModelUtils.ProductId purchaseProduct = DataModelUtils.parseProductId(productId);
            XulLog.i(TAG, "onPurchaseFailed productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
            XulLog.i(TAG, "onPurchaseFailed:" + !AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID + ";"
                            + (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(purchaseProduct.productId))
            );
            if (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID
                    || (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(purchaseProduct.productId))) {
                sendBroadcastToCp("-1", extInfo, payChannelId);
            }
        }
    }

    /**
     * Shows the QR area with the rotate_ani class for the loading state; stopLoadingQrCode removes
     * both.
     */
    private void showLoadingQrCode() {
        if (null != qrCode_area) {
            qrCode_area.setStyle("display", "block");
            qrCode_area.addClass("rotate_ani");
            qrCode_area.resetRender();
        }
    }

    private void stopLoadingQrCode() {
        if (null != qrCode_area) {
            qrCode_area.removeClass("rotate_ani");
            qrCode_area.setStyle("display", "none");
            qrCode_area.resetRender();
        }
    }

    private void showQrCodeImage(String imageUrl) {
        XulLog.i(TAG, "imageUrl is : " + imageUrl);
        if (null != qrImage) {
            qrImage.setStyle("display", "block");
            // The url is set as the image's img.0 attribute; when that image finishes or fails to
            // load, the layout sends the command that starts the countdown.
            qrImage.setAttr("img.0", ""+imageUrl);
            qrImage.resetRender();
        }
    }

    private void hideQrCodeImage() {
        if (null != qrImage) {
            qrImage.setStyle("display", "none");
            qrImage.resetRender();
        }
    }

    /**
     * Picks the scan hint by platformId; any other platform leaves the layout's existing text but
     * still re-renders.
     */
    private void showAlipayWechatPayTip(String channelId) {
        DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(channelId);
        String platfromId = payChannelId.platformId;

        if (null != payMethodTip) {
            if ("alipay".equals(platfromId)) {
                payMethodTip.setAttr("text", "支付宝扫码完成支付");
            } else if ("weixin_pay".equals(platfromId)) {
                payMethodTip.setAttr("text", "微信扫码完成支付");
            } else if ("unionpay".equals(platfromId)) {
                payMethodTip.setAttr("text", "打开银行客户端扫码完成支付");
            }
            payMethodTip.resetRender();
        }
    }

}
