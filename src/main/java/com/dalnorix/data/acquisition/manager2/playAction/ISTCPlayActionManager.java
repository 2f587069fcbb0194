/*
 * Creates play report objects from play data and tracks the last playing action, whether playback
 * is running and whether any play action exists.
 */
package com.dalnorix.data.acquisition.manager2.playAction;

import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;

/**
 * 播放行为管理：创建播放上报对象并记录播放状态
 */
public interface ISTCPlayActionManager {
    ISTCPlayAction playActionCreate(IPlayData data);

    ISTCPlayActionInternal getLastPlayingAction();

    boolean isPlaying();

    boolean hasPlayAction();
}
