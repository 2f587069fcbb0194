/*
 * Sends periodic heartbeat records built from the shared data center while the app runs. One
 * instance schedules a self-reposting Runnable on a main-thread Handler. Each tick builds a
 * heartbeat bean from the data center's current page, play and media fields, queues it to the data
 * manager on the ThreadManager executor, and calls the Dispatcher's heartbeat. startOnceHeartBeat
 * must run first, because start and stop do nothing until isAppStarted is set. Lifecycle notices
 * arriving through update stop the loop on background, when configured to, and restart it on
 * foreground.
 */
package com.dalnorix.data.acquisition.manager2.heartbeat;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.HeartBeatBean_SDKSDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;
import com.dalnorix.data.acquisition.manager2.ThreadManager;
import com.dalnorix.data.acquisition.utils.Log;

public class STCBigDataHeartBeatManager extends STCBigDataBaseManager implements IHeartBeat {

    private static volatile STCBigDataHeartBeatManager mInstance;
    /**
     * Set once by startOnceHeartBeat and never cleared in this class; it gates both startHeartBeat
     * and stopHeartBeat.
     */
    private boolean isAppStarted = false;
    /**
     * True between a start and a stop; the Runnable reads it again before each report.
     */
    private boolean isRunning = false;

    /**
     * Bound to the main Looper, so every delayed tick after the first runs on the main thread.
     */
    private Handler mainHandler;

    private STCBigDataHeartBeatManager(STCDataShareCenter center, IDataManager dataManager) {
        super(center, dataManager);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the first call's arguments build the instance; later calls return that instance and
     * ignore their own arguments.
     */
    public static STCBigDataHeartBeatManager getInstance(STCDataShareCenter center, IDataManager dataManager) {
        if (mInstance == null) {
            synchronized (STCBigDataHeartBeatManager.class) {
                if (mInstance == null) {
                    mInstance = new STCBigDataHeartBeatManager(center, dataManager);
                }
            }
        }
        return mInstance;
    }

    @Override
    public void startOnceHeartBeat() {
        if (!isAppStarted) {
            isAppStarted = true;
            startHeartBeat();
        }
    }

    @Override
    public void startHeartBeat() {
        if (isAppStarted && !isRunning) {
            isRunning = true;
            // The first tick runs at once on the calling thread and posts the next tick itself.
            heartBeatRunnable.run();
            Log.d("-HEARTBEAT", "open heartbeat report");
        }
    }


    @Override
    public void stopHeartBeat() {
        if (isAppStarted && isRunning) {
            isRunning = false;
            // Removing the pending post ends the loop, since each tick is scheduled only by the
            // one before it.
            mainHandler.removeCallbacks(heartBeatRunnable);
            Log.d("-HEARTBEAT", "shut down heartbeat report");
        }
    }

    /**
     * 按心跳间隔重新投递自身，允许上报且正在运行时发送心跳
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts before reporting, so the period holds even while reporting is switched off;
            // postDelayed takes milliseconds, so a heart time of 30 gives a tick every 30000 ms.
            mainHandler.postDelayed(heartBeatRunnable, STCBigDataConfig.getHeartTime() * 1000);
            if (STCBigDataConfig.isREPORT() && isRunning) {
                heartBeatCircleCallBack();
                Dispatcher.getInstance().heartbeat();
            } else {
                Log.d("-HEARTBEAT", "heartbeat reported to be intercepted");
            }
        }
    };

    private void heartBeatCircleCallBack() {
        if (!Dispatcher.getInstance().getPageManager().hasPage() && !Dispatcher.getInstance().getPlayActionManager().hasPlayAction()
                && (Dispatcher.getInstance().getPageManager().hasPage() || Dispatcher.getInstance().getPlayActionManager().hasPlayAction())) {
            return;
        }
        // Fields are copied at this tick, so the record reflects the data center as it stands now.
        HeartBeatBean_SDKSDKPrivate heartBeatBeanSDKPrivate = createHeartBeatBean();
        enqueue(heartBeatBeanSDKPrivate, HeartBeatBean_SDKSDKPrivate.class);
    }


    /**
     * Copies the data center's current session ids, content ids, playbill details, heartbeat type
     * and location into a new bean.
     */
    private HeartBeatBean_SDKSDKPrivate createHeartBeatBean() {
        HeartBeatBean_SDKSDKPrivate heartBeatBeanSDKPrivate = new HeartBeatBean_SDKSDKPrivate(getDataCenter());
        heartBeatBeanSDKPrivate.setPage_sid(getDataCenter().getPage_sid());
        heartBeatBeanSDKPrivate.setPlay_sid(getDataCenter().getPlay_sid());
        heartBeatBeanSDKPrivate.setPage_id(getDataCenter().getPage_id());
        heartBeatBeanSDKPrivate.setAsset_id(getDataCenter().getAsset_id());
        heartBeatBeanSDKPrivate.setCategory_id(getDataCenter().getCategory_id());
        heartBeatBeanSDKPrivate.setVideo_id(getDataCenter().getVideo_id());
        heartBeatBeanSDKPrivate.setVideo_name(getDataCenter().getVideo_name());
        heartBeatBeanSDKPrivate.setVideo_type(getDataCenter().getVideo_type());
        heartBeatBeanSDKPrivate.setEpisode_id(getDataCenter().getEpisode_id());
        heartBeatBeanSDKPrivate.setMedia_id(getDataCenter().getMedia_id());
        heartBeatBeanSDKPrivate.setPlaybill_start_time(getDataCenter().getPlaybill_start_time());
        heartBeatBeanSDKPrivate.setPlaybill_length(getDataCenter().getPlaybill_length());
        heartBeatBeanSDKPrivate.setPlaybill_name(getDataCenter().getPlaybill_name());
        heartBeatBeanSDKPrivate.setHeartbeat_type(getDataCenter().getHeartbeat_type());
        heartBeatBeanSDKPrivate.setLatitude(getDataCenter().getLatitude());
        heartBeatBeanSDKPrivate.setLongitude(getDataCenter().getLongitude());
        return heartBeatBeanSDKPrivate;
    }

    @Override
    public void update(int type, Object params) {
        switch (type) {
            // 16 is the notice AbsLifecycle.onBackground sends, and 17 below is the one
            // onForeground sends.
            case 16:
                // 进入后台时按配置关闭心跳
                if (STCBigDataConfig.isHeartCloseWhenBackground()) {
                    stopHeartBeat();
                }
                break;
            case 17:
                if (!isRunning){
                    // Foreground restarts the loop, which still needs isAppStarted to be set
                    // first.
                    startHeartBeat();
                }
                break;
        }
    }

    @Override
    public void enqueue(final BaseBean_SDKPrivate o, final Class cls) {
        // Passes the bean to the data manager off the calling thread, so the main-thread tick
        // returns at once.
        ThreadManager.getInstance().executor(new Runnable() {
            @Override
            public void run() {
                dataManager.handleData(o, cls,false);
            }
        });
    }

}
