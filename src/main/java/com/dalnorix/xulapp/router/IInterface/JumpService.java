/*
 * Default jump handling: it looks up the route for the params, then starts an activity, starts a
 * service or creates an object, depending on the jump type. Every target receives the URI query
 * parameters as string extras.
 */
package com.dalnorix.xulapp.router.IInterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalnorix.xulapp.router.callback.NavigationCallback;
import com.dalnorix.xulapp.router.core.DataCenter;
import com.dalnorix.xulapp.router.model.JumpParams;
import com.dalnorix.xulapp.router.model.JumpType;
import com.dalnorix.xulapp.router.model.PageMeta;

/**
 * 默认跳转服务：Activity 以参数的 bundle 启动，Service 以同样的 intent 启动，其它类型实例化后返回
 */
public class JumpService implements IJumpService {

    @Override
    public Object doJump(String jumpType, Context context, JumpParams params, NavigationCallback callback) {
        // A missing route or a route with no destination class ends the jump here with null, and
        // nothing is started.
        PageMeta meta = DataCenter.getPageMeta(params);
        Class<?> destination = meta == null ? null : meta.getDestination();
        if (destination == null) {
            return null;
        }
        // The extras are the bundle of query strings that JumpParams built, so a URI with "?id=7"
        // gives the target the extra id="7".
        Intent intent = new Intent(context, destination).putExtras(params.getBundle());
        // The type is compared without regard to case, so "activity" and "ACTIVITY" both match
        // JumpType.ACTIVITY.
        if (JumpType.ACTIVITY.equalsIgnoreCase(jumpType)) {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity, such as the application context.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return null;
        }
        if (JumpType.SERVICE.equalsIgnoreCase(jumpType)) {
            // startService returns the started ComponentName, or null when no matching service
            // exists.
            return context.startService(intent);
        }
        // Any other type, "Unknown" included, gets a no-argument instance of the destination; the
        // intent is not used, and a failure is printed and yields null.
        try {
            return destination.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
