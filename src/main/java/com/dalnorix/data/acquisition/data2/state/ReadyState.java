/*
 * Ready state, which sits between the request phase and playback: it is entered only from api and
 * moves on to play, error, stop or finish by installing a new state object on the manager. The
 * api, ready, pause and drag requests log an error and return false. The buffer and complete
 * requests return false without a log.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 就绪状态
 * <p/>
 * 可以切换到播放、错误、停止、结束状态
 */


public class ReadyState implements State {

    public ReadyState() {

    }

    @Override
    public boolean switchToApiState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to api state from ready state !");

        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to ready state from ready state !");

        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {

        // Buffering is refused before play has started, without a log entry.
        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {
        // This is the only transition in the machine that produces a PlayState, which is why every
        // other state refuses play.
        if (stateManager != null) {
            stateManager.setCurrentState(new PlayState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToPauseState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to pause state from ready state !");

        return false;
    }

    @Override
    public boolean switchToDragState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to drag state from ready state !");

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

        return false;
    }

    @Override
    public boolean switchToFinishState(StateManager stateManager) {
        // Finish from ready skips playback entirely and lets the next cycle start at api.
        if (stateManager != null) {
            stateManager.setCurrentState(new FinishState());
            return true;
        }


        return false;
    }
}
