/*
 * Runs a points page: it shows the user's signed-in count and point balance for one integral type,
 * lets the user sign in, and opens the points mall. Setup waits for xulOnRenderIsReady, which
 * caches the labels, focuses the sign-in button and then runs initData. initData takes
 * integral_type_id from the behavior parameters and starts two async queries, the sign-in record
 * and the user info. Their callbacks write into the cached labels, and the balance is kept in
 * integralCount. A successful sign-in raises that balance locally and refreshes the record. Resume
 * and restart reissue the queries.
 */
package com.dalnorix.aaa.app.behavior;

import android.os.Bundle;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class PromotionCenterBehavior extends BaseBehavior {
    public static final String PAGE_ID = "page_promotion_center";
    public static final String NAME = "PromotionCenterBehavior";
    /**
     * Current point balance for integralTypeId. It is replaced by each user-info result and
     * increased locally by sign-in rewards.
     */
    public int integralCount;
    private XulView signCountLabel;
    private XulView integralCountLabel;
    private XulView sign_Widget;
    /**
     * From the behavior parameter "integral_type_id". It is used in both sign-in queries, in the
     * user-info filter, and in the ext node sent to the mall page. It stays null if the page has
     * no parameters.
     */
    private String integralTypeId;

    public PromotionCenterBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new PromotionCenterBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return PromotionCenterBehavior.class;
            }
        });
    }

    @Override
    public void xulDoAction(XulView source, String event, String command, String params, Object extra) {
        // Only usr_cmd clicks are matched here; every action, matched or not, is then passed to
        // the superclass.
        if ("click".equals(event) && "usr_cmd".equals(command)) {
            if ("sign_click".equals(params)) {
                getSignIn();
            } else if ("point_mall_click".equals(params)) {
                // The mall page receives the integral type under the same "integral_type_id" key
                // that initData reads.
                XulDataNode extData = XulDataNode.obtainDataNode("ext");
                extData.appendChild("integral_type_id", integralTypeId);
                XulLog.i(TAG, "open IntegralMallBehavior--->" + integralTypeId);
                UiManager.openUiPage("page_integral_mall", extData);
            } else if ("other_promotion_click".equals(params)) {
                showToast("活动未开启");
            }

        }
        super.xulDoAction(source, event, command, params, extra);
    }

    /**
     * Sends a sign-in action for integralTypeId. For state "300700" it shows the reason text from
     * the result; for "300000" it applies the reward.
     */
    private void getSignIn() {
        XulDataService.obtainDataService().query(TestProvider.DP_SIGN_IN)
                .where(TestProvider.DK_ACTION)
                .is(TestProvider.DKV_ACT_SIGN_IN)
                .where(TestProvider.DK_INTEGRAL_TYPE_ID)
                .is(integralTypeId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            String state = data.getChildNodeValue("state");
                            if (state.equals("300700")) {
                                showToast(data.getChildNodeValue("reason"));
                            } else if (state.equals("300000")) {
                                String count = data.getChildNodeValue("user_integral");
                                String outPut = "恭喜您获得" + count + "积分！";
                                // The reward must be a decimal integer string for Integer.valueOf.
                                // It is added to the local balance without a user-info refetch, so
                                // 120 plus a reward of "10" shows 130. The signed count is then
                                // refreshed.
                                integralCount += Integer.valueOf(count);
                                resetIntegralCount();
                                getSignInRecord();
                                showToast(outPut);
                            }
                        }

                        super.onResult(clause, code, data);
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        // The error dialog appears only when the device is offline; other errors
                        // show nothing here.
                        if(! NetTools.isConnected()) {
                            showErrorDialog("101200404");
                        }
                    }
                });
    }

    /**
     * Fetches the signed-in count and writes it into signCountLabel when the state is "300000".
     * initView must have run so that the label is cached.
     */
    private void getSignInRecord() {
        XulDataService.obtainDataService().query(TestProvider.DP_SIGN_IN)
                .where(TestProvider.DK_ACTION)
                .is(TestProvider.DKV_ACT_SIGN_IN_RECORD)
                .where(TestProvider.DK_INTEGRAL_TYPE_ID)
                .is(integralTypeId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            String state = data.getChildNodeValue("state");
                            if (state.equals("300000")) {
                                signCountLabel.setAttr("text", data.getChildNodeValue("signed_count"));
                                signCountLabel.resetRender();
                            }
                        }
                        super.onResult(clause, code, data);
                    }
                });
    }

    /**
     * Reads the user info and picks the item under userinfo/user_integral whose type matches
     * integralTypeId. If data is null, only an error is logged and the label is left unchanged.
     */
    private void getIntegralCount() {
        XulDataService.obtainDataService().query(TestProvider.DP_USERINFO).where(TestProvider.DK_TYPE)
                .is(TestProvider.DKV_TYPE_SYNC_USERINFO).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                if (data == null) {
                    XulLog.e(TAG, "getIntegralCount--->data is null");
                } else {
                    // With integralTypeId "5" the filter is "[type=5]".
                    XulQuery.XulQueryContext query = XulQuery.compile("userinfo", "user_integral", "item", "[type=" + integralTypeId + "]");
                    XulDataNode userIntegralItem = query.select(data);
                    if (userIntegralItem == null) {
                        XulLog.e(TAG, "getIntegralCount--->not find [" + integralTypeId + "] item");
                    }
                    // A missing item is logged and then treated as "0" points, so the label still
                    // updates.
                    String integralCount = userIntegralItem != null ? userIntegralItem.getChildNodeValue("integral") : "0";
                    // The qualified name is needed because the local string of the same name
                    // shadows the field.
                    PromotionCenterBehavior.this.integralCount = XulUtils.tryParseInt(integralCount);
                    resetIntegralCount();
                }
            }

        });
    }

    /**
     * Writes the balance into the label; 130 shows "我的积分: 130". integralCountLabel must already be
     * cached by initView.
     */
    private void resetIntegralCount() {
        integralCountLabel.setAttr("text", "我的积分: " + integralCount);
        integralCountLabel.resetRender();
    }

    private void initView() {
        signCountLabel = xulGetRenderContext().findItemById("sign_count");
        integralCountLabel = xulGetRenderContext().findItemById("integral_count");
        sign_Widget = xulGetRenderContext().findItemById("sign_in_immediatly");
        _xulRenderContext.getLayout().requestFocus(sign_Widget);
    }

    /**
     * Called on render-ready and again on every resume. Each call re-reads the parameter and
     * reissues both queries.
     */
    private void initData() {
        Bundle bundle = xulGetBehaviorParams();
        if (bundle != null) {
            integralTypeId = bundle.getString("integral_type_id");
        }
        XulLog.i(TAG, "integralTypeId=" + integralTypeId);
        getSignInRecord();
        getIntegralCount();
    }

    private void showToast(String conent) {
        CustomToast.showToast(_presenter.xulGetContext(), conent);
    }

    @Override
    public void xulOnRenderIsReady() {
        // Going offline only shows the dialog; views and queries are still set up.
        if (!NetTools.isConnected()) {
            showErrorDialog("101200404");
        }
        initView();
        initData();

        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_CREATE, null);
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_READY, null);
    }

    /**
     * Left empty because setup needs the rendered views and waits for xulOnRenderIsReady.
     */
    @Override
    protected void appOnStartUp(boolean isAppLaunch) {

    }

    /**
     * Posts the pay analytics event each time the parameters are prepared, and reports this page
     * under the page_recharge identifiers.
     */
    @Override
    protected XulDataNode prepareBigDataParams() {
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_ON_EVENT_PAY, null);
        XulDataNode bigDataNode = XulDataNode.obtainDataNode("bigDataParams");
        bigDataNode.appendChild("page_id", "page_recharge");
        bigDataNode.appendChild("page_type", "page_recharge");
        return bigDataNode;
    }

    @Override
    public void xulOnRestart() {
        super.xulOnRestart();
        getIntegralCount();
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
        initData();
    }
}
