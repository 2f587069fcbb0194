/*
 * Buffering state, one of the playback states. The api and ready requests are refused with a
 * logged error, and the play request is dropped with a differently worded log. Each allowed move
 * installs a new state object on the manager, so no data carries over between transitions.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.utils.Log;

/**
 * 缓冲状态
 * <p/>
 * 可以切换到缓冲、暂停、拖动、错误、停止、完成、结束状态
 */


public class BufferState implements State {
    public BufferState() {

    }

    @Override
    public boolean switchToApiState(StateManager stateManager) {
        Log.e("-PLAY    ", "You can't switch to api state from buffer state !");
        return false;
    }

    @Override
    public boolean switchToReadyState(StateManager stateManager) {

        Log.e("-PLAY    ", "You can't switch to ready state from buffer state !");
        return false;
    }

    @Override
    public boolean switchToBufferState(StateManager stateManager) {
        if (stateManager != null) {
            // Re-entering buffer still counts as a switch: a new BufferState replaces this one and
            // true is returned, so the result can't be used to detect a repeated buffer event.
            stateManager.setCurrentState(new BufferState());
            return true;
        }
        return false;
    }

    @Override
    public boolean switchToPlayState(StateManager stateManager) {
        // Play is accepted only from ready, so once playback has moved on to buffer this request
        // is dropped and false is returned after the log.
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
            // After this move the machine can only go on to finish, since CompleteState refuses
            // every other request.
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
