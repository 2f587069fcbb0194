/*
 * Shows a confirmation message and forwards the user's choice to a listener. The message is stored
 * at construction and written into the tip_word view in setValue once the render is ready. A click
 * on either handler closes the dialog and then calls the matching ButtonListener method if one has
 * been set.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;

import com.dalnorix.xul.XulView;

public class XulExchangeConfirmDialog extends XulBaseDialog {
    private ButtonListener btnListener;
    /**
     * Kept here because the text is applied only in setValue, which runs on render ready rather
     * than in the constructor.
     */
    private String mContent;

    public XulExchangeConfirmDialog(Context context, String msg) {
        super(context, "page_exchange_confirm_dialog");
        initDialog(msg);
    }

    private void initDialog(String msg) {
        mContent = msg;
    }

    @Override
    protected void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // Called after the superclass handler so the base setup runs before tip_word is looked up.
        setValue();
    }

    public void setButtonListener(ButtonListener listener) {
        this.btnListener = listener;
    }

    private void setValue() {
        XulView tip_word = _xulRenderContext.findItemById("tip_word");
        tip_word.setAttr("text", mContent);
        tip_word.resetRender();
    }

    public interface ButtonListener {
        void onPositiveClick();
        void onNegativeClick();
    }

    @Override
    protected boolean xulDoAction(XulView sender, String action, String params, String viewHandler, Object dataObject) {
        // The dialog is dismissed before the listener runs; with no listener set, a click only
        // closes the dialog.
        if ("PositiveClick".equals(viewHandler)) {
            this.dismiss();
            if (this.btnListener != null) {
                this.btnListener.onPositiveClick();
            }
        }
        if ("NegativeClick".equals(viewHandler)) {
            this.dismiss();
            if (this.btnListener != null) {
                this.btnListener.onNegativeClick();
            }
        }
        // Every action, handled here or not, still reaches the base class, whose result is
        // returned.
        return super.xulDoAction(sender, action, params, viewHandler, dataObject);
    }
}
