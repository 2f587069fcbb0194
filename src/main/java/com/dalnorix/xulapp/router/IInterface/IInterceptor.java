package com.dalnorix.xulapp.router.IInterface;

import com.dalnorix.xulapp.router.model.JumpParams;

/**
 * 路由拦截器
 */
public interface IInterceptor {
    /**
     * @return true 拦截本次跳转
     */
    boolean process(JumpParams params);
}
