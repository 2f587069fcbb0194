/*
 * Drives a page that lists the user's purchased product packages and consumption records, and lets
 * the user renew or unsubscribe a package. On start-up both lists are queried through one
 * XulQueryScheduler: each query's callback sets a has-data flag and binds its result, and the
 * scheduler's own callback reads both flags to choose between a full-width empty tip, a narrowed
 * empty tip beside the content, or the content alone. Focus actions on the two menu items reload
 * the list being switched to. Clicks on a package either start a renewal, which fetches products
 * and opens the discount page, or open an unsubscribe dialog. After a purchase-success event the
 * purchased list is reloaded and focus moves to the renewed package.
 */
package com.dalnorix.aaa.app.behavior;

import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Wrapper.XulSliderAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;

public class ConsumptionRecordBehavior extends BaseBehavior {
    private String TAG = ConsumptionRecordBehavior.class.getSimpleName();
    public static final String NAME = "ConsumptionRecordBehavior";
    /**
     * Not used in this class; prepareBigDataParams reports a different page id.
     */
    public static final String PAGE_ID = "page_my_consumption";  // 我的消费记录
    /**
     * The view lookups below are filled by initViews and stay null if the layout has no item with
     * that id, which is why each use is null-checked.
     */
    private XulView no_consumption_record;
    private XulView left_background;
    private XulView top_background;
    private XulView menu_area;
    private XulView content_area;
    /**
     * Set by the purchased and consumption query callbacks and read by the start-up scheduler
     * callback, so they must be written before that callback runs.
     */
    private boolean hasConsumptionRecord;
    private boolean hasPurchsedProuduct;
    private XulView purchasedPackageItem = null;
    private XulView consumptionBillItem = null;
    /**
     * Stored when a renewal starts so that handlePusrchaseSuccess can find and focus that same
     * package once the purchase completes.
     */
    private String renewProductId;
    public ConsumptionRecordBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * Registers a factory under NAME so the behavior manager can build one instance per presenter
     * that names this behavior.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter host) {
                return new ConsumptionRecordBehavior(host);
            }

            @Override
            public Class getBehaviorClass() {
                return ConsumptionRecordBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean success) {
        // The loading view stays up until the scheduler reports a result or an error.
        showLoadingView();
        initViews();
        // Both list queries are wrapped into this scheduler before exec(), so this callback sees
        // the flags their callbacks have set.
        XulQueryScheduler loadScheduler = XulQueryScheduler.create(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                super.onResult(clause, code, data);
                dismissLoadingView();
                XulLog.i(TAG,"loadScheduler onResult" + (data == null) +hasConsumptionRecord + "hasPurchsedProuduct" +hasPurchsedProuduct);
                // Neither list has data: the side and top areas are hidden and the tip keeps its
                // full 1920-wide placement, so false is passed to avoid narrowing it again.
                if (!hasConsumptionRecord && !hasPurchsedProuduct) {
                    dismissContent();
                    stretchWidth();
                    showEmptyTip(false);
                } else if (!hasPurchsedProuduct && hasConsumptionRecord) {
                    showContent();
                    showEmptyTip(true);
                } else {
                    showContent();
                    dismissEmptyTip();
                }
            }
            @Override
            public void onError(XulDataService.Clause clause, int code) {
                super.onError(clause, code);
                dismissLoadingView();
            }
        });
        // Both calls only register their wrapped queries; nothing is sent until exec().
        refreshPurchasedList(loadScheduler);
        refreshConsumptionList(loadScheduler);
        loadScheduler.exec();
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();

    }

    /**
     * Must run before any query callback, since the empty-tip and content toggles use these
     * references.
     */
    private void initViews() {
        no_consumption_record = _xulRenderContext.findItemById("no_consumption_record");
        left_background = _xulRenderContext.findItemById("left_background");
        top_background =  _xulRenderContext.findItemById("top_background");
        menu_area =  _xulRenderContext.findItemById("menu_area");
        content_area = _xulRenderContext.findItemById("content_area");

        purchasedPackageItem = _xulRenderContext.findItemById("purchased_package");
        consumptionBillItem = _xulRenderContext.findItemById("consumption_bill_item");
    }

    @Override
    public void xulDoAction(final XulView view, String action, final String type, final String command, Object userdata) {
        XulLog.i(TAG, "action: " + action + " type: " + type + " command: " + command + " userdata: " + userdata);
        if ("focus".equals(action)) {
            // Any focus action hides the empty tip first; a refresh below may show it again if its
            // list comes back empty.
            dismissEmptyTip();
            if ("menu_type".equals(type)) {
                if ("ConsumptionBill_focused".equals(command)) {
                    // The consumption list is reloaded only when focus arrives from the
                    // purchased-package item, which still carries menu_item_checked. Refocusing
                    // the already selected item sends no query.
                    if (purchasedPackageItem != null && purchasedPackageItem.hasClass("menu_item_checked")) {
                        // 消费记录列表
                        refreshConsumptionList(null);
                    }
                }
                // Mirror case: the purchased list is reloaded only when moving here from the
                // consumption item.
                if ("Purchased_Package_focused".equals(command)) {
                    if (consumptionBillItem != null && consumptionBillItem.hasClass("menu_item_checked")) {
                        // 已购买产品包
                        refreshPurchasedList(null);
                    }
                }
            }
        }
        if ("click".equals(action)) {
            if ("PackageClicked".equals(command)) {
                XulLog.i(TAG, "type is : " + type);
                if (!TextUtils.isEmpty(type)) {
                    // The type string is expected as productId&renew&autoRenew&platformId. The -1
                    // limit keeps trailing empty fields, so "p1&1&&" still splits into four parts
                    // instead of two.
                    String[] split = type.split("&", -1);
                    String prodcutId  = "";
                    String renew  = "";
                    String autoRenew  = "";
                    String platformId = "";
                    // With fewer than four parts every field stays empty, so neither branch below
                    // matches and the click does nothing.
                    if (split != null && split.length >3) {
                        prodcutId = split[0];
                        renew = split[1];
                        autoRenew = split[2];
                        platformId = split[3];
                    }
                    // Renewal needs renew "1" and autoRenew anything but "1", e.g. "p1&1&0&x". A
                    // package with autoRenew "1" on platform boss_pay, e.g. "p1&0&1&boss_pay",
                    // offers unsubscribing instead; all other combinations are ignored.
                    if ("1".equals(renew) && !"1".equals(autoRenew)) {
                        // 续订
                        renewProductId = prodcutId;
                        getEnabledProductList(prodcutId);
                    } else if ("1".equals(autoRenew) && TextUtils.equals("boss_pay",platformId)) {
                        // 退订
                        showUnsubscribeDialog(view);
                    }
                }
            }
        }
        // The base behavior still gets every action, including the ones handled above.
        super.xulDoAction(view, action, type, command, userdata);
    }

    /**
     * The product id is read from the clicked view's first binding node when the user confirms,
     * not from the click's type string.
     */
    private void showUnsubscribeDialog(final XulView view) {

        // 创建消息对话框
        XulDataNode lines = XulDataNode.obtainDataNode("lines");
        XulDataNode line = lines.appendChild("line", "退订后本月还可继续使用，下月不再进行扣款续费。");
        line.setAttribute("type", "label");

        // 显示消息对话框
        final XulTipsDialog dialog = new XulTipsDialog(_presenter.xulGetContext(), lines, true, false, true) {
            @Override
            protected void onPositiveButtonClick() {
                super.onPositiveButtonClick();
                String productId = view.getBindingData(0).getChildNodeValue("product_id");
                cancelProductRenew(productId);
            }

            @Override
            protected void onNegativeButtonClick() {
                super.onNegativeButtonClick();
            }
        };
        dialog.show();
    }

    /**
     * An empty id is reported by toast without a query. The service reply counts as success only
     * when its value is "0", and then the purchased list is reloaded so the cancelled package's
     * state updates.
     */
    private void cancelProductRenew(String productId) {
        if (TextUtils.isEmpty(productId)) {
            CustomToast.showToast(_presenter.xulGetContext(), "退订失败，产品id不存在");
        } else {
            xulGetDataService()
                    .query(TestProvider.DP_PURCHASE)
                    .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_UNSUBSCRIBE)
                    .where("productId").is(productId)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                            super.onResult(clause, code, data);
                            if (data == null) {
                                CustomToast.showToast(_presenter.xulGetContext(), "退订失败");
                            } else {
                                if ("0".equals(data.getValue())) {
                                    CustomToast.showToast(_presenter.xulGetContext(), "退订成功");
                                    refreshPurchasedList(null);
                                } else {
                                    CustomToast.showToast(_presenter.xulGetContext(), "退订失败");
                                }
                            }
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int code) {
                            super.onError(clause, code);
                            // Failures show the message carried by the clause.
                            String msg = clause.getMessage();
                            CustomToast.showToast(_presenter.xulGetContext(), msg);
                        }
                    });
        }
    }

    /**
     * Called with a scheduler during start-up and after a purchase, so the scheduler's callback
     * can react once this result is in; called with null on menu focus or after an unsubscribe,
     * when the query runs on its own.
     */
    private void refreshPurchasedList(XulQueryScheduler loadScheduler) {
        // 查询已购买的产品包
        XulDataService dataService = XulDataService.obtainDataService();
        XulDataCallback purchased_call_back = new XulDataCallback() {
            @Override
            public void onError(XulDataService.Clause clause, int code) {
                super.onError(clause, code);
            }

            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode result) {
                // A result counts as data only if it has at least one child. A clone is bound to
                // purchased_package, and super.onResult is called only in this branch.
                if (result != null && result.getFirstChild() != null) {
                    dismissEmptyTip();
                    hasPurchsedProuduct =  true;
                    _xulRenderContext.refreshBinding("purchased_package",result.makeClone());
                    super.onResult(clause, code, result);
                } else {
                    // An empty or missing result shows the narrowed tip and clears the flag read
                    // by the start-up scheduler.
                    showEmptyTip(true);
                    hasPurchsedProuduct =  false;
                }
            }
        };
        if (loadScheduler != null ) {
            dataService.query(TestProvider.DP_PURCHASE)
                    .where(TestProvider.DK_ACTION).is(TestProvider.DKV_MY_PURCHASED)
                    .exec(loadScheduler.wrap(purchased_call_back));
        } else {
            dataService.query(TestProvider.DP_PURCHASE)
                    .where(TestProvider.DK_ACTION).is(TestProvider.DKV_MY_PURCHASED)
                    .exec(purchased_call_back);
        }
    }

    /**
     * Same pattern as refreshPurchasedList but for consumption records, bound to consumption_bill.
     */
    private void refreshConsumptionList(XulQueryScheduler loadScheduler) {
        // 查询消费记录列表
        XulDataService dataService = XulDataService.obtainDataService();
        XulDataCallback consumption_bill = new XulDataCallback() {
            @Override
            public void onError(XulDataService.Clause clause, int code) {
                super.onError(clause, code);
            }

            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode result) {
                if (result != null  && result.getFirstChild() != null ) {
                    dismissEmptyTip();
                    hasConsumptionRecord = true;
                    _xulRenderContext.refreshBinding("consumption_bill",result.makeClone());
                    super.onResult(clause, code, result);
                } else {
                    hasConsumptionRecord = false;
                    showEmptyTip(true);
                }

            }
        };
        if (loadScheduler != null ) {
            dataService.query(TestProvider.DP_PURCHASE)
                    .where(TestProvider.DK_ACTION).is(TestProvider.DKV_MY_CONSUMPTION)
                    .where(TestProvider.DK_PAGE_SIZE).is(9999)
                    .exec(loadScheduler.wrap(consumption_bill));
        } else {
            dataService.query(TestProvider.DP_PURCHASE)
                    .where(TestProvider.DK_ACTION).is(TestProvider.DKV_MY_CONSUMPTION)
                    .where(TestProvider.DK_PAGE_SIZE).is(9999)
                    .exec(consumption_bill);
        }
    }

    /**
     * Loads the product list for a renewal and hands the product matching prodcutId to
     * openProductDiscountPage. A missing reply, a network failure or an empty product list end in
     * an error dialog.
     */
    private void getEnabledProductList(final String prodcutId) {
        showLoadingView();
        final XulDataService dataService = XulDataService.obtainDataService();
        dataService
                .query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data == null) {
                            dismissLoadingView();
                            showErrorDialog("102300301");
                            return;
                        }
                        String state = data.getAttributeValue("state");
                        String subState = data.getAttributeValue("sub_state");
                        String bossState = data.getAttributeValue("boss_state");
                        String reason = data.getAttributeValue("reason");
                        XulLog.d(TAG, "state:" + state + " subState:"
                                + subState + " bossState:" + bossState + " reason:" + reason);
                        // Redirects to the boss error page only when state is not "300000" and
                        // boss_state is present and also not "300000". For example state "300500"
                        // with an empty boss_state is not redirected and goes on to the sub_state
                        // check.
                        if(!TextUtils.equals("300000", state)
                                && (!TextUtils.isEmpty(bossState) && !TextUtils.equals("300000", bossState))){
                            // BOSS 状态异常
                            UiManager.openUiPage("page_boss_error");
                            dismissLoadingView();
                            return;
                        }
                        if (TextUtils.equals("300500", state)&&(TextUtils.equals("300231", subState))) {
                            // This combination shows an error dialog with the reply's reason and
                            // returns before the product list is used.
                            showErrorDialog(subState, reason, true);
                            return;
                        }
                        if (data != null && data.getFirstChild() == null) {
                            dismissLoadingView();
                            showErrorDialog("102300301");
                            return;
                        }

                        // Reached only when data has at least one child node.
                        openProductDiscountPage(data, prodcutId);

                        dismissLoadingView();

                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        dismissLoadingView();
                        if (!NetTools.isConnected()) {
                            showErrorDialog("101200404");
                        } else {
                            showErrorDialog("102300301");
                        }
                    }

                });
    }

    /**
     * Builds the extInfo node passed to the discount page. The product is located by its productId
     * child, but the id sent on is taken from its id child.
     */
    private void openProductDiscountPage(XulDataNode data, String prodcutId) {
        XulDataNode extInfoDataNode = XulDataNode.obtainDataNode("extInfo");
        if (data != null && data.getFirstChild() != null) {
            XulDataNode product = getSelectProductInfo(data, prodcutId);
            if (product == null) {
                showErrorDialog("102300301");
            } else {
                extInfoDataNode.appendChild("productId", product.getChildNodeValue("id"));
                extInfoDataNode.appendChild("productIntro", product.getChildNodeValue("productIntro"));
                extInfoDataNode.appendChild("defaultImg", product.getChildNodeValue("defaultImg"));
                UiManager.openUiPage("page_usercenter_discount_list", extInfoDataNode);
            }
        } else {
            showErrorDialog("102300301");
        }
    }

    /**
     * Walks from the first child named productGroup through each of its following siblings and
     * their children, returning the first child whose productId equals prodcutId, or null if none
     * matches. prodcutId comes from the click handler as a split field or an empty string, so it
     * is never null here.
     */
    private XulDataNode getSelectProductInfo(XulDataNode data, String prodcutId) {
        XulDataNode productGroup = data.getChildNode("productGroup");
        while (productGroup != null) {
            XulDataNode groupChild = productGroup.getFirstChild();
            while (groupChild != null) {
                String id = groupChild.getChildNodeValue("productId");
                if (prodcutId.equals(id)) {
                    return groupChild;
                }
                groupChild =groupChild.getNext();
            }
            productGroup = productGroup.getNext();
        }
        return null;
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        XulDataNode data = XulDataNode.obtainDataNode("bigDataParams");
        // Both fields report page_order_history, independent of PAGE_ID.
        data.appendChild("page_id", "page_order_history");
        data.appendChild("page_type", "page_order_history");
        return data;
    }

    /**
     * With shorten true the tip is first moved to x 304 and width 1616 (304 + 1616 = 1920),
     * leaving the left strip for the menu; otherwise its current placement is kept.
     */
    private void showEmptyTip(boolean shorten) {
        if (shorten) {
            shortWidth();
        }
        if (no_consumption_record != null) {
            no_consumption_record.setStyle("display","block");
            no_consumption_record.resetRender();
        }
    }

    private void dismissEmptyTip() {
        if (no_consumption_record != null) {
            no_consumption_record.setStyle("display","none");
            no_consumption_record.resetRender();
        }
    }

    /**
     * Makes the tip span the full 1920-wide screen from x 0; used when the menu and content areas
     * are hidden.
     */
    private void stretchWidth() {
        if (no_consumption_record != null ) {
            no_consumption_record.setAttr("x", "0");
            no_consumption_record.setAttr("width","1920");
            no_consumption_record.resetRender();
        }
    }

    private void shortWidth() {
        if (no_consumption_record != null ) {
            no_consumption_record.setAttr("width","1616");
            no_consumption_record.setAttr("x","304");
            no_consumption_record.resetRender();
        }
    }

    /**
     * Hides the four areas that frame the lists; showContent below makes the same four visible
     * again.
     */
    private void dismissContent() {
        if (left_background != null) {
            left_background.setStyle("display","none");
            left_background.resetRender();
        }
        if (top_background != null) {
            top_background.setStyle("display","none");
            top_background.resetRender();
        }
        if (menu_area != null) {
            menu_area.setStyle("display","none");
            menu_area.resetRender();
        }
        if (content_area != null) {
            content_area.setStyle("display","none");
            content_area.resetRender();
        }
    }

    private void showContent() {
        if (left_background != null) {
            left_background.setStyle("display","block");
            left_background.resetRender();
        }
        if (top_background != null) {
            top_background.setStyle("display","block");
            top_background.resetRender();
        }
        if (menu_area != null) {
            menu_area.setStyle("display","block");
            menu_area.resetRender();
        }
        if (content_area != null) {
            content_area.setStyle("display","block");
            content_area.resetRender();
        }
    }

    /**
     * Runs on each purchase-success message. It reloads only the purchased list through a
     * scheduler, then focuses the renewed package.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode object) {
        XulLog.d(TAG, "支付成功");
        showLoadingView();
        XulQueryScheduler loadScheduler = XulQueryScheduler.create(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                super.onResult(clause, code, data);
                // Deferred until layout finishes so that the record_item views built from the new
                // binding exist before they are searched.
                _xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
                    @Override
                    public void run() {
                        XulArrayList<XulView> recordItems = _xulRenderContext.findItemsByClass("record_item");
                        XulView packageSlider = _xulRenderContext.findItemById("package_slider");
                        XulSliderAreaWrapper sliderWrapper = XulSliderAreaWrapper.fromXulView(packageSlider);
                        if (recordItems == null || sliderWrapper == null) {
                            dismissLoadingView();
                            return;
                        }
                        XulLog.d(TAG, "renewProductId:" + renewProductId);
                        XulView recordItem = null;
                        // Picks the record_item whose product_id attribute equals renewProductId.
                        // If no renewal id is stored or none matches, the first record item is
                        // used.
                        if (!TextUtils.isEmpty(renewProductId)) {
                            boolean find = false;
                            for (XulView view : recordItems) {
                                String productId = view.getAttrString("product_id");
                                if (renewProductId.equals(productId)) {
                                    recordItem = view;
                                    find = true;
                                    break;
                                }
                            }
                            if (!find) {
                                recordItem = recordItems.get(0);
                            }
                        } else {
                            recordItem = recordItems.get(0);
                        }

                        if (recordItem != null) {
                            // Scrolls the package slider so the chosen item sits at the middle on
                            // both axes, without animation, then gives it focus.
                            sliderWrapper.makeChildVisible(recordItem, 0.5f, 0.5f, false);
                            _xulRenderContext.getLayout().requestFocus(recordItem);
                        }
                        dismissLoadingView();
                    }
                });
            }

            @Override
            public void onError(XulDataService.Clause clause, int code) {
                super.onError(clause, code);
                dismissLoadingView();
            }
        });

        refreshPurchasedList(loadScheduler);
        loadScheduler.exec();
    }
}
