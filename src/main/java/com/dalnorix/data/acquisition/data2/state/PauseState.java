/*
 * Pause state, with the same transition table as buffer and drag. Buffer, pause, drag, error,
 * stop, complete and finish each install a new state object on the manager and return true. The
 * api, ready and play requests are refused with a logged error and false.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 暂停状态
 * <p/>
 * 可以切换到缓冲、暂停、拖动、错误、停止、完成、结束状态
 */

public class PauseState implements State {


    public PauseState() {

    }

    @Override
    public boolean switchToApiState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to api state from pause state !");

        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to ready state from pause state !");

        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {
        if (stateManager != null) {
            // A resume from pause goes through buffer, not play, since play can only be entered
            // from ready.
            stateManager.setCurrentState(new BufferState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {

        // This is the same message used by buffer and drag, unlike the other refusals, which name
        // both states.
        Log.e("-PLAY    ", "play state only need once time,so  ignore this!");

        return false;
    }

    @Override
    public boolean switchToPauseState(StateManager stateManager) {
        if (stateManager != null) {
            // A repeated pause builds a new PauseState and returns true, so duplicate pause events
            // are accepted rather than rejected.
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
            // An error reached from pause leaves finish as the machine's only exit.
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
            stateManager.setCurrentState(new CompleteState());
            return true;
        }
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
