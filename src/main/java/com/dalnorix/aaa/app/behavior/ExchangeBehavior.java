/*
 * Drives a page where the user enters a redemption code, either by typing in the edit box or by
 * pressing digit keys while focus is elsewhere, and then submits it. On the confirm action the
 * code is sent to the data service as a card activation query. The reply's state picks either a
 * success dialog or an inline error tip, and a query error shows an error dialog. The data service
 * and the three views are looked up once rendering is ready, and the action, key and tip methods
 * all share them. The back key first clears a non-empty code and its tip before normal back
 * handling runs.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.provider.UserInfoProvider;
import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class ExchangeBehavior extends BaseBehavior {
    public static final String TAG = "ExchangeBehavior";
    public static final String NAME = "ExchangeBehavior";
    public static final String PAGE_ID = "page_exchange";
    public static final String PAGE_PATH = "xul_layouts/pages/xul_page_exchange_card";
    /**
     * Set in xulOnRenderIsReady; the confirm action's query goes through it.
     */
    private XulDataService ds;
    /**
     * The error tip container and its label, looked up by id in initViews; they may stay null if
     * the layout lacks those ids, which changeTips and the back-key path check for.
     */
    private XulView mExchangeErrorTip;
    private XulView mExchangeErrorTipLabel;
    private XulView mEditBox;

    public ExchangeBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * Registers a factory under NAME so the behavior manager can create this behavior for a
     * presenter by name.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new ExchangeBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ExchangeBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean success) {
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // Page identifiers attached to this page's analytics data.
        XulDataNode node = XulDataNode.obtainDataNode("bigDataParams");
        node.appendChild("page_id", "page_couponCard");
        node.appendChild("page_type", "page_couponCard");
        return node;
    }

    /**
     * Only "ensure_exchange_clicked" is handled here; every action, including that one, is still
     * passed on to the base class afterwards.
     */
    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        XulLog.i(TAG, "action is : " + action + " type is : " + type + " command is : " + command + " userdata is : " + userdata);
        if ("ensure_exchange_clicked".equals(action)) {
            // The loading view stays up until either callback dismisses it.
            showLoadingView();
            // The command of the confirm action carries the code typed by the user.
            String cardSn = command;
            ds.query(TestProvider.DP_CARDS).where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_ACTIVATE_EXCHANGE_CARD).where(TestProvider.DK_CARD_SN).is(cardSn).exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                    String state = data.getChildNodeValue("state");
                    XulLog.i(TAG, "state  state " + state);
                    // State "300100" first triggers the user-offline notification; showTips then
                    // treats it as a wrong code, since it is neither 0 nor 3.
                    if ("300100".equals(state)) {
                        UserInfoProvider.notifyUserOffline();
                    }
                    // A missing or non-numeric state parses to -1, which also gives the wrong-code
                    // tip.
                    showTips(XulUtils.tryParseInt(state, -1), data);
                    dismissLoadingView();
                    super.onResult(clause, code, data);
                }

                @Override
                public void onError(XulDataService.Clause clause, int code) {
                    // The numeric error code is shown as its decimal string, e.g. 404 becomes
                    // "404".
                    showErrorDialog(code + "");
                    dismissLoadingView();
                    super.onError(clause, code);
                }
            });
        }
        super.xulDoAction(view, action, type, command, userdata);
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        XulLog.i(TAG, "xulOnRenderIsReady : come in :ExchangeBehavior");
        // The data service and view references are only set from this point on.
        ds = xulGetDataService();

        initViews();
    }

    private void initViews() {
        mExchangeErrorTip = _xulRenderContext.findItemById("exchange_error_tip");
        mExchangeErrorTipLabel = _xulRenderContext.findItemById("exchange_error_tip_label");
        mEditBox = _xulRenderContext.findItemById("edit_box");
    }

    /**
     * State 0 opens the success dialog, using the first entry of "exchange_list" if there is one.
     * State 3 shows the already-redeemed tip. Any other value, such as -1 or 5, shows the
     * wrong-code tip.
     */
    private void showTips(int state, XulDataNode data) {
        if (state == 0) {
            XulDataNode exchangeList = data.getChildNode("exchange_list");
            XulDataNode firstChild = exchangeList.getFirstChild();
            // These default to empty strings when the exchange list has no entries.
            String name = "";
            String end_time = "";
            if (firstChild != null) {
                name = firstChild.getChildNodeValue("name");
                end_time = firstChild.getChildNodeValue("end_time");
            }
            showSuccessDialog(end_time, name);
        } else if (state == 3) {
            changeTips("您输入的兑换码已经兑换过，不要贪心哦。");
        } else {
            changeTips("您输入的兑换码错误，请查证后重新输入！");
        }
    }

    /**
     * Builds a two-line message node, with the first line marked as a spanned label, and shows it
     * in a tips dialog.
     */
    private void showSuccessDialog(String date, String name) {
        String font = "恭喜您，兑换成功";
        XulDataNode wordsNode = XulDataNode.obtainDataNode("words");
        wordsNode.appendChild("line", font).setAttribute("type", "spanned_label");
        wordsNode.appendChild("line", "您可前往我的卡券或消费记录中查看兑换情况。");

        XulTipsDialog xulTipsDialog = new XulTipsDialog(_presenter.xulGetContext(), "", "", wordsNode, true, false, false);
        xulTipsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        xulTipsDialog.show();
    }

    /**
     * Puts the text on the label and makes both the label and its container visible. Each view is
     * re-rendered so the change shows. The tip is hidden again by the back-key clear or by
     * inputNum.
     */
    public void changeTips(String tip) {
        if (mExchangeErrorTipLabel != null) {
            mExchangeErrorTipLabel.setAttr("text", tip);
            mExchangeErrorTipLabel.setStyle("display", "block");
            mExchangeErrorTipLabel.resetRender();
        }
        if (mExchangeErrorTip != null) {
            mExchangeErrorTip.setStyle("display", "block");
            mExchangeErrorTip.resetRender();
        }
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        // With text in the edit box, the back key clears it instead of leaving the page. The DOWN
        // event is consumed without action, and the clearing happens on UP, so a single press
        // clears only once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mEditBox != null) {
            String text = mEditBox.getAttrString("text");
            if (!TextUtils.isEmpty(text)) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                XulLog.i(TAG, " : clear editBox ");
                mEditBox.setAttr("text", "");
                mEditBox.resetRender();
                if (mExchangeErrorTipLabel != null) {
                    mExchangeErrorTipLabel.setStyle("display", "none");
                    mExchangeErrorTipLabel.resetRender();
                }
                if (mExchangeErrorTip != null) {
                    mExchangeErrorTip.setStyle("display", "none");
                    mExchangeErrorTip.resetRender();
                }
                return true;
            }
        }
        // Digit keys are taken only on ACTION_DOWN and only when the edit box itself lacks focus,
        // so a held or released key does not add a second digit. Events still reach the base class
        // after a digit is appended.
        XulView focusView = _xulRenderContext.getLayout().getFocus();
        if (event.getAction() == KeyEvent.ACTION_DOWN && !"edit_box".equals(focusView.getId())) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_NUMPAD_0:
                    inputNum(0 + "");
                    break;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_NUMPAD_1:
                    inputNum(1 + "");
                    break;
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    inputNum(2 + "");
                    break;
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_NUMPAD_3:
                    inputNum(3 + "");
                    break;
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_NUMPAD_4:
                    inputNum(4 + "");
                    break;
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_NUMPAD_5:
                    inputNum(5 + "");
                    break;
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_NUMPAD_6:
                    inputNum(6 + "");
                    break;
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_NUMPAD_7:
                    inputNum(7 + "");
                    break;
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_NUMPAD_8:
                    inputNum(8 + "");
                    break;
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    inputNum(9 + "");
                    break;
            }
        }

        return super.xulOnDispatchKeyEvent(event);
    }

    /**
     * Appends one digit to the edit box text, e.g. "12" plus "3" gives "123". The error tip is
     * hidden first only when its container's "hasTips" attribute is "true".
     */
    private void inputNum(String num) {
        String hasTips = mExchangeErrorTip.getAttrString("hasTips");
        if ("true".equals(hasTips)) {
            mExchangeErrorTip.setStyle("display", "none");
            mExchangeErrorTipLabel.setStyle("display", "none");
            mExchangeErrorTip.resetRender();
            mExchangeErrorTipLabel.resetRender();
        }
        XulLog.d(TAG, "click >> num come in ----------------->" + num);
        String inputText = mEditBox.getAttrString("text");
        mEditBox.setAttr("text", inputText + num);
        mEditBox.resetRender();
    }
}
