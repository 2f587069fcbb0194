/*
 * Nine kinds: API call, ready, play, pause, buffer, drag, error, finish and stop.
 */
package com.dalnorix.data.acquisition.beanExternal.type;

/**
 * 播放事件类型，作为 event_type 上报
 */
public enum PlayEventType {
    api,
    ready,
    play,
    pause,
    buffer,
    drag,
    error,
    finish,
    stop
}
