/*
 * Shows a sign-state message dialog: at startup the "content" behavior parameter is written as the
 * text of the "content" item and the item is redrawn, and an on_ok click closes the dialog.
 */
package com.dalnorix.aaa.app.behavior;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class SignStateDialogBehavior extends BaseBehavior {
    public static final String PAGE_ID = "sign_state_dialog";
    public static final String NAME = "SignStateDialogBehavior";
    private String TAG = getClass().getSimpleName();

    public SignStateDialogBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * Registers a factory under NAME that creates a new SignStateDialogBehavior for each
     * presenter.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new SignStateDialogBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SignStateDialogBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean isOk) {
        String content = xulGetBehaviorParams().getString("content");
        XulLog.d(TAG, "content:"+content);
        // The "content" item must exist in the layout when appOnStartUp runs, since the lookup
        // result is used without a null check.
        XulView contentView = xulGetRenderContext().findItemById("content");
        contentView.setAttr("text", content);
        contentView.resetRender();
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
        // Both analytics fields carry PAGE_ID.
        bigDataParams.appendChild("page_id", PAGE_ID);
        bigDataParams.appendChild("page_type", PAGE_ID);
        return bigDataParams;
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        if ("click".equals(action) && "usr_cmd".equals(type)) {
            if ("on_ok".equals(command)) {
                // finish is called before super.xulDoAction, and super still receives every
                // action, including this on_ok click.
                this.finish();
            }
        }
        super.xulDoAction(view, action, type, command, userdata);
    }
}
