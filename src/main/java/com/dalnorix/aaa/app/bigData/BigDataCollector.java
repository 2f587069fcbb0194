/*
 * Gathers key/value pairs posted through the message center into per-category data nodes, then
 * hands those nodes to every registered BigDataPost when the matching lifecycle message arrives.
 * collectData routes each (address, (key, value)) pair by checking which BigDataUtils key sets
 * contain the key, filling the init, page, play, error, startup, ad, download, install, pay and
 * search nodes. Page data is kept per address in pageList, while play keys are accepted only when
 * the sender's page is a media page or is not yet known. Most send handlers swap their node for a
 * fresh one after dispatch, so values must be collected before the send message that reports them.
 * The lists and nodes are plain fields with no locking.
 */
package com.dalnorix.aaa.app.bigData;

import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.List;

public class BigDataCollector {

    private static final String TAG = BigDataCollector.class.getSimpleName();

    /**
     * Created when the class is initialized; the constructor registers it with the message center,
     * so its subscriber methods start receiving messages from that point.
     */
    private static BigDataCollector bigDataCollector = new BigDataCollector();
    /**
     * Static, so posts registered through any instance are shared; each handler walks this list in
     * registration order.
     */
    private static List<BigDataPost> bigDataPostList = new ArrayList<>();
    //media page
    private List<String> mediaPage = new ArrayList<>();
    //page上报数据
    private List<Pair<String, XulDataNode>> pageList = new ArrayList<>();
    //播放上报数据
    private XulDataNode playData = XulDataNode.obtainDataNode("node");

    /**
     * Error-report node, replaced by an empty node after every sendErrorData dispatch.
     */
    private XulDataNode errorData = XulDataNode.obtainDataNode("node");

    /**
     * Startup node; sendStartupData adds the computed durations to it and then replaces it.
     */
    private XulDataNode startData = XulDataNode.obtainDataNode("node");

    /**
     * Init node, never reset, so values set once stay in every later initSDK and reportUrl call.
     */
    private XulDataNode initData = XulDataNode.obtainDataNode("node");
    //广告数据
    private XulDataNode eventAd = XulDataNode.obtainDataNode("node");

    private XulDataNode eventAppDownload = XulDataNode.obtainDataNode("node");

    /**
     * Pay node, shared by collectEventPay and the pay-order handlers; payCreateOrder leaves it in
     * place, while the other pay handlers reset it after dispatch.
     */
    private XulDataNode eventPay = XulDataNode.obtainDataNode("node");

    private XulDataNode eventSearch = XulDataNode.obtainDataNode("node");

    private XulDataNode eventAppInstall = XulDataNode.obtainDataNode("node");

    /**
     * Each new instance registers itself, so any extra instance would receive every message a
     * second time.
     */
    private BigDataCollector() {
        XulMessageCenter.getDefault().register(this);
    }

    public static BigDataCollector getInstance() {
        // The field is filled at class initialization, so this branch only runs if it has been
        // cleared.
        if (bigDataCollector == null) {
            bigDataCollector = new BigDataCollector();
        }
        return bigDataCollector;
    }

    /**
     * Ignores null, and ignores duplicates as judged by the post's equals; otherwise appends the
     * post and gives it a back reference through setCollector.
     */
    public void registerBigDataPost(BigDataPost bigDataPost) {

        if (bigDataPost == null) {
            XulLog.d(TAG, "the bigDataPost is null.");
        } else if (bigDataPostList.contains(bigDataPost)) {
            XulLog.d(TAG, "the bigDataPost already add." + bigDataPost);
        } else {
            bigDataPostList.add(bigDataPost);
            bigDataPost.setCollector(this);
        }
    }

    /**
     * 应用初始化数据上报
     */
    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_SDK_INIT)
    public void initSDK(Object object) {
        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.initSDK(initData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_SDK_REPORT_URL)
    public void reportUrl(Object object) {
        for (BigDataPost bigDataPost : bigDataPostList) {
            // Receives the same initData node as initSDK.
            bigDataPost.reportUrl(initData);
        }
    }

    /**
     * 页面相关消息事件监听回调
     */
    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAGE_CREATE)
    public void pageCreate(Object object) {

        // Looks up the page by the address in the message Pair; when no page matches,
        // getReportData yields (null, null), so the posts receive null.
        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.pageCreate(getReportData(object, pageList).second);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAGE_READY)
    public void pageReady(Object object) {

        Pair<Integer, XulDataNode> reportData = getReportData(object, pageList);
        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.pageReady(reportData.second);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAGE_LOADED)
    public void pageLoaded(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.pageLoaded(getReportData(object, pageList).second);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAGE_LEAVE)
    public void pageLeave(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.pageLeave(getReportData(object, pageList).second);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAGE_DESTORY)
    public void pageDestroy(Object object) {

        Pair<Integer, XulDataNode> reportPair = getReportData(object, pageList);
        // A null index means no page matched and maps to -1, which skips the removal.
        final int index = reportPair.first != null ? reportPair.first : -1;
        XulDataNode reportNode = reportPair.second;
        // The entry is removed before dispatch, but the posts still receive the removed node
        // through reportNode.
        if (index >= 0) {
            pageList.remove(index);
        }
        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.pageDestroy(reportNode);
        }
    }

    /**
     * 播放上报消息事件监听回调
     */
    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PLAY_ACTION_CREATE)
    public void playActionCreate(Object object) {

        // Every play handler passes the same accumulated playData node; it is only replaced in
        // complete and close.
        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.playActionCreate(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_START_API)
    public void startApi(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.startApi(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_END_API)
    public void endApi(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.endApi(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_START_PREPARE)
    public void startPrepare(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.startPrepare(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_END_PREPARE)
    public void endPrepare(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.endPrepare(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_START_PLAY)
    public void startPlay(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.startPlay(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_START_PAUSE)
    public void startPause(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.startPause(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_END_PAUSE)
    public void endPause(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.endPause(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_START_BUFFER)
    public void startBuffer(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.startBuffer(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_END_BUFFER)
    public void endBuffer(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.endBuffer(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_START_DRAG)
    public void startDrag(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.startDrag(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_END_DRAG)
    public void endDrag(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.endDrag(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_ERROR)
    public void error(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.error(playData);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_COMPLETE)
    public void complete(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.complete(playData);
        }
        // Starts a new play node that keeps only page_id; string concatenation turns a missing
        // page_id into the text "null".
        XulDataNode tempNode = XulDataNode.obtainDataNode("node");
        tempNode.appendChild("page_id", ""+playData.getChildNodeValue("page_id"));
        playData = tempNode;
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_CLOSE)
    public void close(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.close(playData);
        }
        XulDataNode tempNode = XulDataNode.obtainDataNode("node");
        // Same reset as complete: the new play node keeps only page_id.
        tempNode.appendChild("page_id", ""+playData.getChildNodeValue("page_id"));
        playData = tempNode;
    }

    /**
     * 错误上报消息事件监听回调
     */
    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_SEND_ERROR_DATA)
    public void sendErrorData(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            // Posts must read the node during this call, because errorData is replaced right after
            // the loop.
            bigDataPost.sendErrorData(errorData);
        }
       //每次错误上报完，都清空node中数据
        errorData = XulDataNode.obtainDataNode("node");
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_SEND_SPEED_DATA)
    public void sendSpeedData(Object object) {



    }

    /**
     * 启动上报收集消息事件监听回调
     */
    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_SEND_STARTUP_DATA)
    public void sendStartupData(Object object) {


        if (startData != null) {
            // For example, boot_app_start "1000" and boot_app_end "3500" give a duration of 2500;
            // the ad duration comes from the ad start and end values in the same way.
            long duration = XulUtils.tryParseLong(startData.getChildNodeValue("boot_app_end")) - XulUtils.tryParseLong(startData.getChildNodeValue("boot_app_start"));

            long adDuration = XulUtils.tryParseLong(startData.getChildNodeValue("boot_ad_end")) - XulUtils.tryParseLong(startData.getChildNodeValue("boot_ad_start"));

            // The durations are appended rather than refreshed, but no duplicates build up because
            // startData is replaced after dispatch.
            startData.appendChild("duration", ""+duration);

            startData.appendChild("adDuration", ""+adDuration);
            for (BigDataPost bigDataPost : bigDataPostList) {
                bigDataPost.sendStartupData(startData);
            }
            startData = XulDataNode.obtainDataNode("node");
        }

    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_ON_EVENT_AD)
    public void collectEventAd(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.onEventAd(eventAd);
        }

        // The ad node is reset only when ad_process_status is "1"; at any other status, the fields
        // from earlier stages stay for the next ad report.
        String fromStatus = eventAd.getChildNodeValue("ad_process_status");
        //广告状态为"1"时才新建data
        if ("1".equals(fromStatus)) {
            eventAd = XulDataNode.obtainDataNode("node");
        }

    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_ON_EVENT_APP_DOWNLOAD)
    public void collectEventAppDownload(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.onEventAppDownload(eventAppDownload);
        }

        // A fresh node is used for each download report.
        eventAppDownload = XulDataNode.obtainDataNode("node");
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_ON_EVENT_PAY)
    public void collectEventPay(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.onEventPay(eventPay);
        }

        eventPay = XulDataNode.obtainDataNode("node");
    }

    /**
     * 搜索数据上报
     */
    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_ON_EVENT_SEARCH)
    public void collectEventSearch(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.onEventSearch(eventSearch);
        }

        // The search fields are cleared after each report.
        eventSearch = XulDataNode.obtainDataNode("node");
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_ON_EVENT_APP_INSTALL)
    public void collectEventAppInstall(Object object) {

        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.onEventAppInstall(eventAppInstall);
        }

        // The install fields are cleared after each report.
        eventAppInstall = XulDataNode.obtainDataNode("node");
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_NEW_REGISTER)
    public void newRegister(Object object) {
        for (BigDataPost bigDataPost : bigDataPostList) {
            // No data node is passed for registration.
            bigDataPost.newRegister();
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAY_CREATE_ORDER)
    public void payCreateOrder(Object object) {
        for (BigDataPost bigDataPost : bigDataPostList) {
            // eventPay is not reset here, so the later result, failure or cancel report still
            // carries the fields collected for the order.
            bigDataPost.onPayCreateOrder(eventPay);
        }
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAY_CREATE_ORDER_FAILED)
    public void payCreateOrderFailed(Object object) {
        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.onPayCreateOrderFailed(eventPay);
        }

        // The pay fields are cleared once order creation has failed.
        eventPay = XulDataNode.obtainDataNode("node");
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAY_RESULT)
    public void payResult(Object object) {
        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.onPayResult(eventPay);
        }

        eventPay = XulDataNode.obtainDataNode("node");
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAY_FAILED)
    public void payFailed(Object object) {
        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.onPayFailed(eventPay);
        }

        eventPay = XulDataNode.obtainDataNode("node");
    }

    @XulSubscriber(tag = CommonMessage.COLLECT_ACTION_PAY_CANCEL)
    public void payCancel(Object object) {
        for (BigDataPost bigDataPost : bigDataPostList) {
            bigDataPost.onPayCancel(eventPay);
        }

        eventPay = XulDataNode.obtainDataNode("node");
    }

    /**
     * 数据收集方法；
     *
     * @param object Pair(address, Pair(key, value))
     */
    @XulSubscriber(tag = CommonMessage.COLLECT_DATA)
    public void collectData(Object object) {

        // instanceof already rejects null and non-Pair payloads; the inner key and value types are
        // not checked, so a payload with other types fails when its parts are read as strings.
        if (object != null && object instanceof Pair) {
            addData2Container((Pair <String, Pair <String, String>>)object);
        }

    }

    /**
     * Each key set is checked on its own, so a key listed in several BigDataUtils sets is written
     * into each of those nodes.
     */
    private void addData2Container(Pair<String, Pair<String, String>> postPair) {

        String address = postPair.first;
        Pair<String, String> postData = postPair.second;
        String key = postData.first;
        String value = postData.second;

        // Stores the value of every media_player_pagetype entry, duplicates included; isMediaPage
        // later compares a page's page_id against these values.
        if ("media_player_pagetype".equals(key)) {
            mediaPage.add(value);
        }

        if (BigDataUtils.initDataKey.contains(key)) {
            refreshXulDataNode(initData, key, value);
        }


        //添加到page上报数据node中
        if (BigDataUtils.pageDataKey.contains(key) && !TextUtils.isEmpty(address)) {

            // Updates the first pageList entry whose address matches; otherwise a new node holding
            // "address" and this key is added. For example, a first key for "detail" creates
            // ("detail", {address=detail, key=value}), and later keys for "detail" refresh that
            // node.
            boolean containPage = false;
            //遍历pageList，找到对应的page
            for (Pair<String, XulDataNode> pair : pageList) {
                if (TextUtils.equals(address, pair.first)) {
                    XulDataNode data = pair.second;
                    refreshXulDataNode(data, key, value);
                    containPage = true;
                    break;
                }
            }
            //pageList没有对应的page时新建
            if (!containPage) {
                XulDataNode newPageNode = XulDataNode.obtainDataNode("node");
                newPageNode.appendChild("address", address);
                newPageNode.appendChild(key, value);
                pageList.add(new Pair<String, XulDataNode>(address, newPageNode));
            }
        }

        //添加到play上报数据node中
        if (BigDataUtils.playDataKey.contains(key) && isMediaPage(address)) {

            // Play keys are taken from a media page, or from an address that has no page entry
            // yet, which isMediaPage also counts as media.
            refreshXulDataNode(playData, key, value);
        }

        //添加到错误上报数据node中
        if (BigDataUtils.errorDataKey.contains(key)) {
            refreshXulDataNode(errorData, key, value);
        }

        if (BigDataUtils.startDataKey.contains(key)) {
            refreshXulDataNode(startData, key, value);
        }

        if (BigDataUtils.eventAdKey.contains(key)) {
            refreshXulDataNode(eventAd, key, value);
        }

        if (BigDataUtils.eventAppDownloadKey.contains(key)) {
            refreshXulDataNode(eventAppDownload, key, value);
        }

        if (BigDataUtils.eventAppInstallKey.contains(key)) {
            refreshXulDataNode(eventAppInstall, key, value);
        }

        if (BigDataUtils.eventPayKey.contains(key)) {
            refreshXulDataNode(eventPay, key, value);
        }

        if (BigDataUtils.eventSearchKey.contains(key)) {
            refreshXulDataNode(eventSearch, key, value);
        }

    }

    /**
     * Returns true when the address has no page entry, which includes a null or empty address;
     * otherwise returns whether that page's page_id is among the recorded media page types. For
     * example, with page "detail" at page_id "p1" and "p1" in mediaPage, the result is true.
     */
    private boolean isMediaPage(String address) {

        XulDataNode curPage = getData2Report(address, "page");
        if (curPage == null) {
            return true;
        } else {
            return mediaPage.contains(curPage.getChildNodeValue("page_id"));

        }
    }

    /**
     * With "page" this returns the node stored for the address, or null; with "play" it returns
     * the current playData; any other type gives null. complete and close replace playData, so a
     * node returned earlier becomes stale.
     */
    public XulDataNode getData2Report(String address, String type) {

        Pair<Integer, XulDataNode> reportPair = null;
        if ("page".equals(type)) {
            reportPair = getReportData(new Pair<>(address, null), pageList);
        } else if ("play".equals(type)) {
            reportPair = new Pair<>(-1, playData);
        }

        return (reportPair != null) ? reportPair.second : null;
    }

    /**
     * Overwrites the value of an existing child with the same key instead of adding a second
     * child; a null node is ignored.
     */
    private void refreshXulDataNode(XulDataNode node, String key, String value) {
        if (node != null) {
            if (node.getChildNode(key) == null) {
                node.appendChild(key, value);
            } else {
                node.getChildNode(key).setValue(value);
            }
        }

    }

    /**
     * Scans the list linearly and returns (index, node) for the first matching address, or (null,
     * null) when none matches or the object is not a Pair. pageList only gains entries with
     * non-empty addresses, so a null address finds nothing.
     */
    private Pair<Integer, XulDataNode> getReportData(Object object, List<Pair<String, XulDataNode>> list) {

        Pair<Integer, XulDataNode> reportPair = new Pair<>(null, null);
        if (object != null && object instanceof Pair) {

            Pair<String, Pair<String, String>> postPair = (Pair<String, Pair<String, String>>) object;
            String address = postPair.first;
            //遍历list，找到对应的page
            for (int i = 0; i < list.size(); i++) {
                Pair<String, XulDataNode> pair = list.get(i);
                if (TextUtils.equals(address, pair.first)) {
                    reportPair = new Pair<>(i, pair.second);
                    break;
                }
            }
        }

        return reportPair;
    }

}
