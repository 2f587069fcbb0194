package com.dalnorix.xulapp.router.core;

import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.xulapp.router.IInterface.IInterceptor;
import com.dalnorix.xulapp.router.callback.InterceptorCallback;
import com.dalnorix.xulapp.router.model.JumpParams;

import java.util.List;
import java.util.Map;

class InterceptorService {

    public void doInterceptions(final JumpParams params, final InterceptorCallback callback) {
        Map<String, Pair<Integer, IInterceptor>> mInterceptors = DataCenter.INTERCEPTORS;
        String uri = params.getPath();
        if (TextUtils.isEmpty(uri)) {
            if (null != callback) callback.onInterrupt(new Exception("uri is null."));
        } else if (DataCenter.ROUTE_INTERCEPTOR.size() == 0) {
            if (null != callback) callback.onContinue(params);
        } else {
            List<String> stringList = DataCenter.ROUTE_INTERCEPTOR.get(uri);
            if (stringList == null || stringList.size() == 0) {
                if (null != callback) callback.onContinue(params);
            } else {
                // The interceptors run from the last entry to the first, so the one at index 0
                // runs last. The first one that interrupts stops the chain; otherwise the jump
                // continues once all registered interceptors have run.
                int limit = stringList.size() - 1;
                for (int i = limit; i >= 0; i--) {
                    String key = stringList.get(i);
                    Pair<Integer, IInterceptor> pair = mInterceptors.get(key);
                    if (pair != null) {
                        if (null != pair.second && execute(pair.second, params, callback)) {
                            return;
                        }
                    }
                }
                if (null != callback) callback.onContinue(params);
            }
        }
    }


    /**
     * 执行拦截
     *
     * @param iIterator 拦截器
     * @param params    参数
     * @param callback  callback
     * @return true when the jump is interrupted
     */
    private static boolean execute(final IInterceptor iIterator, final JumpParams params, final InterceptorCallback callback) {
        // If process returns true, the jump is interrupted.
        boolean isProcess = iIterator.process(params);
        if (isProcess) {
            if (null != callback) {
                callback.onInterrupt(new Exception(params.getPath() + " is interrupted"));
            }
        }
        return isProcess;
    }
}
