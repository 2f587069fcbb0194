/*
 * Drag state, entered from play, buffer or pause. It has the same transition table as buffer and
 * pause: each allowed move installs a new state object on the manager and returns true. The api
 * and ready requests are refused with a log naming both states, and the play request is refused
 * with the shared one-time-play message.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 拖动状态
 * <p/>
 * 可以切换到缓冲、暂停、拖动、错误、停止、完成、结束状态
 */

public class DragState implements State {

    public DragState() {

    }

    @Override
    public boolean switchToApiState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to api state from drag state !");

        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to ready state from drag state !");

        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {
        if (stateManager != null) {
            stateManager.setCurrentState(new BufferState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {

        // Play is accepted only from ready, so a resume after dragging has to stay among buffer,
        // pause and drag.
        Log.e("-PLAY    ", "play state only need once time,so  ignore this!");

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
            // A repeated drag replaces this instance with a new DragState and reports true, so
            // each drag in a series is accepted.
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
            // Moving to complete leaves finish as the only next move, since CompleteState refuses
            // everything else.
            stateManager.setCurrentState(new CompleteState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToFinishState(StateManager stateManager) {
        if (stateManager != null) {
            // Finish is accepted by every shown state except init and finish itself, which makes
            // it the common exit before the next api phase.
            stateManager.setCurrentState(new FinishState());
            return true;
        }
        return false;
    }
}
