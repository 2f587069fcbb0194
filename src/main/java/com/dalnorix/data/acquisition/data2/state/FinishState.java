/*
 * Finish state, which ends one cycle and opens the next; its only accepted move is to api, which
 * starts a new request phase. The ready, buffer, play, pause, drag and error requests log and
 * return false. The stop, complete and finish requests return false without logging.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 结束状态
 * <p/>
 * 只能切换到网络请求状态
 */

public class FinishState implements State {

    public FinishState() {

    }

    @Override
    public boolean switchToApiState(StateManager stateManager) {
        // Together with ApiState this closes a loop: api, then ready, play and the playback
        // states, then finish, then api again.
        if (stateManager != null) {
            stateManager.setCurrentState(new ApiState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {

        Log.e("-PLAY    ", "You can't switch to ready state from finish state !");
        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to buffer state from finish state !");
        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to play state from finish state !");

        return false;
    }

    @Override
    public boolean switchToPauseState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to pause state from finish state !");

        return false;
    }

    @Override
    public boolean switchToDragState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to drag state from finish state !");

        return false;
    }

    @Override
    public boolean switchToErrorState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to error state from finish state !");

        return false;
    }

    @Override
    public boolean switchToStopState(StateManager stateManager) {

        // A stop request after finish is dropped without a log entry.
        return false;
    }

    @Override
    public boolean switchToCompleteState(StateManager stateManager) {

        return false;
    }

    @Override
    public boolean switchToFinishState(StateManager stateManager) {
        // A second finish is refused, so only the first finish request in a cycle returns true.
        return false;
    }
}
