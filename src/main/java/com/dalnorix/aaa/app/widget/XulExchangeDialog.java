/*
 * Shows a message for an exchange, optionally with a retry option. The message and retry flag are
 * fixed at construction and applied in setValue once the render is ready. With retry, the hidden
 * retry button and warning label are revealed, the button area moves to y 235, the positive button
 * gets the "关闭" label and focus goes to retry. Otherwise the positive button gets the "确定" label
 * and takes focus. Clicking retry posts a message tagged COLLECT_ACTION_EXCHANGE_CANCEL through
 * XulMessageCenter and closes the dialog, while the positive button goes through an overridable
 * hook.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;

public class XulExchangeDialog extends XulBaseDialog {

    private String mContent;
    /**
     * Defaults to false, which the two-argument constructor also passes, so only the
     * three-argument constructor can enable the retry layout.
     */
    private boolean isShowRetry = false;
    private String cardSn;

    public XulExchangeDialog(Context context, String msg) {
        super(context, "page_exchange_dialog");
        initDialog(msg, false);
    }

    public XulExchangeDialog(Context context, String msg, boolean isShowRetry) {
        super(context, "page_exchange_dialog");
        initDialog(msg, isShowRetry);
    }

    private void initDialog(String msg, boolean isShowRetry) {
        mContent = msg;
        this.isShowRetry = isShowRetry;
    }

    @Override
    protected void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        setValue();
    }

    private void setValue() {
        XulView tip_word = _xulRenderContext.findItemById("tip_word");
        XulView retry_button = _xulRenderContext.findItemById("retry_button");
        XulView warning_label = _xulRenderContext.findItemById("warning_label");
        XulView area_button = _xulRenderContext.findItemById("area_button");
        XulView positive_button = _xulRenderContext.findItemById("positive_button");

        tip_word.setAttr("text", mContent);
        tip_word.resetRender();
        // Each changed view gets resetRender so its new attributes or class show up, and focus is
        // requested only after the retry button has been made visible.
        if (isShowRetry) {
            retry_button.removeClass("hide");
            warning_label.removeClass("hide");
            area_button.setAttr("y", "235");
            positive_button.setAttr("text","关闭");
            retry_button.resetRender();
            warning_label.resetRender();
            area_button.resetRender();
            positive_button.resetRender();
            _xulRenderContext.doRequestFocus(retry_button);
        } else {
            positive_button.setAttr("text","确定");
            positive_button.resetRender();
            _xulRenderContext.doRequestFocus(positive_button);
        }
    }

    @Override
    protected boolean xulDoAction(XulView sender, String action, String params, String viewHandler, Object dataObject) {
        // The handlers are checked independently, and every action still falls through to the base
        // class.
        if ("PositiveClick".equals(viewHandler)) {
            onPositiveButtonClick();
        }

        if ("retry".equals(viewHandler)) {
            // notify listeners that the exchange should be retried
            XulMessageCenter.buildMessage().setTag(CommonMessage.COLLECT_ACTION_EXCHANGE_CANCEL).post();
            // Dismissed after posting, so the message goes out before the dialog closes.
            dismiss();
        }

        return super.xulDoAction(sender, action, params, viewHandler, dataObject);
    }

    /**
     * Protected so a subclass can change what the positive button does; here it only closes the
     * dialog.
     */
    protected void onPositiveButtonClick() {
        this.dismiss();
    }
}
