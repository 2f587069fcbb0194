/*
 * Minimal error page behavior that does nothing at startup or when rendering is ready. It handles
 * a single click, action "usr_cmd" with params "back_btn_click", by destroying the presenter; the
 * base xulDoAction still runs afterwards for every event. Its analytics params report the literal
 * "boss_error" for both page id and type, not PAGE_ID. register makes the behavior creatable by
 * NAME.
 */
package com.dalnorix.aaa.app.behavior;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class BossErrorBehavior extends BaseBehavior {
    public static final String TAG = BossErrorBehavior.class.getSimpleName();
    public static final String NAME = BossErrorBehavior.class.getSimpleName();
    public static final String PAGE_ID = "page_boss_error";

    public BossErrorBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new BossErrorBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return BossErrorBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {

    }

    @Override
    protected void appOnStartUp(boolean isFocusable) {

    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
        // This literal "boss_error" differs from PAGE_ID, which is "page_boss_error".
        bigDataParams.appendChild("page_id", "boss_error");
        bigDataParams.appendChild("page_type", "boss_error");
        return bigDataParams;
    }

    @Override
    public void xulDoAction(XulView source, String eventType, String action, String params, Object eventObject) {
        // Only a click with action "usr_cmd" and params "back_btn_click" matches here; every other
        // event goes straight to the super call.
        if (eventType.equals("click")) {
            if (action.equals("usr_cmd")) {
                if (params.equals("back_btn_click")) {
                    // This destroys the presenter for the page, and the super call below still
                    // runs after it.
                    this._presenter.xulDestroy();
                }
            }
        }
        super.xulDoAction(source, eventType, action, params, eventObject);
    }
}
