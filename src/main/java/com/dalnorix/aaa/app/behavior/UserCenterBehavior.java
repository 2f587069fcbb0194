/*
 * Drives the user-center page: at start-up it may replace the page title with a cached string,
 * builds an in-memory 1920x1080 "template" layout node and a matching page node, then queries the
 * live-template provider and passes a clone of the result to initPage. User actions go through
 * xulDoAction. It may divert to a recharge dialog when the user is in arrears, or route sign-in
 * entry clicks to onSignEnterClick. Otherwise it defers to the parent handler and then opens the
 * product-list page for renew events.
 */
package com.dalnorix.aaa.app.behavior;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiActionHandler;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.BigDataUtils;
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
import com.dalnorix.xulapp.utils.XulTime;

import java.util.Calendar;
import java.util.TimeZone;

public class UserCenterBehavior extends TemplateBehavior {

    public static final String PAGE_ID = "page_user_center";

    public static final String NAME = "UserCenterBehavior";

    private static final String TAG = UserCenterBehavior.class.getSimpleName();

    public UserCenterBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    /**
     * Registers a factory under NAME so the behavior manager can construct a new
     * UserCenterBehavior for each presenter it passes in.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulActivity) {
                return new UserCenterBehavior(xulActivity);
            }

            @Override
            public Class getBehaviorClass() {
                return UserCenterBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean b) {
        // The cached title replaces the layout text only when the view exists and the cache holds
        // a non-empty value; otherwise the layout's own text stays.
        XulView pageName = _xulRenderContext.findItemById("page_name");
        if (pageName != null && !TextUtils.isEmpty(ProviderCacheManager.getCachedString("user_center_name"))) {
            pageName.setAttr("text", ProviderCacheManager.getCachedString("user_center_name"));
            pageName.resetRender();
        }

        dealTargetPage();

        // The rectangles and template nodes are assigned before the query is issued, so they
        // already exist when the result callback runs initPage.
        rect = new Rect();
        targetRect = new Rect();
        UiActionHandler.handleUiAction(this);
        //创建一个仅供模板 模板解析使用的 ui-layout
        allPage = XulDataNode.obtainDataNode("ui-layouts");
        ui_page = allPage.appendChild("ui-layout");
        ui_page.setAttribute("id", "template");
        ui_page.setAttribute("width", 1920);
        ui_page.setAttribute("height", 1080);

        ui_data = XulDataNode.obtainDataNode("page");
        ui_data.setAttribute("id", "template");

        //模板数据获取完成回调，根据数据去刷新主页
        XulDataCallback xulDataCallback = new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause query, int resultCode, XulDataNode data) {
                if (data != null) {
                    // A clone, not the delivered node, is stored in pageDataNode and rendered; a
                    // null result leaves the page unbuilt.
                    pageDataNode = data.makeClone();
                    initPage(pageDataNode);
                }
            }

            @Override
            public void onError(XulDataService.Clause query, int errorCode) {
                // On failure the error dialog is shown and an error-report message is posted with
                // the API name, the same error code, a detail text and the request's errorCode as
                // the HTTP code.
                showErrorDialog("101200402");
                XulDataNode xulDataNode = XulDataNode.obtainDataNode("");
                xulDataNode.appendChild("apiName", "n36_a_1");
                xulDataNode.appendChild("errCode", "101200402");
                xulDataNode.appendChild("errDetail", "接口异常");
                xulDataNode.appendChild("reqHttpCode", String.valueOf(errorCode));
                XulMessageCenter.buildMessage().setData(xulDataNode).setTag(CommonMessage.EVENT_LOG_REPORT_ERROR).post();
            }
        };
        //模板数据获取执行条件
        XulDataService.obtainDataService().query(TestProvider.DP_LIVE_TEMPLATE)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_TEMPLATES_BY_TEMPLATE)
                .where("template_id").is("")
                .where("template_instance_id").is("")
                .exec(xulDataCallback);
    }

    @Override
    protected void parseTemplate(XulDataNode itemDataNode) {
        // Each item node passed in gets a toScale child of "false" before the parent parses it, so
        // the parent sees that value during parsing.
        itemDataNode.appendChild("toScale","false");
        super.parseTemplate(itemDataNode);
    }

    @Override
    public void xulOnResume() {
        super.xulOnResume();
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // Page id and page type both carry PAGE_ID; a collect-data event is also posted each time
        // these params are prepared.
        XulDataNode extInfo = XulDataNode.obtainDataNode("bigDataParams");
        extInfo.appendChild("page_id", PAGE_ID);
        extInfo.appendChild("page_type", PAGE_ID);
        BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA, new Pair<>("sp_id", ""));
        return extInfo;
    }

    @Override
    public void xulDoAction(XulView source, String eventType, String area, String action, Object userdata) {
        XulLog.d(TAG, String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s", eventType, area, action, userdata));
        // Only binding slot 0 is inspected; its action/act child decides whether the arrears check
        // applies.
        XulDataNode data = source.getBindingData(0);
        if (data != null && data.getChildNode("action")!=null) {
            String actInfo = data.getChildNode("action").getChildNodeValue("act");
            if ("m_open_buy_vip_page".equals(actInfo)) {
                //欠费状态需要单独弹出的复用欠费弹窗
                if (Boolean.valueOf(ProviderCacheManager.loadPersistentString("base_boss_arrearage"))) {
                    showRechargeDialog(false,false);
                    return;
                }
            }
        }
        // Sign-in entry clicks are handled entirely here and never reach the parent handler.
        if ("click".equals(eventType) && "doUiAction".equals(area) && source.hasClass("sign_enter")) {  //签到入口
            onSignEnterClick(source);
        } else {
            super.xulDoAction(source, eventType, area, action, userdata);
            // Renew is handled after the parent has run: the action string is sent as productIds
            // to page_usercenter_product_list, the PAGE_ID of UserCenterProductListBehavior, which
            // reads it back as its productIds parameter.
            if ("renew".equals(eventType)) { // 续费
                XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
                extInfo.appendChild("productIds", action);
                UiManager.openUiPage("page_usercenter_product_list", extInfo);
            }
        }
    }

    /**
     * Chooses a dialog from where the current time falls in the window given by the view's
     * begin_date and end_date attributes, both epoch milliseconds. With begin 1000 and end 2000, a
     * time of 999 shows the not-started text. A time of 2000 shows the ended text, because the end
     * is exclusive. A time of 1500 opens sign_in_dialog with sign_start_date set to "1000".
     */
    private void onSignEnterClick(XulView source) {
        String beginDate = source.getAttrString("begin_date");
        String endDate = source.getAttrString("end_date");
        XulLog.d(TAG, "beginDate:" + beginDate + "endDate:" + endDate);
        // A missing bound of either kind is treated like an activity that has not started yet.
        if (TextUtils.isEmpty(beginDate)
                || TextUtils.isEmpty(endDate)) {
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
            extInfo.appendChild("content", "活动还未开始，敬请期待");
            UiManager.openUiPage("sign_state_dialog", extInfo);
            return;
        }
        // Calendar.compareTo compares instants in milliseconds, so the shared time zone does not
        // affect the outcome of the comparisons.
        final Calendar beginCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        final Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        final Calendar currentCalender = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        try {
            beginCalendar.setTimeInMillis(Long.valueOf(beginDate));
            endCalendar.setTimeInMillis(Long.valueOf(endDate));
            final long currentTime = XulTime.currentTimeMillis();
            XulLog.d(TAG, "currentTime:" + currentTime);
            currentCalender.setTimeInMillis(currentTime);

            if (currentCalender.compareTo(beginCalendar) < 0) {
                XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
                extInfo.appendChild("content", "活动还未开始，敬请期待");
                UiManager.openUiPage("sign_state_dialog", extInfo);
                return;
            } else if (currentCalender.compareTo(endCalendar) >= 0) {
                XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
                extInfo.appendChild("content", "活动已结束，敬请期待下次活动");
                UiManager.openUiPage("sign_state_dialog", extInfo);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
        extInfo.appendChild("sign_start_date", beginDate);
        UiManager.openUiPage("sign_in_dialog", extInfo);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    public void onLoginSuccess(Object data) {

    }

    @XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
    private void handlePusrchaseSuccess(XulDataNode data) {

    }

}
