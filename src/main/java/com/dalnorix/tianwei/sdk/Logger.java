/*
 * Static front end for the log SDK. The public fields hold settings that the rest of the SDK
 * reads. d/i/w/e pass lines through a priority-and-open gate to LoggerWriter, and trigger queues a
 * LoggerReader on LoggerService so the current logs are packaged and uploaded. The settings must
 * be assigned before start, because start reads logMode and uploadMode once to launch
 * LoggerService and UploadService; end stops both. The init methods write device and user values
 * into BaseInfo's static fields.
 */
package com.dalnorix.tianwei.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.PullInfo;
import com.dalnorix.tianwei.sdk.upload.UploadService;
import com.dalnorix.tianwei.sdk.utils.AppUtils;
import com.dalnorix.tianwei.sdk.utils.DeviceIdentifier;

/**
 *  open：用于控制是否启用LoggerSDK，默认为true启用。
 *
 * LOG_MODE_AUTO:用于设置LoggerService是自动抓取日志还是按需抓取。
 * LOG_MODE_PULL:按需抓取日志,只有通过DoLog触发才会去抓取logcat -d日志。
 * LOG_MODE_AUTO:自动抓取日志,在调用start方法后会自动通过logcat的vt模式持续抓取日志，不管是否需要上传。
 * 默认为自动抓取。
 *
 * uploadMode:用于设置上传模式
 * UPLOAD_MODE_SERVICE：实时上传。收集完毕立即上传。
 * UPLOAD_MODE_LOCAL：持续保存到本地的指定文件中。当调用Logger.end，且文件达到一定大小后，SDK会上传日志。
 *
 * zipFileMaxSize：日志保存到本地日志文件的最大文件大小，单位M。达到后自动上传。
 *
 * zipFileSaveDirectoryPath：当LoggerSDK的配置为UPLOAD_MODE_LOCAL时的日志文件保存路径，默认为"mnt/sdcard/"。
 */
public class Logger {

    public static final String TAG = "logger.Logger";

    public final static String ERROR_CODE_CRASH = "crash_log";

    public final static String ERROR_CODE_INITIATIVE = "auto_log";

    public static final int LOG_MODE_AUTO = 1;

    public static final int LOG_MODE_PULL = 2;

    public static final int UPLOAD_MODE_SERVICE = 1;

    public static final int UPLOAD_MODE_LOCAL = 2;

    /**
     * Set to true by trigger, but only when the request passes the gate; nothing in this class
     * clears it.
     */
    public static boolean isTriggerUploadToService = false;

    public static String reportUrl = "http://203.0.113.71:8100";
    public static boolean open = true;
    public static String reportTerminalLogSecretPrefix = "YOUR_SECRET_PREFIX";
    public static String zipFileSaveDirectoryPath = "mnt/sdcard/";
    /**
     * 单位M
     */
    public static int zipFileMaxSize = 6;
    public static int retryMaxCount = 3;

    /**
     * Minimum level accepted by log and trigger, compared as logPriority <= level. With DEBUG (3),
     * VERBOSE (2) lines are dropped while DEBUG through ASSERT pass.
     */
    public static int logPriority = Log.DEBUG;
    public static int uploadMode = UPLOAD_MODE_SERVICE;
    public static int logMode = LOG_MODE_AUTO;
    public static int logFileMaxSize = 1024 * 1024;

    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;
    /**
     * One above ASSERT (7). LoggerCrashHandler uses it as the crash level, so crash capture passes
     * the gate unless logPriority is raised above 8.
     */
    public static final int CRASH = 8;

    public static void d(String tag, String info) {
        log(tag, info, DEBUG);
    }

    public static void i(String tag, String info) {
        log(tag, info, INFO);
    }

    public static void w(String tag, String info) {
        log(tag, info, WARN);
    }

    public static void e(String tag, String info) {
        log(tag, info, ERROR);
    }

    /**
     * 手动触发日志信息收集并上传。
     *
     * @param info     错误信息
     * @param logLevel 日志级别
     */
    public static void trigger(PullInfo info, int logLevel) {
        // A request below logPriority, or made while open is false, is dropped silently and does
        // not set isTriggerUploadToService.
        if (logPriority <= logLevel && open) {
            LoggerService.getInstance().addLoggerReader(new LoggerReader(info));
            isTriggerUploadToService = true;
        }
    }

    private static void log(String tag, String log, int logLevel) {
        if (logPriority <= logLevel && open) {
            LoggerWriter.getInstance().write(logLevel, tag, log);
        }
    }

    /**
     * 日志采样。
     *
     * @param sampleRate 采样率
     * @return 结果
     */
    public static boolean trySample(int sampleRate) {
        // Any rate of 100 or more always samples, and a rate of 0 or less never does.
        if (sampleRate >= 100) {
            return true;
        }
        int min = 1;
        int max = 100;
        // Math.random() is in [0,1), so the expression spans [1,101) and the cast yields an
        // integer 1..100. For example, with sampleRate 30, the values 1..30 succeed, which is
        // about 30% of calls.
        int random = (int) (min + Math.random() * ((long) max - min + 1));
        return random <= sampleRate;
    }

    public static void start(Context context) {

        // Device fields are filled before the service threads begin producing captures.
        initBaseInfoCommonParam(context);

        // Only LOG_MODE_AUTO starts continuous logcat capture; any other value gives pull-only
        // behaviour.
        LoggerService.getInstance().start(logMode == Logger.LOG_MODE_AUTO);

        UploadService.getInstance().start(uploadMode);
    }

    private static void initBaseInfoCommonParam(Context context) {
        // A null context leaves the existing BaseInfo device fields untouched.
        if (context != null) {
            BaseInfo.device_id = DeviceIdentifier.getAAADeviceId(context);
            BaseInfo.device_resolution = AppUtils.getWindowResolution(context);
        }
    }

    public static void end() {
        LoggerService.getInstance().end();
        UploadService.getInstance().end();
    }

    /**
     *  设备信息收集
     * @param appversion 客户端app版本号
     * @param deviceId 设备ID
     * @param deviceMac 设备MAC地址
     */
    public static void initDevieLoggerParams(String appversion, String deviceId, String deviceMac){
        // An empty or null appversion keeps the previous value, but deviceId and deviceMac are
        // always overwritten, even with null. Calling this after start replaces the device_id that
        // start derived.
        if(!TextUtils.isEmpty(appversion)){
            BaseInfo.appversion = appversion;
        }
        BaseInfo.device_id = deviceId;
        BaseInfo.device_mac = deviceMac;
    }

    /**
     *  用户信息收集
     * @param uuid 用户ID
     * @param uuname 用户昵称
     */
    public static void initUserLoggerParams(String uuid, String uuname){
        BaseInfo.uuid = uuid;
        BaseInfo.uname = uuname;
    }
}
