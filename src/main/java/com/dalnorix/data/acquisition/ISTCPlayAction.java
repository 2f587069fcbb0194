/*
 * Declares the playback callbacks a reporter receives: start/end pairs for API, prepare, pause,
 * buffer and drag, plus single play, error, complete and close events.
 */
package com.dalnorix.data.acquisition;

/**
 * 播放行为上报对象，由 STCBigData.playActionCreate 创建
 */
public interface ISTCPlayAction {
    void startApi();

    void endApi();

    void startPrepare();

    void endPrepare();

    void play();

    void startPause();

    void endPause();

    void startBuffer();

    void endBuffer();

    void startDrag();

    void endDrag();

    void error();

    void complete();

    void close();
}
