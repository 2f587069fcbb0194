/*
 * Shows the recharge page: once rendering is ready it posts page-create and page-ready analytics
 * events, builds a recharge URL from a persisted host plus the smart card id, draws that URL as a
 * QR code bitmap into the "qr_img" item and hides the loading view. The bitmap is cached under the
 * URL string, and the same string is set as the item's image, so the cache entry and the view
 * share one key.
 */
package com.dalnorix.aaa.app.behavior;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.aaa.app.utils.QRCodeUtils;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * RechargeBehavior
 * 我的充值
 */
public class RechargeBehavior extends BaseBehavior {
    public static final String PAGE_ID = "page_my_recharge";
    public static final String NAME = "RechargeBehavior";
    private String TAG = getClass().getSimpleName();

    public RechargeBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * Registers a factory under NAME so the behavior manager builds a new RechargeBehavior for
     * each presenter that asks for this behavior.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new RechargeBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return RechargeBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean isOk) {

    }

    @Override
    public void xulOnRenderIsReady() {
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_CREATE, null);
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_READY, null);
        // 请求二维码
        requestPayQrcode();
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // Each call also posts a pay event with an empty page tag before the params node is built.
        BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_ON_EVENT_PAY, null);
        XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
        bigDataParams.appendChild("page_id", "page_recharge");
        bigDataParams.appendChild("page_type", "page_recharge");
        return bigDataParams;
    }

    private void requestPayQrcode() {
        // 二维码充值地址
        String bossHost = ProviderCacheManager.loadPersistentString("boss_recharge_host");
        // A null or empty host goes on unchanged to showQrCodeImage. Otherwise a missing "?" is
        // added first, so "base" becomes "base?&smartCard=<id>", while "base?x=1" becomes
        // "base?x=1&smartCard=<id>".
        if (!TextUtils.isEmpty(bossHost)) {
            String url = bossHost;
            if (!bossHost.contains("?")) {
                url = bossHost + "?";
            }
            bossHost = url + String.format("&smartCard=%s", DeviceInfo.getSmartCardId());
        }
        showQrCodeImage(bossHost);
        // The loading view is dismissed even when QR generation fails or "qr_img" is absent.
        dismissLoadingView();
    }

    // 显示二维码图像
    private void showQrCodeImage(String imageUrl) {
        XulLog.i(TAG, "imageUrl is : " + imageUrl);
        XulView imgItem = xulGetRenderContext().findItemById("qr_img");
        if (imgItem != null) {
            // The QR bitmap is generated at the item's current render width and height.
            Bitmap bitmap = QRCodeUtils.createQRImage(imageUrl, imgItem.getRender().getWidth(),
                    imgItem.getRender().getHeight());
            if (bitmap != null) {
                XulDrawable imgDrawable = XulDrawable.fromBitmap(bitmap, imageUrl, "");
                // The drawable is cached with the URL as its key, and img.0 is then set to that
                // same URL, so both refer to one entry; resetRender redraws the item with it.
                XulWorker.addDrawableToCache(imageUrl, imgDrawable, 10000);
                imgItem.setStyle("display", "block");
                imgItem.setStyle("img.0.visible", "true");
                imgItem.setAttr("img.0", imageUrl);
                imgItem.resetRender();
            } else {
                XulLog.e(TAG, "setQRCode bitmap is null!!");
                showToast("二维码生成失败");
            }
        }
    }

    private void showToast(String conent) {
        CustomToast.showToast(_presenter.xulGetContext(), conent);
    }
}
