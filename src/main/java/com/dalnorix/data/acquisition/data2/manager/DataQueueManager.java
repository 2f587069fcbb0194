/*
 * Turns reporting beans into RequestData entries, keeps them in a disk cache and a shared memory
 * queue, and sends them in batches from a background thread. handleData parses a list into one
 * content string, encrypts it when configured, caches it on disk and wakes the sender; while
 * sending is on, a heartbeat goes into the memory queue instead. The send loop refills memory from
 * disk when it holds less than a batch and waits for a notify if it is still short. Otherwise it
 * posts a batch, keeping sends at least 800 ms apart. Entries leave memory and disk only in the
 * upload callbacks.
 */
package com.dalnorix.data.acquisition.data2.manager;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.type.Strategy;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.Batch_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.HeartBeatBean_SDKSDKPrivate;
import com.dalnorix.data.acquisition.cache.report.ReportDao;
import com.dalnorix.data.acquisition.cache.report.ReportQueue;
import com.dalnorix.data.acquisition.data2.parser.IDataParser;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.encrypt.DefaultEncrypter;
import com.dalnorix.data.acquisition.manager2.notice.INoticeListener;
import com.dalnorix.data.acquisition.manager2.notice.NoticeManager;
import com.dalnorix.data.acquisition.net.result.SimpleCallBack;
import com.dalnorix.data.acquisition.retry.RequestData;
import com.dalnorix.data.acquisition.utils.ContextUtil;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.UrlMap;

import java.util.ArrayList;
import java.util.List;

public class DataQueueManager implements IDataManager, INoticeListener {
    // 内存上报队列容量，4M
    private static final long MAX_QUEUE_SIZE = 4 * 1024 * 1024;
    // 默认一次批量上报量
    private static final int MAX_REPORT_COUNT = 20;
    // 默认一次批量upload最小上报量
    private static final int MIN_REPORT_COUNT = 1;
    // 默认一次批量走disk数据上报量
    private static final int MAX_SYNC_COUNT = 20;
    // 两次上报之间的最小间隔（毫秒）
    private static final int MAX_REPORT_INTERNAL = 800;
    /**
     * Static, so the disk cache and memory queue are shared by every instance; each one is built
     * only by a constructor call that finds it still null.
     */
    private static ReportDao cache;
    private static volatile DataQueueManager dataManager;
    private IDataParser mParser;
    @SuppressWarnings("rawtypes")
    private static ReportQueue reportQueue;
    /**
     * True while the send loop should run; handleData also reads it to choose where a heartbeat
     * goes.
     */
    private volatile boolean isReading = false;
    private DefaultEncrypter encrypter;
    /**
     * Monitor for the wait/notify handshake between producers calling notifyTask and the send
     * thread.
     */
    private Object object = new Object();
    /**
     * The send loop keeps running only while this field refers to its own thread, so clearing or
     * replacing it retires the old loop.
     */
    private volatile Thread sendTread;

    public DataQueueManager() {
        // Every constructed instance registers itself, so each one receives the start and stop
        // notices handled in update.
        NoticeManager.getInstance().regist(this);

        if (cache == null) {
            cache = new ReportDao(ContextUtil.getContext());
        }

        if (reportQueue == null) {
            reportQueue = new ReportQueue(MAX_QUEUE_SIZE);
        }

        if (encrypter == null) {
            encrypter = new DefaultEncrypter();
        }
    }

    public static DataQueueManager getInstance() {
        // Double-checked creation; the volatile field lets other threads see the finished instance
        // without taking the lock.
        if (dataManager == null) {
            synchronized (DataQueueManager.class) {
                if (dataManager == null) {
                    dataManager = new DataQueueManager();
                }
            }
        }
        return dataManager;
    }

    @Override
    public synchronized void handleData(List<BaseBean_SDKPrivate> list, Class clazz, boolean isNeverDrop) {
        if (list != null && !list.isEmpty()) {
            String clsName = Batch_SDKPrivate.class.getName();
            // With no class given, the Batch_SDKPrivate name is recorded; this name later selects
            // the upload URL through UrlMap.
            if(clazz != null) {
                clsName = clazz.getName();
            }
            if (mParser == null) {
                mParser = Dispatcher.getInstance().getDataParser();
            }
            // If no parser can be obtained from the Dispatcher, the data is neither cached nor
            // queued.
            if(mParser != null) {
                String content = mParser.parse(list);
                if (STCBigDataConfig.isEncrypt()) {
                    content = DefaultEncrypter.getEncryptURL(encrypter, content, list.get(0));
                }
                // Type, key and encryption context all come from the first bean, so the whole list
                // becomes one request.
                RequestData requestData = new RequestData(list.get(0).getLog_type(), RequestData.getKey(list.get(0)), content, clsName);
                com.dalnorix.data.acquisition.utils.Log.d("-DATA-MANAGER", "handleData: " + requestData.getKey() + "," + clsName);
                // Heartbeats skip the disk while sending is on: they go straight into the memory
                // queue and wake the sender. When sending is off, they are cached on disk like
                // other data.
                if (list.get(0) instanceof HeartBeatBean_SDKSDKPrivate) {
                    synchronized (reportQueue) {
                        /**
                         * 如果疯狂上报的话，不在上报进行缓存。
                         * 否则拉磁盘的时候有可能将 >最大同步请求的</>
                         */
                        int capacity = Math.min(MAX_REPORT_COUNT, MAX_SYNC_COUNT);
                        // capacity is min(20, 20) = 20; with 20 or more entries already queued,
                        // the heartbeat is discarded and is neither queued nor cached.
                        if (reportQueue.size() < capacity) {
                            if (!isReading) {
                                addCache(requestData);
                            } else {
                                reportQueue.add(requestData);
                                notifyTask();
                            }
                        }
                    }
                } else {
                    // Non-heartbeat data always goes to disk first and reaches memory only when
                    // the send thread pulls it.
                    addCache(requestData);
                }
            }
        }
    }

    @Override
    public synchronized void handleData(BaseBean_SDKPrivate t, Class clazz, boolean isNeverDrop) {
        // Null is ignored; the bean is wrapped in a one-element list and passed to the list
        // overload, which reenters the same monitor.
        if (t != null) {
            List<BaseBean_SDKPrivate> list = new ArrayList<BaseBean_SDKPrivate>();
            list.add(t);
            handleData(list, clazz, isNeverDrop);
        }
    }

    @Override
    public void start() {
        // Does nothing only when reading is on and the held thread exists and is not interrupted.
        if (!isReading || sendTread == null || sendTread.isInterrupted()) {
            if (sendTread != null && sendTread.isInterrupted()) {
                // An interrupted thread is dropped so that a new one is built below; its loop then
                // ends because sendTread no longer refers to it.
                sendTread = null;
            }
            isReading = true;
            if (sendTread == null) {
                sendTread = new Thread() {
                    List<RequestData> RequestDataList;

                    long startTimeMs = -1;
                    long endTimeMs = -1;

                    @Override
                    public void run() {
                        // Checked on every pass, so stop() or a newer thread ends this loop at the
                        // next iteration.
                        while (isReading && sendTread == this) {
                            /**
                             * IMMEDIATE 策略下逐条上报
                             */
                            int MAX_COUNT = MAX_REPORT_COUNT;
                            // In IMMEDIATE mode a batch is a single request, so each entry is sent
                            // as soon as it is queued; otherwise the loop waits until 20 are
                            // available.
                            if (STCBigDataConfig.getStrategy() == Strategy.IMMEDIATE) {
                                MAX_COUNT = MIN_REPORT_COUNT;
                            }

                            synchronized (reportQueue) {
                                // The disk is read only when memory holds less than a batch, and
                                // each pull takes at most 20 cached entries.
                                if (reportQueue.size() < MAX_COUNT) {
                                    syncDiskToQueue(MAX_SYNC_COUNT);
                                }
                            }
                            com.dalnorix.data.acquisition.utils.Log.e("-DATA-MANAGER", "reportQueue:" + reportQueue.size());

                            if (reportQueue.size() < MAX_COUNT) {
                                com.dalnorix.data.acquisition.utils.Log.e("-DATA-MANAGER", "waitForTask start.");
                                // Blocks until notifyTask or an interrupt; after either, the loop
                                // rechecks its condition and pulls from disk again.
                                waitForTask();
                            } else {
                                synchronized (reportQueue) {
                                    // getList only reads entries by index; they are removed from
                                    // the queue in the upload callback, not here.
                                    RequestDataList = getList(MAX_COUNT);
                                }
                                if (RequestDataList.size() >= MAX_COUNT) {
                                    // The send time counts toward the 800 ms gap: a
                                    // doReportRequest call that returns after 300 ms is followed
                                    // by a 500 ms sleep, and one taking 800 ms or more is followed
                                    // by none.
                                    startTimeMs = System.currentTimeMillis();
                                    doReportRequest(RequestDataList);
                                    endTimeMs = System.currentTimeMillis();
                                    /*
                                        如果执行任务不是空闲,则需要除去原有时间处理完成任务毫秒后,在执行
                                     */
                                    if (Math.abs(endTimeMs - startTimeMs) < MAX_REPORT_INTERNAL) {
                                        trySleep(MAX_REPORT_INTERNAL - Math.abs(endTimeMs - startTimeMs));
                                    }
                                } else {
                                    /*
                                        数据不足一批时，等待一个间隔后再执行
                                     */
                                    trySleep(MAX_REPORT_INTERNAL);
                                }
                            }
                        }
                    }

                    private void trySleep(long internal) {
                        try {
                            // An interrupt during sleep is only logged; the loop condition then
                            // decides whether the thread ends.
                            Thread.sleep(internal);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            sendTread.setName("report-thread");
            sendTread.start();
        }
    }

    @Override
    public void stop() {
        // Clearing the flag and the thread reference both stop the loop; the interrupt wakes the
        // thread if it is waiting or sleeping.
        isReading = false;
        if (sendTread != null) {
            sendTread.interrupt();
            sendTread = null;
        }
    }

    @Override
    public void update(int state, Object content) {
        // Only states 513 and 514 are acted on; any other notice is ignored.
        switch (state) {
            case 513:
                start();// 开启定时上报
                break;
            case 514:
                stop();// 停止上报
                break;
        }
    }

    private void addCache(RequestData cacheBean) {
        // Writing to disk before notifying means the woken sender's next disk pull can include
        // this entry.
        cacheToFile(cacheBean);
        notifyTask();
    }

    @SuppressWarnings("rawtypes")
    private boolean isEmpty() {
        synchronized (reportQueue) {
            return (reportQueue == null || reportQueue.isEmpty());
        }
    }

    private List<RequestData> getList(int maxCount) {
        List<RequestData> list = null;
        if (!isEmpty()) {
            int size = reportQueue.size();
            list = new ArrayList<RequestData>();
            // Bounded by maxCount and by the size read before the loop; an empty queue gives null
            // rather than an empty list.
            for (int i = 0; i < maxCount && i < size; i++) {
                list.add((RequestData) reportQueue.get(i));
            }
        }
        return list;
    }

    private void waitForTask() {
        try {
            synchronized (object) {
                object.wait();
            }
        } catch (InterruptedException e) {

        }
    }

    private void notifyTask() {
        synchronized (object) {
            // Only the send thread calls waitForTask, so this notify has a single possible waiter.
            object.notify();
        }
    }

    private boolean syncDiskToQueue(int limit) {
        boolean result = false;
        com.dalnorix.data.acquisition.utils.Log.d("-DATA-MANAGER", "syncDiskToQueue.");
        if (cache != null) {
            // Entries copied into memory stay on disk and are removed by key only in the upload
            // callbacks. Returns true only when at least one entry was added.
            List<RequestData> cacheList = cache.get(limit);
            if (cacheList != null && !cacheList.isEmpty()) {
                com.dalnorix.data.acquisition.utils.Log.d("-DATA-MANAGER", "syncDiskToQueue size:" + cacheList.size());
                synchronized (reportQueue) {
                    reportQueue.addAll(cacheList);
                    result = true;
                }
            } else {
                com.dalnorix.data.acquisition.utils.Log.d("-DATA-MANAGER", "syncDiskToQueue size is empty.");
            }
        }
        return result;
    }

    private void cacheToFile(RequestData bean) {
        if (cache != null && bean != null) {
            cache.put(bean.getKey(), bean);

        }
    }

    /**
     * Entries are grouped by class name, and each group goes to the URL mapped from its class name.
     * If no URL is mapped, nothing is sent and the entries stay in memory and on disk.
     */
    private void doReportRequest(final List<RequestData> requestDataList) {
        if (requestDataList != null && !requestDataList.isEmpty()) {
            RequestData requestData = requestDataList.get(0);
            List<RequestData> sameList = new ArrayList<RequestData>();
            List<RequestData> otherList = new ArrayList<RequestData>();
            for (RequestData data : requestDataList) {
                // Entries are compared with the first entry's class name; a mixed list is split
                // and each part is sent by recursion, e.g. [A, B, A] sends [A, A] and then [B].
                if (TextUtils.equals(requestData.getClsName(), data.getClsName())) {
                    sameList.add(data);
                } else {
                    otherList.add(data);
                }
            }
            if (!otherList.isEmpty()) {
                doReportRequest(sameList);
                doReportRequest(otherList);
                return;
            }
            String url = UrlMap.getUrl(requestData.getClsName());
            if (!TextUtils.isEmpty(url)) {
                requestData.setUrl(url);
                Log.e("-REQUEST ", "doReportRequest " + requestData.getKey() + " " + requestDataList + ": " + requestData.getUrl() + requestData.getContent());
                Dispatcher.getInstance().getUpload().postObject(requestDataList, new SimpleCallBack() {
                    @Override
                    public void onError(Exception e) {
                        // On failure only heartbeat entries are dropped from memory and disk;
                        // other entries stay queued and are read again by a later getList.
                        int i = 0;
                        com.dalnorix.data.acquisition.utils.Log.d("-DATA-MANAGER", "doReportRequest onError:" + requestDataList.get(0).getKey() + String.valueOf(requestDataList) + ": " + e.getMessage());
                        synchronized (reportQueue) {
                            for (i = 0; i < requestDataList.size(); i++) {
                                if ("heartbeat".equalsIgnoreCase(requestDataList.get(i).getType())) {
                                    reportQueue.remove(requestDataList.get(i));
                                }
                            }
                        }
                        for (i = 0; i < requestDataList.size(); i++) {
                            if ("heartbeat".equalsIgnoreCase(requestDataList.get(i).getType())) {
                                cache.remove(requestDataList.get(i).getKey());
                            }
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        // On success each entry is removed from memory and, by key, from disk;
                        // then the list passed in is emptied.
                        int i = 0;
                        com.dalnorix.data.acquisition.utils.Log.d("-DATA-MANAGER", "doReportRequest onResponse:" + String.valueOf(requestDataList) + ": " + response);
                        synchronized (reportQueue) {
                            for (i = 0; i < requestDataList.size(); i++) {
                                reportQueue.remove(requestDataList.get(i));
                            }
                        }
                        for (i = 0; i < requestDataList.size(); i++) {
                            cache.remove(requestDataList.get(i).getKey());
                        }
                        requestDataList.clear();
                    }
                });
            }
        }
    }
}
