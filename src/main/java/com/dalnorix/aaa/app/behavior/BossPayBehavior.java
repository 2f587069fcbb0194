/*
 * Runs a wallet-balance payment dialog. At startup it reads the order's parameters from the
 * behavior bundle and queries the user-info provider to show the balance. It then picks a pay
 * layout or a recharge layout by comparing that balance with the product price. On the confirm
 * command it may ask for a pay password. It then either sends a pay-QR-code action for a
 * third-party recharge, or creates an order and pays it from the wallet with a second request.
 * Outcomes are posted on XulMessageCenter, reported to BigDataUtils, shown on the pay_states page
 * and, when PaymentBroadcastReceiver.cpHolder is set, broadcast to the requesting package.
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
import com.dalnorix.aaa.app.helper.CpHelper;
import com.dalnorix.aaa.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.provider.UserInfoProvider;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.widget.XulPasswordInputDialog;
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
 * Created through the factory that register() installs under NAME. The fields filled in
 * appOnStartUp are read later by the asynchronous data-service callbacks and action handlers.
 */
public class BossPayBehavior extends BaseBehavior {
    public static final String NAME = "BossPayBehavior";
    public static final String PAGE_ID = "balance_pay_dialog";
    public static final String ID_RULER_ID = "ruler_id";
    public static final String IS_SP_PURCHASE = "is_sp_purchase";
    public static final String AUTO_RENEW = "auto_renew";

    /**
     * Log tag used by every XulLog call in this class.
     */
    private String TAG = "BossPayBehavior";

    /**
     * The string fields below are copied unchanged from the behavior bundle in appOnStartUp. They
     * are later forwarded as query parameters to the purchase provider.
     */
    private String videoIndexId;
    private String channelId;
    private String productId;
    private String videoSourceId;
    private String playbillId;
    private String cpMediaId;
    private String cpVideoName;
    private String mediaId;
    private String cpId;
    /**
     * Also read by the balance callback to price the product. createOrder empties it for
     * white-list users before ordering.
     */
    private String rulerId;
    private String categoryId;
    /**
     * Views looked up once in initViews. Each is null when the layout has no item with that id,
     * which is why every use checks for null first.
     */
    private XulView user_buy_tip;
    private XulView balance_less;
    private XulView btn_ensure_charge;
    private XulView btn_ensure_pay;
    private XulView user_balance;
    /**
     * The three flags below come from bundle strings via Boolean.valueOf. Only "true", ignoring
     * case, gives true; a missing key gives false.
     */
    private boolean isRecharge;
    private String orderId;
    private boolean isThirdRecharge;
    private boolean isSpPurchase = false;
    /**
     * Template with two arguments: the product name (%s) and the price rounded to two decimals
     * (%.2f). Html.fromHtml turns the result into plain text.
     */
    private String purchaseTipStrSpan = "您即将使用余额支付：%s <![CDATA[<font color=\"#e34e14\">%.2f元</font>]]>";
    /**
     * Template with one argument: the balance, rounded to two decimals.
     */
    private String userBalanceSpan = "账户余额：<![CDATA[<font color=\"#e34e14\">¥%.2f</font>]]>";
    /**
     * Only forwarded as the notifyUrl parameter of the third-party recharge query.
     */
    private String notifyUrl;
    /**
     * Set to true in the balance callback when user_level is "10". createOrder reads it, so its
     * value depends on that callback having run first.
     */
    private boolean isWhiteList = false;

    public BossPayBehavior(XulPresenter presenter) {
        super(presenter);
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
    }

    /**
     * Caches the dialog's views from the render context so the asynchronous callbacks can update
     * them without looking them up again.
     */
    private void initViews() {
        user_buy_tip = _xulRenderContext.findItemById("user_buy_tip");
        balance_less = _xulRenderContext.findItemById("balance_less");
        btn_ensure_charge = _xulRenderContext.findItemById("btn_ensure_charge");
        btn_ensure_pay = _xulRenderContext.findItemById("btn_ensure_pay");
        user_balance = _xulRenderContext.findItemById("user_balance");
    }

    @Override
    protected void appOnStartUp(boolean isReEnter) {
        // The loading view shown first is dismissed by the callback of getUserBalance. The balance
        // query is started before the bundle is read, and its callback reads productId and rulerId
        // from the fields set below.
        try {
            showLoadingView();
            XulLog.i(TAG, "appOnStartUp");
            initViews();
            getUserBalance();
            Bundle param = xulGetBehaviorParams();
            channelId = param.getString("channel_id");
            productId = param.getString("product_id");
            mediaId = param.getString("media_id");
            videoIndexId = param.getString("video_index_id");
            videoSourceId = param.getString("video_source_id");
            playbillId = param.getString("playbill_id");
            cpMediaId = param.getString("cp_media_id");
            cpVideoName = param.getString("cpVideoName");
            cpId = param.getString("cp_id");
            rulerId = param.getString(ID_RULER_ID);
            categoryId = param.getString("categoryId");
            orderId = param.getString("order_id");
            // Each flag is parsed in its own try block, so an exception while reading one flag
            // still lets the next ones be read.
            try {
                isRecharge = Boolean.valueOf(param.getString("is_recharge"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                isThirdRecharge = Boolean.valueOf(param.getString("is_third_recharge"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                isSpPurchase = Boolean.valueOf(param.getString(IS_SP_PURCHASE));
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyUrl = param.getString("notify_url");
            // Parses productId into its parts and posts a purchase-view report carrying the
            // product id, the fee id and the current page id.
            sendPurchaseViewEvent(buildPurchaseViewData(DataModelUtils.parseProductId(productId)));

        } catch (Exception e) {
        }
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // Gives BaseBehavior the analytics page identity. page_id and page_type are both
        // "page_payment".
        XulDataNode dataNode = XulDataNode.obtainDataNode("bigDataParams");
        dataNode.appendChild("page_id", "page_payment");
        dataNode.appendChild("page_type", "page_payment");
        return dataNode;
    }

    /**
     * Posts the node on XulMessageCenter under the purchase-view tag. Subscribers elsewhere in the
     * app do the reporting.
     */
    private void sendPurchaseViewEvent(XulDataNode dataNode) {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW)
                .setData(dataNode).post();
    }

    /**
     * Same shape as buildPurchaseData, plus the id of the current page.
     */
    private XulDataNode buildPurchaseViewData(DataModelUtils.ProductId productObject) {
        XulDataNode dataNode = XulDataNode.obtainDataNode("purchase");
        dataNode.appendChild("productId", productObject.productId);
        dataNode.appendChild("productFeeId", productObject.productFeeId);
        dataNode.appendChild("pageId", xulGetCurPageId());
        return dataNode;
    }

    private void setNameAndPrice(DataModelUtils.ProductId productObject) {
        XulView name = xulGetRenderContext().findItemById("payment-product-name");
        DataModelUtils.ProductRulerId rulerObject = DataModelUtils.ProductRulerId.parseObject(rulerId);
        name.setAttr("text", "你购买的" + productObject.name + rulerObject.rulerName + "金额为");
        name.resetRender();
        XulView price = xulGetRenderContext().findItemById("payment-product-price");
        try {
            double dPrice = rulerObject.calculatePrice(productObject);
            String strPrice = String.valueOf(dPrice);
            price.setAttr("text", getFormatPrice(strPrice));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        price.resetRender();
    }

    /**
     * Formats the balance into userBalanceSpan, for example 35.5 becomes "¥35.50" inside the text.
     * Html.fromHtml(...).toString() then keeps only the plain characters, so no colour styling
     * survives into the view's text attribute.
     */
    private void setUserBalance(double balance) {
        if (user_balance != null) {
            String userBalanceStr = String.format(userBalanceSpan, balance);
            String format = Html.fromHtml(userBalanceStr).toString();
            if (format != null) {
                user_balance.setAttr("text", format + "");
                user_balance.resetRender();
            }
        }
    }

    /**
     * Queries the user-info provider and decides the whole layout of the dialog from the result.
     * When the user is online, it reads the balance and white-list level, computes the goods
     * price, shows the balance, and chooses between the purchase and recharge layouts. Any other
     * state either signals the user offline or opens the error page.
     */
    private void getUserBalance() {

        XulDataService dataService = XulDataService.obtainDataService();
        dataService.query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SYNC_USERINFO)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause operator, int errno, XulDataNode userInfo) {
                        // A null node or an empty state is treated as offline. notifyUserOffline
                        // is then called and nothing else on the dialog changes.
                        if (userInfo == null || TextUtils.isEmpty(userInfo.getChildNodeValue("state"))) {
                            UserInfoProvider.notifyUserOffline();
                        } else {
                            if ("online".equals(userInfo.getChildNodeValue("state"))) {
                                // Starts at -1, but tryParseDouble falls back to 0.0, so after
                                // parsing the balance is 0.0 when money is missing or not numeric.
                                double userBalance = -1;
                                XulDataNode node = userInfo.getChildNode("userinfo");
                                if (node != null) {
                                    double goodsPrice = 0.0;
                                    try {
                                        // The balance is parsed again later for setUserBalance.
                                        // This first parse is the value used for the price
                                        // comparison.
                                        userBalance = XulUtils.tryParseDouble(node.getChildNodeValue("money"), 0.0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if ("10".equals(node.getChildNodeValue("user_level"))) {
                                        isWhiteList = true;
                                    }
                                    try {
                                        // Without a rulerId the product's own price string is
                                        // parsed. With one, the ruler object computes the price
                                        // from the product. If either step throws, goodsPrice
                                        // stays 0.0.
                                        DataModelUtils.ProductId productObject = DataModelUtils.parseProductId(productId);
                                        if (TextUtils.isEmpty(rulerId)) {
                                            goodsPrice = XulUtils.tryParseDouble(productObject.price, 0.0);
                                        } else {
                                            DataModelUtils.ProductRulerId rulerObject = DataModelUtils.ProductRulerId.parseObject(rulerId);
                                            goodsPrice = rulerObject.calculatePrice(productObject);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // productId is parsed a second time outside the try block,
                                    // only to take the product name used in the tip text.
                                    String productName = DataModelUtils.parseProductId(productId).name;
                                    setUserBalance(XulUtils.tryParseDouble(node.getChildNodeValue("money"), 0.0));
                                    XulLog.i(TAG, "money" + userBalance + "price" + goodsPrice);
                                    // Example: a balance of 30.0 and a price of 25.0 show the
                                    // purchase layout, and a balance of 20.0 shows the recharge
                                    // layout. A price that failed to parse (0.0) always takes the
                                    // purchase branch, because the balance is never below 0.0
                                    // here.
                                    if (userBalance >= goodsPrice) {
                                        showPurchaseContent(userBalance, goodsPrice, productName);
                                    } else {
                                        showRechargeContent(userBalance, goodsPrice, productName);
                                    }
                                }
                            } else {
                                // Not online. A boss_state of "300000" or an empty one signals
                                // offline. Any other non-empty value opens page_boss_error and
                                // closes this dialog.
                                String bossState = userInfo.getChildNodeValue("boss_state");
                                if (!TextUtils.isEmpty(bossState)) {
                                    if (TextUtils.equals("300000", bossState)) {
                                        UserInfoProvider.notifyUserOffline();
                                    } else {
                                        UiManager.openUiPage("page_boss_error");
                                        finish();
                                    }
                                } else {
                                    UserInfoProvider.notifyUserOffline();
                                }
                            }
                        }
                        // Runs after every onResult branch, including an online state with no
                        // userinfo child. In that case the dialog keeps its default layout.
                        dismissLoadingView();
                    }

                    @Override
                    public void onError(XulDataService.Clause operator, int errno) {
                        XulLog.i(TAG, operator.getMessage() + "");
                        super.onError(operator, errno);
                        UserInfoProvider.notifyUserOffline();
                    }
                });
    }

    /**
     * Only replaces the tip text. The pay and charge buttons keep the visibility the layout gives
     * them. The userBalance argument is not used.
     */
    private void showPurchaseContent(double userBalance, double goodsPrice, String productName) {
        String userPurchaseTip = String.format(purchaseTipStrSpan, productName, goodsPrice);
        String content = Html.fromHtml(userPurchaseTip).toString();
        if (user_buy_tip != null) {
            user_buy_tip.setAttr("text", content);
            user_buy_tip.resetRender();
        }
    }

    /**
     * Switches the dialog into recharge mode. It lowers the tip, shows the low-balance notice and
     * the charge button, and hides the pay button. Then it writes the same tip text as the
     * purchase layout.
     */
    private void showRechargeContent(double userBalance, double goodsPrice, String productName) {
        if (user_buy_tip != null) {
            user_buy_tip.setAttr("y", "20");
            user_buy_tip.resetRender();
        }
        if (balance_less != null) {
            balance_less.setStyle("display", "block");
            balance_less.resetRender();
        }
        if (btn_ensure_charge != null) {
            btn_ensure_charge.setStyle("display", "block");
            btn_ensure_charge.resetRender();
            // Focus is requested in a layout-finished task, so that the charge button, just
            // switched to display block, has been laid out when the layout is asked to focus it.
            _xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
                @Override
                public void run() {
                    _xulRenderContext.getLayout().requestFocus(btn_ensure_charge);
                }
            });
        }
        if (btn_ensure_pay != null) {
            btn_ensure_pay.setStyle("display", "none");
            btn_ensure_pay.resetRender();
        }
        String userPurchaseTip = String.format(purchaseTipStrSpan, productName, goodsPrice);
        String content = Html.fromHtml(userPurchaseTip).toString();
        if (user_buy_tip != null) {
            user_buy_tip.setAttr("text", content);
            user_buy_tip.resetRender();
        }
    }

    /**
     * Formats a price string for display. Whole values drop the decimals, and other values get two
     * decimals. A string that does not parse becomes 0.0 through tryParseDouble and shows as "0元".
     */
    private String getFormatPrice(String goodsPrice) {
        String formatPriceStr;
        try {
            double goodsPriceD = XulUtils.tryParseDouble(goodsPrice, 0.0);
            // Subtracts the int-truncated value. For example 12.0 - 12 is 0.0, giving "12元", while
            // 12.5 - 12 is 0.5, giving "12.50元".
            boolean isInteger = 0.0 == (goodsPriceD - (int) goodsPriceD);
            if (isInteger) {
                formatPriceStr = ((int) goodsPriceD) + "元";
            } else {
                formatPriceStr = String.format("%.2f元", goodsPriceD);
            }
        } catch (NumberFormatException e) {
            formatPriceStr = goodsPrice + "元";
        }
        return formatPriceStr;
    }

    /**
     * Installs a factory under NAME. XulBehaviorManager then creates a new BossPayBehavior for
     * each presenter that asks for this behavior.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {

            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new BossPayBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return BossPayBehavior.class;
            }
        });
    }


    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userData) {
        super.xulDoAction(source, action, type, command, userData);
        XulLog.d(TAG, String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s",
                action, type, command, userData));

        if ("BalanceChargeEnsure".equals(command)) {
            UiManager.openUiPage("page_my_recharge");
        } else if ("BalancePayEnsure".equals(command)) {
            String checkPassword;
            // When no info is found for cpId, checkPassword becomes "0", so the password dialog is
            // shown.
            XulDataNode cpInfoData = CpHelper.getCpInfoData(cpId);
            if (cpInfoData == null) {
                checkPassword = "0";
            } else {
                checkPassword = cpInfoData.getChildNodeValue("nns_auth_password");
            }
            // "1" means this cp lets the purchase go through without asking for the pay password
            if ("1".equals(checkPassword)) {
                gotoBuy();
            } else {
                // Builds the password dialog with a dismiss override that only calls the parent.
                // The listener set below decides whether gotoBuy runs.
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

                    // A failed password check reports a purchase error, which also opens the
                    // failure page. It then closes this dialog and records pay_error for
                    // analytics. No order is created.
                    @Override
                    public void onFailed() {
                        purchaseError(productId, "支付密码效验异常", channelId);
                        finish();
                        BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("pay_status", "pay_error"));
                    }
                });
                xulPasswordInputDialog.show();
            }
        }
    }

    /**
     * Opens the pay_states page in its paying state first, then sends one of the two purchase
     * requests. The request callbacks later close this behavior with finish().
     */
    private void gotoBuy() {
        showPurchasePaying();
        if (isThirdRecharge) {
            thirdRecharge();
        } else {
            createOrder(productId, channelId);
        }
    }


    /**
     * Sends the pay-QR-code action with the order and channel taken from the bundle. The request
     * also carries both recharge flags and the notify URL. This behavior acts on a success only
     * for the boss_pay platform with boss_payment mode.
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
                    public void onResult(XulDataService.Clause operator, int errno, XulDataNode dataNode) {
                        dismissLoadingView();
                        // Any code other than "0", or a null node, is reported as a payment data
                        // error, and the dialog closes.
                        if (dataNode == null || !"0".equals(dataNode.getChildNodeValue("code"))) {
                            purchaseError(productId, "支付数据异常", channelId);
                            finish();
                        } else {
                            DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(channelId);
                            // For other channels, a success code leaves the dialog open with no
                            // further step.
                            if ("boss_pay".equals(payChannel.platformId) && "boss_payment".equals(payChannel.modeId)) {
                                purchaseSuccess(channelId);
                                sendPurchaseSuccessEvent();
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause operator, int errno) {
                        dismissLoadingView();
                        purchaseError(productId, "系统内部错误", channelId);
                        finish();
                    }
                });
    }


    /**
     * Opens pay_states with pay_state "pay_paying" and the product id. handlePusrchasePaying calls
     * the same method when the paying message arrives.
     */
    private void showPurchasePaying() {
        XulDataNode dataNode = XulDataNode.obtainDataNode("ext_info");
        dataNode.appendChild("pay_state", "pay_paying");
        dataNode.appendChild("product_id", productId);
        UiManager.openUiPage("pay_states", dataNode);
    }

    /**
     * Minimal purchase node, holding the product id and the fee id, used for the purchase-start
     * report.
     */
    private XulDataNode buildPurchaseData(DataModelUtils.ProductId productObject) {
        XulDataNode dataNode = XulDataNode.obtainDataNode("purchase");
        dataNode.appendChild("productId", productObject.productId);
        dataNode.appendChild("productFeeId", productObject.productFeeId);
        return dataNode;
    }

    private void sendPurchaseStartEvent(XulDataNode dataNode) {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_START)
                .setData(dataNode).post();
    }

    /**
     * Reports success with the channel id and product id parsed from the fields, not from a
     * callback's arguments.
     */
    private void sendPurchaseSuccessEvent() {
        DataModelUtils.ProductId productObject = DataModelUtils.parseProductId(productId);
        DataModelUtils.PayChannelId channelObject = DataModelUtils.parsePayChannelId(channelId);
        XulDataNode dataNode = XulDataNode.obtainDataNode("purchase");
        dataNode.appendChild("payChannel", channelObject.channelId);
        dataNode.appendChild("productId", productObject.productId);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS)
                .setData(dataNode).post();
    }

    /**
     * Reports a failure in three ways. It posts EVENT_PURCHASE_FAILED with the parsed channel and
     * product ids, optionally opens the failure page, and passes the raw ids and the message to
     * onPurchaseFailed so the requesting package can be told.
     */
    private void purchaseError(String productId, String extInfo, String payChannel, boolean showErrorView) {
        DataModelUtils.ProductId productObject = DataModelUtils.parseProductId(productId);
        DataModelUtils.PayChannelId channelObject = DataModelUtils.parsePayChannelId(channelId);
        XulDataNode dataNode = XulDataNode.obtainDataNode("purchase");
        dataNode.appendChild("payChannel", channelObject.channelId);
        dataNode.appendChild("productId", productObject.productId);
        dataNode.appendChild("extInfo", extInfo);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PURCHASE_FAILED)
                .setData(dataNode).post();

        // showPurchaseFailed also calls finish(). Callers that then call finish() again end up
        // closing the dialog twice.
        if (showErrorView) {
            showPurchaseFailed();
        }
        XulDataNode info = XulDataNode.obtainDataNode("info");
        info.appendChild("productId", productId);
        info.appendChild("extInfo", extInfo);
        info.appendChild("payChannel", payChannel);
        onPurchaseFailed(info);
    }

    /**
     * Default overload, which always shows the failure page.
     */
    private void purchaseError(String productId, String extInfo, String payChannel) {
        purchaseError(productId, extInfo, payChannel, true);
    }

    private void createOrder(final String payProductId, final String payChannelId) {
        // white-list users order without a pricing rule
        if (isWhiteList) {
            rulerId = "";
        }
        XulDataService dataService = XulDataService.obtainDataService();
        // Posts the purchase-start report before the order request. bossWalletPay posts it again
        // before the pay request.
        sendPurchaseStartEvent(buildPurchaseData(DataModelUtils.parseProductId(payProductId)));
        // First of two requests. It creates a product_buy order carrying all media, cp and ruler
        // parameters from the bundle. On success, the returned id is handed to bossWalletPay.
        dataService.query(TestProvider.DP_PURCHASE)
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
                    public void onError(XulDataService.Clause operator, int errno) {
                        dismissLoadingView();
                        purchaseError(payProductId, "系统内部错误", payChannelId);
                        finish();
                    }

                    @Override
                    public void onResult(XulDataService.Clause operator, int errno, XulDataNode dataNode) {
                        dismissLoadingView();
                        String code = null;
                        // code is assigned inside the condition so that the failure branches below
                        // can test it without reading the node again.
                        if (dataNode == null || !"0".equals(code = dataNode.getChildNodeValue("code"))) {
                            if (dataNode == null) {
                                purchaseError(payProductId, "支付数据异常", payChannelId);
                                finish();
                            } else {
                                String bossState = dataNode.getChildNodeValue("boss_state");
                                // A non-empty boss_state other than "300000" opens page_boss_error
                                // and takes priority over the code checks below.
                                if (!TextUtils.isEmpty(bossState) && !TextUtils.equals("300000", bossState)) {
                                    UiManager.openUiPage("page_boss_error");
                                    finish();
                                } else if ("6".equals(code)) {
                                    showErrorDialog("103300310", true);
                                    purchaseError(payProductId, "黑名单用户", payChannelId, false);
                                } else {
                                    purchaseError(payProductId, "支付数据异常", payChannelId);
                                    finish();
                                }
                            }

                        } else {
                            DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(payChannelId);
                            // Order id returned by the create request. It is passed on to the pay
                            // request and does not touch the orderId field.
                            String orderId = dataNode.getChildNodeValue("id");
                            // Only the boss_pay platform with boss_payment mode records the
                            // order-created analytics events and goes on to pay. Other channels
                            // stop here.
                            if ("boss_pay".equals(payChannel.platformId) && "boss_payment".equals(payChannel.modeId)) {
                                BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("event_target", "page_payment"));
                                BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CREATE_ORDER, null);
                                bossWalletPay(payProductId, payChannelId, orderId);
                            }
                        }
                    }
                });
    }

    /**
     * Second request. It pays the order created by createOrder from the wallet, using the same
     * product, channel, cp and ruler values.
     */
    private void bossWalletPay(final String payProuctId, final String payChannelId, String orderId) {
        XulDataService dataService = XulDataService.obtainDataService();
        sendPurchaseStartEvent(buildPurchaseData(DataModelUtils.parseProductId(payProuctId)));
        dataService.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_BOSS_PAY)
                .where("payChannelId").is(payChannelId)
                .where("payProductId").is(payProuctId)
                .where("orderId").is(orderId)
                .where(TestProvider.DK_CPMEDIA_ID).is(cpMediaId)
                .where("cpId").is(cpId)
                .where("rulerId").is(rulerId)
                .exec(new XulDataCallback() {

                    @Override
                    public void onError(XulDataService.Clause operator, int errno) {
                        dismissLoadingView();
                        purchaseError(payProuctId, "系统内部错误", payChannelId);
                        finish();
                    }

                    @Override
                    public void onResult(XulDataService.Clause operator, int errno, XulDataNode dataNode) {
                        dismissLoadingView();
                        if (dataNode == null) {
                            purchaseError(payProuctId, "支付数据异常", payChannelId);
                            finish();
                        } else {
                            // A code other than "0" is sorted by boss_state. A boss_state of
                            // "300000" or an empty one is reported as a data error. Any other
                            // value opens page_boss_error. Every failure path closes the dialog.
                            if (!"0".equals(dataNode.getChildNodeValue("code"))) {
                                String bossState = dataNode.getChildNodeValue("boss_state");
                                if (!TextUtils.isEmpty(bossState)) {
                                    if (TextUtils.equals("300000", bossState)) {
                                        purchaseError(payProuctId, "支付数据异常", payChannelId);
                                        finish();
                                    } else {
                                        UiManager.openUiPage("page_boss_error");
                                        finish();
                                    }
                                } else {
                                    purchaseError(payProuctId, "支付数据异常", payChannelId);
                                    finish();
                                }
                            } else {
                                DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(payChannelId);
                                // On success for the boss_pay and boss_payment channel it posts
                                // two messages: EVENT_PURCHASE_SUCCESS with the raw ids, and the
                                // success report with the parsed ids. Then the dialog closes.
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
     * Posts the raw product id and the given channel id. Subscribers elsewhere receive them.
     */
    private void purchaseSuccess(String channelId) {
        XulDataNode info = XulDataNode.obtainDataNode("info");
        info.appendChild("productId", productId);
        info.appendChild("payChannel", channelId);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PURCHASE_SUCCESS)
                .setData(info).post();
    }

    private void showPurchaseSuccess() {
        XulDataNode dataNode = XulDataNode.obtainDataNode("ext_info");
        dataNode.appendChild("pay_state", "pay_success");
        dataNode.appendChild("product_id", productId);
        dataNode.appendChild(ID_RULER_ID, rulerId);
        UiManager.openUiPage("pay_states", dataNode);
    }

    private void showPurchaseFailed() {
        XulDataNode dataNode = XulDataNode.obtainDataNode("ext_info");
        dataNode.appendChild("pay_state", "pay_failed");
        dataNode.appendChild("product_id", productId);
        UiManager.openUiPage("pay_states", dataNode);
        finish();
    }

    /**
     * Opens the paying state again whenever EVENT_PURCHASE_PAYING is posted while this behavior is
     * subscribed.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_PAYING)
    private void handlePusrchasePaying(Object data) {
        XulLog.d(TAG, "支付中");
        showPurchasePaying();
    }

    /**
     * Broadcasts a success result (state "0") to the requesting package, but only when a cp
     * request is held and info is present.
     */
    public void onPurchaseSuccess(XulDataNode info) {
        XulLog.d(TAG, "onPurchaseSuccess");
        if (PaymentBroadcastReceiver.cpHolder != null && info != null) {
            String payProductId = info.getChildNodeValue("productId");
            String channelId = info.getChildNodeValue("payChannel");
            DataModelUtils.ProductId productIdObject = DataModelUtils.parseProductId(payProductId);
            XulLog.i(TAG, "onPurchaseSuccess productId:" + payProductId + " products" + PaymentBroadcastReceiver.cpHolder.products);
            XulLog.i(TAG, "onPurchaseSuccess:" + (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID) + ";" + ((TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(productIdObject.productId))));
            // Passes when product checking is switched off in AppFunction, when the held request
            // lists no products, or when its product list contains the parsed product id. contains
            // is a substring test on the products string.
            if ((!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID) || (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(productIdObject.productId))) {
                sendBroadcastToCp("0", "", channelId);
            }


        }
    }

    /**
     * Builds the result intent. It carries the state, the reason, the session id and extra data
     * from the held cp request, and the platform id parsed from the channel. An empty reason means
     * success.
     */
    private void sendBroadcastToCp(String state, String reason, String channelId) {
        XulLog.d(TAG, "s:" + state + " reason:" + reason +"channel:"+channelId);
        Intent intent = new Intent("com.dalnorix.aaa.app.authorities.pay.result");
        intent.putExtra("state", state);
        intent.putExtra("session_id", PaymentBroadcastReceiver.cpHolder.sessionId);
        intent.putExtra("reason", reason);
        intent.putExtra("ex_data", PaymentBroadcastReceiver.cpHolder.exData);
        DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(channelId);
        intent.putExtra("pay_platform_id", payChannelId.platformId);

        // Limits the broadcast to the requesting package when one is recorded. Otherwise any
        // receiver of the action can get it.
        if (!TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.packageName)) {
            intent.setPackage(PaymentBroadcastReceiver.cpHolder.packageName);
        }

        try {
            // pay_time is the current XulTime formatted as 14 digits (yyyyMMddHHmmss). If
            // formatting fails, the intent is still sent without it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = new Date(XulTime.currentTimeMillis());
            String str_date = sdf.format(date);
            intent.putExtra("pay_time", str_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        XulLog.d(TAG,"sendBroadcastToCp intent:"+intent);
        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Called from purchaseError. It sends state "-1" with the error message as the reason, using
     * the same product-filter rule as onPurchaseSuccess. It does nothing when no cp request is
     * held.
     */
    public void onPurchaseFailed(XulDataNode info) {
        XulLog.d(TAG, "onPurchaseFailed");
        if (info != null) {
            String payProductId = info.getChildNodeValue("productId");
            String extInfo = info.getChildNodeValue("extInfo");
            String channelId = info.getChildNodeValue("payChannel");

            if (PaymentBroadcastReceiver.cpHolder != null) {
                DataModelUtils.ProductId productIdObject = DataModelUtils.parseProductId(payProductId);
                XulLog.i(TAG, "onPurchaseFailed productId:" + payProductId + " products" + PaymentBroadcastReceiver.cpHolder.products);
                XulLog.i(TAG, "onPurchaseFailed:" + (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID) + ";" + ((TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(productIdObject.productId))));
                if ((!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID) || (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(productIdObject.productId))) {
                    sendBroadcastToCp("-1", extInfo, channelId);
                }
            }
        }
    }

    /**
     * Records a pay cancel for analytics. It names the page that led here, then lets the base
     * class handle the back press.
     */
    @Override
    public boolean xulOnBackPressed() {
        BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("pay_status", "pay_cancel"));
        String page = "";
        // Priority order: a plain recharge, then a third-party recharge, then a discount order
        // (isSpPurchase), and otherwise the regular product order page.
        if (isRecharge) {
            page = "page_recharge";
        } else {
            if (isThirdRecharge) {
                page = "page_third_recharge";
            } else {
                if (isSpPurchase) {
                    page = "page_product_discount_order";
                } else {
                    page = "page_product_order";
                }
            }
        }
        BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("event_target", page));
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CANCEL, null);
        return super.xulOnBackPressed();
    }
}
