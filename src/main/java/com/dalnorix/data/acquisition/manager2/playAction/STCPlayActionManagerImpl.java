/*
 * Keeps one shared registry of play sessions, so other code can ask whether any session is playing
 * and which one was started last. Sessions are created by playActionCreate but only enter the list
 * when they call startApi, which inserts at the head, and leave it through removePlayAction when
 * they finish. The list holds weak references, so a session no longer referenced elsewhere is
 * skipped by getLastPlayingAction and isPlaying without an explicit remove.
 */
package com.dalnorix.data.acquisition.manager2.playAction;

import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class STCPlayActionManagerImpl implements ISTCPlayActionManager {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile STCPlayActionManagerImpl instance;
    private ArrayList<WeakReference<ISTCPlayActionInternal>> playActions;
    private STCDataShareCenter dataCenter;
    private IDataManager dataManager;

    private STCPlayActionManagerImpl(STCDataShareCenter dataCenter, IDataManager dataManager) {
        this.dataCenter = dataCenter;
        this.dataManager = dataManager;
        playActions = new ArrayList<>();
    }

    /**
     * Only the first call's arguments are used; later calls return the same instance and ignore
     * theirs.
     */
    public static STCPlayActionManagerImpl getInstance(STCDataShareCenter dataCenter, IDataManager dataManager) {
        if (instance == null) {
            synchronized (STCPlayActionManagerImpl.class) {
                if (instance == null) {
                    instance = new STCPlayActionManagerImpl(dataCenter, dataManager);
                }
            }
        }

        return instance;
    }


    @Override
    public ISTCPlayAction playActionCreate(IPlayData data) {
        return new STCPlayActionImplInternal(this, dataCenter, dataManager, data);
    }

    @Override
    public ISTCPlayActionInternal getLastPlayingAction() {
        if (playActions != null && playActions.size() > 0) {
            // Returns the first live entry, which is the session whose startApi ran most recently,
            // whether or not it is playing.
            for (WeakReference<ISTCPlayActionInternal> action : playActions) {
                if (action != null && action.get() != null) {
                    return action.get();
                }
            }
        }
        return null;
    }

    @Override
    public boolean isPlaying() {
        //获取观看状态
        if (playActions != null && playActions.size() > 0) {
            for (WeakReference<ISTCPlayActionInternal> action : playActions) {
                if (action != null && action.get() != null) {
                    if (action.get().isPlaying()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasPlayAction() {
        // Cleared weak references are counted too, so this can be true when no live session
        // remains.
        return playActions.size() > 0;
    }

    public void addPlayAction(ISTCPlayActionInternal playAction) {
        playActions.add(0, new WeakReference<ISTCPlayActionInternal>(playAction));
    }

    public void removePlayAction(ISTCPlayActionInternal playAction) {
        Iterator<WeakReference<ISTCPlayActionInternal>> iterator = playActions.iterator();
        while (iterator.hasNext()) {
            WeakReference<ISTCPlayActionInternal> item = iterator.next();
            // Cleared references are pruned in the same pass, and every entry for this session is
            // removed, duplicates included.
            if (item.get() == null || item.get() == playAction) {
                iterator.remove();
            }
        }
    }
}
