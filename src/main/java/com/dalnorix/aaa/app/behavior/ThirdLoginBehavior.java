/*
 * Runs a third-party login page with two paths, a WeChat QR scan and a phone number plus SMS
 * verification code, and reports the outcome to the calling app by broadcast. Caller parameters
 * are read at startup, page actions arrive through xulDoAction, and data-service calls to
 * TestProvider drive each step. Results go to backToCP, which broadcasts them and finishes the
 * page. The handlers share state: validity flags set on edit-box blur gate the commit, countdown
 * fields are advanced by a one-second message, and weixinTicket is filled by the QR query and read
 * by the repeating ticket-login poll. onPhoneLoginComponentInstanced must run initView before the
 * phone handlers use the looked-up views.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.utils.SCAAAStateMaps;
import com.dalnorix.aaa.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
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

import java.util.regex.Pattern;

public class ThirdLoginBehavior extends BaseBehavior {
    public static final String NAME = "ThirdLoginBehavior";
    public static final String PAGE_ID = "page_third_login";
    /**
     * Seconds the get-code button stays disabled. Starting at 60, each one-second tick decrements
     * and shows the remaining time down to 0S, and the tick after that restores the button, so 61
     * ticks pass in all.
     */
    private static final int TIME_REQUEST_VERIFY_CODE_INTERNAL = 60;//获取验证码的间隔(秒)
    private String TAG = getClass().getSimpleName();
    private boolean isBackFormAndroidSetting = false;
    private XulView verify_btn;//获取验证码控件
    private XulView codeLabel;//验证码控件
    private XulView phoneNumberLabel;//手机号码
    private XulView errView;//错误提示
    private XulView xul_loading_layer;
    private XulView xul_phone_login_loading_area;//手机登录进度显示区域
    /**
     * Set true when a code request starts and false once the countdown restores the button; while
     * false, ticks are ignored.
     */
    private boolean handleCountDownMsg;//是否进行验证码倒计时相关的消息处理(更新倒计时文字,获取验证码等)
    /**
     * Counts down once per tick; setEnabledRequestVerifyCode sets it to -1, so the next tick
     * restores the button at once.
     */
    private int leftTime;//获取验证码倒计时
    private boolean requestWexinCode = false;
    private boolean phoneNumberValid = false;//手机号是否符合条件
    private boolean verifyCodeValid = false;//验证码是否符合条件
    /**
     * Matches exactly 11 digits whose first digit is 1; ten or twelve digits, or a leading 2,
     * fail.
     */
    private String chinaPhoneMatcher = "^(1)\\d{10}$";//中国手机号匹配
    /**
     * Empty until a QR query returns a ticket; ticketLogin sends this field, not its argument.
     */
    private String weixinTicket = "";//微信扫描的凭证
    private Handler handler = new Handler();
    /**
     * Makes sure the repeating ticket-login message is posted only once per behavior instance.
     */
    private boolean isFirst = true;
    /**
     * Reset when the WeChat component appears; each network retry in checkNetWorkState adds one,
     * and the retries stop at 3.
     */
    private int reTryCountTimes = 0;//重试次数
    //客户端跳转第三方登录页传递过来的值
    private String cpId;//cp编号
    private String sessionId;//session_id
    private String packageName;//包名

    public static void register() {
        // The factory gives every presenter that asks for NAME its own new instance, so all fields
        // here are per page.
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {

            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new ThirdLoginBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ThirdLoginBehavior.class;
            }

        });
    }

    public ThirdLoginBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    protected void appOnStartUp(boolean isBtnUp) {
        // Parameters passed by the launching client; a missing key leaves the field null, and that
        // null is forwarded unchanged in the result broadcast.
        Bundle bundle = xulGetBehaviorParams();
        cpId = bundle.getString("cpId");
        sessionId = bundle.getString("session_id");
        packageName = bundle.getString("package_name");
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
    }

    @Override
    public IXulExternalView xulCreateExternalView(String extHint, int x, int y, int w, int h, XulView xulView) {
        IXulExternalView ret;
        // Only the "EditBox" hint gets a native edit box, sized w by h inside the render view; all
        // other hints are handled by the base behavior.
        if ("EditBox".equals(extHint)) {
            XulExt_ExternalEditBox box = new XulExt_ExternalEditBox(_presenter.xulGetContext(), xulView);
            ret = box;
            FrameLayout layout = xulGetRenderContextView();
            layout.addView(box, w, h);
        } else {
            ret = super.xulCreateExternalView(extHint, x, y, w, h, xulView);
        }
        return ret;
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        return super.xulOnDispatchKeyEvent(event);
    }

    public void hideErrorIfAllValid() {
        // Hides the error only when both fields have passed; if one is still invalid, its message
        // stays visible.
        if (phoneNumberValid && verifyCodeValid) {
            errView.addClass("hide");
            errView.resetRender();
        }
    }

    /**
     * Runs on edit-box blur. For the phone field it first marks the number valid and re-enables
     * the button, then each failing case undoes that. Checks run in order: empty, non-digits, then
     * the 11-digit pattern. For example, "abc" gets the digits message and "12345" gets the format
     * message.
     */
    private void checkEditBoxValid(XulView editBox) {
        String id = editBox.getId();
        if ("phone_number_label".equals(id)) {
            String phoneNumber = editBox.getAttrString("text");
            phoneNumberValid = true;
            if (verify_btn.hasClass("class-disable")) {
                verify_btn.removeClass("class-disable");
                verify_btn.setStyle("font-color", "80FFFFFF");
            }
            if (SCAAAStateMaps.TextUtils.isEmpty(phoneNumber)) {
                phoneNumberValid = false;
                errView.removeClass("hide");
                errView.setAttr("text", "手机号不能为空");
                errView.resetRender();
                verify_btn.addClass("class-disable");
                verify_btn.setStyle("font-color", "40DEDEDE");
                verify_btn.resetRender();
            } else if (!Pattern.matches("\\d+", phoneNumber)) {
                //使用Pattern类来处理输入的多个情况
                phoneNumberValid = false;
                errView.removeClass("hide");
                errView.setAttr("text", "手机号必须为数字");
                errView.resetRender();
                verify_btn.addClass("class-disable");
                verify_btn.setStyle("font-color", "40DEDEDE");
                verify_btn.resetRender();
            } else if (phoneNumber != null && Pattern.matches(chinaPhoneMatcher, phoneNumber)) {
                verify_btn.resetRender();
                hideErrorIfAllValid();
            } else {
                phoneNumberValid = false;
                errView.removeClass("hide");
                errView.setAttr("text", "手机号格式不正确");
                errView.resetRender();
                verify_btn.addClass("class-disable");
                verify_btn.setStyle("font-color", "40DEDEDE");
                verify_btn.resetRender();
            }
        } else if ("code_label".equals(id)) {
            String verifyCode = editBox.getAttrString("text");
            verifyCodeValid = true;
            // An empty code counts as valid while focus is on the get-code button, so moving there
            // to request a code shows no error. With focus elsewhere, "12345" fails the six-digit
            // check.
            if (verifyCode == null || (verifyCode.isEmpty() && !verify_btn.hasFocus())) {
                verifyCodeValid = false;
                errView.removeClass("hide");
                errView.setAttr("text", "验证码不能为空");
                errView.resetRender();
            } else if (Pattern.matches("^\\d{6}$", verifyCode) || verify_btn.hasFocus()) {
                hideErrorIfAllValid();
            } else {
                verifyCodeValid = false;
                errView.removeClass("hide");
                errView.setAttr("text", "验证码必须为6位数字");
                errView.resetRender();
            }
        }
    }

    @Override
    public void xulOnResume() {
        if (isBackFormAndroidSetting) {
            isBackFormAndroidSetting = false;
            XulView parent = _presenter.xulGetRenderContext().findItemById("radio_login_type");
            if (parent != null) {
                XulArrayList<XulView> items = parent.findItemsByClass("login_item_checked");
                // Re-invoked only when exactly one login type is marked checked; zero or several
                // checked items are left alone.
                if (items != null && items.size() == 1) {
                    invokeComponentInstanced(items.get(0));
                }
            }
        }
        super.xulOnResume();
    }

    private void invokeComponentInstanced(XulView xulView) {
    }

    @Override
    public void xulDoAction(XulView source, String type, String action, String command, Object arg) {
        // The base handling runs first. The two if-chains below are independent: the first covers
        // WeChat and loading commands, the second phone-login commands.
        super.xulDoAction(source, type, action, command, arg);
        if ("onWeixinLoginComponentInstanced".equals(command)) {//微信登录页面
            requestWexinCode = true;
            // A new retry budget each time the WeChat view appears, so earlier failures do not
            // count against it.
            reTryCountTimes = 0;
            requestWeixinCode();//获取二维码
        } else if ("onLoadingComponentInstanced".equals(command)) {
            xul_loading_layer = xulGetRenderContext().findItemById("xul_loading_layer");
            // The style change is queued on the handler rather than applied during action
            // dispatch.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    xul_loading_layer.addClass("xul_loading_class");
                    xul_loading_layer.resetRender();
                }
            });
        } else if ("onWeixinButtonBlur".equals(command)) {
            // Leaving the WeChat button blanks the QR binding and clears requestWexinCode. A late
            // QR result or ticket-login poll then does nothing, because both check this flag.
            XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_TICKET_DESTROY).post();
            XulDataNode dataNode = XulDataNode.obtainDataNode("weixin_qr_code");
            refreshBinding("weixin_qr_code", dataNode);
            requestWexinCode = false;
        } else if ("onWeixinCodeLoaded".equals(command)) {
            ticketLogin(weixinTicket);
            XulLog.d("ticket", "ticket login requested");
        }
        //手机号登录页面
        if ("onPhoneLoginComponentInstanced".equals(command)) {
            // Must happen before blur, commit or get-code actions, since those use the views found
            // here.
            initView();
        } else if ("ThirdLoginPage_onEditBoxBlur".equals(command)) {
            checkEditBoxValid(source);
        } else if ("onCommitButtonClick".equals(command)) {
            // Login goes ahead only if the last blur checks passed for both fields; otherwise the
            // click is ignored.
            if (phoneNumberValid && verifyCodeValid) {
                xul_phone_login_loading_area.removeClass("hide");
                xul_loading_layer = xulGetRenderContext().findItemById("xul_loading_layer");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        xul_loading_layer.addClass("xul_loading_class");
                        xul_loading_layer.resetRender();
                    }
                });
                doLogin();
            }
        } else if ("onGetVerifyCodeClick".equals(command)) {
            // A disabled button (countdown running or invalid number) swallows the click.
            if (verify_btn == null || !verify_btn.hasClass("class-disable")) {
                getVerifyCode(getPhoneNumber());
            }
        }
    }

    private void initView() {
        phoneNumberLabel = xulGetRenderContext().findItemById("phone_number_label");
        codeLabel = xulGetRenderContext().findItemById("code_label");
        verify_btn = xulGetRenderContext().findItemById("verify_btn");
        errView = xulGetRenderContext().findItemById("err_label");
        xul_phone_login_loading_area = xulGetRenderContext().findItemById("phone_login_loading_area");
    }

    /**
     * The button is disabled and the 60-second countdown started before the request is sent. A
     * null result, or code "1", sets leftTime to -1 so the next tick restores the button. Any
     * other code, or an error, lets the full countdown run.
     */
    public void getVerifyCode(String telPhone) {
        setDisabledToRequestVerifyCode();
        XulDataService ds = xulGetDataService();
        XulDataService.Clause cla = ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_VERIFY_TELEPHONE);
        cla.set(TestProvider.DK_CELL_PHONE, telPhone).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause req, int err, XulDataNode data) {
                if (data == null) {
                    setEnabledRequestVerifyCode();
                } else {
                    String resultCode = data.getChildNodeValue("code");
                    data.getChildNodeValue("info");
                    if (resultCode.equals("1")) {
                        setEnabledRequestVerifyCode();
                    }
                }
            }

            @Override
            public void onError(XulDataService.Clause req, int errCode) {
                super.onError(req, errCode);
            }

        });
    }


    private String getPhoneNumber() {
        return phoneNumberLabel.getAttrString("text");
    }

    /**
     * Does nothing without the button, so the countdown starts only once initView has found it.
     */
    private void setDisabledToRequestVerifyCode() {
        if (verify_btn != null) {
            handleCountDownMsg = true;
            leftTime = TIME_REQUEST_VERIFY_CODE_INTERNAL;
            verify_btn.setStyle("font-color", "40DEDEDE");
            verify_btn.addClass("class-disable");
            verify_btn.resetRender();
        }
    }

    /**
     * Only ends the countdown early; the button text and class are restored by the next one-second
     * tick in updateRerequestCode.
     */
    private void setEnabledRequestVerifyCode() {
        leftTime = -1;
    }

    /**
     * Sends the typed phone number and code. In onResult the loading area is hidden first. A state
     * other than "300000" shows the failure text, yet the result is still broadcast and the page
     * finishes. A null result leaves the page open. onError only shows a message and sends
     * nothing.
     */
    private void doLogin() {
        XulDataService ds = xulGetDataService();
        XulDataService.Clause cla = ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_AAA_LOGIN);
        cla.where(TestProvider.DK_CELL_PHONE).is(phoneNumberLabel.getAttrString("text"))
                .where(TestProvider.DK_VERIFY_CODE).is(codeLabel.getAttrString("text"))
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause req, int errCode, XulDataNode data) {
                        xul_phone_login_loading_area.addClass("hide");
                        if (data != null) {
                            String state = data.getChildNodeValueExWithDefaultValue("", "result", "state");
                            if (!"300000".equals(state)) {//登录失败
                                errView.setAttr("text", "登录失败,请稍候再试!");
                                errView.removeClass("hide");
                                errView.resetRender();
                            }
                            backToCP(data);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause req, int errCode) {
                        xul_phone_login_loading_area.addClass("hide");
                        errView.removeClass("hide");
                        errView.setAttr("text", "登录失败,请稍后在试");
                        errView.resetRender();
                        super.onError(req, errCode);
                    }

                });
    }

    /**
     * The broadcast action must match the caller's intent filter. State and reason are added only
     * when a result node exists. session_id, cp_id and package_name are always added and may be
     * null. finish() closes the page right after sending, so this runs at most once per successful
     * response path.
     */
    private void backToCP(XulDataNode data) {
        //发送广播
        Intent toCpIntent = new Intent("com.dalnorix.aaa.app.third.login.result");//intent-filter
        if (data != null && data.getChildNode("result") != null) {
            XulDataNode resultNode = data.getChildNode("result");
            String state = resultNode.getChildNodeValue("state");
            String reason = resultNode.getChildNodeValue("reason");
            toCpIntent.putExtra("state", state);//成功还是失败
            toCpIntent.putExtra("reason", reason);//如果失败返回失败原因
            XulDataNode userData = data.getChildNode("user");
            // the user goes out only to a named package
            if (userData != null && !TextUtils.isEmpty(packageName)) {
                String userId = userData.getChildNodeValue("id");
                String userName = userData.getChildNodeValue("name");
                toCpIntent.putExtra("user_id", userId);//用户唯一标识
                toCpIntent.putExtra("user_name", userName);//用户名称
            }
        }
        toCpIntent.setPackage(packageName);//只有该包名的应用能接收到广播
        toCpIntent.putExtra("session_id", sessionId);
        toCpIntent.putExtra("cp_id", cpId);
        toCpIntent.putExtra("package_name", packageName);
        XulLog.d(TAG, "toCpIntent:" + toCpIntent.toString());
        App.getAppContext().sendBroadcast(toCpIntent);
        finish();
    }

    private void requestWeixinCode() {
        // The flag is checked here and again in onResult, because the user may leave the WeChat
        // button before the reply arrives.
        if (requestWexinCode) {
            XulDataService ds = xulGetDataService();
            ds.query(TestProvider.DP_USERINFO).where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_QRCODE).exec(new XulDataCallback() {

                @Override
                public void onResult(XulDataService.Clause req, int errCode, XulDataNode data) {
                    super.onResult(req, errCode, data);
                    if (requestWexinCode) {
                        // A missing reply or a missing url node counts as a network failure and
                        // goes through the retry logic. Otherwise the url is bound to the QR view
                        // and the ticket is stored for polling.
                        if (data == null) {
                            checkNetWorkState("weixin");
                        } else {
                            XulDataNode dataNode = XulDataNode.obtainDataNode("weixin_qr_code");
                            XulDataNode urlNode = data.getChildNode("url");
                            if (urlNode == null) {
                                checkNetWorkState("weixin");
                            } else {
                                dataNode.appendChild(urlNode.makeClone());
                                refreshBinding("weixin_qr_code", dataNode);
                                weixinTicket = data.getChildNodeValue("ticket");
                                XulLog.d("weixinTicket", "ticket received");
                            }
                        }
                    }
                }

                @Override
                public void onError(XulDataService.Clause req, int errCode) {
                    super.onError(req, errCode);
                    XulLog.e(TAG, "requestWeixinCode error msg:" + req.getMessage());
                    checkNetWorkState("weixin");
                }
            });
        }
    }

    /**
     * The first call while WeChat is active posts an EVENT_USER_LOGIN message every 5000 ms,
     * repeating Integer.MAX_VALUE times. onticketLogin calls back into this method, so the ticket
     * is polled every five seconds. Each poll is skipped once requestWexinCode is false.
     */
    private void ticketLogin(String ticket) {
        if (requestWexinCode) {
            if (isFirst) {
                XulMessageCenter.buildMessage().setInterval(5000L).setRepeat(Integer.MAX_VALUE).setTag(CommonMessage.EVENT_USER_LOGIN).post();
            }
            XulDataService ds = xulGetDataService();
            XulDataService.Clause cla = ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_TICKET_LOGIN);
            cla.where(TestProvider.DK_TICKET).is(weixinTicket).exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause req, int errCode, XulDataNode data) {
                    // A null reply, or sub_state "300108", leaves polling running. Any other reply
                    // is sent to the caller and ends the page.
                    if (data != null && !"300108".equals(data.getChildNodeValueExWithDefaultValue("", "result", "sub_state"))) {
                        backToCP(data);//利用广播传回登录信息
                    }
                }
            });
            isFirst = false;
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_USER_LOGIN)
    public void onticketLogin(Object object) {
        ticketLogin(weixinTicket);
    }

    private void checkNetWorkState(String from) {
        // With the count starting at 0, the first three failures while connected each re-query and
        // add one; the fourth failure finds 3 and shows the timeout dialog instead. A disconnected
        // network shows its own dialog and uses up no retry.
        if (reTryCountTimes == 3) {
            String message = "网络连接超时,获取相关数据失败";
            String value = ApplicationException.getErrorInfo(message);
            XulDataNode node = XulDataNode.obtainDataNode("node");
            node.appendChild("errCode", message);
            node.appendChild("errDetail", value);
            showErrorDialog(message);
        } else {
            if (NetTools.isConnected()) {
                requestWeixinCode();
                reTryCountTimes++;
            } else {
                String msg = "网络连接已断开,请检查后网络连接是否正常";
                showErrorDialog(msg);
            }
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
    public void updateRerequestCode(Object object) {
        // Ticks are ignored unless a countdown is active and the button exists.
        if (!handleCountDownMsg || verify_btn == null) {
            return;
        } else if (leftTime <= 0) {
            //计时结束后要恢复成"获取验证码"
            verify_btn.setAttr("text", "获取验证码");
            verify_btn.removeClass("class-disable");
            verify_btn.resetRender();
            handleCountDownMsg = false;
        } else {
            // Decrements before displaying, so starting from 60 the first tick shows 59S.
            leftTime--;
            verify_btn.setAttr("text", String.format("获取中" + "(" + "%sS" + ")", leftTime));
            verify_btn.resetRender();
        }
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // Both page_id and page_type are reported as "page_login", independent of PAGE_ID.
        XulDataNode xulDataNode = XulDataNode.obtainDataNode("bigDataParams");
        xulDataNode.appendChild("page_id", "page_login");
        xulDataNode.appendChild("page_type", "page_login");
        return xulDataNode;
    }
}
