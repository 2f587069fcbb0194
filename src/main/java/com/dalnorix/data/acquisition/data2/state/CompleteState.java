/*
 * Complete state, entered from play, buffer, pause or drag. Every request except finish logs an
 * error naming both states and returns false without touching the manager.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 完成状态;只能切换到结束状态
 */

public class CompleteState implements State {
    public CompleteState() {

    }


    @Override
    public boolean switchToApiState(StateManager stateManager) {

        // Refusing api here means a new request cycle has to pass through finish first, since
        // finish is the state that accepts api.
        Log.e("-PLAY    ", "You can't switch to api state from complete state !");

        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to ready state from complete state !");

        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to buffer state from complete state !");

        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to play state from complete state !");

        return false;
    }

    @Override
    public boolean switchToPauseState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to pause state from complete state !");

        return false;
    }

    @Override
    public boolean switchToDragState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to drag state from complete state !");

        return false;
    }

    @Override
    public boolean switchToErrorState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to error state from complete state !");

        return false;
    }

    @Override
    public boolean switchToStopState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to stop state from complete state !");

        return false;
    }

    @Override
    public boolean switchToCompleteState(StateManager stateManager) {
        // Unlike buffer, pause and drag, which re-enter themselves and return true, a repeated
        // complete request is rejected.
        Log.e("-PLAY    ", "You can't switch to complete state from complete state !");

        return false;
    }

    @Override
    public boolean switchToFinishState(StateManager stateManager) {
        // Finish is the only move allowed here. A null manager still returns false, so false can
        // mean either a forbidden move or no manager.
        if (stateManager != null) {
            stateManager.setCurrentState(new FinishState());
            return true;
        }
        return false;
    }
}
