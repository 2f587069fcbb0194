/*
 * Bridges app events to the logging SDK through one shared instance. Building that instance
 * registers it with the message center, so the two subscriber methods start receiving report
 * events at class load. initLogger writes the SDK's static settings, start, stop and end drive the
 * SDK session through two static flags, and each event is turned into a PullInfo by
 * PullInfoBuilder before being triggered. Info events are sent at level 4; error events are sent
 * at level 6 unless their code is listed in LoggerErrorMap.
 */
package com.dalnorix.aaa.app.logger;

import android.app.Application;
import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.LoggerCrashHandler;
import com.dalnorix.tianwei.sdk.bo.PullInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;

public class LoggerHelper {
    /**
     * Eager singleton: the private constructor runs once here, so registration with the message
     * center happens exactly once.
     */
    private static final LoggerHelper HELPER = new LoggerHelper();
    /**
     * 512 * 1024 = 524288, copied into Logger.logFileMaxSize by initLogger.
     */
    private static final int logFileMaxSize = 512 * 1024;
    /**
     * Set by end and never cleared, so once true every later start is ignored for the life of the
     * process.
     */
    private static boolean isEnd;
    /**
     * True between a successful start and the next stop; the subscriber methods drop events while
     * it is false. It is read without the lock the lifecycle methods hold.
     */
    private static boolean isRun;

    private LoggerHelper() {
        XulMessageCenter.getDefault().register(this);
    }

    public static LoggerHelper getInstance() {
        return HELPER;
    }

    /**
     * Writes the SDK's static settings, the report URL, the log mode and device parameters, then
     * installs the crash handler for the given context and class.
     */
    public void initLogger(Application context, Class<?> cls) {
        Logger.logFileMaxSize = logFileMaxSize;
        Logger.uploadMode = 1;
        initReportURL();
        // Passing null picks mode 2, the non-"auto" mode.
        setMode(null);
        Logger.initDevieLoggerParams(AppVersion.getVersion(), DeviceInfo.getDeviceId(), DeviceInfo.getMac());
        LoggerCrashHandler.getInstance().init(context, cls);
    }

    /**
     * Synchronized together with stop and end, so the check of isEnd and the update of isRun
     * cannot interleave with a concurrent end.
     */
    public synchronized void start(Application application){
        if (!isEnd){
            Logger.start(application);
            isRun = true;
        }
    }

    /**
     * Calls Logger.end only when a session is running, so repeated stops are harmless.
     */
    public synchronized void stop(){
        if (isRun){
            Logger.end();
            isRun = false;
        }
    }

    /**
     * Stops first and then blocks any future start, making this a one-way shutdown.
     */
    public synchronized void end(){
        stop();
        isEnd = true;
    }

    /**
     * Only the exact string "auto" gives 1; anything else, including null or "Auto", gives 2.
     */
    public void setMode(String mode) {
        Logger.logMode = ("auto".equals(mode)) ? 1 : 2;
    }

    /**
     * An empty or missing stored URL leaves Logger.reportUrl at whatever it already holds.
     */
    public void initReportURL() {
        String uploadUrl = ProviderCacheManager.loadPersistentString("log_upload_url");
        if (!TextUtils.isEmpty(uploadUrl)) {
            Logger.reportUrl = uploadUrl;
        }
    }

    /**
     * Package-private so PullInfoBuilder.newInstance can refresh user parameters before every
     * record. Missing user info, id or name become empty strings, so the SDK never receives null.
     */
    void initUserInfo() {
        XulDataNode userInfo = ProviderCacheManager.loadUserInfo();
        String userId = null;
        String username = null;
        if (userInfo != null) {
            userId = userInfo.getChildNodeValue("id");
            username = userInfo.getChildNodeValue("name");
        }

        if (userId == null) {
            userId = "";
        }
        if (username == null) {
            username = "";
        }

        Logger.initUserLoggerParams(userId, username);
    }

    /**
     * 检查异常数据是否在指定标识列表中
     *
     * @param errorid
     * @return
     */
    private boolean check(String errorid) {
        return LoggerErrorMap.contains(errorid);
    }

    /**
     * Missing child nodes read as empty strings through the default argument.
     */
    private PullInfo buildPullInfo(XulDataNode xulDataNode) {
        String errCode = xulDataNode.getChildNodeValue("errCode", "");
        String errDetail = xulDataNode.getChildNodeValue("errDetail", "");
        // When no detail is supplied, a text is looked up from the error code instead.
        if (TextUtils.isEmpty(errDetail)) {
            errDetail = ApplicationException.getErrorInfo(errCode);
        }
        return PullInfoBuilder.newInstance()
                .setApiName(xulDataNode.getChildNodeValue("apiName", ""))
                .setErrCode(errCode)
                .setErrDetail(errDetail)
                .setReqHttpCode(xulDataNode.getChildNodeValue("reqHttpCode", ""))
                .setVideoId(xulDataNode.getChildNodeValue("videoId", ""))
                .setIndexId(xulDataNode.getChildNodeValue("indexId", ""))
                .setLiveName(xulDataNode.getChildNodeValue("liveName", ""))
                .setLiveId(xulDataNode.getChildNodeValue("liveId", ""))
                .setPlayHist(xulDataNode.getChildNodeValue("playHist", ""))
                .setPlayType(xulDataNode.getChildNodeValue("playType", ""))
                .build();
    }

    /**
     * 接收需要收集到服务器的数据
     *
     * @param xulDataNode
     */
    @XulSubscriber(tag = CommonMessage.EVENT_LOG_REPORT_INFO)
    public void pushInfo(XulDataNode xulDataNode) {
        // Events arriving before start, after stop or with a null node are dropped silently.
        if (isRun && xulDataNode != null) {
            PullInfo pullInfo = buildPullInfo(xulDataNode);
            Logger.trigger(pullInfo, 4);
        }
    }

    /**
     * 接收需要收集到服务器的错误
     *
     * @param xulDataNode
     */
    @XulSubscriber(tag = CommonMessage.EVENT_LOG_REPORT_ERROR)
    public void pushError(XulDataNode xulDataNode) {
        if (isRun && xulDataNode != null) {
            PullInfo pullInfo = buildPullInfo(xulDataNode);
            // Codes listed in LoggerErrorMap are suppressed; any other code is triggered at level
            // 6.
            if (!check(pullInfo.getErrcode()))
                Logger.trigger(pullInfo, 6);
        }
    }
}
