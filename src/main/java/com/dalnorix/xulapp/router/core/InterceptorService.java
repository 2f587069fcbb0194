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
                // runs last. Only index 0 can signal continuation. A count of 0 means no listed
                // key resolved to a registered interceptor.
                int limit = stringList.size() - 1;
                int count = 0;
                for (int i = limit; i >= 0; i--) {
                    String key = stringList.get(i);
                    Pair<Integer, IInterceptor> pair = mInterceptors.get(key);
                    if (pair != null) {
                        if (null != pair.second) {
                            execute(i, pair.second, params, callback);
                            count++;
                        }
                    }
                }
                if (count == 0 && null != callback) callback.onContinue(params);
            }
        }
    }


    /**
     * 执行拦截
     *
     * @param index     索引
     * @param iIterator 拦截器
     * @param params    参数
     * @param callback  callback
     */
    private static void execute(int index, final IInterceptor iIterator, final JumpParams params, final InterceptorCallback callback) {

        if (null == iIterator) {
            if (null != callback) callback.onContinue(params);
        } else {
            // If process returns true, the jump is interrupted.
            boolean isProcess = iIterator.process(params);
            if (isProcess) {
                if (null != callback) {
                    callback.onInterrupt(new Exception(params.getPath() + " is interrupted"));
                }
            } else if (index == 0) {
                if (null != callback) callback.onContinue(params);
            }
        }
    }
}
