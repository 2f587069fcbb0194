/*
 * Drives a sign-in activity card inside a component. startComponent first resolves the root, state
 * and enter-button views, shows the card when the bound layout data has parseable begin and end
 * dates, then queries the user's sign-in records and switches both views to signed or unsigned
 * images. Every query outcome, including an error or an empty record list, ends in updateSignBtn.
 * The data service is created lazily and kept, so releaseComponent cancels the same pending query.
 */
package com.dalnorix.aaa.app.render.component;

import android.text.TextUtils;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.Render.XulAreaRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ComponentActivityRender extends XulAreaRender implements ComponentRenderIface {
    public static final String TAG = ComponentActivityRender.class.getSimpleName();
    public static final String RENDER_TYPE = "custom_activity";

    /**
     * Kept so that releaseComponent cancels the query started in startComponent instead of acting
     * on a fresh service.
     */
    private XulDataService _cancelDataService;
    private XulView rootView;
    private XulView stateView;
    private XulView enterBtnView;

    public ComponentActivityRender(XulRenderContext ctx, XulArea area) {
        super(ctx, area);

    }

    public static void register() {
        XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                assert (view instanceof XulArea);
                return new ComponentActivityRender(ctx, (XulArea) view);
            }
        });
    }

    @Override
    public void startComponent(XulUiBehavior baseBehavior) throws Exception {
        // Order matters: handleShow and the query callbacks use the view fields that initView
        // fills.
        initView();
        handleShow();
        xulGetCancelDataService()
                .query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SIGN_IN_RECORD)
                .where(TestProvider.DK_SEARCH_TYPE).is("0")
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        // Records sit under a "data" child; a missing or empty child counts as not
                        // signed today.
                        XulDataNode signRecordNode = data.getChildNode("data");
                        if (null != signRecordNode && signRecordNode.size() > 0) {
                            if (todayIsSigned(signRecordNode)) {
                                updateSignBtn(true);
                            } else {
                                updateSignBtn(false);
                            }
                            stateView.resetRender();
                            enterBtnView.resetRender();
                        } else {
                            XulLog.e(TAG, "signRecordNode is nul");
                            updateSignBtn(false);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        super.onError(clause, code);
                        XulLog.d(TAG, "DKV_TYPE_SIGN_IN_RECORD error");
                        // A failed query shows the unsigned state rather than leaving the previous
                        // images.
                        updateSignBtn(false);
                    }
                });
    }

    /**
     * Sets the state image and the enter button's default (img.0) and focused (img.1) images,
     * records the result on the button as sign_state "1" or "0", and re-renders both views.
     */
    private void updateSignBtn(boolean isSigned) {
        if (isSigned) {
            stateView.setAttr("img.0", "file:///.assets/images/user_center/activity_state_signed.png");
            enterBtnView.setAttr("img.0", "file:///.assets/images/user_center/activity_btn_signed_default.png");
            enterBtnView.setAttr("img.1", "file:///.assets/images/user_center/activity_btn_signed_focused.png");
            enterBtnView.setAttr("sign_state","1");
        } else {
            stateView.setAttr("img.0", "file:///.assets/images/user_center/activity_state_default.png");
            enterBtnView.setAttr("img.0", "file:///.assets/images/user_center/activity_btn_sign_default.png");
            enterBtnView.setAttr("img.1", "file:///.assets/images/user_center/activity_btn_sign_focused.png");
            enterBtnView.setAttr("sign_state", "0");
        }
        stateView.resetRender();
        enterBtnView.resetRender();
    }

    private boolean todayIsSigned(XulDataNode signRecordNode) {
        // Today is taken in a fixed UTC+8 zone and cut to midnight by formatting to yyyy-MM-dd and
        // parsing back, so it can equal record dates parsed the same way; for example, 17:00 UTC
        // already falls on the following day in UTC+8.
        Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        long currentTime = XulTime.currentTimeMillis();
        XulLog.d(TAG, "currentTime:" + currentTime);
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
        ft.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String currentDate = ft.format(currentTime);
        try {
            currentCalendar.setTime(ft.parse(currentDate));
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (XulDataNode signNode = signRecordNode.getFirstChild(); signNode != null; signNode = signNode.getNext()) {
            String signDate = signNode.getAttributeValue("nns_sign_date");
            XulLog.d(TAG, "signDate:" + signDate);
            Calendar signCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
            try {
                Date signTime = ft.parse(signDate);
                XulLog.d(TAG, "signTime:" + signTime);
                signCalendar.setTime(signTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Calendar.compareTo compares instants, so this matches only when a record's date is
            // the same UTC+8 day; the first match returns true.
            if (currentCalendar.compareTo(signCalendar) == 0) {
                return true;
            }
        }
        return false;
    }

    private void initView() {
        rootView = getView();
        stateView = rootView.findItemById("activity_state");
        enterBtnView = rootView.findItemById("activity_enter");
    }

    private void handleShow() {
        // Binding data comes from the nearest "component" ancestor and uses its first binding.
        XulView component = rootView.findParentByType("component");
        XulDataNode dataNode = component.getBindingData(0);
        if (dataNode != null) {
            String beginDate = dataNode.getChildNodeValueEx("layout", "begin_date");
            String endDate = dataNode.getChildNodeValueEx("layout", "end_date");
            XulLog.d(TAG, "beginDate:" + beginDate + "endDate:" + endDate);
            // Without both dates the card keeps its current display style.
            if (TextUtils.isEmpty(beginDate) || TextUtils.isEmpty(endDate)) {
                return;
            }

            // Both dates are parsed as yyyy-MM-dd HH:mm:ss in UTC+8; if either fails, the catch
            // skips the rest, so the card is not shown and the button gets no date attributes.
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ft.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
            try {
                Date beginTime = ft.parse(beginDate);
                Date endTime = ft.parse(endDate);
                rootView.setStyle("display", "block");
                // Stored on the button as epoch milliseconds in decimal text.
                enterBtnView.setAttr("begin_date", String.valueOf(beginTime.getTime()));
                enterBtnView.setAttr("end_date", String.valueOf(endTime.getTime()));
                enterBtnView.resetRender();
                rootView.resetRender();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void releaseComponent() {
        xulGetCancelDataService().cancelClause();
    }


    /**
     * Creates the service on first use and returns that same instance afterwards.
     */
    private XulDataService xulGetCancelDataService() {
        if (_cancelDataService == null) {
            _cancelDataService = XulDataService.obtainDataService();
        }
        return _cancelDataService;
    }
}
