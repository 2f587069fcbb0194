/*
 * Shows the purchasable product packages for the current user and passes a chosen package on to
 * the discount-list page. Start-up first queries user info. Only for an online user are the
 * behavior parameters copied into fields and the purchase query run. An offline user with a
 * non-empty boss_state other than "300000" is sent to the boss error page, and this page closes.
 * The purchase result is checked, stored and bound to "products". Item clicks forward the stored
 * playback context with the chosen item, remember its id and restore focus to it after the next
 * binding update. Purchase-success messages rerun the same query with the stored parameters.
 */
package com.dalnorix.aaa.app.behavior;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

public class UserCenterProductListBehavior extends BaseBehavior {
    public static final String PAGE_ID = "page_usercenter_product_list";

    public static final String NAME = "UserCenterProductListBehavior";

    /**
     * productIds and cpId are the query parameters, reused unchanged whenever a purchase success
     * reloads the list.
     */
    private String productIds;
    private ArrayList<String> products;
    /**
     * Id of the last clicked product; set on click, then consumed and cleared by
     * initProductListFocus after a binding update finds it.
     */
    private String currentProductId;
    private String cpId;

    /**
     * Context copied from the behavior params at start-up and forwarded as-is with each item
     * click.
     */
    private String cpMediaId;
    private String cpVideoName;
    private String mediaId;
    private String videoIndexId;
    private String videoSourceId;
    private String playbillId;
    private String categoryId;
    private XulDataNode productsData;

    /**
     * Starts true and only turns false when the empty-list view is shown; isNeedCheckFocus returns
     * it.
     */
    private boolean isNeedCheckFocus = true;

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new UserCenterProductListBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return UserCenterProductListBehavior.class;
            }
        });
    }

    public UserCenterProductListBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    protected void appOnStartUp(boolean b) {
        final XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause query, int resultCode, XulDataNode data) {
                String state = data.getChildNode("state").getValue();
                Bundle bundle = xulGetBehaviorParams();

                //用户在线时才发起产品包查询
                if ("online".equals(state)) {
                    // The parameter bundle is read only for an online user, so in any other state
                    // the context fields stay null.
                    if (bundle != null) {
                        productIds = bundle.getString("productIds");
                        cpId = bundle.getString("cpId");
                        cpMediaId = bundle.getString("cpMediaId");
                        cpVideoName = bundle.getString("cp_video_name");
                        mediaId = bundle.getString("mediaId");
                        videoIndexId = bundle.getString("videoIndexId");
                        videoSourceId = bundle.getString("videoSourceId");
                        playbillId = bundle.getString("playbillId");
                        categoryId = bundle.getString("categoryId");
                    }
                    // Runs even when the bundle is null, in which case productIds and cpId go into
                    // the query as null.
                    getEnabledProductList(productIds, cpId);
                    // The purchase-view event is posted right away and does not wait for the list
                    // query's result.
                    sendPurchaseViewEvent(buildPurchaseData(DataModelUtils.parseProductId("")));
                } else {//不在线的情况下判断返回的boss状态码，将非300000状态码且有值的跳转错误页
                    String BossState = data.getChildNodeValue("boss_state");
                    // Any other offline case, including an empty boss_state or exactly "300000",
                    // leaves the page open with nothing loaded.
                    if (!TextUtils.isEmpty(BossState) && !TextUtils.equals(BossState, "300000")) {
                        UiManager.openUiPage("page_boss_error");
                        UserCenterProductListBehavior.this.finish();
                    }
                }
            }
        });

        // The title update does not depend on the user-info result and runs right after the query
        // is issued.
        XulView pageTitle = _xulRenderContext.findItemById("page_title");
        if (pageTitle != null && !TextUtils.isEmpty(ProviderCacheManager.getCachedString("product_list_name"))) {
            pageTitle.setAttr("text", ProviderCacheManager.getCachedString("product_list_name"));
            pageTitle.resetRender();
        }
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // A pay-action event is posted each time the params are built; the reported page id is
        // page_product_list, not PAGE_ID.
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_ON_EVENT_PAY, null);
        XulDataNode extInfo = XulDataNode.obtainDataNode("bigDataParams");
        extInfo.appendChild("page_id", "page_product_list");
        extInfo.appendChild("page_type", "page_product_list");
        return extInfo;
    }

    @Override
    public void xulDoAction(XulView source, String eventType, String area, String action, Object userdata) {
        // The clicked item's binding slot 0 supplies id, intro, image and auto_renew. The stored
        // context is appended whether or not binding data exists.
        if ("click".equals(eventType)&&"usr_cmd".equals(area)&&"onProductItemClick".equals(action)) {  //产品包项目条目点击事件
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
            XulDataNode data = source.getBindingData(0);
            if (data != null) {
                extInfo.appendChild("productId", data.getChildNodeValue("id"));
                extInfo.appendChild("productIntro", data.getChildNodeValue("productIntro"));
                extInfo.appendChild("defaultImg", data.getChildNodeValue("defaultImg"));
            }
            extInfo.appendChild("cpMediaId", cpMediaId);
            extInfo.appendChild("cpVideoName", cpVideoName);
            extInfo.appendChild("cpId", cpId);
            extInfo.appendChild("mediaId", mediaId);
            extInfo.appendChild("videoIndexId", videoIndexId);
            extInfo.appendChild("videoSourceId", videoSourceId);
            extInfo.appendChild("playbillId", playbillId);
            extInfo.appendChild("categoryId", categoryId);
            extInfo.appendChild("auto_renew", data != null ? data.getChildNodeValue("auto_renew") : null);
            // Taken back from extInfo so the remembered id is the same value sent to the discount
            // page.
            currentProductId = extInfo.getChildNodeValue("productId");
            UiManager.openUiPage("page_usercenter_discount_list", extInfo);
        }

        // A binding update of the product list triggers focus restoration once the items exist.
        if ("bindingUpdated".equals(eventType)&&"usr_cmd".equals(area)&&"product_bindingUpdate".equals(action)) {
            initProductListFocus();
        }

        // Every event, including the two handled above, still reaches the parent handler.
        super.xulDoAction(source, eventType, area, action, userdata);
    }

    /**
     * With a remembered id, the first product_item view whose binding id matches gets focus
     * immediately and the id is cleared, so later updates focus the first item instead. For items
     * a, b, c and remembered b, b is focused and the id becomes empty. If no item matches, nothing
     * is focused and the id is kept. With no remembered id, the first item is focused after layout
     * finishes.
     */
    private void initProductListFocus() {
        final XulArrayList<XulView> products = _xulRenderContext.findItemsByClass("product_item");
        // With no items there is nothing to focus, and currentProductId is left unchanged.
        if (products == null || products.size() < 1) {
            return;
        }

        if (!TextUtils.isEmpty(currentProductId)) {
            XulDataNode bindingData = null;
            for (XulView product : products) {
                bindingData = product.getBindingData(0);
                if (bindingData != null && currentProductId.equals(bindingData.getChildNodeValue("id"))) {
                    _xulRenderContext.getLayout().requestFocus(product);
                    currentProductId = "";
                    break;
                }
            }
        } else {
            xulGetRenderContext().scheduleLayoutFinishedTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            xulGetRenderContext().getLayout().requestFocus(products.get(0));
                        }
                    });
        }
    }

    /**
     * 获取产品包列表
     */
    private void getEnabledProductList(final String products, final String cpId) {
        showLoadingView();
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_PURCHASE)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT)
                .where("productIds").is(products)
                .where("cpId").is(cpId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause query, int resultCode, XulDataNode data) {
                        // A null result is treated the same as an empty list.
                        if (data == null) {
                            dismissLoadingView();
                            notifyNoProductList();
                            return;
                        } else {
                            String state = data.getAttributeValue("state");
                            String sub_state = data.getAttributeValue("sub_state");
                            String boss_state = data.getAttributeValue("boss_state");
                            String reason = data.getAttributeValue("reason");
                            XulLog.d(TAG, "state:" + state + " subState:" + sub_state + " bossState:" + boss_state + " reason:" + reason);
                            // 判断是否是错误提示
                            if (!TextUtils.equals("300000", state)) {
                                if (!TextUtils.isEmpty(boss_state) && !TextUtils.equals(boss_state, "300000")) {
                                    UiManager.openUiPage("page_boss_error");
                                    dismissLoadingView();
                                    notifyNoProductList();
                                    return;
                                } else if (TextUtils.equals("300500", state) && TextUtils.equals("300231", sub_state)) {
                                    showErrorDialog(sub_state, reason, true);
                                    return;
                                }
                            }
                        }
                        // The products are the child chain of the result. Without a first child
                        // the empty view is shown; otherwise the whole result node is stored and
                        // bound to "products".
                        XulDataNode productList = data.getFirstChild();
                        if (productList == null) {
                            dismissLoadingView();
                            notifyNoProductList();
                        } else {
                            productsData = data;
                            buildAllProducts(data);
                            refreshBinding("products", productsData);
                            dismissLoadingView();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause query, int errorCode) {
                        dismissLoadingView();
                        notifyNoProductList();
                        // Every query error shows the empty view, but the network error dialog
                        // appears only when NetTools reports no connection.
                        if (!NetTools.isConnected()) {
                            showErrorDialog("101200404");
                        }
                    }
                });
    }


    /**
     * Collects the id child of each top-level child, following getNext from the first child;
     * children with ids a, b, c give [a, b, c]. A null or childless result returns early and
     * leaves the previous list in place.
     */
    private void buildAllProducts(XulDataNode data) {
        if (data == null
                || data.getFirstChild() == null) {
            return;
        }
        products = new ArrayList<String>();
        XulDataNode desNode = data.getFirstChild();
        while (desNode != null) {
            products.add(desNode.getChildNodeValue("id"));
            desNode = desNode.getNext();
        }

    }

    private void notifyNoProductList() {
        XulView noDataView = xulGetRenderContext().findItemById("id-no-data");
        // resetRender runs only when removeClass returns true.
        if (noDataView != null && noDataView.removeClass("hide")) {
            noDataView.resetRender();
        }
        // Nothing in this class sets the flag back to true, so focus checking stays off for the
        // rest of this page's life.
        isNeedCheckFocus = false;
    }

    private void sendPurchaseViewEvent(XulDataNode data) {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW).setData(data).post();
    }

    /**
     * DataModelUtils supplies productId and productFeeId, and the current page id is added
     * alongside them.
     */
    private XulDataNode buildPurchaseData(DataModelUtils.ProductId prd) {
        XulDataNode xdn = XulDataNode.obtainDataNode("purchase");
        xdn.appendChild("productId", prd.productId);
        xdn.appendChild("productFeeId", prd.productFeeId);
        xdn.appendChild("pageId", xulGetCurPageId());
        return xdn;
    }

    private void sendPurchaseStartEvent(XulDataNode data) {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_START).setData(data).post();
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode object) {
        // Reloads with the stored productIds and cpId unless the message sets isRecharge to
        // "true", in which case the list is left as it is.
        if (!TextUtils.equals("true", object.getChildNodeValue("isRecharge"))) {
            getEnabledProductList(productIds, cpId);
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
    private void handlePusrchaseFailed(XulDataNode object) {
    }

    @Override
    public boolean isNeedCheckFocus() {
        return isNeedCheckFocus;
    }
}
