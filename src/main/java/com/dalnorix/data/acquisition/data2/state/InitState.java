/*
 * Starting state of the machine, whose only accepted move is to api; that move installs a new
 * ApiState on the manager. Every other request returns false without logging, so the return value
 * is the only sign that a call was refused.
 */
package com.dalnorix.data.acquisition.data2.state;

/**
 * 初始状态
 * <p/>
 * 只能切换到网络请求状态
 */

public class InitState implements State {

    public InitState() {

    }

    @Override
    public boolean switchToApiState(StateManager stateManager) {
        // None of the state classes constructs an InitState, so moving through these classes never
        // brings the machine back here.
        if (stateManager != null) {
            stateManager.setCurrentState(new ApiState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {

        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {

        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {


        return false;
    }

    @Override
    public boolean switchToPauseState(StateManager stateManager) {


        return false;
    }

    @Override
    public boolean switchToDragState(StateManager stateManager) {


        return false;
    }

    @Override
    public boolean switchToErrorState(StateManager stateManager) {

        return false;
    }

    @Override
    public boolean switchToStopState(StateManager stateManager) {

        return false;
    }

    @Override
    public boolean switchToCompleteState(StateManager stateManager) {

        return false;
    }

    @Override
    public boolean switchToFinishState(StateManager stateManager) {
        // Even finish is refused here, so a cycle has to start with api before it can end.
        return false;
    }
}
