/*
 * Runs the upgrade page. On start-up it writes the app version into the version label; a
 * start_check action puts the upgrade button into a checking state and starts an UpgradeHelper
 * check, and the check-complete event puts the button back. The helper from the last check is
 * released when the page is destroyed.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.helper.UpgradeHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

public class UpgradeBehavior extends BaseBehavior {
    public static final String NAME = "upgrade_behavior";
    public static final String PAGE_ID = "page_upgrade_new";
    private UpgradeHelper upgradeHelper;
    private XulView item_version;
    private XulView item_upgrade;

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {

            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new UpgradeBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return UpgradeBehavior.class;
            }

        });
    }

    public UpgradeBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    @Override
    protected void appOnStartUp(boolean isBtnUp) {
        init();
    }


    @Override
    public void xulOnResume() {
        super.xulOnResume();
        _xulRenderContext.scheduleLayoutFinishedTask(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        XulDataNode xulDataNode = XulDataNode.obtainDataNode("bigDataParams");
        xulDataNode.appendChild("page_id", "page_upgrade");
        xulDataNode.appendChild("page_type", "page_upgrade");
        return xulDataNode;
    }

    /**
     * Both items are looked up here and used later without null checks, so checkUpgrade and
     * changeButtonState assume the page contains item_upgrade.
     */
    public void init() {
        item_version = _xulRenderContext.findItemById("item_version");
        item_upgrade = _xulRenderContext.findItemById("item_upgrade");
        item_version.setAttr("text", "V" + AppVersion.getVersionNumber());
        item_version.resetRender();
    }

    /**
     * Reads versionName of this app's own package; it logs and returns null if the package lookup
     * fails. The label set by init uses AppVersion instead.
     */
    public String getVersion() {
        PackageManager packageManager = App.getAppContext().getPackageManager();
        PackageInfo packageInfoList;
        String version = null;
        try {
            packageInfoList = packageManager.getPackageInfo(App.getAppContext().getPackageName(), 0);
            version = packageInfoList.versionName;//获取版本号
        } catch (PackageManager.NameNotFoundException e) {
            XulLog.i(TAG, e.getMessage());
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void xulDoAction(XulView source, String type, String action, String command, Object arg) {
        // The check starts before the base handler sees the action.
        if ("start_check".equals(command)) {
            checkUpgrade();
        }
        super.xulDoAction(source, type, action, command, arg);
    }

    /**
     * Swaps check_upgrade for checking_upgrade and shows the checking text before starting, so the
     * button reflects the pending check; the shared getInstance helper is kept so xulOnDestroy can
     * release it.
     */
    private void checkUpgrade() {
        item_upgrade.setAttr("text", "正在检测...");
        if (item_upgrade.hasClass("check_upgrade")) {
            item_upgrade.removeClass("check_upgrade");
        }
        item_upgrade.addClass("checking_upgrade");
        item_upgrade.resetRender();
        upgradeHelper = UpgradeHelper.getInstance();
        upgradeHelper.startCheck(_presenter.xulGetContext(), true);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_CHECK_UPGRADE_COMPLETE)
    public void changeButtonState(Object obj) {
        item_upgrade.setAttr("text", "检测新版本");
        if (item_upgrade.hasClass("checking_upgrade")) {
            item_upgrade.removeClass("checking_upgrade");
        }
        item_upgrade.addClass("check_upgrade");
        item_upgrade.setEnabled(true);
        item_upgrade.resetRender();
    }

    @Override
    public void xulOnDestroy() {
        // Only destroys the helper if a check was started on this page.
        super.xulOnDestroy();
        if (upgradeHelper != null) {
            upgradeHelper.destroy();
        }
    }
}
