/*
 * Page behavior that shows either the auto-renew agreement text or the cancellation text in a
 * single content view. On startup it looks up the agreement, cancel and content views, then
 * focuses agreement or cancel depending on the "enter" param, defaulting to agreement. A click
 * with action "usr_cmd" and params "on_agreement_click" or "on_cancel_click" reads
 * licence/order_licence.xml from assets. It takes the matching child value, writes it into the
 * content view's text attribute and re-renders that view. register makes the behavior creatable by
 * NAME.
 */
package com.dalnorix.aaa.app.behavior;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class AutoRenewAgreementBehavior extends BaseBehavior {
    public static final String NAME = AutoRenewAgreementBehavior.class.getSimpleName();
    private String TAG = AutoRenewAgreementBehavior.class.getSimpleName();
    public static final String PAGE_ID = "page_auto_renew_agreement";
    private XulView agreementView, cancelView;
    private XulView contentView;

    public AutoRenewAgreementBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new AutoRenewAgreementBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return AutoRenewAgreementBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean isFocusable) {
        // initViews must run first because the focus switch below uses the looked-up views.
        initViews();
        // Used when there is no bundle or no "enter" key; any unrecognized value also falls back
        // to agreement in the default branch.
        String enter = "agreement";
        Bundle bundle = xulGetBehaviorParams();
        if (bundle != null)
            enter = bundle.getString("enter", "agreement");

        switch (enter) {
            case "agreement":
                if (agreementView != null) {
                    xulGetRenderContext().doRequestFocus(agreementView);
                }
                break;
            case "cancel":
                if (cancelView != null) {
                    xulGetRenderContext().doRequestFocus(cancelView);
                }
                break;
            default:
                if (agreementView != null) {
                    xulGetRenderContext().doRequestFocus(agreementView);
                }
                break;
        }
    }

    @Override
    public void xulDoAction(XulView source, String eventType, String action, String params, Object eventObject) {
        super.xulDoAction(source, eventType, action, params, eventObject);
        if (TextUtils.equals("click", eventType)) {
            if (TextUtils.equals("usr_cmd", action)) {
                if (TextUtils.equals("on_agreement_click", params)) {
                    try {
                        // The asset is parsed again on every click; a read or parse failure is
                        // caught and only printed, leaving the current text unchanged.
                        XulDataNode root = XulDataNode.build(XulApplication.getAppInstance().xulGetAssets("licence/order_licence.xml"));
                        if (root != null) {
                            // The "agreement" child holds this button's text; resetRender is
                            // called so the changed text attribute is laid out and drawn again.
                            String content = root.getChildNodeValue("agreement");
                            if (contentView != null) {
                                contentView.setAttr("text", content);
                                contentView.resetRender();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (TextUtils.equals("on_cancel_click", params)) {
                    try {
                        XulDataNode root = XulDataNode.build(XulApplication.getAppInstance().xulGetAssets("licence/order_licence.xml"));
                        if (root != null) {
                            // Same flow as the agreement branch, but it reads the "cancel" child.
                            String content = root.getChildNodeValue("cancel");
                            if (contentView != null) {
                                contentView.setAttr("text", content);
                                contentView.resetRender();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Views are found by id in the render context; a missing id leaves its field null, and every
     * use above checks for that.
     */
    private void initViews() {
        agreementView = _xulRenderContext.findItemById("agreement");
        cancelView = _xulRenderContext.findItemById("cancel");
        contentView = _xulRenderContext.findItemById("content");
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // Both analytics fields report PAGE_ID.
        XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
        bigDataParams.appendChild("page_id", PAGE_ID);
        bigDataParams.appendChild("page_type", PAGE_ID);
        return bigDataParams;
    }
}
