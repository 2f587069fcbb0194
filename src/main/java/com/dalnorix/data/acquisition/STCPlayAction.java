/*
 * Adapts the older playback-reporting API. It wraps PlayParams in a CompatPlayData, creates the
 * current action through STCBigData.playActionCreate and forwards each playback step to that
 * action. Methods that take a position first write it into the shared CompatPlayData and then call
 * the matching step. Unlike STCPage, no method here checks the reporting flag.
 */
package com.dalnorix.data.acquisition;

import com.dalnorix.data.acquisition.bean.PlayParams;
import com.dalnorix.data.acquisition.compat.CompatPlayData;
import com.dalnorix.data.acquisition.utils.Log;

/**
 * 播放-行为
 */

@Deprecated
public class STCPlayAction {
    /**
     * This is the same object handed to playActionCreate, so position updates made here are held
     * in the data the action was created with.
     */
    CompatPlayData compat1PlayData = null;
    private ISTCPlayAction stcPlayActionImplInternal;

    private STCPlayAction(PlayParams playParams) {
        this.compat1PlayData = new CompatPlayData(playParams);
        stcPlayActionImplInternal = STCBigData.playActionCreate(compat1PlayData);
    }

    public static STCPlayAction newInstance(PlayParams playParams) {
        if (playParams == null) {
            // Returns null instead of throwing, so callers must check the result before calling
            // any step.
            Log.e("-PLAY    ", "playParams is null");
            return null;
        }

        return new STCPlayAction(playParams);
    }

    /**
     * api 开始的动作
     */
    public void startApi() {
        stcPlayActionImplInternal.startApi();
    }

    /**
     * api 结束的动作
     */
    public void endApi() {
        stcPlayActionImplInternal.endApi();
    }

    /**
     * 播放准备开始
     */
    public void startPrepare() {
        stcPlayActionImplInternal.startPrepare();
    }

    /**
     * 播放准备结束
     */
    public void endPrepare() {
        stcPlayActionImplInternal.endPrepare();
    }

    /**
     * 播放
     */
    public void startPlay() {
        // The wrapper's startPlay maps to play() on the underlying action.
        stcPlayActionImplInternal.play();
    }


    /**
     * 播放暂停（用户主动触发）
     *
     * @param currentPos 当前播放到的位置
     */
    public void startPause(long currentPos) {
        // The position is stored before the step is called; reversing the order would leave the
        // previous position in the shared data while the step runs.
        compat1PlayData.currentPosition = currentPos;
        stcPlayActionImplInternal.startPause();
    }

    /**
     * 播放暂停结束
     */
    public void endPause() {
        stcPlayActionImplInternal.endPause();
    }

    /**
     * 开始缓冲
     */
    public void startBuffer() {
        stcPlayActionImplInternal.startBuffer();
    }

    /**
     * 结束缓冲
     *
     * @param currentPos 当前播放到的位置
     */
    public void endBuffer(long currentPos) {
        compat1PlayData.currentPosition = currentPos;
        stcPlayActionImplInternal.endBuffer();
    }

    /**
     * 开始拖动
     */
    public void startDrag(long currentPos) {
        // Takes a position even though its comment does not mention one, and stores it first, as
        // the other positioned steps do.
        compat1PlayData.currentPosition = currentPos;
        stcPlayActionImplInternal.startDrag();
    }

    /**
     * 结束拖动
     *
     * @param currentPos 当前播放到的位置
     */
    public void endDrag(long currentPos) {
        compat1PlayData.currentPosition = currentPos;
        stcPlayActionImplInternal.endDrag();
    }

    /**
     * 播放 出错
     */
    public void error(long currentPos) {
        compat1PlayData.currentPosition = currentPos;
        stcPlayActionImplInternal.error();
    }

    /**
     * 播放结束
     */
    public void complete(long currentPos) {
        compat1PlayData.currentPosition = currentPos;
        stcPlayActionImplInternal.complete();
    }

    /**
     * 播放未结束,主动停止播放(关闭、进入下一级，退出等)
     */
    public void close(long currentPos) {
        compat1PlayData.currentPosition = currentPos;
        stcPlayActionImplInternal.close();
    }
}
