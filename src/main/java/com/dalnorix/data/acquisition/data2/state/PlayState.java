/*
 * Play state, which hands off to the other playback states. Buffer, pause, drag, error, stop,
 * complete and finish are each installed on the manager as a new object, and true is returned. The
 * api, ready and play requests are refused with a log naming both states and false.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 播放状态
 * <p/>
 * 可以切换到缓冲、暂停、拖动、错误、停止、完成、结束状态
 */

public class PlayState implements State {


    public PlayState() {

    }

    @Override
    public boolean switchToApiState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to api state from play state !");

        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to ready state from play state !");

        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {
        if (stateManager != null) {
            // Once play hands off to buffer, pause or drag, none of those states moves back to
            // play.
            stateManager.setCurrentState(new BufferState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {
        // Unlike buffer, pause and drag, which re-enter themselves, play rejects a second play
        // request, so PlayState is entered only once for each ready.
        Log.e("-PLAY    ", "You can't switch to play state from play state !");
        return false;
    }

    @Override
    public boolean switchToPauseState(StateManager stateManager) {
        if (stateManager != null) {
            stateManager.setCurrentState(new PauseState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToDragState(StateManager stateManager) {
        if (stateManager != null) {
            stateManager.setCurrentState(new DragState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToErrorState(StateManager stateManager) {
        if (stateManager != null) {
            stateManager.setCurrentState(new ErrorState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToStopState(StateManager stateManager) {
        if (stateManager != null) {
            stateManager.setCurrentState(new StopState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToCompleteState(StateManager stateManager) {
        if (stateManager != null) {
            // After complete, the only move accepted is finish.
            stateManager.setCurrentState(new CompleteState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToFinishState(StateManager stateManager) {
        if (stateManager != null) {
            // Finish ends the cycle, and the next cycle starts with the api move out of
            // FinishState.
            stateManager.setCurrentState(new FinishState());
            return true;
        }
        return false;
    }

}
