/*
 * Fallback hook that the router calls, with the original jump parameters, when no route matches.
 */
package com.dalnorix.xulapp.router.IInterface;

import android.content.Context;

import com.dalnorix.xulapp.router.model.JumpParams;

/**
 * 降级服务：找不到路由时调用
 */
public interface IDegradeService {
    void onLost(Context context, JumpParams params);
}
