/*
 * Installs itself as the process-wide uncaught-exception handler. On a crash it saves an encrypted
 * zip of the recent logs, and on the next init it uploads that zip. A SharedPreferences flag
 * "isCrash" connects the two runs: handleException sets it after ZipFlieTools.saveZipFile, and
 * init's background thread clears it after the upload attempt. After a handled crash it optionally
 * relaunches startActivity in a new task and then kills the process.
 */
package com.dalnorix.tianwei.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.dalnorix.tianwei.sdk.bo.AutoInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.upload.HttpPostUploadImpl;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

import java.io.ByteArrayOutputStream;

public class LoggerCrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";
    private Application application;
    private Class startActivity;

    private LoggerCrashHandler() {
    }

    /**
     * Each call returns a fresh object, so calling init on a second instance chains the first one
     * as its mDefaultHandler.
     */
    public static LoggerCrashHandler getInstance() {
        return new LoggerCrashHandler();
    }

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public void init(Application application, Class startActivity) {
        this.application = application;
        this.startActivity = startActivity;
        // The previous handler is kept so that a case handleException declines can still reach it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        final SharedPreferences sharedPreferences = application.getSharedPreferences("CrashHandler", Context.MODE_PRIVATE);
        boolean isCrash = sharedPreferences.getBoolean("isCrash", false);
        // The upload runs off the calling thread because it does network I/O. The flag is cleared
        // whether or not a zip was found, and regardless of what doUpload did.
        if (isCrash) {
            // 发送奔溃日志.
            new Thread(){
                @Override
                public void run() {
                    UploadInfo uploadInfo = ZipFlieTools.readLatestLogZipFileAndRemove();
                    if (uploadInfo != null) {
                        new HttpPostUploadImpl().doUpload(uploadInfo);
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isCrash", false);
                    editor.commit();
                }
            }.start();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (e != null){
            Log.e(TAG,"线程名称:" + t.toString() + "  /  " + "异常:" + e.toString());
            e.printStackTrace();
        }
        // handleException declines only a null throwable. A null throwable with no previous
        // handler still falls through to the relaunch-and-kill branch.
        if (!handleException(e) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        } else {
            if (application != null && startActivity != null) {
                Intent intent = new Intent(application, startActivity);
                // NEW_TASK is required because the activity is started from the Application
                // context rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                application.startActivity(intent);
            }
            // The process is killed even when no relaunch target is set, so the app never
            // continues after the crash.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable e) {
        boolean ret;
        if (e == null) {
            ret = false;
        } else {
            if (Logger.logPriority <= Logger.CRASH && Logger.open) {
                // Logger.end runs first to stop the service and upload threads. In pull mode, a
                // logcat dump then runs synchronously on the crashing thread to fill LoggerWriter.
                Logger.end();
                LoggerReader loggerReader = new LoggerReader(new AutoInfo(Logger.ERROR_CODE_CRASH, e.getMessage()));
                if (!LoggerService.getInstance().isAuto()) {
                    LoggerService.getInstance().startGetSystemLogs(LoggerService.LOGCAT_CMD_PULL, Long.MAX_VALUE);
                }
                Pair<ByteArrayOutputStream, Boolean> logPair = LoggerWriter.getInstance().getCurrentLogs();
                // isCrash=true keeps readComplete from queueing the zip on UploadService; it is
                // saved to disk instead, for upload on the next launch.
                UploadInfo uploadInfo = loggerReader.readComplete(logPair.first, logPair.second, true);
                ZipFlieTools.saveZipFile(uploadInfo);
                SharedPreferences sharedPreferences = application.getSharedPreferences("CrashHandler", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // commit writes synchronously, so the flag reaches disk before the process is
                // killed a few steps later.
                editor.putBoolean("isCrash", true);
                editor.commit();
            }
            // The result is true even when the gate skipped capture, so the relaunch-and-kill path
            // still runs.
            ret = true;
        }
        return ret;
    }
}
