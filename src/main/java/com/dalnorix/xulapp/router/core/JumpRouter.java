package com.dalnorix.xulapp.router.core;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.dalnorix.xulapp.router.IInterface.IDegradeService;
import com.dalnorix.xulapp.router.IInterface.IJumpService;
import com.dalnorix.xulapp.router.IInterface.JumpService;
import com.dalnorix.xulapp.router.callback.NavigationCallback;
import com.dalnorix.xulapp.router.model.JumpParams;

public class JumpRouter {
    private static volatile JumpRouter instance = null;
    private static volatile IDegradeService degradeService = null;
    private static volatile InterceptorService interceptorService = null;
    private static volatile IJumpService jumpService = null;
    private static Context mContext;
    /**
     * Turns on the debug logging in AutoCollect and DataCenter.
     */
    public static boolean DEBUG = false;

    /**
     * The services below are set to defaults when the instance is first created. A jump or
     * interceptor service set before then is kept.
     */
    public static JumpRouter getInstance() {
        if (instance == null) {
            synchronized (JumpRouter.class) {
                if (instance == null) {
                    instance = new JumpRouter();
                    if (jumpService == null) {
                        jumpService = new JumpService();
                    }
                    if (interceptorService == null) {
                        interceptorService = new InterceptorService();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * 初始化路由.
     *
     * @param application
     * @param suffix      后缀
     * @return
     */
    public synchronized static boolean init(Application application, String suffix) {
        // suffix is used as the package filter. Collected classes must contain it and also
        // AutoCollect's own suffix.
        mContext = application;
        AutoCollect.init(mContext.getPackageCodePath(), suffix);
        return true;
    }

    /**
     * 初始化路由.
     *
     * @param application
     * @return
     */
    public synchronized static boolean init(Application application) {
        // The application's package name is the filter for collected classes.
        mContext = application;
        AutoCollect.init(mContext);
        return true;
    }

    /**
     * setDegradeService.
     *
     * @param service
     */
    public synchronized static boolean setDegradeService(IDegradeService service) {
        degradeService = service;
        return true;
    }

    /**
     * setJumpService.
     *
     * @param service
     */
    public synchronized static boolean setJumpService(IJumpService service) {
        jumpService = service;
        return true;
    }

    /**
     * This stays null until getInstance first runs. While it is null, JumpCenter navigates without
     * interceptors.
     */
    public static InterceptorService getInterceptorService() {
        return interceptorService;
    }

    public static void setInterceptorService(InterceptorService service) {
        interceptorService = service;
    }

    public IJumpService getJumpService() {
        return jumpService;
    }

    public IDegradeService getDegradeService() {
        return degradeService;
    }

    /**
     * Build JumpParams.
     *
     * @param uri
     * @return
     */
    public JumpParams buildUri(Uri uri) {
        return new JumpParams(uri);
    }

    /**
     * Jump to next page by params.
     *
     * @param context  跳转页面的上下文
     * @param params   跳转参数
     * @param callback 自定义跳转回调
     * @return
     */
    public Object navigation(Context context, JumpParams params, NavigationCallback callback) {
        return JumpCenter.getInstance().navigation(context, params, callback);
    }

    /**
     * Jump to next page by params.
     *
     * @param context 跳转页面的上下文
     * @param params  跳转参数
     * @return
     */
    public Object navigation(Context context, JumpParams params) {
        // With no callback, every lost jump goes to the degrade service, if one is set.
        return JumpCenter.getInstance().navigation(context, params, null);
    }
}
