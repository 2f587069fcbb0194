/*
 * Error page behavior that, once rendered, posts page create and ready events, reads an exception
 * code and message from its behavior params, and shows a non-cancelable tips dialog built from
 * them. The code is normalized first, resolved to text through ApplicationException, then
 * overridden per region as chosen by AppVersion. Both the positive button and the back key finish
 * every activity and post a sticky clear message. The errorDialog field holds the one live dialog,
 * and each new call dismisses the previous one.
 */
package com.dalnorix.aaa.app.behavior;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.utils.ActivityUtils;
import com.dalnorix.aaa.app.utils.AppStringHelper;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;

public class AuthErrorBehavior extends BaseBehavior {
    public static final String NAME = AuthErrorBehavior.class.getSimpleName();
    private static final String TAG = AuthErrorBehavior.class.getSimpleName();
    public static final String PAGE_ID = "page_auth_error";
    public static final String PAGE_PATH = "xul_layouts/pages/xul_page_auth_error.xml";
    public static final String INTENT_EXCEPTION_ID = "exceptionId";
    public static final String INTENT_EXCEPTION_MSG = "exceptionMsg";
    /**
     * Dialog currently shown; it is dismissed and replaced on each showErrorDialog call, so at
     * most one stays open.
     */
    private XulTipsDialog errorDialog;

    public AuthErrorBehavior(XulPresenter presenter) {
        super(presenter);
    }

    /**
     * Registers a factory under NAME so the behavior manager can build one instance per presenter
     * when a page refers to that name.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new AuthErrorBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return AuthErrorBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_CREATE, null);
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_READY, null);
        // Both values come from the bundle the page was opened with.
        String exceptionId = xulGetBehaviorParams().getString(INTENT_EXCEPTION_ID);
        String exceptionMsg = xulGetBehaviorParams().getString(INTENT_EXCEPTION_MSG);
        showErrorDialog(exceptionId, exceptionMsg);
        initUpgrade();
    }

    @Override
    protected void appOnStartUp(boolean isFocusable) {
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
        bigDataParams.appendChild("page_id", PAGE_ID);
        bigDataParams.appendChild("page_type", PAGE_ID);
        return bigDataParams;
    }

    public void showErrorDialog(String exceptionId, String msg) {
        // Without a network connection, or when the code is "0", the reported code is replaced by
        // one fixed code, so the text lookup, the region overrides and the error-code line all use
        // that code.
        if (!NetTools.isConnected() || "0".equals(exceptionId)) {
            exceptionId = "101200404";
        }
        // Dismiss any earlier dialog first so repeated calls never stack dialogs.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        String message = ApplicationException.getErrorInfo(exceptionId);
        // When the lookup returns the code unchanged (for example, an unmapped "300999" yields
        // "300999") and the caller passed a non-empty message, that message is shown instead.
        if (TextUtils.equals(message, exceptionId) && !TextUtils.isEmpty(msg)) {
            message = msg;
        }
        // Default second line from the string table; the region overrides below may blank or
        // replace it.
        String contact = AppStringHelper.getStringById(1101);

        // For certain codes, region-specific text replaces the message and clears the contact; an
        // empty contact still produces an empty label line.
        if (AppVersion.isHeBei()) {
            switch (exceptionId) {
                case "300202":
                    message = "您已经办理了暂停业务，请致电96888或咨询当地营业厅办理开通业务";
                    contact = "";
                    break;
                case "300201":
                    message = "尚未开户，请致电96888或咨询当地营业厅";
                    contact = "";
                    break;
                case "300207":
                    message = "您已欠费，请立即充值";
                    contact = "";
                    break;
                default:
                    break;
            }
        }

        // Runs independently of the check above; for "300207" only the message changes here and
        // the default contact is kept.
        if (AppVersion.isNeiMengGu()) {
            switch (exceptionId) {
                case "300201":
                case "300301":
                    message = "您未开通互动业务";
                    contact = "请联系当地营业厅";
                    break;
                case "300207":
                    message = "授权已到期";
                    break;
                default:
                    break;
            }
        }
        XulDataNode dataNode = XulDataNode.obtainDataNode("lines");
        // The message is wrapped in CDATA with a font tag so the spanned label renders it in
        // color; the contact goes on the second line and the final code on the third.
        dataNode.appendChild("line", "<![CDATA[<font color=\"#e55117\">" + message + "</font>]]>").setAttribute("type", "spanned_label");
        dataNode.appendChild("line", contact).setAttribute("type", "label");
        dataNode.appendChild("line", "错误码：" + exceptionId).setAttribute("type", "label");

        // An effectively-final copy lets the anonymous dialog compare against the normalized code.
        final String finalExceptionId = exceptionId;
        errorDialog = new XulTipsDialog(_presenter.xulGetContext(), dataNode, true, false, false) {
            @Override
            protected void onPositiveButtonClick() {
                // Closing finishes all activities and posts the sticky clear message; only on
                // HeBei with code "300207" does it then open the recharge page and dismiss this
                // dialog.
                ActivityUtils.finishAllActivity();
                sendEventToResetClear();
                if (AppVersion.isHeBei()) {
                    if (TextUtils.equals("300207", finalExceptionId)) {
                        UiManager.openUiPage("page_my_recharge");
                        dismiss();
                    }
                }

            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // On key-down, back runs the same closing steps as the positive button, and the
                // event is still passed on to the dialog afterwards.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                        ActivityUtils.finishAllActivity();
                        sendEventToResetClear();
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };
        errorDialog.setErrorCode(exceptionId);
        // The dialog is not cancelable, so every close path goes through the handlers above.
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    /**
     * 发送一个重置清除的粘性消息
     */
    private void sendEventToResetClear() {
        // Posted as sticky so a receiver that registers later still gets it after the activities
        // are finished.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_CLEAR_START_INFO).postSticky();
    }
}
