/*
 * Represents the stopped player state, which rejects every transition except the one to
 * FinishState. Each rejected request logs an error under the "-PLAY" tag naming the target state
 * and returns false, leaving the manager's state unchanged; a repeated stop request is rejected
 * too.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 播放器状态类->STOP状态
 */
public class StopState implements State {
    /**
     * The context is unused in the rejecting methods, so these rejections hold even when it is
     * null.
     */
    @Override
    public boolean switchToApiState(StateManager context) {
        Log.e("-PLAY    ", "You can't switch to api state from stop state !");
        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager context) {
        Log.e("-PLAY    ", "You can't switch to ready state from stop state !");
        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager context) {
        Log.e("-PLAY    ", "You can't switch to buffer state from stop state !");
        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager context) {
        Log.e("-PLAY    ", "You can't switch to play state from stop state !");
        return false;
    }

    @Override
    public boolean switchToPauseState(StateManager context) {
        Log.e("-PLAY    ", "You can't switch to pause state from stop state !");
        return false;
    }

    @Override
    public boolean switchToDragState(StateManager context) {
        Log.e("-PLAY    ", "You can't switch to drag state from stop state !");
        return false;
    }

    @Override
    public boolean switchToErrorState(StateManager context) {
        Log.e("-PLAY    ", "You can't switch to error state from stop state !");
        return false;
    }

    @Override
    public boolean switchToStopState(StateManager context) {
        Log.e("-PLAY    ", "You can't switch to stop state from stop state !");
        return false;
    }

    @Override
    public boolean switchToCompleteState(StateManager context) {
        Log.e("-PLAY    ", "You can't switch to complete state from stop state !");
        return false;
    }

    @Override
    public boolean switchToFinishState(StateManager context) {
        // A null context cannot take a new state, so the move fails with false and, unlike the
        // other methods, nothing is logged.
        if (context != null) {
            // Installs a new FinishState on the manager; getStateCode then reports STATE_FINISH,
            // that is 16.
            context.setCurrentState(new FinishState());
            return true;
        }

        return false;
    }
}
