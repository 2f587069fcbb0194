/*
 * Read view of a play report object: play data, state, playing flag, play sid, and its page's sid
 * and id.
 */
package com.dalnorix.data.acquisition.manager2.playAction;

import com.dalnorix.data.acquisition.beanExternal.IPlayData;

/**
 * 播放上报对象的内部视图
 */
public interface ISTCPlayActionInternal {
    IPlayData getData();

    int getState();

    boolean isPlaying();

    String getPlaySid();

    String getPageSid();

    String getPageId();
}
