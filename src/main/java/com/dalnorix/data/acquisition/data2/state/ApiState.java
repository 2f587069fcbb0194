/*
 * State object for the phase while a request is outstanding, in a machine where each State class
 * answers every transition request itself. An allowed move replaces the manager's current state
 * with a new instance of the target and returns true. A refused move logs an error naming both
 * states and returns false, leaving the current state as it was.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 网络请求状态
 * <p/>
 * 可以切换到就绪、错误、停止、结束状态
 */
public class ApiState implements State {


    public ApiState() {

    }

    @Override
    public boolean switchToApiState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to api state from api state !");
        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {
        // A null manager is the only way an allowed move fails, so false from this method means no
        // manager, not a forbidden move.
        if (stateManager != null) {
            // ReadyState is built only here, so play, which only ready accepts, can be reached
            // only by passing through api first.
            stateManager.setCurrentState(new ReadyState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {

        Log.e("-PLAY    ", "You can't switch to buffer state from api state !");
        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to play state from api state !");
        return false;
    }

    @Override
    public boolean switchToPauseState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to pause state from api state !");
        return false;
    }

    @Override
    public boolean switchToDragState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to drag state from api state !");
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
        // Refused without a log entry, unlike the other refused moves in this class, which log
        // first.
        return false;
    }

    @Override
    public boolean switchToFinishState(StateManager stateManager) {
        if (stateManager != null) {
            stateManager.setCurrentState(new FinishState());
            return true;
        }
        return false;
    }
}
