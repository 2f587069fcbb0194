/*
 * Shows a tips dialog on the "page_tips_dialog" page with a title, a subtitle, up to three buttons
 * and body lines taken from a XulDataNode. The shorter constructors pass empty titles or show all
 * buttons, and all of them delegate to the seven-argument one. That constructor converts the node
 * into a "words" tree and applies the titles and button visibility straight away. The "words" tree
 * is bound to the page only once the render is ready. Button clicks go to overridable handlers
 * that close the dialog by default. Public setters change texts, widths and the neutral button's
 * enabled state, and setErrorCode posts a service-error message instead of changing the dialog.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulLog;

public class XulTipsDialog extends XulBaseDialog {
    /**
     * Stays null when no string node is given, so setValue then binds nothing.
     */
    private XulDataNode mStringsNode;

    public XulTipsDialog(Context context, XulDataNode stringNode) {
        this(context, "", "", stringNode);
    }

    public XulTipsDialog(Context context, String titleText, String subTitleText, XulDataNode stringNode) {
        this(context, titleText, subTitleText, stringNode, true, true, true);
    }

    public XulTipsDialog(Context context, XulDataNode stringNode, boolean showPostiveBtn, boolean showNeutralBtn, boolean showNegativeBtn) {
        this(context, "", "", stringNode, showPostiveBtn, showNeutralBtn, showNegativeBtn);
    }

    public XulTipsDialog(Context context, String titleText, String subTitleText, XulDataNode stringNode, boolean showPostiveBtn, boolean showNeutralBtn, boolean showNegativeBtn) {
        super(context, "page_tips_dialog");
        buildNodes(stringNode);
        initDialog(titleText, subTitleText, showPostiveBtn, showNeutralBtn, showNegativeBtn);
    }


    /**
     * Turns each child into a "line_word" node: no type or "label" gives a plain word typed
     * "label", and "spanned_label" with text is stripped of HTML and typed "span", e.g.
     * "<b>Hi</b>" becomes "Hi". Other types, or an empty spanned text, still add a line_word with
     * no word.
     */
    private void buildNodes(XulDataNode stringNode) {
        if (stringNode != null) {
            XulDataNode node = stringNode.getFirstChild();
            XulDataNode stringsNode = XulDataNode.obtainDataNode("words");
            while (node != null) {
                XulDataNode lineNode = XulDataNode.obtainDataNode("line_word");
                String word = node.getValue();
                String type = node.getAttributeValue("type");
                if (TextUtils.isEmpty(type)) {
                    lineNode.appendChild("word", word);
                    lineNode.setAttribute("type", "label");
                } else if ("label".equals(type)) {
                    lineNode.appendChild("word", word);
                    lineNode.setAttribute("type", "label");
                }
                if ("spanned_label".equals(type)) {
                    if (!TextUtils.isEmpty(word)) {
                        word = Html.fromHtml(word).toString();
                        lineNode.appendChild("word", word);
                        lineNode.setAttribute("type", "span");
                    }
                }
                node = node.getNext();
                stringsNode.appendChild(lineNode);
            }
            mStringsNode = stringsNode;
        }
    }

    /**
     * Empty title texts keep whatever the page defines; a hidden button is marked with the "hide"
     * class rather than removed.
     */
    private void initDialog(String titleText, String subTitleText, boolean showPostiveBtn, boolean showNeutralBtn, boolean showNegativeBtn) {
        if (!TextUtils.isEmpty(titleText)) {
            XulView itemById = _xulRenderContext.findItemById("title");
            itemById.setAttr("text", titleText);
            itemById.resetRender();
        }
        if(!TextUtils.isEmpty(subTitleText)) {
            XulView itemById = _xulRenderContext.findItemById("sub_title");
            itemById.setAttr("text", subTitleText);
            itemById.resetRender();
        }
        if (!showPostiveBtn) {
            XulView item = _xulRenderContext.findItemById("positive_button");
            item.addClass("hide");
            item.resetRender();
        }
        if (!showNeutralBtn) {
            XulView item = _xulRenderContext.findItemById("neutral_button");
            item.addClass("hide");
            item.resetRender();
        }
        if (!showNegativeBtn) {
            XulView item = _xulRenderContext.findItemById("negative_button");
            item.addClass("hide");
            item.resetRender();
        }
    }

    @Override
    protected void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // Binding is delayed until here because the "words" data needs a rendered page to attach
        // to.
        setValue();
    }

    private void setValue() {
        if (mStringsNode != null) {
            _xulRenderContext.refreshBinding("words", mStringsNode);
        }
    }

    @Override
    protected boolean xulDoAction(XulView source, String type, String action, String data, Object userdata) {
        if ("PositiveClick".equals(data)) {
            onPositiveButtonClick();
        } else if ("NeutralClick".equals(data)) {
            onNeutralButtonClick();
        } else if ("NegativeClick".equals(data)) {
            onNegativeButtonClick();
        }
        return super.xulDoAction(source, type, action, data, userdata);
    }

    /**
     * Subclasses override these three handlers to react to buttons; the default only closes the
     * dialog.
     */
    protected void onPositiveButtonClick() {
        dismiss();
    }

    protected void onNeutralButtonClick() {
        dismiss();
    }

    protected void onNegativeButtonClick() {
        dismiss();
    }

    /**
     * Builds an "exception" node with the code and the reason looked up from ApplicationException,
     * and posts it under CommonMessage.EVENT_SERVICE_ERROR; nothing in the dialog itself changes.
     */
    public void setErrorCode(String errorCode) {
        String errorInfo = ApplicationException.getErrorInfo(errorCode);

        XulDataNode errorNode = XulDataNode.obtainDataNode("exception");

        errorNode.appendChild("code", errorCode);
        errorNode.appendChild("reason", errorInfo);

        XulLog.d(TAG, "ErrorNode, reason=%s, code=%s", errorInfo, errorCode);

        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_SERVICE_ERROR).setData(errorNode).post();
    }

    public boolean setPositiveButtonText(String text) {
        return setButtonText("positive_button", text);
    }

    public boolean setNeutralButtonText(String text) {
        return setButtonText("neutral_button", text);
    }

    public boolean setNegativeButtonText(String text) {
        return setButtonText("negative_button", text);
    }

    /**
     * Returns false and keeps the existing label when the button is missing or the text is empty.
     */
    private boolean setButtonText(String id, String text) {
        XulView item = _xulRenderContext.findItemById(id);
        if (item != null && !TextUtils.isEmpty(text)) {
            item.setAttr("text", text);
            item.resetRender();
            return true;
        }
        return false;
    }

    /**
     * Unlike the button setters, an empty text is applied here and clears the subtitle; false only
     * means the view was not found.
     */
    public boolean setSubTitleText(String text) {
        String id = "sub_title";
        XulView subTitleView = _xulRenderContext.findItemById(id);
        if (subTitleView != null) {
            subTitleView.setAttr("text", text);
            subTitleView.resetRender();
            return true;
        }
        return false;
    }

    public boolean setTitleText(String text) {
        String id = "title";
        XulView titleView = _xulRenderContext.findItemById(id);
        if (titleView != null) {
            titleView.setAttr("text", text);
            titleView.resetRender();
            return true;
        }
        return false;
    }

    /**
     * Applies the same width to each button that exists and skips any that are missing.
     */
    public void setButtonWidth(int width) {
        XulView postiveBtn = _xulRenderContext.findItemById("positive_button");
        if (postiveBtn != null) {
            postiveBtn.setAttr("width", String.valueOf(width));
            postiveBtn.resetRender();
        }
        XulView neutralBtn = _xulRenderContext.findItemById("neutral_button");
        if (neutralBtn != null) {
            neutralBtn.setAttr("width", String.valueOf(width));
            neutralBtn.resetRender();
        }
        XulView negativeBtn = _xulRenderContext.findItemById("negative_button");
        if (negativeBtn != null) {
            negativeBtn.setAttr("width", String.valueOf(width));
            negativeBtn.resetRender();
        }
    }

    /**
     * Switches the enabled state and the "class_dialog_button_disable" class together, so the
     * button's look matches whether it accepts clicks.
     */
    public void setNeutralButtonEnable(boolean enable){
        XulView neutralBtn = _xulRenderContext.findItemById("neutral_button");
        if(neutralBtn != null){
            neutralBtn.setEnabled(enable);
            if(enable){
                neutralBtn.removeClass("class_dialog_button_disable");
            }else{
                neutralBtn.addClass("class_dialog_button_disable");
            }

            neutralBtn.resetRender();
        }
    }
}
