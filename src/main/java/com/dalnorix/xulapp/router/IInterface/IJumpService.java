/*
 * Contract for opening a route's target according to its jump type string, with an optional
 * navigation callback.
 */
package com.dalnorix.xulapp.router.IInterface;

import android.content.Context;

import com.dalnorix.xulapp.router.callback.NavigationCallback;
import com.dalnorix.xulapp.router.model.JumpParams;

/**
 * 跳转服务：按跳转类型（JumpType）打开目标
 */
public interface IJumpService {
    /**
     * What is returned depends on the jump type; JumpService returns null for activities, the
     * startService result for services and a new instance otherwise.
     */
    Object doJump(String jumpType, Context context, JumpParams params, NavigationCallback callback);
}
