/*
 * Carries one jump from checked parameters through optional interception to the jump service,
 * reporting progress to a NavigationCallback. navigation validates first. It then either hands the
 * parameters to the InterceptorService, whose continue callback runs _navigation, or calls
 * _navigation directly when no interceptor service is registered. _navigation resolves the page
 * meta from DataCenter, picks a jump type and delegates to the configured IJumpService, falling
 * back to a new JumpService. A route that cannot be found goes through onLost, which asks the
 * caller's callback first and otherwise the degrade service.
 */
package com.dalnorix.xulapp.router.core;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.router.IInterface.IJumpService;
import com.dalnorix.xulapp.router.IInterface.JumpService;
import com.dalnorix.xulapp.router.callback.InterceptorCallback;
import com.dalnorix.xulapp.router.callback.NavigationCallback;
import com.dalnorix.xulapp.router.model.JumpParams;
import com.dalnorix.xulapp.router.model.JumpType;
import com.dalnorix.xulapp.router.model.PageMeta;

class JumpCenter {
    private static final String TAG = JumpCenter.class.getSimpleName();
    private static volatile JumpCenter instance = null;
    private InterceptorService interceptorService;

    /**
     * Lazily created singleton; the lock is JumpRouter's class object, shared with JumpRouter's
     * own singleton creation.
     */
    public static JumpCenter getInstance() {
        if (instance == null) {
            synchronized (JumpRouter.class) {
                if (instance == null) {
                    instance = new JumpCenter();
                }
            }
        }
        return instance;
    }


    /**
     * Jump to next page by params.
     *
     * @param context  跳转页面的上下文
     * @param params   params  跳转参数
     * @param callback 自定义跳转回调
     * @return Object
     */
    public Object navigation(Context context, final JumpParams params, final NavigationCallback callback) {
        Object jumpInstance = null;
        // A null context falls back to the application context for the jump itself.
        final Context currentContext = context == null ? XulApplication.getAppContext() : context;
        if (!checkParams(params, callback)) {
            // 256 marks missing params, URI or path, and no interception or jump follows.
            onLost(256, params, callback, context);
        } else {
            // The interceptor service is static in JumpRouter and stays null until
            // JumpRouter.getInstance creates a default or one is set.
            InterceptorService interceptorService = JumpRouter.getInterceptorService();
            if (interceptorService != null) {
                interceptorService.doInterceptions(params, new InterceptorCallback() {
                    @Override
                    public void onContinue(JumpParams params) {
                        try {
                            // The jump result is dropped on this path, so navigation returns null
                            // whenever an interceptor service exists.
                            _navigation(currentContext, params, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onInterrupt(Throwable exception) {
                        if (callback != null) {
                            // An interruption reports the params to the callback without the
                            // exception, and onLost is not called.
                            callback.onInterrupt(params);
                        }
                    }
                });
            } else {
                try {
                    jumpInstance = _navigation(currentContext, params, callback);
                } catch (Exception e) {
                    // Exceptions from _navigation, including its own lookup failures, are printed
                    // and swallowed, leaving the return value null.
                    e.printStackTrace();
                }
            }
        }

        return jumpInstance;
    }

    /**
     * 跳到下个页面
     *
     * @param context  跳转页面的上下文
     * @param params   params  跳转参数
     * @param callback 自定义跳转回调
     * @return Object
     * @throws Exception
     */
    private Object _navigation(Context context, JumpParams params, final NavigationCallback callback) throws Exception {
        Object jumpInstance = null;
        Context currentContext = context == null ? XulApplication.getAppContext() : context;
        PageMeta meta = DataCenter.getPageMeta(params);
        if (meta == null) {
            // 257 marks a path with no matching meta; onLost runs first, and the throw then ends
            // the jump.
            onLost(257, params, callback, currentContext);
            throw new Exception("failed to get page meta:" + meta + "," + params.getUri());
        }
        Class<?> className = meta.getDestination();
        if (className == null) {
            onLost(257, params, callback, currentContext);
            throw new Exception("failed to get className meta:" + meta + "," + params.getUri());
        }
        IJumpService jumpService = JumpRouter.getInstance().getJumpService();
        if (jumpService == null) {
            jumpService = new JumpService();
        }
        if (callback != null) {
            // onFound fires before the jump type is checked; its return value is ignored, as is
            // that of onArrival.
            callback.onFound(params);
        }
        String jumpType = JumpType.parse(className);
        // A known type derived from the destination class wins; otherwise the bundle's "jumpType"
        // string is used, and an empty one throws without calling onLost.
        if (!"Unknown".equalsIgnoreCase(jumpType)) {
            if (callback != null) {
                // onArrival fires just before doJump, not after the jump has happened.
                callback.onArrival(params);
            }
            jumpInstance = jumpService.doJump(JumpType.parse(className), currentContext, params, callback);
        } else {
            jumpType = params.getBundle().getString("jumpType");
            if (TextUtils.isEmpty(jumpType)) {
                throw new Exception("Unknown jumpType meta:" + meta + "," + params.getUri());
            }
            if (callback != null) {
                callback.onArrival(params);
            }
            jumpInstance = jumpService.doJump(jumpType, currentContext, params, callback);
        }
        return jumpInstance;
    }

    /**
     * 校验参数
     *
     * @param params   页面跳转参数
     * @param callback 自定页面跳转抽象接口
     * @return
     */
    private boolean checkParams(JumpParams params, NavigationCallback callback) {
        // The callback is not consulted here; a jump is valid when params, its URI and a non-empty
        // path are all present.
        if (params == null || params.getUri() == null) {
            return false;
        } else {
            String uriPath = params.getPath();
            if (TextUtils.isEmpty(uriPath)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * 页面跳转丢包
     *
     * @param type
     * @param params
     * @param callback
     */
    private void onLost(int type, JumpParams params, NavigationCallback callback, Context context) {
        // A true return from the callback's onLost means it handled the loss; with no callback or
        // a false return, the degrade service, if set, gets the context and params.
        if (callback == null || !callback.onLost(type, params)) {
            if (JumpRouter.getInstance().getDegradeService() != null) {
                JumpRouter.getInstance().getDegradeService().onLost(context, params);
            }
        }
    }
}
