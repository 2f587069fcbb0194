/*
 * Runs a payment dialog that compares a product's price with the user's account balance, pays from
 * that balance, and on the non-auto-renew path also fetches a UnionPay QR code for scanning.
 * appOnStartUp copies the behavior params into fields, starts the balance query, and then either
 * looks up pay channels for the QR code or hides the QR column. It also posts a purchase-view
 * event. The balance reply fills the title, balance and tips, and sets the insufficient flag,
 * which the positive button reads to either pay or open recharge. Paying may first ask for a
 * password, then opens the paying state page and runs either the third-recharge query or
 * createOrder followed by bossWalletPay. Every outcome is posted as a message and, through
 * onPurchaseSuccess or onPurchaseFailed, may be broadcast to the calling CP app.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.helper.CpHelper;
import com.dalnorix.aaa.app.helper.OrderHelper;
import com.dalnorix.aaa.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.provider.UserInfoProvider;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.aaa.app.widget.XulPasswordInputDialog;
import com.dalnorix.xul.Prop.XulPropNameCache;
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
 * One instance holds one payment session. The fields below are filled once in appOnStartUp and
 * then read by the asynchronous request callbacks and the click handlers, so the flow depends on
 * that startup having run first.
 */
public class UnionPayBehavior extends BaseBehavior {
    public static final String PAGE_ID = "page_pay_dialog";
    public static final String NAME = "UnionPayBehavior";
    /**
     * Bundle key for the SP purchase flag, which only changes the back-press target reported in
     * xulOnBackPressed.
     */
    public static final String IS_SP_PURCHASE = "is_sp_purchase";
    private String TAG = "UnionPayBehavior";
    private String productId;
    private String mediaId;
    private String videoIndexId;
    private String videoSourceId;
    private String orderId;
    private String playbillId;
    private String cpId;
    private String notifyUrl;
    private boolean supportAutoRenew;
    private String categoryId;
    private String rulerId;//订购产品策略ID
    /**
     * The same key is used to read the ruler id from the params and to hand it to the pay_states
     * page in showPurchaseSuccess.
     */
    public static final String ID_RULER_ID = "ruler_id";

    private String channelId;
    private String cpMediaId;
    private String cpVideoName;
    //余额是否充足
    private boolean insufficient;
    private boolean isRecharge;
    private boolean isThirdRecharge;
    private boolean isSpPurchase = false;
    //白名单用户，不用判断套餐是否限购
    private boolean isWhiteList = false;

    /**
     * The %s receives the raw money text from the user info, shown enlarged; setBalance uses this
     * form only when the balance parses below 1000.
     */
    private static final String userBalanceSpan = "账户余额 <big><big><font color=\"#ffdf87\" size=\"60\">%s</font></big></big> 元";
    //余额隐藏时显示为*
    private static final String userBalanceSpan1 = "账户余额 <font color=\"#ffdf87\" size=\"60\">%s</font> 元";

    /**
     * The first %s takes the product name and the second the price as a double, so a price of 30
     * is shown as 30.0.
     */
    private static final String purchaseTipStrSpan = "%s <big><big><font color=\"#ff7f65\" size=\"50\">%s</font></big></big> 元";

    private static final String ID_POSITIVE_BUTTON = "positive_button";
    private static final String ID_NEGATIVE_BUTTON = "negative_button";
    /**
     * Used when the insufficient flag is false; in that state the positive button opens the
     * recharge page instead of paying.
     */
    private static final String TIPS_BALANCE_INSUFFICIENT = "余额不足，按【确认键】充值";
    private static final String TIPS_PAY_BY_BALANCE = "按【确认键】选择使用余额支付";

    public UnionPayBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();

    }

    @Override
    protected void appOnStartUp(boolean culture) {
        try {
            // The loading view shown here is dismissed at the end of getUserBalance's result
            // callback.
            showLoadingView();
            XulLog.i(TAG, "appOnStartUp");
            // The balance query is asynchronous; its callback later reads productId and rulerId
            // from the fields set just below.
            getUserBalance();
            Bundle bundle = xulGetBehaviorParams();
            channelId = bundle.getString("channel_id");
            productId = bundle.getString("product_id");
            mediaId = bundle.getString("media_id");
            videoIndexId = bundle.getString("video_index_id");
            videoSourceId = bundle.getString("video_source_id");
            playbillId = bundle.getString("playbill_id");
            cpMediaId = bundle.getString("cp_media_id");
            cpVideoName = bundle.getString("cpVideoName");
            cpId = bundle.getString("cp_id");
            rulerId = bundle.getString(ID_RULER_ID);
            categoryId = bundle.getString("categoryId");
            orderId = bundle.getString("order_id");
            // Only the exact text "1" enables auto-renew; a missing or different value leaves it
            // false and leads to the channel lookup for the QR code.
            supportAutoRenew = TextUtils.equals(bundle.getString("auto_renew"), "1");
            try {
                // Boolean.parseBoolean returns true only for "true" in any letter case, and false
                // for null or any other text.
                isRecharge = Boolean.parseBoolean(bundle.getString("is_recharge"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                isThirdRecharge = Boolean.parseBoolean(bundle.getString("is_third_recharge"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                isSpPurchase = Boolean.parseBoolean(bundle.getString(IS_SP_PURCHASE));
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyUrl = bundle.getString("notify_url");
            // Without auto-renew the page asks for pay channels to show a UnionPay QR code; with
            // auto-renew the QR column is hidden and the button grid realigned.
            if (!supportAutoRenew) {
                getPayChannel();
            } else {
                hideQrCodeAreaAndReset();
            }

            // Posted on both branches, with the product parsed from the product_id param.
            sendPurchaseViewEvent(buildPurchaseViewData(DataModelUtils.parseProductId(productId)));
        } catch (Exception e) {

        }
    }

    /**
     * Used on the auto-renew path. It hides the QR column and its divider, then sets the pay
     * grid's align to 0.5 and re-renders it so the layout follows the hidden parts.
     */
    private void hideQrCodeAreaAndReset() {
        XulView leftArea = findItem("left_area");
        XulView verticalLine = findItem("vertical_line");
        hideView(leftArea,verticalLine);
        XulView payGrid = findItem("pay_grid");
        if (payGrid!=null){
            payGrid.setAttr(XulPropNameCache.TagId.ALIGN, "0.5");
            payGrid.resetRender();
        }
    }

    /**
     * Returns at once when given no views. A null entry ends the loop, so views listed after it
     * keep their current display.
     */
    private void hideView(XulView... xulViews) {
        if(xulViews.length==0){
            return;
        }
        for (XulView xulView : xulViews) {
            if(xulView==null){
                return;
            }
            xulView.setStyle(XulPropNameCache.TagId.DISPLAY, "none");
            xulView.resetRender();
        }
    }

    /**
     * Looks the id up through the render context's layout, while getViewById uses the render
     * context directly.
     */
    private XulView findItem(String id){
        return xulGetRenderContext().getLayout().findItemById(id);
    }

    /**
     * An empty channel means getPayChannel found no unionpay/qr_payment entry. In that case the
     * user only gets a toast, and the loading layer set by getPayChannel stays shown.
     */
    private void requestUnionPayQrCode(String unionPayChannel) {
        if (TextUtils.isEmpty(unionPayChannel)) {
            XulLog.e(TAG, "未获取到银联二维码支付渠道");
            CustomToast.showToast(getContext(), "未获取到银联二维码支付渠道");
        } else {
            OrderHelper.requestUnionPayQrCode(orderId, unionPayChannel, productId,
                    mediaId, notifyUrl, isThirdRecharge, new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                            // Success needs code "0" and a non-empty url. For example, code "0"
                            // with an empty url goes to the else branch, which only logs and
                            // leaves the loading layer visible.
                            if (data != null && "0".equals(data.getChildNodeValue("code")) && !TextUtils.isEmpty(data.getChildNodeValue("url"))) {
                                String url = data.getChildNodeValue("url");
                                String expireTime = data.getChildNodeValue("expire_time");
                                XulLog.d(TAG, "银联二维码地址获取成功：", url);
                                // The layers are switched first so that image0 is visible, and
                                // then its source is set to the QR url.
                                showQrLoading(false);
                                showQrCodeImage(url);
                            } else {
                                XulLog.e(TAG, "原本显示purchaseError");
                            }

                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int errno) {
                            XulLog.e(TAG, "银联二维码地址获取失败:%s, code=%s", clause.getMessage(), errno);
                            // On a request error the loading layer is hidden, but no QR image is
                            // set.
                            showQrLoading(false);
                        }
                    });
        }

    }

    /**
     * 支付页面加载二维码时显示loading，加载到二维码时显示二维码，依据image0，image1来选择不同的layer
     */
    private void showQrLoading(boolean isShow) {
        XulView qrImage = xulGetRenderContext().findItemById("qr_code");
        if (qrImage != null) {
            // isShow true hides image0, which holds the QR code, and shows image1, the loading
            // layer; false does the reverse.
            qrImage.setAttr(XulPropNameCache.TagId.IMAGE_0_VISIBLE, String.valueOf(!isShow));
            qrImage.setAttr(XulPropNameCache.TagId.IMAGE_1_VISIBLE, String.valueOf(isShow));
            qrImage.resetRender();
        }
    }

    private void showQrCodeImage(String qrCodePath) {
        // An empty path only logs, and the view keeps whatever image it had.
        if (TextUtils.isEmpty(qrCodePath)) {
            XulLog.e(TAG, "qrCodePath is empty");
        } else {
            XulView qrCodeView = getViewById("qr_code");
            if (qrCodeView != null) {
                qrCodeView.setAttr(XulPropNameCache.TagId.IMAGE_0, qrCodePath);//银联二维码的地址
                qrCodeView.resetRender();
            }
        }
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // The page id and page type are the fixed text page_payment, not the PAGE_ID constant.
        final XulDataNode dataNode = XulDataNode.obtainDataNode("bigDataParams");
        dataNode.appendChild("page_id", "page_payment");
        dataNode.appendChild("page_type", "page_payment");
        return dataNode;
    }

    private void sendPurchaseViewEvent(XulDataNode xulDataNode) {
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW)
                .setData(xulDataNode)
                .post();
    }

    /**
     * Same as buildPurchaseData plus the current page id; this one is used only for the
     * purchase-view event.
     */
    private XulDataNode buildPurchaseViewData(DataModelUtils.ProductId productObj){
        XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
        purchaseData.appendChild("productId", productObj.productId);
        purchaseData.appendChild("productFeeId", productObj.productFeeId);
        purchaseData.appendChild("pageId", xulGetCurPageId());
        return purchaseData;
    }

    /**
     * Queries user info and decides whether the balance covers the price, then updates title,
     * balance, tips and button text from that one reply. Its result callback also routes offline
     * and boss-error states and always dismisses the loading view.
     */
    private void getUserBalance() {
        final XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SYNC_USERINFO)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data == null || TextUtils.isEmpty(data.getChildNodeValue("state"))) {//data为空或没有state视作上线失败
                            UserInfoProvider.notifyUserOffline();
                        } else {
                            if ("online".equals(data.getChildNodeValue("state"))) {
                                XulDataNode user = data.getChildNode("userinfo");
                                if (user != null) {
                                    // money starts at -1, so if parsing throws it stays below any
                                    // non-negative price and the flag below becomes false.
                                    double money = -1;
                                    double price = 0;
                                    try {
                                        money = XulUtils.tryParseDouble(user.getChildNodeValue("money"), 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // user_level "10" marks the user as whitelisted; createOrder
                                    // then clears rulerId before ordering.
                                    if ("10".equals(user.getChildNodeValue("user_level"))) {
                                        isWhiteList = true;
                                    }
                                    try {
                                        final DataModelUtils.ProductId productObject = DataModelUtils.parseProductId(productId);
                                        // Without a ruler id the product's own price text is used.
                                        // With one, the ruler object computes the price from the
                                        // parsed product. If either step throws, price stays 0.
                                        if (TextUtils.isEmpty(rulerId)) {
                                            price = XulUtils.tryParseDouble(productObject.price, 0);
                                        } else {
                                            price = DataModelUtils.ProductRulerId.parseObject(rulerId).calculatePrice(productObject);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    String productName = DataModelUtils.parseProductId(productId).name;
                                    setTitle(productName, price);
                                    // The balance is shown from the raw money text, not the parsed
                                    // double.
                                    setBalance(user.getChildNodeValue("money"));
                                    // True when the balance covers the price, despite the name.
                                    // For example, money 25.5 and price 30 gives false, so the
                                    // tips ask to recharge and the button reads 立即充值; money 30 and
                                    // price 30 gives true.
                                    insufficient = money >= price;
                                    XulLog.i(TAG, "money" + money + "price" + price, " 余额充足：", insufficient);
                                    setBalanceTips();
                                    setPositiveButtonText();
                                }
                            } else {//离线错误码及sp处理
                                // An empty boss_state or 300000 takes the normal offline path; any
                                // other value opens the boss error page and closes this dialog.
                                String bossState = data.getChildNodeValue("boss_state");
                                if (TextUtils.isEmpty(bossState) || TextUtils.equals("300000", bossState)) {//离线的时候若未拿到bossState也走默认的离线逻辑
                                    UserInfoProvider.notifyUserOffline();
                                } else {
                                    UiManager.openUiPage("page_boss_error");
                                    finish();
                                }
                            }
                        }
                        // Runs for every reply that reaches onResult, after any page switch above.
                        dismissLoadingView();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        XulLog.i(TAG, "" + clause.getMessage());
                        super.onError(clause, errno);
                        UserInfoProvider.notifyUserOffline();
                    }
                });
    }

    public static void register() {
        // The factory under NAME lets XulBehaviorManager build a new instance for each presenter
        // that asks for this behavior.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new UnionPayBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return UnionPayBehavior.class;
            }
        });
    }

    /**
     * 响应页面点击事件，positive按钮点击，余额支付或去充值，negative按钮点击，关闭页面
     */
    @Override
    public void xulDoAction(XulView vb, String action, String type, String param, Object userdata) {
        super.xulDoAction(vb, action, type, param, userdata);
        XulLog.d(TAG,
                String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, param, userdata));

        // The flag comes from the balance reply. Until that reply sets it, the field is false, so
        // an early click opens the recharge page and closes this one.
        if ("PositiveClick".equals(param)) {
            if (insufficient) {
                doPay();
            } else {
                UiManager.openUiPage("page_my_recharge");
                finish();
            }
        } else if ("NegativeClick".equals(param)) {
            finish();
        }
    }

    private void doPay() {
        //判断cp是否需要鉴权
        XulDataNode cpInfoData = CpHelper.getCpInfoData(cpId);
        // If the CP has no cp info, checkPassword stays "0".
        String checkPassword = "0";
        if (cpInfoData == null) {
            checkPassword = "0";
        } else {
            checkPassword = cpInfoData.getChildNodeValue("nns_auth_password");
        }
        // When nns_auth_password is "1", the purchase goes straight to gotoBuy. When it is "0",
        // missing, null or any other value, the password dialog comes first and gotoBuy runs only
        // from its onOk.
        if ("1".equals(checkPassword)) {
            gotoBuy();
        } else {
            // The override only delegates to the base dismiss.
            XulPasswordInputDialog xulPasswordInputDialog = new XulPasswordInputDialog(_presenter.xulGetContext()) {
                @Override
                public void dismiss() {
                    super.dismiss();
                }
            };
            xulPasswordInputDialog.setPswVerifyListerner(new XulPasswordInputDialog.PswVerifyListerner() {
                @Override
                public void onOk() {
                    gotoBuy();
                }

                @Override
                public void onFailed() {
                    // A failed password check reports the failure with the failed state page,
                    // closes this page and posts a pay_error analytics event.
                    purchaseError(productId, "支付密码效验异常", channelId);
                    finish();
                    BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("pay_status", "pay_error"));
                }
            });
            xulPasswordInputDialog.show();
        }
    }

    private void gotoBuy() {
        // The paying state page is opened before any request is sent.
        showPurchasePaying();
        // A third recharge pays the order id given in the params, while other purchases first
        // create a new order.
        if (isThirdRecharge) {
            thirdRecharge();
        } else {
            createOrder(productId, channelId);
        }
    }

    /**
     * Pays an order that already exists, using the order id from the params. initiatePayment is
     * always "true" here, since gotoBuy calls this only when isThirdRecharge is set.
     */
    private void thirdRecharge() {
        XulDataService dataService = XulDataService.obtainDataService();
        dataService.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PURCHASE_QUERY_PAY_QRCODE)
                .where("orderId").is(orderId)
                .where("payChannelId").is(channelId)
                .where("payProductId").is(productId)
                .where("isRecharge").is(String.valueOf(isRecharge))
                .where("notifyUrl").is(notifyUrl)
                .where("mediaId").is(mediaId)
                .where("initiatePayment").is(String.valueOf(isThirdRecharge))
                .exec(new XulDataCallback() {

                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        dismissLoadingView();
                        // A missing reply or any code other than "0" is reported as a failure,
                        // which shows the failed page and closes this one.
                        if (data == null || !"0".equals(data.getChildNodeValue("code"))) {
                            purchaseError(productId, "支付数据异常", channelId);
                            finish();
                        } else {
                            DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(channelId);
                            // Success is reported only for the boss_pay/boss_payment channel; a
                            // "0" reply on any other channel takes no further step here.
                            if ("boss_pay".equals(payChannel.platformId) && "boss_payment".equals(payChannel.modeId)) {
                                purchaseSuccess(channelId);
                                sendPurchaseSuccessEvent();
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        dismissLoadingView();
                        purchaseError(productId, "系统内部错误", channelId);
                        finish();
                    }
                });
    }

    /**
     * Also called when an EVENT_PURCHASE_PAYING message arrives through handlePusrchasePaying.
     */
    private void showPurchasePaying() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("pay_state", "pay_paying");
        extInfo.appendChild("product_id", productId);
        UiManager.openUiPage("pay_states", extInfo);
    }

    /**
     * Unlike buildPurchaseViewData it carries no page id; it is used for purchase-start events.
     */
    private XulDataNode buildPurchaseData(DataModelUtils.ProductId productObj){
        XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
        purchaseData.appendChild("productId", productObj.productId);
        purchaseData.appendChild("productFeeId", productObj.productFeeId);
        return purchaseData;
    }

    private void sendPurchaseStartEvent(XulDataNode xulDataNode) {
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_REPORT_PURCHASE_START)
                .setData(xulDataNode)
                .post();
    }

    /**
     * Reads the productId and channelId fields rather than any argument, so it reports the product
     * and channel from the params.
     */
    private void sendPurchaseSuccessEvent() {
        DataModelUtils.ProductId productObj = DataModelUtils.parseProductId(productId);
        DataModelUtils.PayChannelId channelObj = DataModelUtils.parsePayChannelId(channelId);
        XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
        purchaseData.appendChild("payChannel", channelObj.channelId);
        purchaseData.appendChild("productId", productObj.productId);
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS)
                .setData(purchaseData)
                .post();
    }

    /**
     * Posts EVENT_PURCHASE_FAILED for reporting and, when asked, opens the failed state page,
     * which also closes this page. It then hands a node to onPurchaseFailed for the CP broadcast.
     * The posted message takes its channel from the channelId field, while the broadcast node
     * carries the payChannel argument as given.
     */
    private void purchaseError(String productId, String error, String payChannel, boolean showFailedPage) {
        DataModelUtils.ProductId productObj = DataModelUtils.parseProductId(productId);
        DataModelUtils.PayChannelId channelObj = DataModelUtils.parsePayChannelId(channelId);
        XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
        purchaseData.appendChild("payChannel", channelObj.channelId);
        purchaseData.appendChild("productId", productObj.productId);
        purchaseData.appendChild("extInfo", error);
        XulMessageCenter
                .buildMessage()
                .setTag(CommonMessage.EVENT_PURCHASE_FAILED)
                .setData(purchaseData)
                .post();

        if (showFailedPage) {
            showPurchaseFailed();
        }
        //支付失败广播传出去
        XulDataNode dataNode = XulDataNode.obtainDataNode("info");
        dataNode.appendChild("productId", productId);
        dataNode.appendChild("extInfo", error);
        dataNode.appendChild("payChannel", payChannel);
        onPurchaseFailed(dataNode);//发送给cp接收到支付失败的广播
    }

    /**
     * Always opens the failed state page; only the blacklist case in createOrder uses the
     * four-argument form with false.
     */
    private void purchaseError(String productId, String error, String payChannel) {
        purchaseError(productId, error, payChannel, true);
    }

    private void createOrder(String payProductId, String payChannelId) {
        // Whitelisted users order without the ruler strategy. Because the field itself is cleared,
        // the later bossWalletPay call also sends an empty rulerId.
        if (isWhiteList) {
            rulerId = "";
        }
        final XulDataService ds = XulDataService.obtainDataService();
        // The purchase-start event is posted before the order request, whatever its outcome.
        sendPurchaseStartEvent(buildPurchaseData(DataModelUtils.parseProductId(payProductId)));
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PURCHASE)
                .where("payChannelId").is(payChannelId)
                .where("payProductId").is(payProductId)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                .where("videoIndexId").is(videoIndexId)
                .where("videoSourceId").is(videoSourceId)
                .where("playbillId").is(playbillId)
                .where(TestProvider.DK_CPMEDIA_ID).is(cpMediaId)
                .where("cpVideoName").is(cpVideoName)
                .where("cpId").is(cpId)
                .where("orderType").is("product_buy")
                .where("rulerId").is(rulerId)
                .where("categoryId").is(categoryId)
                .exec(new XulDataCallback() {

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        dismissLoadingView();
                        purchaseError(payProductId, "系统内部错误", payChannelId);
                        finish();
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        dismissLoadingView();
                        if (data == null) {
                            purchaseError(payProductId, "支付数据异常", payChannelId);
                            finish();
                        } else {
                            String aaaCode = data.getChildNodeValue("code");
                            if (!"0".equals(aaaCode)) {//非0为请求失败
                                String bossState = data.getChildNodeValue("boss_state");
                                // A non-empty boss_state other than 300000 takes precedence over
                                // the code: the boss error page opens and no purchase failure is
                                // reported.
                                if (TextUtils.isEmpty(bossState) || TextUtils.equals("300000", bossState)) {//未拿到bossState的时候，走默认逻辑
                                } else {
                                    UiManager.openUiPage("page_boss_error");
                                    finish();
                                    return;
                                }
                                // Code "6" shows the error dialog and broadcasts the failure
                                // without the failed page, and it does not finish here, so this
                                // page stays open under the dialog.
                                if ("6".equals(aaaCode)) {//用户被拉黑
                                    showErrorDialog("103300310", true);
                                    purchaseError(payProductId, "黑名单用户", payChannelId, false);//code为6，用户在黑名单上,不显示支付失败内容
                                } else {
                                    purchaseError(payProductId, "支付数据异常", payChannelId);
                                    finish();
                                }
                            } else {
                                DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(payChannelId);
                                // This local orderId from the reply hides the field, so the field
                                // keeps the value from the params.
                                String orderId = data.getChildNodeValue("id");
                                // Only the boss_pay/boss_payment channel goes on to wallet
                                // payment; a "0" reply on any other channel takes no further step.
                                if ("boss_pay".equals(payChannel.platformId) && "boss_payment".equals(payChannel.modeId)) {//余额支付请求
                                    BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("event_target", "page_payment"));
                                    BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CREATE_ORDER, null);
                                    bossWalletPay(payProductId, payChannelId, orderId);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Second step of a balance purchase: it pays the order that createOrder just created from the
     * user's wallet. It posts its own purchase-start event, so this path reports two start events
     * for one purchase.
     */
    private void bossWalletPay(final String payProductId, final String payChannelId, final String orderId) {
        final XulDataService ds = XulDataService.obtainDataService();
        sendPurchaseStartEvent(buildPurchaseData(DataModelUtils.parseProductId(payProductId)));
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_BOSS_PAY)
                .where("payChannelId").is(payChannelId)
                .where("payProductId").is(payProductId)
                .where("orderId").is(orderId)
                .where(TestProvider.DK_CPMEDIA_ID).is(cpMediaId)
                .where("cpId").is(cpId)
                .where("rulerId").is(rulerId)
                .exec(new XulDataCallback() {

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        dismissLoadingView();
                        purchaseError(payProductId, "系统内部错误", payChannelId);
                        finish();
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        dismissLoadingView();
                        if (data == null) {
                            purchaseError(payProductId, "支付数据异常", payChannelId);
                            finish();
                        } else {
                            // With a non-zero code, an empty or 300000 boss_state is reported as a
                            // purchase failure, while any other boss_state opens the boss error
                            // page without a failure report.
                            if (!"0".equals(data.getChildNodeValue("code"))) {
                                String bossState = data.getChildNodeValue("boss_state");
                                if (TextUtils.isEmpty(bossState) || TextUtils.equals("300000", bossState)) {//未拿到bossState的时候，走默认逻辑
                                    purchaseError(payProductId, "支付数据异常", payChannelId);
                                    finish();
                                } else {
                                    UiManager.openUiPage("page_boss_error");
                                    finish();
                                }
                            } else {
                                DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(payChannelId);
                                // On the balance channel, success is posted with the payChannel
                                // argument, then the reporting event follows with the field
                                // values, and the page closes.
                                if ("boss_pay".equals(payChannel.platformId) && "boss_payment".equals(payChannel.modeId)) {
                                    purchaseSuccess(payChannelId);
                                    sendPurchaseSuccessEvent();
                                    finish();
                                }
                            }
                        }

                    }
                });
    }

    /**
     * The node's productId comes from the field, and its payChannel from the argument.
     */
    private void purchaseSuccess(String payChannel) {
        XulDataNode dataNode = XulDataNode.obtainDataNode("info");
        dataNode.appendChild("productId", productId);
        dataNode.appendChild("payChannel", payChannel);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PURCHASE_SUCCESS).setData(dataNode).post();
    }

    /**
     * Like the paying and failed pages, but it also passes the ruler id on.
     */
    private void showPurchaseSuccess() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("pay_state", "pay_success");
        extInfo.appendChild("product_id", productId);
        extInfo.appendChild(ID_RULER_ID, rulerId);
        UiManager.openUiPage("pay_states", extInfo);
    }

    /**
     * Opening the failed state page also closes this dialog.
     */
    private void showPurchaseFailed() {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        extInfo.appendChild("pay_state", "pay_failed");
        extInfo.appendChild("product_id", productId);
        UiManager.openUiPage("pay_states", extInfo);
        finish();
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_PAYING)
    private void handlePusrchasePaying(Object object) {
        XulLog.d(TAG, "支付中");
        showPurchasePaying();
    }

    /**
     * Any message on this tag, including the one purchaseSuccess posts, closes the page.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePurchaseSuccess(XulDataNode object) {
        XulLog.d(TAG, "支付成功");
        finish();
    }

    /**
     * Any failure message on this tag closes the page.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
    private void handlePurchaseFail(XulDataNode object) {
        XulLog.d(TAG, "支付失败");
        finish();
    }

    /**
     * Sends state "0" to the CP only when a cpHolder exists, the event is not null, and one of
     * three holds: product verification is off, the holder's product list is empty, or the list
     * contains the parsed product id.
     */
    public void onPurchaseSuccess(XulDataNode event) {
        XulLog.d(TAG, "onPurchaseSuccess");
        if (PaymentBroadcastReceiver.cpHolder == null) {
            return;
        }
        if (event == null) {
            return;
        }
        // These locals are read from the event and hide the fields of the same name.
        String productId = event.getChildNodeValue("productId");
        String payChannel = event.getChildNodeValue("payChannel");
        DataModelUtils.ProductId id = DataModelUtils.parseProductId(productId);

        XulLog.i(TAG, "onPurchaseSuccess" + " productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
        XulLog.i(TAG, "onPurchaseSuccess" + ":" + (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID) + ";" +
                (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)));
        if (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID ||
                TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) ||
                PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)) {
            sendBroadcastToCp("0", "", payChannel);
        }
    }

    /**
     * Reads cpHolder's fields without a null check, so both callers check cpHolder first.
     */
    private void sendBroadcastToCp(String state, String reason, String payChannel) {
        XulLog.d(TAG, "s:" + state + " reason:" + reason + "channel:" + payChannel);
        Intent it = new Intent("com.dalnorix.aaa.app.authorities.pay.result");
        it.putExtra("state", state);
        it.putExtra("session_id", PaymentBroadcastReceiver.cpHolder.sessionId);
        it.putExtra("reason", reason);
        it.putExtra("ex_data", PaymentBroadcastReceiver.cpHolder.exData);
        // The pay_platform_id extra is the platform part of the parsed pay channel id.
        it.putExtra("pay_platform_id", DataModelUtils.parsePayChannelId(payChannel).platformId);
        // With a package name the broadcast goes only to that app; without one, any receiver
        // registered for the action can get it.
        if (!TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.packageName)) {
            it.setPackage(PaymentBroadcastReceiver.cpHolder.packageName);
        }
        try {
            // pay_time is local time as 14 digits, from year down to second. If formatting throws,
            // only this extra is left out.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = new Date(XulTime.currentTimeMillis());
            String str = format.format(date);
            it.putExtra("pay_time", str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        XulLog.d(TAG, "sendBroadcastToCp intent:" + it);
        App.getAppContext().sendBroadcast(it);
    }

    /**
     * Sends state "-1" with the reason text that purchaseError put in extInfo. The cpHolder and
     * product-list checks are the same as in onPurchaseSuccess.
     */
    public void onPurchaseFailed(XulDataNode event) {
        XulLog.d(TAG, "onPurchaseFailed");
        if (event == null) {
            return;
        }
        String productId = event.getChildNodeValue("productId");
        String reason = event.getChildNodeValue("extInfo");
        String payChannel = event.getChildNodeValue("payChannel");
        if (PaymentBroadcastReceiver.cpHolder != null) {
            DataModelUtils.ProductId id = DataModelUtils.parseProductId(productId);

            XulLog.i(TAG, "onPurchaseFailed" + " productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
            XulLog.i(TAG, "onPurchaseFailed" + ":" + (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID) + ";" +
                    (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)));
            if (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID ||
                    TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) ||
                    PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)) {

                sendBroadcastToCp("-1", reason, payChannel);
            }
        }
    }

    /**
     * 点击返回键，cancel pay
     */
    @Override
    public boolean xulOnBackPressed() {
        BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("pay_status", "pay_cancel"));
        //根据来源确定返回的目标页面
        String targetPage;
        // The flags are checked in this order, so isRecharge and isThirdRecharge both true report
        // page_recharge. The target is only posted for analytics; super decides the actual
        // navigation.
        if (isRecharge) {
            targetPage = "page_recharge";
        } else if (isThirdRecharge) {
            targetPage = "page_third_recharge";
        } else if (isSpPurchase) {
            targetPage = "page_product_discount_order";
        } else {
            targetPage = "page_product_order";
        }
        BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("event_target", targetPage));
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CANCEL, null);
        return super.xulOnBackPressed();
    }

    /**
     * Returns false and changes nothing when the view is missing or the value is empty, so an
     * empty value never clears existing text.
     */
    public boolean setText(String id, String value) {
        XulView item = getViewById(id);
        if (item != null && !TextUtils.isEmpty(value)) {
            item.setAttr(XulPropNameCache.TagId.TEXT, value);
            item.resetRender();
            return true;
        } else {
            return false;
        }
    }

    private XulView getViewById(String id) {
        return _xulRenderContext.findItemById(id);
    }

    //延迟获取 获取到价格后再更新价格
    public void setTitle(String productName, double price) {
        // For example, name VIP and price 30 produce "VIP" followed by the enlarged 30.0 and 元.
        String title = String.format(purchaseTipStrSpan, productName, price);
        XulLog.d(TAG, "设置价格:%s", price);
        setText("title", title);
    }

    public void setBalance(String balance) {
        // An empty balance only logs, and any text already shown stays.
        if (TextUtils.isEmpty(balance)) {
            XulLog.e(TAG, "balance can not be empty");
        } else {
            //余额在1000以下时显示实际值，否则显示为*
            if (XulUtils.tryParseFloat(balance, 0) < 1000) {
                // For example, "999.5" is shown as is, while "1000" or "2500" becomes *.
                setText("balance", String.format(userBalanceSpan, balance));
            } else {
                setText("balance", String.format(userBalanceSpan1, "*"));
            }
        }
    }

    public void setBalanceTips() {
        // Called after the flag is set in the balance reply; true shows the pay-by-balance hint.
        setText("tips_balance_insufficient", insufficient ? TIPS_PAY_BY_BALANCE : TIPS_BALANCE_INSUFFICIENT);
    }

    public void setPositiveButtonText() {
        // The label matches the action xulDoAction takes on PositiveClick for the same flag.
        setText(ID_POSITIVE_BUTTON, insufficient ? "余额支付" : "立即充值");
    }

    /**
     * Shows the QR loading layer, asks for every pay channel of the product for this cp with
     * filter none, and passes the first unionpay/qr_payment channel id to requestUnionPayQrCode.
     */
    private void getPayChannel() {
        showQrLoading(true);
        final XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL)
                .where("productId").is(productId)
                .where("filter").is("none")
                .where(TestProvider.DK_CP_ID).is(cpId)
                .exec(new XulDataCallback() {
                          @Override
                          public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                              if (data != null) {
                                  XulDataNode infoNode = data.getChildNode("purchase_channel_info");
                                  String unionPayChannel = null;
                                  // Walks the purchase_channel_info siblings until a match. Nodes
                                  // without an id child are skipped, and a list with no match
                                  // leaves unionPayChannel null.
                                  while (infoNode != null) {
                                      XulDataNode idNode = infoNode.getChildNode("id");
                                      if (idNode != null) {
                                          DataModelUtils.PayChannelId channelModel = DataModelUtils.parsePayChannelId(idNode.getValue());
                                          if (TextUtils.equals(channelModel.platformId, "unionpay") && TextUtils.equals(channelModel.modeId, "qr_payment")) {
                                              unionPayChannel = idNode.getValue();
                                              break;
                                          }
                                      }
                                      infoNode = infoNode.getNext();
                                  }
                                  requestUnionPayQrCode(unionPayChannel);
                                  // Returning here skips the null-data log below, which runs only
                                  // when the reply has no data and leaves the loading layer shown.
                                  super.onResult(clause, errno, data);
                                  return;
                              }
                              XulLog.e(TAG, "getPayChannel data is null");
                          }

                          @Override
                          public void onError(XulDataService.Clause clause, int errno) {
                              // On a query error only the log and the base handler run; the QR
                              // loading layer stays shown.
                              XulLog.e(TAG, "getPayChannel error:%s code=%s", clause.getMessage(), errno);
                              super.onError(clause, errno);
                          }
                      }

                );
    }
}
