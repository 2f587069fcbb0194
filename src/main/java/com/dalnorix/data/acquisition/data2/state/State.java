/*
 * Contract for every state in the playback state machine. Each method asks the current state to
 * move to the target state, and the implementation either installs a new state on the given
 * StateManager or refuses, returning false.
 */
package com.dalnorix.data.acquisition.data2.state;

/**
 * 顶层的状态
 * <p/>
 * 每个方法尝试切换到对应状态，成功时返回 true
 */

public interface State {
    boolean switchToApiState(StateManager stateManager);

    boolean switchToReadyState(StateManager stateManager);

    boolean switchToBufferState(StateManager stateManager);

    boolean switchToPlayState(StateManager stateManager);

    boolean switchToPauseState(StateManager stateManager);

    boolean switchToDragState(StateManager stateManager);

    boolean switchToErrorState(StateManager stateManager);

    boolean switchToStopState(StateManager stateManager);

    boolean switchToCompleteState(StateManager stateManager);

    boolean switchToFinishState(StateManager stateManager);
}
