/*
 * Reports one page's lifecycle, and pageReady, pageLoaded and pageLeave each act only while
 * STCBigDataConfig.isREPORT() is true. pageReady gives the page a new sid, computes ready-time
 * performance, and swaps the shared event source to this page's while keeping the previous one.
 * The next pageLoaded or pageLeave, or a pageReady after loading, then emits one open_page action
 * from the previous source to this page. Ready and loaded performance beans are enqueued together
 * at most once per instance, on pageLoaded or else on pageLeave. The page registers with
 * PageManagerImpl on pageReady and unregisters on pageLeave.
 */
package com.dalnorix.data.acquisition.manager2.page;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.type.PerformanceEventType;
import com.dalnorix.data.acquisition.beanExternal.type.UserActionType;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.PerformanceBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.UserActionData;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;
import com.dalnorix.data.acquisition.manager2.processor.PageProcessor;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.Timer;
import com.dalnorix.data.acquisition.utils.Tools;

import java.util.ArrayList;
import java.util.Map;

public class STCPageImplInternal extends STCBigDataBaseManager implements ISTCPage, ISTCPageInternal {
    // 每个STCPageImplInternal都对应一个页面上报，所以在内部维护数据：
    private IPageData pageData;
    /**
     * Empty until the first pageReady.
     */
    private String page_sid = "";

    private PerformanceBean_SDKPrivate readyPerformance = null;
    private PerformanceBean_SDKPrivate loadedPerformance = null;
    /**
     * Set once the performance beans have been enqueued; after that this page computes and sends
     * no more performance.
     */
    private boolean isPerformance;
    /**
     * System.nanoTime() at construction, handed to every PageProcessor as the shared start time.
     */
    private long pageCreateTime = 0;

    /**
     * True after pageLoaded or pageLeave; a later pageReady then reports the open_page action at
     * once instead of waiting for pageLoaded.
     */
    private boolean isLoaded;

    /**
     * The event source that was current before this page's pageReady replaced it; cleared once the
     * open_page action is sent.
     */
    private String preEventSource = "";

    private PageManagerImpl pageManager;

    public STCPageImplInternal(PageManagerImpl pageManager, STCDataShareCenter dataCenter, IDataManager dataManager, IPageData pageData) {
        super(dataCenter, dataManager);
        this.pageManager = pageManager;
        this.pageData = pageData;
        pageCreateTime = System.nanoTime();
        isPerformance = false;
    }

    @Override
    public void pageReady() {
        if (STCBigDataConfig.isREPORT()) {
            if (invalidData()) {
                return;
            }
            Timer.start();

            // 每一个页面发生一次pageReady即生成一个新的page_sid
            page_sid = Tools.getUUID();

            // 生成页面准备的性能数据
            if (!isPerformance && null != getData() && null != getData().getPageParams()) {
                PageProcessor pageProcessor = new PageProcessor(getDataCenter(), getData(), page_sid, pageCreateTime, PerformanceEventType.ready_page.name().toLowerCase());
                readyPerformance = pageProcessor.getResult();
            }

            // 上报事件来源更换逻辑
            preEventSource = getDataCenter().getEventSource();

            // Example: page B is shown again after it loaded while page C's source is current;
            // preEventSource becomes C's and the action C to B is sent here, since pageLoaded has
            // already run.
            if (isLoaded) {
                uploadUserAction();
            }
            // 保存event_source
            getDataCenter().setEventSource(getData().getPageParams().getEventSource());
            // Makes this page the manager's current page; repeated pageReady calls add more
            // entries.
            pageManager.addPage(this);

            Log.d("-PAGE    ", "pageReady");
            Timer.end("pageReady");
        }
    }

    @Override
    public void pageLoaded() {
        if (STCBigDataConfig.isREPORT()) {
            Timer.start();

            // Sent before isLoaded is set, so a first load emits the action prepared by pageReady,
            // e.g. A to B when page A's source was current.
            uploadUserAction();
            isLoaded = true;

            if (!isPerformance && null != getData() && null != getData().getPageParams()) {
                PageProcessor pageProcessor = new PageProcessor(getDataCenter(), getData(), page_sid, pageCreateTime, PerformanceEventType.loaded_page.name().toLowerCase());
                loadedPerformance = pageProcessor.getResult();

                // Enqueues the ready and loaded beans together, provided pageReady has already
                // produced the ready bean.
                sendData();
            }

            Log.d("-PAGE    ", "pageLoaded");
            Timer.end("pageLoaded");
        }
    }

    @Override
    public void pageLeave() {
        if (STCBigDataConfig.isREPORT()) {
            Timer.start();

            uploadUserAction();

            isLoaded = true;

            // Flushes the ready bean alone if the page leaves before pageLoaded computed a loaded
            // one; does nothing if the beans were already sent.
            sendData();

            // Also prunes collected pages from the manager.
            pageManager.removePage(this);

            Log.d("-PAGE    ", "pageLeave");
            Timer.end("pageLeave");
        }
    }

    @Override
    public IPageData getData() {
        return pageData;
    }

    @Override
    public String getPageSid() {
        return page_sid;
    }

    @Override
    public PerformanceBean_SDKPrivate getReadyData() {
        return readyPerformance;
    }

    @Override
    public PerformanceBean_SDKPrivate getLoadedData() {
        return loadedPerformance;
    }

    //发送页面上报数据
    private void sendData() {
        // Requires readyPerformance: if pageReady never produced one, nothing is sent and a later
        // call may still send.
        if (!isPerformance) {
            if (null != readyPerformance) {
                ArrayList<BaseBean_SDKPrivate> beanList = new ArrayList<>(2);

                if (null != readyPerformance) {
                    // The session id is stamped at send time, not when the bean was computed.
                    readyPerformance.setSession_id(getDataCenter().getSession_id());
                    beanList.add(readyPerformance);
                }

                if (null != loadedPerformance) {
                    loadedPerformance.setSession_id(getDataCenter().getSession_id());
                    beanList.add(loadedPerformance);
                }

                enqueue(beanList, PerformanceBean_SDKPrivate.class);
                isPerformance = true;
            }
        }
    }

    // 上报用户行为事件
    private void uploadUserAction() {
        // An empty source means no transition is pending, so each pageReady yields at most one
        // open_page action.
        if (!TextUtils.isEmpty(preEventSource)) {
            UserActionData userActionData = new UserActionData();
            userActionData.event_name = UserActionType.open_page.name().toLowerCase();
            userActionData.event_source = preEventSource;
            userActionData.event_target = getData().getPageParams().getEventSource();
            userActionData.event_time = String.valueOf(System.currentTimeMillis());
            userActionData.page_sid = getPageSid();

            if (null != getData() && null != getData().getPageParams()) {
                Map<String, Object> valueMap = Tools.obj2Map(getData().getPageParams().getEventValue());
                userActionData.putAllEventValue(valueMap);
            }
            Dispatcher.getInstance().getUserAction().action(userActionData);
            // Cleared so that pageLoaded and pageLeave do not report the same transition twice.
            preEventSource = "";
        }
    }

    /**
     * True when the page data or its params are missing; pageReady then does nothing at all.
     */
    private boolean invalidData() {
        boolean ret = getData() == null || getData().getPageParams() == null;
        if (ret) {
            Log.e("-PAGE    ", "invalid data");
        }
        return ret;
    }
}
