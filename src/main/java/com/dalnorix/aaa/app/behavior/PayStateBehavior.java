/*
 * Shows the outcome screen of a payment: success, failure, or a "paying" countdown, chosen from
 * the behavior parameters when the page starts. appOnStartUp reads the state and product data and
 * shows one of three areas by toggling the "hide" class. It also posts analytics events and a
 * purchase-view report. currentShowingState is shared by the one-second ticker, the purchase
 * success/failed subscribers, the back key and the back-home action. While it equals the paying
 * state, back is swallowed and back-home is ignored; a purchase result or the countdown running
 * out ends that state. Every close goes through finish, which calls
 * PaymentBroadcastReceiver.backToCp first.
 */
package com.dalnorix.aaa.app.behavior;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

public class PayStateBehavior extends BaseBehavior {
    public static final String PAGE_ID = "pay_states";
    public static final String NAME = "PayStateBehavior";
    public static final String ID_STATE_STR = "pay_state";
    public static final String ID_STATE_SUCCESS = "pay_success";
    public static final String ID_STATE_PAYING = "pay_paying";
    public static final String ID_STATE_FAILED = "pay_failed";
    public static final String IS_RECHARGE = "is_recharge";
    public static final String RULER_ID = "ruler_id";
    public static final String PRICE = "price";
    private boolean isRecharge = false;
    private String currentShowingState = "";
    /**
     * Seconds left on the paying screen. updateCountdown displays 20 down to 1, and on the
     * following tick, with the value at 0, switches to the failed view.
     */
    private int countdown = 20;
    /**
     * Countdown label cached by displayPayingView; it stays null unless the paying state was
     * shown.
     */
    private XulView payingCountdown;
    private DataModelUtils.ProductId productObj;
    private DataModelUtils.ProductRulerId rulerObj;

    public PayStateBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new PayStateBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return PayStateBehavior.class;
            }
        });
    }

    /**
     * Runs once at startup. With no behavior parameters it returns before any view is shown or any
     * purchase-view report is sent.
     */
    @Override
    protected void appOnStartUp(boolean isAppLaunch) {
        Bundle payStateParams = xulGetBehaviorParams();
        if (payStateParams == null) {
            return;
        }
        String payStateStr = payStateParams.getString(ID_STATE_STR);
        try {
            // Boolean.valueOf returns true only for "true" in any letter case, so an absent or
            // other value leaves isRecharge false.
            isRecharge = Boolean.valueOf(payStateParams.getString(IS_RECHARGE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentShowingState = payStateStr;
        XulLog.d(TAG, "currentShowingState:" + currentShowingState);
        if (ID_STATE_SUCCESS.equals(payStateStr)) {
            String prductId = payStateParams.getString("product_id");
            // displayPaySuccessView reads productObj.name and getValidTime reads productObj and
            // rulerObj, so both parse results must be non-null in this branch.
            productObj = DataModelUtils.parseProductId(prductId);
            String rulerId = payStateParams.getString(RULER_ID);
            rulerObj = DataModelUtils.ProductRulerId.parseObject(rulerId);
            String price = payStateParams.getString(PRICE);
            // getValidTime runs before the view is built and depends on isRecharge, which is set
            // above; for a recharge it yields "" and the validity area is hidden.
            displayPaySuccessView(productObj.name, getValidTime(), price);
            BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>(
                    "pay_status", "pay_ok"));
            BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>(
                    "event_target", "page_pay_state"));
            BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_RESULT, null);
        } else if (ID_STATE_FAILED.equals(payStateStr)) {
            String prductId = payStateParams.getString("product_id");
            productObj = DataModelUtils.parseProductId(prductId);
            displayPayFailedView();
            BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>(
                    "pay_status", "pay_error"));
            BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_FAILED, null);
        } else if (ID_STATE_PAYING.equals(payStateStr)) {
            String prductId = payStateParams.getString("product_id");
            productObj = DataModelUtils.parseProductId(prductId);
            displayPayingView();
        }
        // If the state matches none of the three constants, productObj stays null,
        // buildPurchaseData returns null, and the view event is posted with null data.
        XulDataNode purchaseDataNode = buildPurchaseData(productObj);
        sendPurchaseViewEvent(purchaseDataNode);
    }

    /**
     * Driven by the app's one-second event. It acts only while the paying state is showing, so
     * success and failed screens ignore the ticks.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
    public void updateCountdown(Object object) {
        if (ID_STATE_PAYING.equals(currentShowingState)) {
            if (countdown > 0) {
                if (payingCountdown != null) {
                    StringBuilder sb = new StringBuilder();
                    // The post-decrement shows the current value and then lowers it, so the first
                    // tick shows "（20s）". The decrement sits inside the null check, so without a
                    // countdown label the counter does not advance.
                    sb.append("（").append(countdown--).append("s）");
                    payingCountdown.setAttr("text", sb.toString());
                    payingCountdown.resetRender();
                }
            } else {
                // The state is switched before the view so that later ticks do nothing and the
                // back key and back-home action are allowed again.
                currentShowingState = ID_STATE_FAILED;
                displayPayFailedView();
            }
        }
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        XulDataNode bigDataNode = XulDataNode.obtainDataNode("bigDataParams");
        bigDataNode.appendChild("page_id", "page_pay_state");
        bigDataNode.appendChild("page_type", "page_pay_state");
        return bigDataNode;
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
    }

    /**
     * Returns amount × ruler amount followed by a unit word; a recharge returns "". Example:
     * amount "3", ruler amount "2", unit "month" gives "6个月", while an unlisted unit such as
     * "week" is appended as-is, giving "6week". Both amounts must be decimal integer strings, or
     * Integer.valueOf throws NumberFormatException.
     */
    private String getValidTime() {
        StringBuilder timeValid = new StringBuilder("");
        if (isRecharge) {
            return timeValid.toString();
        }
        int amount = Integer.valueOf(productObj.amount);
        int rulerAmount = Integer.valueOf(rulerObj.amount);
        String priceUnit = productObj.priceUnit;

        /**year（年）；month（月）；day（天）；hour（小时）；a（部）**/
        if ("year".equals(priceUnit)) {
            timeValid.append(amount * rulerAmount).append("年");
        } else if ("month".equals(priceUnit)) {
            timeValid.append(amount * rulerAmount).append("个月");
        } else if ("day".equals(priceUnit)) {
            timeValid.append(amount * rulerAmount).append("天");
        } else if ("hour".equals(priceUnit)) {
            timeValid.append(amount * rulerAmount).append("小时");
        } else if ("a".equals(priceUnit)) {
            timeValid.append(amount * rulerAmount).append("部");
        } else {
            timeValid.append(amount * rulerAmount + priceUnit);
        }

        return timeValid.toString();
    }

    private void sendPurchaseViewEvent(XulDataNode purchaseData) {
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW)
                .setData(purchaseData)
                .post();
    }

    /**
     * Report payload with product id, fee id and the current page id. A null product yields null,
     * which sendPurchaseViewEvent posts unchanged.
     */
    private XulDataNode buildPurchaseData(DataModelUtils.ProductId productId) {
        if (productId == null) {
            return null;
        }
        XulDataNode purchase = XulDataNode.obtainDataNode("purchase");
        purchase.appendChild("productId", productId.productId);
        purchase.appendChild("productFeeId", productId.productFeeId);
        purchase.appendChild("pageId", xulGetCurPageId());
        return purchase;
    }

    @Override
    public void xulDoAction(XulView source, String event, String command, String params, Object extra) {
        super.xulDoAction(source, event, command, params, extra);
        // While paying, back-home is ignored. Otherwise it reports an exit built by the
        // no-argument builder (product and fee ids, no page id), then finish notifies the CP and
        // closes.
        if ("onBackHome".equals(params)) {
            XulLog.d(TAG, "onBackHome currentShowingState:" + currentShowingState);
            if (!ID_STATE_PAYING.equals(currentShowingState)) {
                XulDataNode purchaseData = buildPurchaseData();
                sendPurchaseExitEvent(purchaseData);
                finish();
            }
        }
    }

    private void sendPurchaseExitEvent(XulDataNode purchaseData) {
        XulMessageCenter.buildMessage()
                .setTag(CommonMessage.EVENT_REPORT_PURCHASE_EXIT)
                .setData(purchaseData)
                .post();
    }

    /**
     * Each display method makes one of the three areas visible and hides the other two,
     * re-rendering a view only when addClass/removeClass return true. Focus moves to this screen's
     * back-home button only when the failed area was un-hidden here.
     */
    private void displayPayFailedView() {
        XulView payingView = xulGetRenderContext().findItemById("area_paying");
        if (payingView.addClass("hide")) {
            payingView.resetRender();
        }
        XulView failedView = xulGetRenderContext().findItemById("area_payment_fail");
        if (failedView.removeClass("hide")) {
            failedView.resetRender();
            XulView backHomeBtn = failedView.findItemById("item_back_home_btn_failed");
            xulGetRenderContext().getLayout().requestFocus(backHomeBtn);
            backHomeBtn.resetRender();
        }
        XulView successView = xulGetRenderContext().findItemById("area_payment_success");
        if (successView.addClass("hide")) {
            successView.resetRender();
        }
    }

    private void displayPayingView() {
        // Clears focus so no button is active while paying; the back key is also blocked in this
        // state.
        xulGetRenderContext().getLayout().killFocus();
        XulView payingView = xulGetRenderContext().findItemById("area_paying");
        if (payingView.removeClass("hide")) {
            payingView.resetRender();
        }
        XulView failedView = xulGetRenderContext().findItemById("area_payment_fail");
        if (failedView.addClass("hide")) {
            failedView.resetRender();
        }
        XulView successView = xulGetRenderContext().findItemById("area_payment_success");
        if (successView.addClass("hide")) {
            successView.resetRender();
        }
        // Stored for updateCountdown, which writes the remaining seconds into it each tick.
        payingCountdown = xulGetRenderContext().findItemById("item_paying_countdown");
    }

    /**
     * Shows the success area, focuses its back-home button, then fills the product, recharge,
     * validity and label fields. The optional views are null-checked, so a layout without them
     * just skips those parts.
     */
    private void displayPaySuccessView(String name, String validTime, String price) {
        XulView payingView = xulGetRenderContext().findItemById("area_paying");
        if (payingView.addClass("hide")) {
            payingView.resetRender();
        }
        XulView failedView = xulGetRenderContext().findItemById("area_payment_fail");
        if (failedView.addClass("hide")) {
            failedView.resetRender();
        }
        XulView successView = xulGetRenderContext().findItemById("area_payment_success");
        if (successView.removeClass("hide")) {
            successView.resetRender();
            XulView backHomeBtn = successView.findItemById("item_back_home_btn");
            xulGetRenderContext().getLayout().requestFocus(backHomeBtn);
            backHomeBtn.resetRender();
        }
        // An empty product name hides server_area; otherwise the area is shown and the name is
        // written into item_product_name.
        if (TextUtils.isEmpty(name)) {
            XulView serverAreaView = xulGetRenderContext().findItemById("server_area");
            if (serverAreaView != null) {
                serverAreaView.setStyle("display", "none");
                serverAreaView.resetRender();
            }
        } else {
            XulView serverAreaView = xulGetRenderContext().findItemById("server_area");
            if (serverAreaView != null) {
                serverAreaView.setStyle("display", "block");
                serverAreaView.resetRender();
            }
            XulView productName = xulGetRenderContext().findItemById("item_product_name");
            if (productName != null) {
                productName.setAttr("text", name);
                productName.resetRender();
            }
        }
        // Runs after the name block, so for a recharge it overrides it: server_area is shown, the
        // tip becomes a recharge tip, the product name becomes "¥" plus the price (price "30"
        // shows "¥30"), and item_purchase_server is hidden.
        if (isRecharge) {
            XulView serverAreaView = xulGetRenderContext().findItemById("server_area");
            if (serverAreaView != null) {
                serverAreaView.setStyle("display", "block");
                serverAreaView.resetRender();
            }
            XulView purchaseTip = xulGetRenderContext().findItemById("item_purchase_tip");
            if (purchaseTip != null) {
                purchaseTip.setAttr("text", "您已成功充值 ");
                purchaseTip.resetRender();
            }
            XulView productName = xulGetRenderContext().findItemById("item_product_name");
            if (productName != null) {
                productName.setAttr("text", "¥" + price);
                productName.resetRender();
            }
            XulView purchaseServer = xulGetRenderContext().findItemById("item_purchase_server");
            if (purchaseServer != null) {
                purchaseServer.setStyle("display", "none");
                purchaseServer.resetRender();
            }
        }
        // An empty validTime, which is always the case for a recharge, hides the validity area;
        // otherwise the area is shown with the text.
        if (TextUtils.isEmpty(validTime)) {
            XulView validView = xulGetRenderContext().findItemById("valide_time_area");
            if (validView != null) {
                validView.setStyle("display", "none");
                validView.resetRender();
            }
        } else {
            XulView validView = xulGetRenderContext().findItemById("valide_time_area");
            if (validView != null) {
                validView.setStyle("display", "block");
                validView.resetRender();
            }
            XulView validTimePay = xulGetRenderContext().findItemById("item_valide_time");
            if (validTimePay != null) {
                validTimePay.setAttr("text", validTime);
                validTimePay.resetRender();
            }
        }
        XulView successLabel = xulGetRenderContext().findItemById("item_success_label");
        if (successLabel != null) {
            if (isRecharge) {
                successLabel.setAttr("text", "恭喜您，充值成功！");
            } else {
                successLabel.setAttr("text", "恭喜您，支付成功！");
            }
            // After the label text changes, the whole success area is re-rendered rather than just
            // the label.
            successView.resetRender();
        }
    }

    /**
     * Unlike the one-argument builder, it has no null check and adds no page id; it reads
     * productObj as set in appOnStartUp.
     */
    private XulDataNode buildPurchaseData() {
        XulDataNode purchase = XulDataNode.obtainDataNode("purchase");
        purchase.appendChild("productId", productObj.productId);
        purchase.appendChild("productFeeId", productObj.productFeeId);
        return purchase;
    }

    /**
     * Stopping the page closes the behavior whatever state is showing, and so also calls backToCp.
     */
    @Override
    public void xulOnStop() {
        XulLog.d(TAG, "xulOnStop currentShowingState:" + currentShowingState);
        finish();
    }

    /**
     * Closes only from the paying screen; an already shown success or failed screen stays until
     * the user leaves it.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode data) {
        XulLog.d(TAG, "handlePusrchaseSuccess currentShowingState:" + currentShowingState);
        if (ID_STATE_PAYING.equals(currentShowingState)) {
            finish();
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
    private void handlePusrchaseFailed(XulDataNode data) {
        XulLog.d(TAG, "handlePusrchaseFailed currentShowingState:" + currentShowingState);
        if (ID_STATE_PAYING.equals(currentShowingState)) {
            finish();
        }
    }

    /**
     * All close paths meet here: back-home, xulOnStop and both purchase subscribers. The CP is
     * notified before the superclass closes the page.
     */
    @Override
    public void finish() {
        //finish之前回调给CP
        PaymentBroadcastReceiver.backToCp();
        super.finish();
    }

    @Override
    public boolean xulOnBackPressed() {
        //支付过程中不允许返回
        if (ID_STATE_PAYING.equals(currentShowingState)) {
            // Returning true consumes the key, so during payment the back key neither closes the
            // page nor notifies the CP.
            return true;
        }
        //finish之前回调给CP
        PaymentBroadcastReceiver.backToCp();
        return super.xulOnBackPressed();
    }
}
