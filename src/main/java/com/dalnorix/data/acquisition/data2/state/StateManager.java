/*
 * Tracks a player's current state as a State object and forwards each switchTo request to it,
 * passing itself so the state can decide whether the move is allowed and, if so, install its
 * successor through setCurrentState. The boolean from each switch call reports whether the current
 * state accepted the move. getStateCode maps the current object back to an integer code, and
 * release returns the manager to a fresh InitState.
 */
package com.dalnorix.data.acquisition.data2.state;

/**
 * Player状态管理类
 */
public class StateManager {
    /**
     * Integer codes returned by getStateCode; STATE_FINISH is 16, so the codes do not form a
     * contiguous range.
     */
    public static final int STATE_API = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_BUFFER = 3;
    public static final int STATE_PLAY = 4;
    public static final int STATE_DRAG = 5;
    public static final int STATE_PAUSE = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_COMPLETE = 8;
    public static final int STATE_STOP = 9;
    public static final int STATE_FINISH = 16;
    /**
     * Starts as InitState and is replaced only through setCurrentState or release.
     */
    private State currentState = new InitState();

    public int getStateCode() {
        // Stays -1 when the current state matches none of the checks below, as with the initial
        // InitState.
        int stateCode = -1;
        if (currentState instanceof ApiState) {
            stateCode = STATE_API;
        } else if (currentState instanceof ReadyState) {
            stateCode = STATE_READY;
        } else if (currentState instanceof BufferState) {
            stateCode = STATE_BUFFER;
        } else if (currentState instanceof PlayState) {
            stateCode = STATE_PLAY;
        } else if (currentState instanceof DragState) {
            stateCode = STATE_DRAG;
        } else if (currentState instanceof PauseState) {
            stateCode = STATE_PAUSE;
        } else if (currentState instanceof ErrorState) {
            stateCode = STATE_ERROR;
        } else if (currentState instanceof CompleteState) {
            stateCode = STATE_COMPLETE;
        } else if (currentState instanceof StopState) {
            stateCode = STATE_STOP;
        } else if (currentState instanceof FinishState) {
            stateCode = STATE_FINISH;
        }

        return stateCode;
    }

    public void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    /**
     * Every switch method follows this pattern, so the outcome depends wholly on the current
     * state's implementation.
     */
    public boolean switchToApiState() {
        return currentState.switchToApiState(this);
    }

    public boolean switchToReadyState() {
        return currentState.switchToReadyState(this);
    }

    public boolean switchToPauseState() {
        return currentState.switchToPauseState(this);
    }

    public boolean switchToPlayState() {
        return currentState.switchToPlayState(this);
    }

    public boolean switchToBufferState() {
        return currentState.switchToBufferState(this);
    }

    public boolean switchToDragState() {
        return currentState.switchToDragState(this);
    }

    public boolean switchToErrorState() {
        return currentState.switchToErrorState(this);
    }

    public boolean switchToCompleteState() {
        return currentState.switchToCompleteState(this);
    }

    public boolean switchToStopState() {
        return currentState.switchToStopState(this);
    }

    public boolean switchToFinishState() { return currentState.switchToFinishState(this); }

    public void release() {
        currentState = new InitState();
    }
}
