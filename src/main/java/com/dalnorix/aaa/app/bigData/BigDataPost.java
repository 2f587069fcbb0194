package com.dalnorix.aaa.app.bigData;

import com.dalnorix.xul.XulDataNode;

/**
 * <p>
 * <p>
 * 大数据上报接口；
 * 包含的事件如下：
 * <p/>
 * 1、init sdk Event；
 * 2、page events；
 * 3、play events；
 * 4、error events；
 * 5、report url events；
 * 6、event events；
 * 7、startup events；
 * 8、errorSend events；
 * 9、pageDestroy events；
 */
public interface BigDataPost {

    /**
     * Called by the collector once, when this post is registered.
     */
    void setCollector(BigDataCollector collector);

    /**
     * initSDK
     */
    void initSDK(XulDataNode data);

    /**
     * Receives the same init node as initSDK.
     */
    void reportUrl(XulDataNode data);

    /**
     * page create
     */
    void pageCreate(XulDataNode data);

    /**
     * page ready;
     */
    void pageReady(XulDataNode data);

    /**
     * page loaded
     */
    void pageLoaded(XulDataNode data);

    /**
     * page leave
     */
    void pageLeave(XulDataNode data);

    /**
     * page destroy
     */
    void pageDestroy(XulDataNode data);

    /**
     * playActionCreate
     */
    void playActionCreate(XulDataNode data);

    /**
     * startApi
     */
    void startApi(XulDataNode data);

    /**
     * endApi
     */
    void endApi(XulDataNode data);

    void startPrepare(XulDataNode data);

    void endPrepare(XulDataNode data);

    void startPlay(XulDataNode data);

    void startPause(XulDataNode data);

    void endPause(XulDataNode data);

    void startBuffer(XulDataNode data);

    void endBuffer(XulDataNode data);

    void startDrag(XulDataNode data);

    void endDrag(XulDataNode data);

    void error(XulDataNode data);

    /**
     * After this call the collector swaps in a new node that keeps only page_id. close() does the
     * same.
     */
    void complete(XulDataNode data);

    void close(XulDataNode data);

    /**
     * The node passed here is replaced, not cleared, after the call, so a reference held by the
     * post keeps its values.
     */
    void sendErrorData(XulDataNode data);

    void sendSpeedData(XulDataNode data);

    void sendStartupData(XulDataNode data);

    void onEventAd(XulDataNode data);

    void onEventAppDownload(XulDataNode data);

    void onEventAppInstall(XulDataNode data);

    void onEventPay(XulDataNode data);

    void onEventSearch(XulDataNode data);

    void newRegister();

    /**
     * Gets the same pay node that the later result, failure or cancel call receives.
     */
    void onPayCreateOrder(XulDataNode data);

    void onPayCreateOrderFailed(XulDataNode data);

    void onPayResult(XulDataNode data);

    void onPayFailed(XulDataNode data);

    void onPayCancel(XulDataNode data);

}
