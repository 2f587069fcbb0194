/*
 * Contract for a repeating heartbeat: a one-time start, a resumable start, and a stop.
 */
package com.dalnorix.data.acquisition.manager2.heartbeat;

public interface IHeartBeat {
    /**
     * 启动一次
     */
    void startOnceHeartBeat();

    /**
     * 开始心跳
     */
    void startHeartBeat();

    /**
     * 停止心跳
     */
    void stopHeartBeat();
}
