/*
 * Acts as the static entry point of the data-collection SDK. Configuration setters forward to
 * STCBigDataConfig, while init, start-up, error, event, page and playback calls forward to the
 * Dispatcher singleton. init stores the Context through ContextUtil, which later config setters
 * such as setRegionCode check for before they change anything. Most sending methods are wrapped in
 * Timer.start and Timer.end, labelled with the method's name. The deprecated overloads turn older
 * argument lists into CompatInitData or the newer ErrorBean and then follow the same paths.
 */
package com.dalnorix.data.acquisition;

import android.content.Context;

import com.dalnorix.data.acquisition.bean.type.ClientType;
import com.dalnorix.data.acquisition.beanExternal.ErrorBean;
import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.IPageData;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.SpeedBean;
import com.dalnorix.data.acquisition.beanExternal.type.Strategy;
import com.dalnorix.data.acquisition.compat.CompatInitData;
import com.dalnorix.data.acquisition.data2.parser.IDataParser;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.lifecycle.ILifecycle;
import com.dalnorix.data.acquisition.manager2.page.IPageManager;
import com.dalnorix.data.acquisition.manager2.performance.ICollector;
import com.dalnorix.data.acquisition.manager2.playAction.ISTCPlayActionManager;
import com.dalnorix.data.acquisition.utils.ContextUtil;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.Timer;

import java.util.Map;

/**
 * SDK接入
 * 大数据操作入口
 * <p>
 * 用户操作配置
 */
public class STCBigData {

    public static void setReportUrl(String reportUrl) {
        STCBigDataConfig.setReportUrl(reportUrl);
    }

    /**
     * setHeartTime ignores values outside 30 to 600, so 20, for example, leaves the default of 60
     * in place.
     */
    public static void setHeartTime(int time) {
        STCBigDataConfig.setHeartTime(time);
    }

    /**
     * setTimeOutInterval ignores values outside 1 to 60.
     */
    public static void setTimeOut(int timeOut) {
        STCBigDataConfig.setTimeOutInterval(timeOut);
    }

    public static void setDebug(boolean debug) {
        STCBigDataConfig.setDebug(debug);
    }

    /**
     * 设置加密传输
     *
     * @param encrypt
     */
    public static void setEncrypt(boolean encrypt) {
        STCBigDataConfig.setEncrypt(encrypt);
    }

    public static void setStrategy(Strategy strategy) {
        STCBigDataConfig.setStrategy(strategy);
    }

    /**
     * 废弃，性能采集配置统一在 setPerformanceCollector 方法中
     *
     * @param performanceCollectionInterval
     */
    @Deprecated
    public static void setPerformanceCollectionInterval(int performanceCollectionInterval) {
    }

    /**
     * SDK初始化
     *
     * @param initBean
     */
    public static void init(Context context, IInitData initBean) {
        // The timer covers the whole initialisation, and the Context is stored before the
        // Dispatcher receives the init data.
        Timer.start();
        ContextUtil.setContext(context);
        Dispatcher.getInstance().init(initBean);
        Timer.end("init");
    }

    /**
     * 发送 p_system_init 事件
     *
     * @param duration 应用启动大概时间
     */
    public static void sendStartUpData(long duration) {
        Timer.start();
        // This single-argument form passes 0 as the second duration that the deprecated overload
        // takes from its caller.
        Dispatcher.getInstance().sendStartUpData(duration, 0);
        Timer.end("sendStartUpData");
    }

    /**
     * 发送 p_system_init 事件
     *
     * @param duration2 整个应用到展示广告时间
     * @param duration3 应用到视频初始化
     */
    @Deprecated
    public static void sendStartUpData(long duration2, long duration3) {
        Timer.start();
        Dispatcher.getInstance().sendStartUpData(duration2, duration3);
        Timer.end("sendStartUpData");
    }

    public static void sendErrorData(ErrorBean errorBean) {
        Timer.start();
        Dispatcher.getInstance().sendErrorData(errorBean);
        Timer.end("sendErrorData");
    }

    public static ISTCPlayAction playActionCreate(IPlayData playData) {
        // Returns the Dispatcher's action object directly and without Timer bracketing, unlike the
        // sending methods.
        return Dispatcher.getInstance().playActionCreate(playData);
    }

    public static ISTCPage pageCreate(IPageData pageData) {
        return Dispatcher.getInstance().pageCreate(pageData);
    }

    public static void onEvent(String event, String source, String target, Map<String, Object> value) {
        Timer.start();
        Dispatcher.getInstance().onEvent(event, source, target, value);
        Timer.end("onEvent");
    }

    public static void sendSpeedData(SpeedBean speedBean) {
        Dispatcher.getInstance().sendSpeedData(speedBean);
    }

    // 以下API为1.0兼容API

    @Deprecated
    public static void init(Context context, String nnsVersion, String spId) {
        // Unlike the current init, this path is not timed. The version and sp id go into a
        // CompatInitData, the only init data type whose region, location and platform the
        // STCBigDataConfig setters can update.
        ContextUtil.setContext(context);
        Dispatcher.getInstance().init(new CompatInitData(nnsVersion, spId));
    }

    @Deprecated
    public static void init(Context context, String deviceId, String macId, ClientType clientType, String apkVersion, String systemVersion, String spId) {
        ContextUtil.setContext(context);
        // apkVersion takes the same constructor slot that the three-argument overload fills with
        // nnsVersion.
        CompatInitData initData = new CompatInitData(apkVersion, spId);
        initData.setDeviceId(deviceId);
        initData.setMacId(macId);
        initData.setClientType(clientType);
        initData.setSystemVersion(systemVersion);
        Dispatcher.getInstance().init(initData);
    }

    @Deprecated
    public static void sendErrorData(com.dalnorix.data.acquisition.bean.ErrorBean bean) {
        // Copies the four old fields into the new ErrorBean so the error goes through the timed
        // sendErrorData.
        ErrorBean errorBean = new ErrorBean(bean.getError_type(), bean.getError_code(), bean.getError_desc(), bean.getError_info());
        sendErrorData(errorBean);
    }

    /**
     * @param userId
     */
    @Deprecated
    public static void updateUserInfo(String userId) {
        Dispatcher.getInstance().updateUserInfo(userId);
    }




    /**
     * 用户自定义，需要注意的是，SDK不负责该部分的运行
     */

    public static void setDataParser(IDataParser dataParser) {
        Dispatcher.getInstance().setDataParser(dataParser);
    }

    public static void setPageManager(IPageManager iPageManager) {
        Dispatcher.getInstance().setPageManager(iPageManager);
    }

    public static void setPlayActionManager(ISTCPlayActionManager iPlayActionManager) {
        Dispatcher.getInstance().setPlayActionManager(iPlayActionManager);
    }

    public static void setAppLifecycle(ILifecycle iLifecycle){
        Dispatcher.getInstance().setLifecycle(iLifecycle);
    }

    public static void setPerformanceCollector(ICollector collector) {
        // The interval comes from STCBigDataConfig, where it starts at -1 and only
        // setIntervalPerformance changes it.
        Dispatcher.getInstance().getPerformanceManager().startCollect(collector, STCBigDataConfig.getIntervalPerformance());
    }

    @Deprecated
    public static void release(){
        // 目前似乎没有要释放的地方，以及没有使用场景
        Log.d("STCLOG","STCBigData.release() Deprecated");
    }

}
