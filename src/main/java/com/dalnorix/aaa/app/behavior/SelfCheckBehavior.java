/*
 * Shows the self-check log page: when rendering is ready it shows the loading view and starts a
 * background thread that collects the check list from SelfCheckHelper. The result is then posted
 * to the main looper, where it is bound to "log_info_list" and the loading view is dismissed.
 * After the binding reports a logUpdate command, focus moves to the last log entry.
 */
package com.dalnorix.aaa.app.behavior;

import com.dalnorix.aaa.app.App;
import com.dalnorix.selfcheck.SelfCheckHelper;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class SelfCheckBehavior extends BaseBehavior {
    public static final String PAGE_ID = "page_self_check";
    public static final String NAME = "SelfCheckBehavior";
    private static final String TAG = SelfCheckBehavior.class.getSimpleName();

    /**
     * Registers a factory under NAME that builds a new SelfCheckBehavior for each presenter.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new SelfCheckBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SelfCheckBehavior.class;
            }
        });
    }

    public SelfCheckBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    public void xulOnRenderIsReady() {
        showLoadingView();
        loadData();
    }

    @Override
    protected void appOnStartUp(boolean isOk) {

    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
        bigDataParams.appendChild("page_id", "page_self_check");
        bigDataParams.appendChild("page_type", "page_self_check");
        return bigDataParams;
    }

    private void loadData() {
        // getCheckList runs off the main thread; the binding refresh and dismissLoadingView are
        // posted back to the main looper because they work on the render context.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final XulDataNode checkList = SelfCheckHelper.getInstance().getCheckList();
                App.getAppInstance().postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        xulGetRenderContext().refreshBinding("log_info_list", checkList);
                        dismissLoadingView();
                    }
                });
            }
        }).start();
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        // This override does not call super.xulDoAction, so only the logUpdate case below is
        // handled here.
        XulLog.d(TAG, " DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, userdata);
        if ("bindingUpdated".equals(action) && "usr_cmd".equals(type)) {
            if ("logUpdate".equals(command)) {
                // Focus goes to the last "info_item" found; a null or empty result leaves focus
                // where it was.
                XulArrayList<XulView> styles = xulGetRenderContext().findItemsByClass("info_item");
                if (styles != null) {
                    if (styles.size() > 0) {
                        XulView lastItem = styles.get(styles.size() - 1);
                        xulGetRenderContext().doRequestFocus(lastItem);
                    }
                }
            }
        }
    }
}
