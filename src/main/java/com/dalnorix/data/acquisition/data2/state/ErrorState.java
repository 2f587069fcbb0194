/*
 * Error state, which allows only the move to finish; that move installs a new FinishState on the
 * manager and returns true. Every other request returns false, and all of them except complete log
 * an error naming both states first.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 错误状态
 * <p/>
 * 只能切换到结束状态
 */
public class ErrorState implements State {


    public ErrorState() {

    }

    @Override
    public boolean switchToApiState(StateManager stateManager) {
        // Refusing api and ready means recovery has to go through finish, whose only exit is api.
        Log.e("-PLAY    ", "You can't switch to api state from error state !");

        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to ready state from error state !");

        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to buffer state from error state !");

        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to play state from error state !");
        return false;
    }

    @Override
    public boolean switchToPauseState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to pause state from error state !");
        return false;
    }

    @Override
    public boolean switchToDragState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to drag state from error state !");
        return false;
    }

    @Override
    public boolean switchToErrorState(StateManager stateManager) {
        // A repeated error request is rejected, so the first error stays as the current state
        // until finish.
        Log.e("-PLAY    ", "You can't switch to error state from error state !");
        return false;
    }

    @Override
    public boolean switchToStopState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to stop state from error state !");
        return false;
    }

    @Override
    public boolean switchToCompleteState(StateManager stateManager) {
        // The complete request is refused without a log entry.
        return false;
    }

    @Override
    public boolean switchToFinishState(StateManager stateManager) {
        // With a null manager the move fails and false is returned, even though finish is allowed.
        if (stateManager != null) {
            stateManager.setCurrentState(new FinishState());
            return true;
        }
        return false;
    }
}
