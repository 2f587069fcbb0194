/*
 * Installs itself as the process-wide default uncaught-exception handler, turns any uncaught
 * throwable into an ErrorBean carrying a Java-style stack trace, hands it to STCBigData, and then
 * passes the crash on to whichever handler was installed before it.
 */
package com.dalnorix.data.acquisition.manager2.crash;

import android.app.Application;

import com.dalnorix.data.acquisition.STCBigData;
import com.dalnorix.data.acquisition.beanExternal.ErrorBean;

public class STCCrashHandler implements Thread.UncaughtExceptionHandler{

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public STCCrashHandler(Application application) {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Reporting comes before delegation because the previous handler may end the process,
        // after which nothing further would run.
        sendError(t,e);
        mDefaultHandler.uncaughtException(t,e);
    }

    private void sendError(Thread t, Throwable e) {
        if (e==null){
            return ;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(e.toString()+"\n");
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        if (stackTraceElements!=null){
            for (StackTraceElement traceElement : stackTraceElements) {
                stringBuilder.append("\tat "+traceElement+"\n");
            }
        }
        ErrorBean errorBean = new ErrorBean("crash","10010000",e.getClass().getName(),stringBuilder.toString());
        STCBigData.sendErrorData(errorBean);
    }
}
