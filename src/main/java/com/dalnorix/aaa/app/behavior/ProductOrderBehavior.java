/*
 * Runs an order page where the user picks a purchasable buy method and a pay channel, then either
 * opens a balance-payment dialog or creates an order and shows a locally generated QR code.
 * Startup chains data queries through XulQueryScheduler: user info first, then the product list
 * and consumption records together, then the icon lookup, then loading is dismissed. Click, focus
 * and key handlers update shared fields such as selectMethodNode, lastSelectItem and
 * lastSelectChannel, and order creation reads those fields later. A one-second message counts the
 * QR code down and regenerates it on expiry, and a purchase-success message reports to the caller
 * by broadcast and closes the page.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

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
import com.dalnorix.aaa.app.utils.CancellableRunnable;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.utils.QRCodeUtils;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductOrderBehavior extends BaseBehavior {

    /**
     * Key under which register() files the factory with XulBehaviorManager.
     */
    public static final String NAME = "ProductOrderBehavior";
    public static final String PAGE_ID = "page_product_order";
    /**
     * Prompt for one-off payment. refreshPayTip fills the single %s with the price string, and the
     * big and font tags render that price enlarged and colored.
     */
    private static final String TIP_FORMAT = "微信/支付宝扫码支付<big><big><font color=\"#e36248\">%s</font></big></big>元";
    /**
     * Prompt for auto-renew products. getAutoPayChannel puts the joined channel names in front of
     * it before formatting, so the price still fills the only %s.
     */
    private static final String TIP_FORMAT_AUTO = "扫码支付<big><big><font color=\"#e36248\">%s</font></big></big>元";
    /**
     * Pending order-creation task. A new channel click cancels the previous one before posting its
     * own, so quick channel changes within the 800 ms delay run only the last.
     */
    private CancellableRunnable createOrder;
    /**
     * Buy method chosen by the last product click, or its first_month clone when one was attached.
     * createOrder, payChannelFocused and showPurchaseSuccess read product_id and id from it, and
     * createOrder stops when it is still null.
     */
    private XulDataNode selectMethodNode;
    /**
     * Set by createOrder and reused by updateCountDown when the QR code is regenerated for the
     * same order.
     */
    private String channelId;
    private String productId;
    private String rulerId;
    /**
     * Comma-free raw value from the page parameters, passed unchanged as the productIds condition
     * of the product query.
     */
    private String productIds;
    /**
     * Taken from the parameters. changeCpId fills it from the first parsed product id only when it
     * is still null.
     */
    private String cpId;
    private String cpMediaId;//订购视频的epg id
    private String cpVideoName;//CP订购集的名称
    private String mediaId;//订购视频的id
    private String videoName;
    private String videoIndexId;
    private String videoSourceId;
    private String playbillId;
    private String categoryId;
    /**
     * Optional single discount from the caller. createOrder substitutes it into the product id and
     * ruler id when the chosen ruler id has an empty ruler part.
     */
    private String singleDiscountPrice;
    private String singleDiscountId;
    private XulDataNode productListNode;
    private XulDataNode imagesNode;
    /**
     * Channel id of the last handled channel click. A new product selection clears it so that
     * clicking the same channel again creates an order for the new product.
     */
    private String lastSelectChannel;
    /**
     * product_id joined with the ruler id of the current selection. handlePurchase captures it
     * before its request and drops results once the user has moved to another item.
     */
    private String lastSelectItem;
    /**
     * Order id from the last successful purchase query. The QR url and the balance dialog
     * parameters carry it.
     */
    private String orderId;
    /**
     * Parsed from the user's money value, defaulting to 0. payChannelFocused compares product
     * prices against it.
     */
    private double userBalance = 0.0;
    private XulView focusedPayChannelView;
    /**
     * Set when user_level is "10"; a whitelisted user buying a single product skips the recharge
     * redirect and pays price 0 in the balance dialog.
     */
    private boolean isWhiteList = false;
    /**
     * Set when user_level is "-1"; refreshChannels then removes every boss_payment channel from
     * the bound list.
     */
    private boolean isBlackList = false;
    /**
     * Set only by the Enter/center key path from the focused product's auto_renew value, and
     * passed to the balance dialog.
     */
    private String autoRenew;
    /**
     * Seconds left before the QR code is regenerated, decremented once per one-second message
     * while startTiming is true.
     */
    private int countDown = 0;
    /**
     * Turned on only by the QR image load-success action, so the countdown does not run while no
     * code is shown.
     */
    private boolean startTiming = false;
    /**
     * Once a unionpay channel reaches QR payment, loadCountDownTime uses unionPayCountDown (-1),
     * which stops timing, and updateCountDown skips regeneration.
     */
    private boolean isUnionPay = false;
    private int unionPayCountDown = -1;
    /**
     * Returned by isNeedCheckFocus; notifyNoProductList clears it when the empty state is shown.
     */
    private boolean isNeedCheckFocus = true;

    public ProductOrderBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * Registers a factory under NAME that builds a new behavior for each presenter it is asked
     * about.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new ProductOrderBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ProductOrderBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        // Loading is shown as soon as the layout renders; the startup query chain dismisses it.
        super.xulOnRenderIsReady();
        showLoadingView();
        initView();
    }

    private void initView() {
    }

    @Override
    protected void appOnStartUp(boolean startUp) {
        showLoadingView();
        // The product chain starts only inside this callback, after the wrapped user-info query
        // has reported, so the balance and list flags from getUserInfo are set before any channel
        // is evaluated.
        XulQueryScheduler userInfoScheduler = XulQueryScheduler.create(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                super.onResult(clause, errno, data);
                //获取数据
                Bundle params = xulGetBehaviorParams();

                // Without page parameters there is nothing to query, so the page stays empty with
                // loading dismissed.
                if (params == null) {
                    dismissLoadingView();
                    return;
                }

                productIds = params.getString("productIds");
                cpId = params.getString("cpId");
                cpMediaId = params.getString("cpMediaId");
                cpVideoName = params.getString("cp_video_name");
                mediaId = params.getString("mediaId");
                videoName = params.getString("video_name");
                videoIndexId = params.getString("videoIndexId");
                videoSourceId = params.getString("videoSourceId");
                playbillId = params.getString("playbillId");
                categoryId = params.getString("categoryId");
                singleDiscountPrice = params.getString("single_discount_price");
                singleDiscountId = params.getString("single_discount_id");

                String cpSource = params.getString("cp_order_source");
                String activityId = params.getString("cp_activity_id");
                String activityName = params.getString("cp_activity_name");
                String assetId = params.getString("cp_asset_id");
                // This local shadows the categoryId field: the field comes from "categoryId" and
                // goes into purchases, while this value from "cp_category_id" is only posted for
                // statistics.
                String categoryId = params.getString("cp_category_id");
                // Each source value goes out as its own COLLECT_DATA event carrying a single
                // key/value pair.
                BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("source_page", cpSource));
                BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("activity_id", activityId));
                BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("activity_name", activityName));
                BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("asset_id", assetId));
                BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("category_id", categoryId));
                // Three schedulers form a chain: the product and consumption queries register on
                // enabledProductScheduler, the icon query on uiRefreshScheduler, and
                // enabledProductFinishScheduler ends loading once the chain completes.
                XulQueryScheduler enabledProductScheduler = XulQueryScheduler.create();
                XulQueryScheduler enabledProductFinishScheduler = XulQueryScheduler.create(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        super.onResult(clause, errno, data);
                        dismissLoadingView();
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        super.onError(clause, errno);
                        XulLog.i(TAG, "ming ---- onError 可订购产品包加载完毕 失败 ----> " + clause);
                        dismissLoadingView();
                        // A failure at the end of the chain shows the empty state, hiding the QR
                        // area and agreement.
                        notifyNoProductList();
                    }
                });
                XulQueryScheduler uiRefreshScheduler = XulQueryScheduler.create();
                // The icon query must be registered on uiRefreshScheduler before the chain runs;
                // with an empty cpId nothing is registered here.
                refreshUI(uiRefreshScheduler);
                //请求数据
                getProductList(productIds, cpId, enabledProductScheduler);
                // Ordering: the UI refresh step follows the product queries and the finish step
                // follows the UI refresh; exec on the head scheduler starts the whole chain.
                enabledProductScheduler.schedule(uiRefreshScheduler, 2);
                uiRefreshScheduler.schedule(enabledProductFinishScheduler, 2);
                enabledProductScheduler.exec();
            }

            @Override
            public void onError(XulDataService.Clause clause, int errno) {
                super.onError(clause, errno);
                dismissLoadingView();
            }
        });
        // getUserInfo returns the scheduler it was given, so exec starts the user-info query whose
        // callback above builds the rest.
        getUserInfo(userInfoScheduler).exec();
        // Reset so a restart does not continue the countdown of an earlier QR code.
        countDown = 0;
        startTiming = false;
        loadCountDownTime();
    }

    /**
     * Queries the terminal icon set only when cpId is known, because every image is looked up by a
     * name built from cpId.
     */
    private XulQueryScheduler refreshUI(XulQueryScheduler uiRefreshScheduler) {
        if (!TextUtils.isEmpty(cpId)) {
            XulDataService ds = XulDataService.obtainDataService();
            ds.query(TestProvider.DP_COMMON).where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_IMAGES)
                    .where(TestProvider.DK_NNS_TYPE).is("public_terminal_icon")
                    .exec(uiRefreshScheduler.wrap(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int errno, XulDataNode node) {//获取图片信息
                            super.onResult(clause, errno, node);
                            if (node != null) {
                                imagesNode = node;
                                // The product background images are stored under cpId followed by
                                // "_product_img".
                                XulDataNode productImgNode = findImage(cpId + "_product_img");
                                if (productImgNode != null) {
                                    refresProductUI(productImgNode);
                                }
                                // Channel images are applied even when no product image exists;
                                // refreshChannelUI waits for layout to finish.
                                refreshChannelUI();
                            }
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int errno) {
                            super.onError(clause, errno);
                        }
                    }));
        }
        return uiRefreshScheduler;
    }

    //找到对应名字的图片
    private XulDataNode findImage(String name) {
        // Linear scan comparing each child's "name" value; returns the first match, or null when
        // no images were loaded or none match.
        if (imagesNode != null) {
            for (XulDataNode image = imagesNode.getFirstChild(); image != null; image = image.getNext()) {
                String value = image.getChildNodeValue("name");
                if (TextUtils.equals(name, value)) {
                    return image;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    //设置产品包图片
    private void refresProductUI(XulDataNode image) {
        // Up to three url entries are read in order: the first for the normal state, the second
        // for focus, the third for the highlighted state. A missing entry stays empty and leaves
        // that image attribute of the view unchanged.
        XulDataNode listNode = image.getChildNode("list", "item");
        String normalImgURL = "";
        String focusedImgURL = "";
        String yellowImgURL = "";
        if (listNode != null) {
            normalImgURL = listNode.getChildNodeValue("url");
            listNode = listNode.getNext();
            if (listNode != null) {
                focusedImgURL = listNode.getChildNodeValue("url");
                listNode = listNode.getNext();
                if (listNode != null) {
                    yellowImgURL = listNode.getChildNodeValue("url");
                }
            }
        }
        // Applies the same images to every item of class "product".
        XulArrayList<XulView> views = xulGetRenderContext().findItemsByClass("product");
        if (views == null || views.isEmpty()) {
            return;
        }
        for (XulView view : views) {
            XulView bgView = view.findItemById("product_bg");
            XulView borderView = view.findItemById("product_focus_border"); //边框view
            if (!TextUtils.isEmpty(normalImgURL)) {
                bgView.setAttr("img.0", normalImgURL);
            }
            if (!TextUtils.isEmpty(focusedImgURL)) {
                bgView.setAttr("img.1", focusedImgURL);
            }
            // Only when a third image exists is the border class removed, so the supplied image
            // replaces the border shadow.
            if (!TextUtils.isEmpty(yellowImgURL)) {
                bgView.setAttr("img.2", yellowImgURL);
                borderView.removeClass("product_focus_border");  //移除边框，使原有阴影无法生效
            }
            // resetRender makes the changed attributes take effect.
            bgView.resetRender();
        }
    }

    //获取用户信息
    private XulQueryScheduler getUserInfo(XulQueryScheduler userInfoScheduler) {
        // The callback is wrapped into the caller's scheduler. On state "online" it records
        // balance and list flags; otherwise a non-empty boss_state other than "300000" opens the
        // boss error page and closes this one, and any other case marks the clause with error -1
        // and reports the user offline.
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_USERINFO).where(TestProvider.DK_TYPE).
                is(TestProvider.DKV_TYPE_SYNC_USERINFO).exec(userInfoScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        String state = data.getChildNodeValue("state");
                        if ("online".equals(state)) {
                            XulDataNode userInfoNode = data.getChildNode("userinfo");
                            if (userInfoNode != null)
                                userBalance = XulUtils.tryParseDouble(userInfoNode.getChildNodeValue("money"), 0);
                            if (userInfoNode != null && "10".equals(userInfoNode.getChildNodeValue("user_level"))) {//白名单用户
                                isWhiteList = true;
                            }
                            if (userInfoNode != null && "-1".equals(userInfoNode.getChildNodeValue("user_level"))) {//黑名单用户
                                isBlackList = true;
                            }
                        } else {
                            String bossErrorCode = data.getChildNodeValue("boss_state");
                            if (!TextUtils.isEmpty(bossErrorCode) && !TextUtils.equals("300000", bossErrorCode)) {
                                UiManager.openUiPage("page_boss_error");
                                finish();
                            } else {
                                clause.setError(-1);
                                UserInfoProvider.notifyUserOffline();
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        super.onError(clause, errno);
                        UserInfoProvider.notifyUserOffline();
                    }
                }));
        return userInfoScheduler;
    }

    /**
     * Reads the regeneration interval in seconds from the persistent cache, or uses
     * unionPayCountDown after a unionpay order; any result of 0 or below turns timing off.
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
        XulLog.d(TAG, "countDown:" + countDown);
        //未获取到或者获取到<=0的数，统一不进行刷新
        if (countDown <= 0) {
            startTiming = false;
        }
    }

    /**
     * Formats seconds as a coarse, rounded-up duration; negative input gives an empty string. For
     * example 3601 gives "2小时" (one hour plus a remainder), 3600 gives "1小时", 121 gives "3分钟" (two
     * minutes plus a remainder) and 120 stays "120秒".
     */
    private String dealCountDown(int time) {
        if (time < 0) {
            return "";
        }

        String lastTime;
        int hour;
        int minute;
        int m;
        int h;
        int s;
        int n;

        hour = time / (60 * 60);
        if (hour > 0) {
            m = time % (60 * 60);
            n = m > 0 ? 1 : 0;
            h = hour + n;
            lastTime = h + "小时";
        } else if (time > 120) {
            minute = time / 60;
            m = time % 60;
            n = m > 0 ? 1 : 0;
            s = minute + n;
            lastTime = s + "分钟";
        } else {
            lastTime = time + "秒";
        }
        return lastTime;
    }

    //获取产品包列表
    private XulQueryScheduler getProductList(final String products, final String cpId, XulQueryScheduler enabledProductScheduler) {
        showLoadingView();
        // One-element arrays let the anonymous callbacks assign values, which plain local
        // variables could not receive.
        final XulDataNode[] dataNode = new XulDataNode[1];
        final XulDataNode[] payListNode = new XulDataNode[1];
        XulQueryScheduler resultScheduler = XulQueryScheduler.create(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                super.onResult(clause, errno, data);
                // Still null when the product query failed or gave nothing.
                if (dataNode[0] == null) {
                    notifyNoProductList();
                    return;
                } else {
                    String state = dataNode[0].getAttributeValue("state");
                    String subState = dataNode[0].getAttributeValue("sub_state");
                    String bossErrorCode = dataNode[0].getAttributeValue("boss_state");
                    String reason = dataNode[0].getAttributeValue("reason");
                    XulLog.d(TAG, "state:" + state + " subState:" + subState + " bossState:" + bossErrorCode + " reason:" + reason);
                    // With a state other than "300000", a non-empty boss_state other than "300000"
                    // opens the boss error page and shows the empty state.
                    if (!TextUtils.equals("300000", state)) {
                        if (!TextUtils.isEmpty(bossErrorCode) && !TextUtils.equals("300000", bossErrorCode)) {
                            UiManager.openUiPage("page_boss_error");
                            notifyNoProductList();
                            return;
                        }
                    }

                    // State "300500" with sub_state "300231" shows an error dialog with the
                    // server's reason and stops building the list.
                    if (TextUtils.equals("300500", state)) {
                        if (TextUtils.equals("300231", subState)) {
                            showErrorDialog(subState, reason, true);
                            return;
                        }
                    }

                    if (dataNode[0].getFirstChild() == null) {
                        notifyNoProductList();
                        return;
                    } else {
                        // Walks groups, then each group's product_list, then each product,
                        // rewriting auto-renew products in place before the list is built.
                        XulDataNode groupNode = dataNode[0].getFirstChild();
                        while (groupNode != null) {
                            XulDataNode group = groupNode.getChildNode("product_list");
                            if (group != null) {
                                XulDataNode productNode = group.getFirstChild();
                                while (productNode != null) {
                                    String productIdString = productNode.getChildNodeValue("id");
                                    DataModelUtils.ProductId productId = DataModelUtils.parseProductId(productIdString);
                                    // The first product id that parses fills cpId when the page
                                    // was opened without one.
                                    changeCpId(productId.cpId);
                                    XulDataNode buyMethod = productNode.getChildNode("buy_methods");
                                    if (buyMethod != null) {
                                        XulDataNode payMethod = buyMethod.getFirstChild();
                                        String autoRenew = "";
                                        // A product counts as auto-renew when any of its buy
                                        // methods has auto_renew "1".
                                        while (payMethod != null) {
                                            String autoRenewMethod = payMethod.getChildNodeValue("auto_renew");
                                            if (TextUtils.equals("1", autoRenewMethod)) {
                                                autoRenew = "1";
                                            }
                                            payMethod = payMethod.getNext();
                                        }
                                        if (TextUtils.equals("1", autoRenew)) {//自动续费包月产品
                                            //已签约自动续费的产品直接过滤
                                            if (TextUtils.equals("1", productNode.getChildNodeValue("auto_renew_contract"))) {
                                                // The cursor moves to the next sibling before
                                                // removal so iteration continues after the removed
                                                // node; products with an existing auto-renew
                                                // contract are dropped from the list.
                                                XulDataNode removeNode = productNode;
                                                productNode = productNode.getNext();
                                                group.removeChild(removeNode);
                                                continue;
                                            }
                                            XulDataNode tmpListNode = productNode.getChildNode("buy_methods");
                                            if (tmpListNode == null) {
                                                continue;
                                            }

                                            // The first buy method with enjoy_billing_rule_times
                                            // "1" is taken out of the list as the first-month
                                            // offer.
                                            XulDataNode mNode = tmpListNode.getFirstChild();
                                            XulDataNode firstMonthNode = null;
                                            while (mNode != null) {
                                                String type = mNode.getChildNodeValue("enjoy_billing_rule_times");
                                                if (TextUtils.equals("1", type)) {
                                                    firstMonthNode = tmpListNode.removeChild(mNode);
                                                    break;
                                                }
                                                mNode = mNode.getNext();
                                            }
                                            // If that was the only method it is put back and the
                                            // first-month handling is dropped, so the product
                                            // keeps one method.
                                            if (tmpListNode.size() <= 0) {
                                                tmpListNode.appendChild(firstMonthNode);
                                                firstMonthNode = null;
                                            }
                                            // contains_id becomes true when any consumption record
                                            // has a product_id equal to this product's parsed id;
                                            // such products get no first-month offer.
                                            boolean contains_id = false;
                                            if (payListNode[0] != null) {
                                                XulDataNode node = payListNode[0].getFirstChild();
                                                for (; node != null; node = node.getNext()) {
                                                    DataModelUtils.ProductId id;
                                                    id = DataModelUtils.parseProductId(productNode.getChildNodeValue("id"));
                                                    if (TextUtils.equals(id.productId, node.getChildNodeValue("product_id"))) {
                                                        contains_id = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            // Each remaining method gets a clone named
                                            // first_month. Example: methods A (times 1), B and C
                                            // with no matching record leave B and C, each carrying
                                            // a copy of A, and clicking B then selects A's copy.
                                            if (firstMonthNode != null && !contains_id) {
                                                for (mNode = tmpListNode.getFirstChild(); mNode != null; mNode = mNode.getNext()) {
                                                    mNode.appendChild(firstMonthNode.makeClone("first_month"));
                                                }
                                            }
                                        }
                                    }
                                    productNode = productNode.getNext();
                                }
                            }
                            groupNode = groupNode.getNext();
                        }
                    }

                    productListNode = DataModelUtils.getProductList(dataNode[0], true);
                    if (productListNode == null) {
                        notifyNoProductList();
                        return;
                    }

                    // Buy methods are flattened across products; each gets show_name and
                    // show_original_price for the "products" binding.
                    XulDataNode buyMethodList = DataModelUtils.getBuyMethodList(productListNode);
                    if (buyMethodList != null && buyMethodList.size() > 0) {
                        for (XulDataNode node = buyMethodList.getFirstChild(); node != null; node = node.getNext()) {
                            String pId = node.getChildNodeValue("product_id");
                            DataModelUtils.ProductId productObject = DataModelUtils.parseProductId(pId);
                            String name;
                            // Single-product methods use the caller's name when one was passed;
                            // others fall back from the method name to the name of the product
                            // with the same id.
                            if ("single".equals(productObject.productType) && !TextUtils.isEmpty(cpVideoName)) {
                                //单点产品包会使用传入的CP名
                                name = cpVideoName;
                            } else {
                                //获取产品包购买项名称
                                name = node.getChildNodeValue("name");
                                //如果产品包购买项名称为空则取产品名
                                if (TextUtils.isEmpty(name)) {
                                    //获取产品名
                                    XulDataNode n = productListNode.getFirstChild();
                                    while (n != null) {
                                        if (n != null && TextUtils.equals(pId, n.getChildNodeValue("id"))) {
                                            name = n.getChildNodeValue("name");
                                            break;
                                        }
                                        n = n.getNext();
                                    }
                                }
                            }
                            node.appendChild("show_name", name);

                            // Unparsable prices count as 0.
                            double price = XulUtils.tryParseDouble(node.getChildNodeValue("price"), 0);
                            double originalPrice = XulUtils.tryParseDouble(node.getChildNodeValue("original_price"), 0);
                            String originalPriceText = "";
                            DataModelUtils.ProductRulerId rulerId = DataModelUtils.ProductRulerId.parseObject(node.getChildNodeValue("id"));
                            // Only discount rulers show an original price, and only when it
                            // exceeds the price: price 15 with original 30 shows "（原价30.0元）",
                            // since the double is concatenated directly.
                            if (TextUtils.equals("discount", rulerId.discountName)) {
                                if (originalPrice <= price) {
                                    originalPriceText = "";
                                } else {
                                    originalPriceText = "（原价" + originalPrice + "元）";
                                }
                            }
                            node.appendChild("show_original_price", originalPriceText);

                        }
                        refreshBinding("products", buyMethodList);
                    } else {
                        notifyNoProductList();
                    }
                }
            }

            @Override
            public void onError(XulDataService.Clause clause, int errno) {
                super.onError(clause, errno);
                XulLog.i(TAG, "resultScheduler 失败 ----> " + clause);
            }
        });
        // The result step is scheduled after the two queries below, which share
        // enabledProductScheduler.
        enabledProductScheduler.schedule(resultScheduler, 2);
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_PURCHASE).where(TestProvider.DK_TYPE).
                is(TestProvider.DKV_TYPE_PRODUCT_WITH_DISCOUNT).where("productIds").
                is(products).where("cpId").is(cpId).exec(enabledProductScheduler.wrap(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                dataNode[0] = data;
            }

            // On failure the empty state is shown at once; when the network is down an extra error
            // dialog explains it.
            @Override
            public void onError(XulDataService.Clause clause, int errno) {
                dismissLoadingView();
                notifyNoProductList();
                if (!NetTools.isConnected()) {
                    showErrorDialog("101200404");
                }
            }
        }));

        // Consumption records are optional: on failure payListNode stays null, so every auto-renew
        // product keeps its first-month offer.
        ds.query(TestProvider.DP_PURCHASE).where(TestProvider.DK_ACTION).
                is(TestProvider.DKV_MY_CONSUMPTION).exec(enabledProductScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        if (data != null) {
                            payListNode[0] = data;
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                    }
                })
        );
        return enabledProductScheduler;
    }


    /**
     * Shows the empty state: hides the QR area and the agreement, reveals id_no_data, and turns
     * off the focus check. xulOnBackPressed uses the visibility of id_no_data to choose its path.
     */
    private void notifyNoProductList() {
        dismissLoadingView();
        XulView qrAreaView = xulGetRenderContext().findItemById("qr_area");
        if (qrAreaView != null) {
            qrAreaView.setStyle("display", "none");
            qrAreaView.resetRender();
        }
        XulView agreementView = xulGetRenderContext().findItemById("auto_renew_agreement");
        if (agreementView != null) {
            agreementView.setStyle("display", "none");
            agreementView.resetRender();
        }
        XulView view = xulGetRenderContext().findItemById("id_no_data");
        if (view != null) {
            // Re-renders only when the hide class was actually present.
            if (view.removeClass("hide")) {
                view.resetRender();
            }
        }
        isNeedCheckFocus = false;
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_ON_EVENT_PAY, null);
        XulDataNode extInfo = XulDataNode.obtainDataNode("bigDataParams");
        extInfo.appendChild("page_id", "page_product_discount_order");
        extInfo.appendChild("page_type", "page_product_discount_order");
        return extInfo;
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object data) {
        XulLog.d(TAG, String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, data));
        super.xulDoAction(source, action, type, command, data);
        if ("click".equals(action)) {
            if ("usr_cmd".equals(type)) {
                XulLog.i(TAG, "view is null " + (source == null));
                if ("product_click".equals(command)) {
                    //刷新支付按钮和背景图
                    selectMethodNode = source.getBindingData(0);
                    // A first_month clone, when attached, replaces the clicked method, so the
                    // first-month price and ruler are what gets ordered.
                    XulDataNode firstMonthNode = selectMethodNode.getChildNode("first_month");
                    if (firstMonthNode != null) {
                        selectMethodNode = firstMonthNode;
                    }
                    String productId = selectMethodNode.getChildNodeValue("product_id");
                    String rulerId = selectMethodNode.getChildNodeValue("id");
                    String price = selectMethodNode.getChildNodeValue("price");
                    //自动续费产品包购买选择
                    String autoRenew = selectMethodNode.getChildNodeValue("auto_renew");
                    // Channels, tip, background and images are rebuilt only when the product and
                    // ruler pair changes; clicking the same item again keeps the current channel
                    // and QR code.
                    if (!TextUtils.equals(lastSelectItem, productId + rulerId)) {
                        // Cleared so that the next channel click, even on the same channel,
                        // creates an order for the new selection.
                        lastSelectChannel = "";
                        refreshChannels(productId, autoRenew);
                        refreshPayTip(price, autoRenew);
                        refreshAutoRenewAgreement(autoRenew);
                        refreshBackground(productId);
                        refreshChannelUI();
                    }
                    lastSelectItem = productId + rulerId;
                } else if ("pay_channel_click".equals(command)) {
                    //刷新二维码
                    String currentSelectChannel = getSelectedChannelId(source);
                    // Clicking the already handled channel does nothing; a different channel
                    // cancels any pending creation and posts a new one after 800 ms.
                    if (!TextUtils.equals(currentSelectChannel, lastSelectChannel)) {
                        lastSelectChannel = currentSelectChannel;
                        if (createOrder != null) {
                            createOrder.cancel();
                        }
                        createOrder = createOrder(source);
                        App.getAppInstance().postDelayToMainLooper(createOrder, 800);
                    }
                } else if ("boss_pay_click".equals(command)) {
                    gotoBossPay(source);
                } else if ("agreement_click".equals(command)) {
                    XulDataNode uiParam = XulDataNode.obtainDataNode("extInfo");
                    uiParam.appendChild("enter", "agreement");
                    UiManager.openUiPage("page_auto_renew_agreement", uiParam);
                } else if ("cancel_click".equals(command)) {
                    XulDataNode uiParam = XulDataNode.obtainDataNode("extInfo");
                    uiParam.appendChild("enter", "cancel");
                    UiManager.openUiPage("page_auto_renew_agreement", uiParam);
                }

            }
        } else if ("focus".equals(action)) {
            if ("usr_cmd".equals(type)) {
                if ("pay_channel_focus".equals(command)) {
                    // Updates the channel's click attribute against the balance, and remembers the
                    // view so a later recharge can re-evaluate it.
                    payChannelFocused(source);
                    focusedPayChannelView = source;
                }
            }
        } else if ("blur".equals(action)) {
        } else if ("loadImageSuccess".equals(action)) {
            if ("usr_cmd".equals(type) && "qr_code_load_success".equals(command)) {
                // The countdown starts only once the QR image has actually loaded, and stops again
                // if loading fails.
                startTiming = true;
            }
        } else if ("loadImageFailed".equals(action)) {
            if ("usr_cmd".equals(type) && "qr_code_load_failed".equals(command)) {
                startTiming = false;
            }
        }
    }

    /**
     * Creates the order immediately, without the delay used for channel clicks; a channel view
     * with no binding data gets a toast instead.
     */
    private void gotoBossPay(XulView channelView) {
        if (channelView.getBindingData(0) == null) {
            showToast("该产品包暂不支持余额支付");
            return;
        }
        createOrder = createOrder(channelView);
        App.getAppInstance().postToMainLooper(createOrder);
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        // Enter or center on a checked product goes straight to balance payment through
        // boss_pay_btn, and the key is consumed even when that button is absent.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyEvent.KEYCODE_DPAD_CENTER == event.getKeyCode() || KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                XulLayout layout = xulGetRenderContext().getLayout();
                XulView focusView = layout.getFocus();
                if (focusView != null && focusView.hasClass("product_checked_class")) {
                    XulView bossPayBtn = xulGetRenderContext().findItemById("boss_pay_btn");
                    if (bossPayBtn != null) {
                        XulDataNode bindingData = focusView.getBindingData(0);
                        if (bindingData != null) {
                            // This is the only place autoRenew is set; handleBossPurchase passes
                            // it to the balance dialog.
                            autoRenew = bindingData.getChildNodeValue("auto_renew");
                        }
                        gotoBossPay(bossPayBtn);
                    }
                    return true;
                }
            }
        }
        return super.xulOnDispatchKeyEvent(event);
    }

    private void refreshChannelUI() {
        // Runs after layout finishes so that the pay_channel items from the latest binding exist
        // when searched.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                XulArrayList<XulView> views = xulGetRenderContext().findItemsByClass("pay_channel");
                if (views == null || views.isEmpty()) {
                    return;
                }
                for (XulView view : views) {
                    String channel = getSelectedChannelId(view);
                    DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(channel);
                    // Channel images are stored under cpId, platform id and mode id joined by
                    // underscores.
                    String name = cpId + "_" + payChannelId.platformId + "_" + payChannelId.modeId;

                    XulDataNode imageNode = findImage(name);
                    if (imageNode != null) {
                        XulDataNode listNode = imageNode.getChildNode("list", "item");
                        String normalImgURL = "";
                        String focusedImgURL = "";
                        String yellowImgURL = "";
                        if (listNode != null) {
                            normalImgURL = listNode.getChildNodeValue("url");
                            listNode = listNode.getNext();
                            if (listNode != null) {
                                focusedImgURL = listNode.getChildNodeValue("url");
                                listNode = listNode.getNext();
                                if (listNode != null) {
                                    yellowImgURL = listNode.getChildNodeValue("url");
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(normalImgURL)) {
                            view.setAttr("img.0", normalImgURL);
                        }
                        if (!TextUtils.isEmpty(focusedImgURL)) {
                            view.setAttr("img.1", focusedImgURL);
                        }
                        if (!TextUtils.isEmpty(yellowImgURL)) {
                            view.setAttr("img.2", yellowImgURL);
                        }

                        view.resetRender();
                    }
                    // The balance tip is refreshed for each channel view, including those without
                    // an image.
                    refreshBossPayTip();
                }
            }
        };
        xulGetRenderContext().scheduleLayoutFinishedTask(runnable);
    }

    private void refreshBossPayTip() {
        // The balance tip is shown only while boss_pay_btn has binding data.
        XulView tipView = xulGetRenderContext().findItemById("boss_pay_tip");
        XulView bossPayBtn = xulGetRenderContext().findItemById("boss_pay_btn");
        if (bossPayBtn != null && bossPayBtn.getBindingData(0) != null) {
            tipView.removeClass("hide");
        } else {
            tipView.addClass("hide");
        }
        tipView.resetRender();
    }

    private void refreshBackground(String productId) {
        // Finds the product with this id and uses its posters image of type bg; setBackground
        // falls back to the default skin when no url results.
        if (productListNode == null || TextUtils.isEmpty(productId)) {
            return;
        }
        XulDataNode node = productListNode.getFirstChild();
        while (node != null) {
            if (TextUtils.equals(productId, node.getChildNodeValue("id"))) {
                XulDataNode imgBg = node.getChildNode("posters");
                XulQuery.XulQueryContext imgQ = XulQuery.compile("image", "[type=bg]");
                String backgroundUrl = imgQ.selectValue(imgBg);
                setBackground(backgroundUrl);
                return;
            }
            node = node.getNext();
        }
    }

    private void setBackground(String url) {
        XulView root = xulGetRenderContext().findItemById("root");
        if (TextUtils.isEmpty(url)) {
            root.setStyle("background-image", "file:///.app/skins/background");
        } else {
            root.setStyle("background-image", url);
        }
        root.resetRender();
    }

    private void refreshAutoRenewAgreement(String autoRenew) {
    }

    private void refreshPayTip(String price, String autoRenew) {
        XulView payTip = xulGetRenderContext().findItemById("pay_tip");
        if (payTip != null) {
            // Auto-renew prices wait for the channel query to build their prompt; others show a
            // formatted prompt at once, for example price "30" filling TIP_FORMAT with 30.
            if (TextUtils.equals(autoRenew, "1")) {// 处理自动续费包月金额提示
                getAutoPayChannel(payTip, price);
            } else {
                String text = String.format(TIP_FORMAT, price);
                payTip.setAttr(XulPropNameCache.TagId.TEXT, text);
                payTip.resetRender();
            }
        }
    }

    //处理自动续费包月金额提示语
    private void getAutoPayChannel(final XulView payTip, final String price) {
        // The query is built from the productId field and cpId, and the prompt and balance button
        // are updated when it answers.
        DataModelUtils.ProductId payProductId = DataModelUtils.parseProductId(productId);
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_PURCHASE).where(TestProvider.DK_ACTION).
                is(TestProvider.DKV_ACT_AUTO_PAY_CHANNEL).where("productId").is(payProductId.productId)
                .where("cpId").is(cpId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        StringBuilder text = new StringBuilder();
                        boolean needRemoveBossPay = false;

                        if (data != null) {
                            XulDataNode child = data.getFirstChild();
                            while (child != null) {
                                String platformId = child.getChildNodeValue("pay_platform_id");
                                // Any platform other than weixin_pay and alipay marks the balance
                                // button as kept, unless the response has just one entry.
                                if (!TextUtils.equals(platformId, "weixin_pay") && !TextUtils.equals(platformId, "alipay")) {
                                    needRemoveBossPay = true;
                                }
                                String pay_channel = child.getChildNodeValue("pay_channel");
                                if (!TextUtils.isEmpty(pay_channel)) {
                                    text.append(pay_channel).append("/");
                                }
                                child = child.getNext();
                            }

                            if (data.size() == 1) {
                                needRemoveBossPay = false;
                            }
                        }

                        // 去掉末尾的 "/"
                        String channels = text.length() > 0 ? text.substring(0, text.length() - 1) : "";
                        text = new StringBuilder(channels + TIP_FORMAT_AUTO);
                        String value = String.format(text.toString(), price);
                        payTip.setAttr(XulPropNameCache.TagId.TEXT, value);
                        payTip.resetRender();

                        // When the flag is false, the balance button loses its binding and the
                        // balance tip is hidden. For example, two entries that are both weixin_pay
                        // or alipay clear it, while two entries including another platform keep
                        // it.
                        if (!needRemoveBossPay) {
                            clearBossPayBtnBinding();
                            refreshBossPayTip();
                        }
                        super.onResult(clause, errno, data);
                    }
                });
    }

    private void clearBossPayBtnBinding() {
        XulView bossPayBtn = xulGetRenderContext().findItemById("boss_pay_btn");
        if (bossPayBtn != null) {
            bossPayBtn.cleanBindingCtx();
            bossPayBtn.resetRender();
        }
    }

    /**
     * Works on a clone of the product's channel_list, so removing balance channels for blacklisted
     * users leaves productListNode intact for later selections.
     */
    private void refreshChannels(String productId, String autoRenew) {
        if (productListNode == null || TextUtils.isEmpty(productId)) {
            return;
        }
        XulDataNode n = productListNode.getFirstChild();
        XulDataNode channelListNode = null;
        while (n != null) {
            if (TextUtils.equals(productId, n.getChildNodeValue("id"))) {
                channelListNode = n.getChildNode("channel_list");
                break;
            }
            n = n.getNext();
        }

        if (channelListNode != null) {
            channelListNode = channelListNode.makeClone();
            if (isBlackList) {//黑名单用户，移除余额支付渠道
                XulDataNode p = channelListNode.getFirstChild();
                while (p != null) {
                    String modeString = p.getAttributeValue("mode");
                    if (TextUtils.equals("boss_payment", modeString)) {
                        XulDataNode removeNode = p;
                        p = p.getNext();
                        channelListNode.removeChild(removeNode);
                        continue;
                    }
                    p = p.getNext();
                }
            }
            XulView bossPayBtn = xulGetRenderContext().findItemById("boss_pay_btn");
            if (bossPayBtn != null) {
                // The balance button's old binding is cleared before the new "payments" binding is
                // applied.
                bossPayBtn.cleanBindingCtx();
            }
            refreshBinding("payments", channelListNode);
        }
    }

    private void payChannelBlured(XulView channelView) {
        if (channelView == null) {
            return;
        }
        XulView payItemTip = channelView.findItemById("pay_item_tip_label");
        payItemTip.setStyle("display", "none");
        payItemTip.resetRender();
    }

    /**
     * Only the boss_pay/boss_payment channel is checked. When the first checked product's price
     * exceeds the balance, the channel's click becomes "recharge", which createOrder turns into
     * opening the recharge page.
     */
    private void payChannelFocused(XulView channelView) {
        if (channelView == null) {
            return;
        }

        String channel = getSelectedChannelId(channelView);
        DataModelUtils.PayChannelId channelId = DataModelUtils.parsePayChannelId(channel);
        //先只支持余额支付
        if (!"boss_pay".equals(channelId.platformId)) {
            return;
        }
        if (!"boss_payment".equals(channelId.modeId)) {
            return;
        }

        XulArea productList = (XulArea) xulGetRenderContext().findItemById("product_list");
        XulArrayList<XulView> checkedViews = productList.findItemsByClass("product_checked_class");
        if (checkedViews == null || checkedViews.size() <= 0) {
            return;
        }

        XulView productView = checkedViews.get(0);
        String price = productView.getBindingData(0).getChildNodeValue("price");
        double priceValue = XulUtils.tryParseDouble(price, 0);

        String productId = selectMethodNode.getChildNodeValue("product_id");
        DataModelUtils.ProductId productObject = DataModelUtils.parseProductId(productId);
        if (priceValue > userBalance) {
            // A whitelisted user buying a single product keeps the normal click even without
            // enough balance.
            if (isWhiteList && "single".equals(productObject.productType)) { //如果是单点白名单用户，则正常显示
                channelView.setAttr("click", "");
                channelView.resetRender();
                return;
            }

            // Whole differences print without decimals, others with two: price 30 against balance
            // 10 gives "20", against 17.5 gives "12.50".
            double difference = priceValue - userBalance;
            String diff;
            double temp = difference - (int) difference;
            if (0 == temp) {
                diff = ((int) difference) + "";
            } else {
                diff = String.format("%.2f", difference);
            }
            String text = "余额不足,还需充值" + diff + "元，点击进行充值";
            channelView.setAttr("click", "recharge");
            channelView.resetRender();
        } else {
            channelView.setAttr("click", "");
            channelView.resetRender();
        }
    }

    private CancellableRunnable createOrder(final XulView channelView) {
        // doRun reads the channel's click attribute at run time, so an update by payChannelFocused
        // before the delay ends still counts.
        return new CancellableRunnable() {
            @Override
            protected void doRun() {
                if (channelView == null) {
                    return;
                }
                String c = channelView.getAttrString("click");
                if ("recharge".equals(c)) {
                    UiManager.openUiPage("page_my_recharge");
                } else {
                    XulView qrImgView = xulGetRenderContext().findItemById("qr_img");
                    if (qrImgView != null) {
                        // The QR view switches from img.0 to img.1 until a new code arrives or the
                        // balance dialog opens.
                        qrImgView.setAttr("img.0.visible", "false");
                        qrImgView.setAttr("img.1.visible", "true");
                        qrImgView.resetRender();
                    }
                    channelId = getSelectedChannelId(channelView);
                    if (selectMethodNode == null) {
                        XulLog.e(TAG, "product_checked null");
                        return;
                    }
                    productId = selectMethodNode.getChildNodeValue("product_id");
                    DataModelUtils.ProductId payProductId = DataModelUtils.parseProductId(productId);
                    DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(channelId);
                    rulerId = selectMethodNode.getChildNodeValue("id");
                    DataModelUtils.ProductRulerId pRulerId = DataModelUtils.ProductRulerId.parseObject(rulerId);
                    // An empty ruler part means a product or single discount was chosen: the
                    // caller's discount id becomes the ruler id, and the caller's discount price
                    // replaces the product price with discountName "product", re-serialized into
                    // productId and rulerId.
                    if (TextUtils.isEmpty(pRulerId.rulerId)) {//购买方式选的产品包优惠或者单点优惠
                        if (!TextUtils.isEmpty(singleDiscountId)) {
                            pRulerId.rulerId = singleDiscountId;
                        }
                        if (!TextUtils.isEmpty(singleDiscountPrice)) {
                            payProductId.price = singleDiscountPrice;
                            productId = payProductId.toString();
                            pRulerId.discountName = "product";
                        }
                        rulerId = pRulerId.toString();
                    }
                    // The balance channel opens the pay dialog and restores the QR view; any other
                    // channel reports a purchase start and creates an order.
                    if (handleBossPurchase(payChannelId, payProductId, rulerId)) {
                        dismissLoadingView();
                        if (qrImgView != null) {
                            qrImgView.setAttr("img.0.visible", "true");
                            qrImgView.setAttr("img.1.visible", "false");
                            qrImgView.resetRender();
                        }
                    } else {
                        XulDataNode uiData = buildPurchaseData(payProductId);
                        sendPurchaseStartEvent(uiData);
                        handlePurchase(channelId, productId, cpMediaId, rulerId);
                    }
                }
            }
        };
    }

    protected void handlePurchase(final String selectedChannel, final String selectedProduct,
                                  final String cpMediaId, final String rulerId) {
        // The selection at request time; the callbacks below act only while lastSelectItem still
        // equals it.
        final String selectedItem = lastSelectItem;
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_PURCHASE).where(TestProvider.DK_ACTION).
                is(TestProvider.DKV_ACT_PURCHASE).where("payChannelId").
                is(selectedChannel).where("payProductId").is(selectedProduct)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId).where("videoName").is(videoName)
                .where("videoIndexId").is(videoIndexId).where("videoSourceId").is(videoSourceId)
                .where("playbillId").is(playbillId).where(TestProvider.DK_CPMEDIA_ID).is(cpMediaId)
                .where("cpVideoName").is(cpVideoName).where("cpId").is(cpId)
                .where("rulerId").is(rulerId).where("orderType").is("product_buy")
                .where("categoryId").is(categoryId)
                .where("queryPayState").is("1")
                .where("isRecharge").is("false")
                .exec(new XulDataCallback() {
                    @Override
                    public void onError(XulDataService.Clause clause, int errno) {
                        if (TextUtils.equals(lastSelectItem, selectedItem)) {
                            dismissLoadingView();
                            showToast("创建订单失败");
                        }
                    }

                    @Override
                    public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                        if (TextUtils.equals(lastSelectItem, selectedItem)) {
                            //成功获取请求数据
                            if (data == null) {
                                dismissLoadingView();
                                showToast("订单创建异常");
                            } else {
                                String purchaseResult = data.getChildNodeValue("code");
                                // Code "0" is success. Otherwise a non-empty boss_state other than
                                // "300000" opens the boss error page and closes this one, code "6"
                                // shows an error dialog, and anything else shows a toast.
                                if (!"0".equals(purchaseResult)) {
                                    String bossErrorCode = data.getChildNodeValue("boss_state");
                                    if (!TextUtils.isEmpty(bossErrorCode) && !TextUtils.equals("300000", bossErrorCode)) {
                                        UiManager.openUiPage("page_boss_error");
                                        finish();
                                    } else {
                                        if ("6".equals(purchaseResult)) {
                                            showErrorDialog("103300310");
                                        } else {
                                            showToast("订单创建异常");
                                        }
                                    }
                                    return;
                                }
                                DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(selectedChannel);
                                orderId = data.getChildNodeValue("id");
                                // Only the QR, alipay and weixin payment modes continue to a QR
                                // code; any other mode just ends loading.
                                if ("qr_payment".equals(payChannelId.modeId) || "alipay_payment".equals(payChannelId.modeId) || "weixin_payment".equals(payChannelId.modeId)) {
                                    BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("event_target", "page_payment"));
                                    BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CREATE_ORDER, null);
                                    handleQRPay(orderId, selectedChannel, selectedProduct, cpMediaId, rulerId);
                                } else {
                                    dismissLoadingView();
                                }
                            }
                        }
                    }
                });
    }

    private void handleQRPay(String orderId, String selectedChannel, String selectedProduct,
                             final String cpMediaId, final String rulerId) {
        try {
            DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(selectedChannel);
            // A unionpay channel switches the countdown off from the next loadCountDownTime
            // onward.
            if ("unionpay".equals(payChannelId.platformId)) {
                isUnionPay = true;
            }
            DataModelUtils.ProductRulerId productRulerId = DataModelUtils.ProductRulerId.parseObject(rulerId);
            double price = productRulerId.calculatePrice(selectedProduct);
            // A computed price of 0 posts the success message directly with isRecharge "false", so
            // handlePusrchaseSuccess treats it as a finished purchase and closes the page.
            if (0 == price) {
                XulDataNode node = XulDataNode.obtainDataNode("info");
                node.appendChild("orderId", orderId);
                node.appendChild("productId", selectedProduct);
                node.appendChild("payChannel", selectedChannel);
                node.appendChild("extInfo", "价格为0，成功");
                node.appendChild("isRecharge", "false");
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PURCHASE_SUCCESS)
                        .setData(node).post();
                dismissLoadingView();
            } else {
                requestPayQrcode(orderId, selectedChannel, selectedProduct);
            }
        } catch (Exception e) {
            dismissLoadingView();
            XulLog.e(TAG, e);
        }
    }

    /**
     * Builds the code url from the cached unipay_host: "?" is added when absent and the parameters
     * are appended starting with "&", so host "h" yields "h?&userId=…". The ruler id comes from
     * the rulerId field set by createOrder.
     */
    private void requestPayQrcode(String orderId, String channel, String productId) {
        String url = ProviderCacheManager.loadPersistentString("unipay_host");
        XulLog.d(TAG, "url:" + url);
        if (!TextUtils.isEmpty(url)) {
            if (!url.contains("?")) {
                url += "?";
            }
            String uid = "";
            XulDataNode userInfoNode = ProviderCacheManager.loadUserInfo();
            if (userInfoNode != null) {
                uid = userInfoNode.getChildNodeValue("id");
            }
            DataModelUtils.ProductId productIdObject = DataModelUtils.parseProductId(productId);
            DataModelUtils.ProductRulerId productRulerId = DataModelUtils.ProductRulerId.parseObject(rulerId);
            url = url + String.format("&userId=%s&orderId=%s&price=%s&unit=%s&productId=%s&rulerId=%s",
                    uid, orderId, productIdObject.price, productIdObject.priceUnit, productIdObject.productId, productRulerId.rulerId);
        }
        showQrCodeImage(url);
        dismissLoadingView();
    }

    private void showQrCodeImage(String QRcodeUrl) {
        // The timestamp makes each url unique, so a regenerated code is not served from the image
        // cache.
        String imageUrl = QRcodeUrl + "&t=" + XulUtils.timestamp(); //随机数，防止重复请求导致图片缓存的问题
        XulLog.i(TAG, "imageUrl is : " + imageUrl);
        XulView qrImgView = xulGetRenderContext().findItemById("qr_img");
        if (qrImgView != null) {
            // The image width from the layout is scaled by the global x scalar and used for both
            // sides of the square code.
            int qrwidth = (int) (XulUtils.tryParseFloat(qrImgView.getAttrString("img.0.width"), 0.0f) * XulManager.getGlobalXScalar());
            XulLog.d(TAG, "qrwidth:" + qrwidth);
            Bitmap bitmap = QRCodeUtils.createQRImage(imageUrl, qrwidth, qrwidth);
            if (bitmap != null) {
                XulDrawable dr = XulDrawable.fromBitmap(bitmap, imageUrl, "");
                // The bitmap is cached under the same url that is then set as img.0, so the view
                // can load the locally generated code.
                XulWorker.addDrawableToCache(imageUrl, dr, 10 * 1000);
                qrImgView.setStyle("display", "block");
                qrImgView.setStyle("img.0.visible", "true");
                qrImgView.setAttr("img.0", imageUrl);
                qrImgView.resetRender();
            } else {
                XulLog.e(TAG, "setQRCode bitmap is null!!");
                showToast("二维码生成失败");
            }
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
    public void updateCountDown(Object data) {
        if (startTiming) {
            if (countDown <= 0) {
                startTiming = false;
                loadCountDownTime();
                if (!isUnionPay) {
                    requestPayQrcode(orderId, channelId, productId);
                }
            } else {
                countDown--;
            }
        }
    }

    /**
     * @param payChannelId payChannelId
     * @param productId    productId
     * @param rulerId      rulerId
     * @return 是否按余额支付处理
     */
    private boolean handleBossPurchase(DataModelUtils.PayChannelId payChannelId, DataModelUtils.ProductId productId,
                                       String rulerId) {
        XulLog.e(TAG, "booss pay");
        //先只支持余额支付
        if ("boss_pay".equals(payChannelId.platformId) && "boss_payment".equals(payChannelId.modeId)) {
            // Whitelisted single purchases change the passed ProductId's price to "0" before it is
            // serialized into the dialog parameters.
            if (isWhiteList && "single".equals(productId.productType)) { //如果是单点白名单用户，则设置价格为0
                productId.price = "0";
            }
            XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
            extInfo.appendChild("product_id", productId.toString());
            extInfo.appendChild("channel_id", payChannelId.toString());
            extInfo.appendChild("media_id", mediaId);
            extInfo.appendChild("video_index_id", videoIndexId);
            extInfo.appendChild("video_source_id", videoSourceId);
            extInfo.appendChild("playbill_id", playbillId);
            extInfo.appendChild("cp_media_id", cpMediaId);
            extInfo.appendChild("cp_id", cpId);
            extInfo.appendChild("is_sp_purchase", "true");
            extInfo.appendChild("ruler_id", rulerId);
            extInfo.appendChild("categoryId", categoryId);
            extInfo.appendChild("order_id", orderId);
            extInfo.appendChild("auto_renew", autoRenew);
            UiManager.openUiPage("page_pay_dialog", extInfo);
            return true;
        }
        return false;
    }

    private String getSelectedChannelId(XulView view) {
        // The channel id is the id child of the view's first binding node.
        XulDataNode channel = view.getBindingData(0);
        String channelId = channel.getChildNodeValue("id");
        return channelId;
    }

    private void sendPurchaseViewEvent(XulDataNode selectedPayChannel) {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW)
                .setData(selectedPayChannel).post();
    }

    private XulDataNode buildPurchaseData(DataModelUtils.ProductId productId) {
        XulDataNode data = XulDataNode.obtainDataNode("purchase");
        data.appendChild("productId", productId.productId);
        data.appendChild("productFeeId", productId.productFeeId);
        data.appendChild("pageId", xulGetCurPageId());
        return data;
    }

    private void showToast(String conent) {
        CustomToast.showToast(_presenter.xulGetContext(), conent);
    }

    private void sendPurchaseStartEvent(XulDataNode selectedPayChannel) {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_START)
                .setData(selectedPayChannel).post();
    }

    private void purchaseError(String productId, String reason, String selectedChannel, boolean showErrorView) {
        // Optionally opens the failure state page, then reports the failure to the caller through
        // onPurchaseFailed.
        if (showErrorView) {
            XulDataNode uiParam = XulDataNode.obtainDataNode("ext_info");
            uiParam.appendChild("pay_state", "pay_failed");
            uiParam.appendChild("product_id", productId);
            UiManager.openUiPage("pay_states", uiParam);
        }
        XulDataNode node = XulDataNode.obtainDataNode("info");
        node.appendChild("productId", productId);
        node.appendChild("extInfo", reason);
        node.appendChild("payChannel", selectedChannel);
        onPurchaseFailed(node);
    }

    private void purchaseError(String productId, String reason, String selectedChannel) {
        purchaseError(productId, reason, selectedChannel, true);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode data) {
        // A recharge success reloads user info and re-evaluates the focused channel against the
        // new balance; any other success reports, shows the success page, notifies the caller and
        // closes.
        if ("true".equals(data.getChildNodeValue("isRecharge"))) {
            XulQueryScheduler userInfoScheduler = XulQueryScheduler.create(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int errno, XulDataNode data) {
                    super.onResult(clause, errno, data);
                    payChannelFocused(focusedPayChannelView);
                }

                @Override
                public void onError(XulDataService.Clause clause, int errno) {
                    super.onError(clause, errno);
                }
            });
            getUserInfo(userInfoScheduler).exec();
        } else {
            XulLog.d(TAG, "支付成功");
            DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(data.getChildNodeValue("payChannel"));
            DataModelUtils.ProductId productId = DataModelUtils.parseProductId(data.getChildNodeValue("productId"));
            sendPurchaseSuccessEvent(payChannelId, productId);
            showPurchaseSuccess(data);
            onPurchaseSuccess(data);
            finish();
        }
    }

    /**
     * Broadcasts success only when a caller holder exists and either product verification is off,
     * the holder lists no products, or its products string contains the parsed product id.
     */
    public void onPurchaseSuccess(XulDataNode selectedPayChannel) {
        XulLog.d(TAG, "onPurchaseSuccess");
        String productId = selectedPayChannel.getChildNodeValue("productId");
        String selectedChannel = selectedPayChannel.getChildNodeValue("payChannel");
        if (PaymentBroadcastReceiver.cpHolder != null) {
            DataModelUtils.ProductId id = DataModelUtils.parseProductId(productId);
            XulLog.i(TAG, "onPurchaseSuccess productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
            XulLog.i(TAG, "onPurchaseSuccess:" + (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)));
            if (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID || TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products)
                    || PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)) {
                sendBroadcastToCp("0", "", selectedChannel);
            }
        }
    }

    private void showPurchaseSuccess(XulDataNode selectedPayChannel) {
        XulDataNode uiParam = XulDataNode.obtainDataNode("ext_info");
        uiParam.appendChild("pay_state", "pay_success");
        String productId = selectedPayChannel.getChildNodeValue("productId");
        uiParam.appendChild("product_id", productId);
        uiParam.appendChild("is_recharge", "false");
        // The ruler id and the computed price come from selectMethodNode, the current selection.
        String rulerId = selectMethodNode.getChildNodeValue("id");
        uiParam.appendChild("ruler_id", rulerId);
        DataModelUtils.ProductRulerId productRulerId = DataModelUtils.ProductRulerId.parseObject(rulerId);
        double price = productRulerId.calculatePrice(productId);
        uiParam.appendChild("price", String.valueOf(price));
        UiManager.openUiPage("pay_states", uiParam);
        finish();
    }

    private void sendPurchaseSuccessEvent(DataModelUtils.PayChannelId payChannelId, DataModelUtils.ProductId productId) {
        XulDataNode node = XulDataNode.obtainDataNode("purchase");
        node.appendChild("payChannel", payChannelId.channelId);
        node.appendChild("productId", productId.productId);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS).setData(node).post();
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
    private void handlePusrchaseFailed(XulDataNode data) {
    }

    @Override
    public boolean xulOnBackPressed() {
        boolean result = false;
        XulView noDataView = xulGetRenderContext().findItemById("id_no_data");
        if (noDataView != null && noDataView.hasClass("hide")) {
            PaymentBroadcastReceiver.backToCp();
            BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("pay_status", "pay_cancel"));
            String targetPage = "page_product_order";
            BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("event_target", targetPage));
            BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CANCEL, null);
            result = true;
            _presenter.xulDestroy();
        } else {
            result = super.xulOnBackPressed();
        }
        return result;
    }

    public void showCancelPayDialog() {
        // Any open dialog is dismissed first, so only one is shown.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        XulDataNode nodes = XulDataNode.obtainDataNode("lines");
        nodes.appendChild("line", "您还没有支付成功，确定要放弃购买吗？").setAttribute("type", "label");
        errorDialog = new XulTipsDialog(_presenter.xulGetContext(), nodes, true, false, true) {
            @Override
            protected void onPositiveButtonClick() {
                // Choosing to give up does the same as the back path: return to the caller, cancel
                // statistics, destroy the presenter.
                super.onPositiveButtonClick();
                PaymentBroadcastReceiver.backToCp();
                BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("pay_status", "pay_cancel"));
                String targetPage = "page_product_order";
                BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("event_target", targetPage));
                BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CANCEL, null);
                _presenter.xulDestroy();
            }
        };

        errorDialog.setPositiveButtonText("放弃购买");
        errorDialog.setNegativeButtonText("继续购买");
        errorDialog.show();
    }

    /**
     * Sends the result broadcast with session data from cpHolder; callers check that cpHolder is
     * set first. When the holder has a package name the intent is limited to that package.
     */
    private void sendBroadcastToCp(String state, String reason, String selectedChannel) {
        XulLog.d(TAG, "s:" + state + " reason:" + reason + "channel:" + selectedChannel);
        Intent intent = new Intent("com.dalnorix.aaa.app.authorities.pay.result");
        intent.putExtra("state", state);
        intent.putExtra("session_id", PaymentBroadcastReceiver.cpHolder.sessionId);
        intent.putExtra("reason", reason);
        intent.putExtra("ex_data", PaymentBroadcastReceiver.cpHolder.exData);
        DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(selectedChannel);
        intent.putExtra("pay_platform_id", payChannelId.platformId);
        if (!TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.packageName)) {
            //只发送给cp
            intent.setPackage(PaymentBroadcastReceiver.cpHolder.packageName);
        }
        //发送支付完成时间
        try {
            // Payment time uses XulTime's clock formatted as yyyyMMddHHmmss; a formatting failure
            // leaves pay_time out but still sends the broadcast.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date dt = new Date(XulTime.currentTimeMillis());
            String format = sdf.format(dt);
            intent.putExtra("pay_time", format);
        } catch (Exception e) {
            e.printStackTrace();
        }
        XulLog.d(TAG, "sendBroadcastToCp intent:" + intent);
        App.getAppContext().sendBroadcast(intent);
    }

    public void onPurchaseFailed(XulDataNode selectedPayChannel) {
        XulLog.d(TAG, "onPurchaseFailed");
        // Sends state "-1" with the extInfo reason under the same product filter as
        // onPurchaseSuccess.
        if (selectedPayChannel != null) {
            String productId = selectedPayChannel.getChildNodeValue("productId");
            String extInfo = selectedPayChannel.getChildNodeValue("extInfo");
            String selectedChannel = selectedPayChannel.getChildNodeValue("payChannel");
            if (PaymentBroadcastReceiver.cpHolder != null) {
                DataModelUtils.ProductId id = DataModelUtils.parseProductId(productId);
                XulLog.i(TAG, "onPurchaseFailed productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
                XulLog.i(TAG, "onPurchaseFailed:" + (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)));
                if (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID || TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products)
                        || PaymentBroadcastReceiver.cpHolder.products.contains(id.productId)) {
                    sendBroadcastToCp("-1", extInfo, selectedChannel);
                }
            }
        }
    }

    @Override
    public boolean isNeedCheckFocus() {
        return isNeedCheckFocus;
    }

    private void changeCpId(String cp_id) {
        // Only fills a missing cpId, so the first parsed product wins and a cpId passed in the
        // parameters is never replaced.
        if (cpId == null) {
            cpId = cp_id;
        }
    }
}
