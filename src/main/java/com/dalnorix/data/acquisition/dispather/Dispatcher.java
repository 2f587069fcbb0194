/*
 * Acts as the single entry point of the data collection SDK: a lazily built singleton that owns
 * the shared data center, parser, data manager, uploader and lifecycle manager, then creates the
 * reporting managers when init is called. Public calls such as onEvent, sendSpeedData or
 * pageCreate are forwarded to those managers, most of them only when STCBigDataConfig.isREPORT()
 * is true. getInstance must run first, and init must follow before any page, play, event,
 * start-up, speed, error, session or heartbeat call, because those manager fields stay null until
 * init assigns them. Setters let callers swap individual components after construction.
 */
package com.dalnorix.data.acquisition.dispather;

import android.app.Application;
import android.content.IntentFilter;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.ErrorBean;
import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.SpeedBean;
import com.dalnorix.data.acquisition.compat.CompatInitData;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.DataQueueManager;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.data2.parser.IDataParser;
import com.dalnorix.data.acquisition.data2.parser.ParserFactory;
import com.dalnorix.data.acquisition.manager2.ThreadManager;
import com.dalnorix.data.acquisition.manager2.appsession.IAppSession;
import com.dalnorix.data.acquisition.manager2.appsession.STCBigDataAppSessionManager;
import com.dalnorix.data.acquisition.manager2.crash.STCCrashHandler;
import com.dalnorix.data.acquisition.manager2.error.IError;
import com.dalnorix.data.acquisition.manager2.error.STCBigDataErrorManager;
import com.dalnorix.data.acquisition.manager2.event.EventManager;
import com.dalnorix.data.acquisition.manager2.event.IEvent;
import com.dalnorix.data.acquisition.manager2.global.GlobalDetect;
import com.dalnorix.data.acquisition.manager2.heartbeat.IHeartBeat;
import com.dalnorix.data.acquisition.manager2.heartbeat.STCBigDataHeartBeatManager;
import com.dalnorix.data.acquisition.manager2.lifecycle.ActivityManager;
import com.dalnorix.data.acquisition.manager2.lifecycle.ILifecycle;
import com.dalnorix.data.acquisition.manager2.page.IPageManager;
import com.dalnorix.data.acquisition.manager2.page.PageManagerImpl;
import com.dalnorix.data.acquisition.manager2.performance.IPerformance;
import com.dalnorix.data.acquisition.manager2.performance.PerformanceManager;
import com.dalnorix.data.acquisition.manager2.playAction.ISTCPlayActionManager;
import com.dalnorix.data.acquisition.manager2.playAction.STCPlayActionManagerImpl;
import com.dalnorix.data.acquisition.manager2.speed.ISpeed;
import com.dalnorix.data.acquisition.manager2.speed.STCBigDataSpeedManager;
import com.dalnorix.data.acquisition.manager2.startup.STCBigDataStartUpManager;
import com.dalnorix.data.acquisition.manager2.startup.StartUp;
import com.dalnorix.data.acquisition.manager2.upload.IUpload;
import com.dalnorix.data.acquisition.manager2.upload.STCBigDataUploadManager2;
import com.dalnorix.data.acquisition.manager2.userAction.IUserAction;
import com.dalnorix.data.acquisition.manager2.userAction.UserActionManager;
import com.dalnorix.data.acquisition.receiver.SessionIdUpdatedReceiver;
import com.dalnorix.data.acquisition.utils.ContextUtil;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.Timer;

import java.util.Map;

/**
 * 分发类，统一调度各数据采集模块
 */
public class Dispatcher {
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile Dispatcher instance = null;
    private ISTCPlayActionManager playActionManager;
    private IPageManager pageManager;
    private IDataParser dataParser;
    private IHeartBeat heartBeatManager;
    private IUserAction userAction;
    private IAppSession appSession;
    private IEvent event;
    private IDataManager dataManager;
    private StartUp startUp;
    private ISpeed speed;
    private IError error;
    private ILifecycle lifecycle;
    private STCDataShareCenter stcDataShareCenter;
    private IUpload upload;
    private GlobalDetect globalDetect;
    private STCCrashHandler crashHandler;
    private IPerformance performanceManager;

    /**
     * Builds only the components that need no init data; the order matters because the share
     * center is initialised with globalDetect and the uploader is created with the parser made
     * just before it.
     */
    private Dispatcher() {
        Timer.start();
        globalDetect = new GlobalDetect();
        // 初始化默认的生命周期管理器
        lifecycle = ActivityManager.getInstance();
        // Registers the default lifecycle manager with the context from ContextUtil; setLifecycle
        // later unregisters it before installing a replacement.
        lifecycle.register(ContextUtil.getContext());
        stcDataShareCenter = STCDataShareCenter.getDataCenter();
        stcDataShareCenter.init(globalDetect);
        dataParser = ParserFactory.createParser();
        dataManager = DataQueueManager.getInstance();
        // 上传管理类
        upload = STCBigDataUploadManager2.getInstance(dataParser);
        Timer.end("init sdk module");
    }

    // 全局单例
    public static Dispatcher getInstance() {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from building two dispatchers.
        if (instance == null) {
            synchronized (Dispatcher.class) {
                if (instance == null) {
                    instance = new Dispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * 大数据SDK初始化接口
     *
     * @param initData 大数据所需初始化数据
     */
    public void init(IInitData initData) {
        Timer.start();
        // The init data is stored in the share center first, so the managers created below receive
        // a share center that already holds it.
        stcDataShareCenter.setInitData(initData);
        // 初始化其它服务
        upload.initData(initData, ContextUtil.getContext().getApplicationContext());
        // Each manager is fetched through its getInstance with the same share center and data
        // manager, so all of them share one data source and one data manager.
        appSession = STCBigDataAppSessionManager.getInstance(stcDataShareCenter, dataManager);
        heartBeatManager = STCBigDataHeartBeatManager.getInstance(stcDataShareCenter, dataManager);
        startUp = STCBigDataStartUpManager.getInstance(stcDataShareCenter, dataManager);
        event = EventManager.getInstance(stcDataShareCenter, dataManager);
        error = STCBigDataErrorManager.getInstance(stcDataShareCenter, dataManager);
        speed = STCBigDataSpeedManager.getInstance(stcDataShareCenter, dataManager);
        userAction = UserActionManager.getInstance(stcDataShareCenter, dataManager);
        pageManager = PageManagerImpl.getInstance(stcDataShareCenter, dataManager);
        playActionManager = STCPlayActionManagerImpl.getInstance(stcDataShareCenter, dataManager);
        // The application context is cast to Application, so ContextUtil must supply a context
        // whose application context is an Application.
        crashHandler = new STCCrashHandler((Application) ContextUtil.getContext().getApplicationContext());

        // 仅在Launcher中注册sessionId更新广播
        if (getInstance().getGlobalDetect().isLauncher()) {
            // Registers SessionIdUpdatedReceiver on the application context for the
            // session-updated action only.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalnorix.bigdata.session.updated");
            ContextUtil.getContext().getApplicationContext().registerReceiver(
                    new SessionIdUpdatedReceiver(), filter);
            Log.d("-GLOBAL", "register sessionId updated receiver.");
        }

        Timer.end("init service module");
    }

    public IInitData getInitData() {
        return stcDataShareCenter.getInitData();
    }

    public IDataParser getDataParser() {
        return dataParser;
    }

    /**
     * Setters only replace the field; nothing is re-created or re-registered here, so components
     * built earlier from the old value are not touched by this call.
     */
    public void setDataParser(IDataParser dataParser) {
        this.dataParser = dataParser;
    }

    public IPageManager getPageManager() {
        return pageManager;
    }

    public void setPageManager(IPageManager pageManager) {
        this.pageManager = pageManager;
    }

    public ISTCPlayActionManager getPlayActionManager() {
        return playActionManager;
    }

    public void setPlayActionManager(ISTCPlayActionManager playActionManager) {
        this.playActionManager = playActionManager;
    }

    public IHeartBeat getHeartBeatManager() {
        return heartBeatManager;
    }

    public void setHeartBeatManager(IHeartBeat heartBeatManager) {
        this.heartBeatManager = heartBeatManager;
    }

    public IUserAction getUserAction() {
        return userAction;
    }

    public void setUserAction(IUserAction userAction) {
        this.userAction = userAction;
    }

    public IAppSession getAppSession() {
        return appSession;
    }

    public void setAppSession(IAppSession appSession) {
        this.appSession = appSession;
    }

    public IEvent getEvent() {
        return event;
    }

    public void setEvent(IEvent event) {
        this.event = event;
    }

    public IDataManager getDataManager() {
        return dataManager;
    }

    public void setDataManager(IDataManager dataManager) {
        this.dataManager = dataManager;
    }


    public STCDataShareCenter getDataShareCenter() {
        return stcDataShareCenter;
    }

    public IUpload getUpload() {
        return upload;
    }

    public void setUpload(IUpload upload) {
        this.upload = upload;
    }

    /**
     * Page的相关方法
     */
    public ISTCPage pageCreate(IPageData callback) {
        // Forwards directly, so pageManager must already have been created by init.
        return pageManager.pageCreate(callback);
    }

    /**
     * PlayAction的相关方法
     */
    public ISTCPlayAction playActionCreate(IPlayData callback) {
        return playActionManager.playActionCreate(callback);
    }

    /**
     * 埋点方法
     *
     * @param eventName   事件名称
     * @param eventSource 事件来源
     * @param eventTarget 事件目标
     * @param eventValue  事件自定义数据
     */
    public void onEvent(String eventName, String eventSource, String eventTarget, Map<String, Object> eventValue) {
        // Events are dropped silently when reporting is disabled.
        if (STCBigDataConfig.isREPORT()) {
            event.onEvent(eventName, eventSource, eventTarget, eventValue);
        }
    }

    /**
     * 启动时长收集数据
     *
     * @param adDuration 时长
     */
    public void sendStartUpData(long adDuration) {
        // Unlike the two-argument overload, this one is not gated by isREPORT and passes only the
        // ad duration.
        startUp.stc_endStartUpWithDuration(adDuration);
    }

    /**
     * 启动时长、活跃 收集数据
     *
     * @param startupDuration 启动时长
     */
    public void sendStartUpData(long startupDuration, long adDuration) {
        // With reporting on, the start-up durations are sent first, then the app session is
        // started and one heartbeat is triggered; with it off, none of the three runs.
        if (STCBigDataConfig.isREPORT()) {
            startUp.stc_endStartUpWithDuration(startupDuration, adDuration);
            appSession.appStart();
            heartBeatManager.startOnceHeartBeat();
        }
    }

    /**
     * 网速收集数据
     *
     * @param speedEvent 网速数据
     */
    public void sendSpeedData(SpeedBean speedEvent) {

        if (STCBigDataConfig.isREPORT()) {
            speed.stc_sendErrorDataObj(speedEvent);
        }

    }

    /**
     * 错误数据收集
     *
     * @param errorEvent 错误数据
     */
    public void sendErrorData(ErrorBean errorEvent) {
        if (STCBigDataConfig.isREPORT()) {
            error.stc_sendErrorDataObj(errorEvent);
        }
    }

    /**
     * 更新初始化的用户信息
     *
     * @param userId 用户ID
     */
    public void updateUserInfo(String userId) {

        // Only a non-null context is checked here; a missing init data object simply fails the
        // instanceof test below and takes the error branch.
        if (ContextUtil.getContext() != null) {
            IInitData initData = getInitData();
            // Only CompatInitData exposes setUserId; any other IInitData implementation is left
            // unchanged and an error is logged instead.
            if (initData instanceof CompatInitData) {
                CompatInitData data = (CompatInitData) initData;
                data.setUserId(userId);
            } else {
                Log.e("-BASEINFO", "please call IInitData to change userId!");
            }
        } else {
            Log.e("-BASEINFO", "please call init before update userInfo!");
        }
    }

    /**
     * 账户变更
     */
    public void userChange() {
        // Delegates the account change to the session manager, which stays null before init.
        appSession.refreshAndUpload();
    }

    /**
     * 触发心跳，上传缓存数据
     */
    public void heartbeat() {
        // Goes to the uploader's retry, not to heartBeatManager.
        upload.retry();
    }

    public GlobalDetect getGlobalDetect() {
        return globalDetect;
    }

    public void setLifecycle(ILifecycle lifecycle) {
        // A null lifecycle is ignored, so the current one stays registered.
        if (lifecycle != null) {
            // The old manager is unregistered before the new one registers, so only one is
            // registered through this class at a time.
            if (this.lifecycle != null) {
                this.lifecycle.unregister(ContextUtil.getContext());
            }
            this.lifecycle = lifecycle;
            lifecycle.register(ContextUtil.getContext());
        }
    }

    public IPerformance getPerformanceManager() {
        // Created lazily on the first call with the shared center and data manager, so no
        // performance manager exists until this getter or the start branch of tryPerformance asks
        // for one.
        if (performanceManager == null) {
            performanceManager = PerformanceManager.getInstance(stcDataShareCenter, dataManager);
        }
        return performanceManager;
    }

    public void tryPerformance() {
        // Interval rules: zero or negative stops collection, 5 to 600 inclusive starts it with
        // that interval, and anything else, for example 3 or 900, does nothing.
        if (STCBigDataConfig.getIntervalPerformance() <= 0) {
            // The work runs in a Runnable handed to ThreadManager's executor rather than inline on
            // the caller's thread.
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    // Checks the field rather than calling the getter, so a stop request never
                    // creates a manager just to stop it.
                    if (performanceManager != null) {
                        Dispatcher.getInstance().getPerformanceManager().stopAll();
                    }
                }
            });
        } else if (STCBigDataConfig.getIntervalPerformance() >= 5 && STCBigDataConfig.getIntervalPerformance() <= 600) {
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    // Reads the interval again inside the Runnable; with a value of 30 this calls
                    // startAll(30), creating the manager first if needed.
                    getPerformanceManager().startAll(STCBigDataConfig.getIntervalPerformance());
                }
            });
        }
    }
}
