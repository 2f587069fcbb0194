/*
 * Tracks one playback session and turns player callbacks into play-action events. Each start call
 * records a System.nanoTime stamp, and startPause and startDrag also record the current position.
 * The matching end call asks the StateManager whether the transition is allowed, and if so uploads
 * an event whose duration is the elapsed milliseconds, then clears the stamp. play, error,
 * complete and close upload at once with a zero duration. The last three can end in a finish event
 * that unregisters the session from the STCPlayActionManagerImpl that startApi registered it with.
 * Each start, end and event method returns at once when reporting is switched off, and uploads run
 * on a ThreadManager executor.
 */
package com.dalnorix.data.acquisition.manager2.playAction;

import com.dalnorix.data.acquisition.ISTCPlayAction;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanExternal.IPlayData;
import com.dalnorix.data.acquisition.beanExternal.PlayParams;
import com.dalnorix.data.acquisition.beanExternal.type.PlayEventType;
import com.dalnorix.data.acquisition.beanExternal.type.Strategy;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.beanInternal.PlayActionBean_SDKSDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.data2.state.StateManager;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;
import com.dalnorix.data.acquisition.manager2.ThreadManager;
import com.dalnorix.data.acquisition.manager2.processor.PlayActionProcessor;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.Timer;
import com.dalnorix.data.acquisition.utils.Tools;

public class STCPlayActionImplInternal extends STCBigDataBaseManager implements ISTCPlayAction, ISTCPlayActionInternal {

    private static final String LOG_TAG_PLAY = "-PLAY    ";

    /**
     * Decides which event transitions are accepted; when a switchTo call returns false, the upload
     * for that event is skipped.
     */
    private StateManager stateManager;
    /**
     * Generated once per instance and sent with every event, so all events of one session share
     * it.
     */
    private final String playSid;//观看流程全局唯一id
    /**
     * Also a fresh UUID per instance, not taken from the page data; getPageId reads the page id
     * from the play params instead.
     */
    private final String pageSid;//页面活动的Sid
    /**
     * Back reference used to register in startApi and to unregister in resetData.
     */
    private STCPlayActionManagerImpl stcPlayActionManager;
    private IPlayData playData;
    /**
     * The start stamps hold System.nanoTime values; zero means no interval is open, which the end
     * methods and getState test.
     */
    private long startApiTime;                //MP接口调用
    /**
     * Set true by play and by each end of pause, buffer or drag, and false by their starts and by
     * error, complete and close; the manager polls it through isPlaying().
     */
    private boolean isPlaying = false;
    private long startReadyTime;            //准备
    private long startBufferTime;            //缓冲
    private long startDragTime;                //拖拽
    /**
     * Position read at startDrag and reported as the drag's start position, while the end position
     * is read at endDrag.
     */
    private long startDragPos;
    private long startPauseTime;            //暂停
    private long startPausePos;

    public STCPlayActionImplInternal(STCPlayActionManagerImpl stcPlayActionManager, STCDataShareCenter dataCenter, IDataManager dataManager, IPlayData playData) {
        super(dataCenter, dataManager);
        this.stcPlayActionManager = stcPlayActionManager;
        this.playData = playData;
        // Each session gets its own state machine and two new UUIDs; nothing is registered with
        // the manager until startApi.
        stateManager = new StateManager();
        playSid = Tools.getUUID();
        pageSid = Tools.getUUID();
    }

    @Override
    public void startApi() {
        if (!STCBigDataConfig.isREPORT()) return;
        Timer.start();
        // Registration happens here, not in the constructor; the manager inserts at the head, so
        // this session becomes the first one getLastPlayingAction finds.
        stcPlayActionManager.addPlayAction(this);
        startApiTime = System.nanoTime();
        Log.d(LOG_TAG_PLAY, "startApi");
        Timer.end("startApi");
    }

    @Override
    public void endApi() {
        if (!STCBigDataConfig.isREPORT()) return;
        // Checked before reading the params, because getData() or its PlayParams may be null.
        if (invalidData()) return;
        Timer.start();
        PlayParams playParams = getData().getPlayParams();
        long currentPos = getData().getPlayParams().getCurrent_position();

        // Zero means startApi was never called or this interval was already closed, so a second
        // endApi only logs an error.
        if (startApiTime != 0) {
            // The state machine can refuse the transition; then no event is sent, but the stamp is
            // still cleared below.
            if (stateManager.switchToApiState()) {
                // The nanoTime difference divided by 1,000,000 gives milliseconds, e.g.
                // 2,500,000,000 ns elapsed yields 2500; Math.abs keeps the value non-negative.
                long period = Math.abs(System.nanoTime() - startApiTime) / 1000000;
                uploadPlayActionWithType(playParams, PlayEventType.api, period, currentPos);
                Log.d(LOG_TAG_PLAY, "endApi");
            }
            startApiTime = 0;
        } else {
            Log.e(LOG_TAG_PLAY, "You must call startApi() before endApi()!");
        }
        Timer.end("endApi");
    }

    @Override
    public void startPrepare() {
        if (!STCBigDataConfig.isREPORT()) return;
        // Only the time is recorded, so unlike most other hooks no play data is needed yet.
        startReadyTime = System.nanoTime();
        Log.d(LOG_TAG_PLAY, "startPrepare");
    }

    @Override
    public void endPrepare() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        Timer.start();
        PlayParams playParams = getData().getPlayParams();
        long currentPos = getData().getPlayParams().getCurrent_position();

        if (startReadyTime != 0) {
            if (stateManager.switchToReadyState()) {
                long period = Math.abs(System.nanoTime() - startReadyTime) / 1000000;
                uploadPlayActionWithType(playParams, PlayEventType.ready, period, currentPos);
                Log.d(LOG_TAG_PLAY, "endPrepare");
            }
            startReadyTime = 0;
        } else {
            Log.e(LOG_TAG_PLAY, "You must call startPrepare() before endPrepare()!");
        }
        Timer.end("endPrepare");
    }

    @Override
    public void play() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        Timer.start();
        PlayParams playParams = getData().getPlayParams();
        long currentPos = getData().getPlayParams().getCurrent_position();

        // Play is an instant event: duration 0, with start and end position both equal to the
        // current position.
        if (stateManager.switchToPlayState()) {
            uploadPlayActionWithType(playParams, PlayEventType.play, 0, currentPos);
            Log.d(LOG_TAG_PLAY, "play");
        }
        // Set even when the state machine rejected the switch, so the flag follows the call, not
        // the upload.
        isPlaying = true;
        Timer.end("play");
    }

    @Override
    public void startPause() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        Timer.start();
        startPauseTime = System.nanoTime();
        startPausePos = getData().getPlayParams().getCurrent_position();
        isPlaying = false;
        Log.d(LOG_TAG_PLAY, "startPause");
        Timer.end("startPause");
    }

    @Override
    public void endPause() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        Timer.start();
        PlayParams playParams = getData().getPlayParams();
        long currentPos = getData().getPlayParams().getCurrent_position();

        if (startPauseTime != 0) {
            if (stateManager.switchToPauseState()) {
                long period = Math.abs(System.nanoTime() - startPauseTime) / 1000000;
                uploadPlayActionWithType(playParams, PlayEventType.pause, period, currentPos);
                Log.d(LOG_TAG_PLAY, "endPause");
            }
            startPauseTime = 0;
        } else {
            Log.e(LOG_TAG_PLAY, "You must call startPause() before endPause()!");
        }
        // Playing is marked as resumed after this call even when no startPause was seen.
        isPlaying = true;
        Timer.end("endPause");
    }

    @Override
    public void startBuffer() {
        if (!STCBigDataConfig.isREPORT()) return;
        startBufferTime = System.nanoTime();
        isPlaying = false;
        Log.d(LOG_TAG_PLAY, "startBuffer");
    }

    @Override
    public void endBuffer() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        Timer.start();
        PlayParams playParams = getData().getPlayParams();
        long currentPos = getData().getPlayParams().getCurrent_position();

        if (startBufferTime != 0) {
            if (stateManager.switchToBufferState()) {
                long period = Math.abs(System.nanoTime() - startBufferTime) / 1000000;
                uploadPlayActionWithType(playParams, PlayEventType.buffer, period, currentPos);
                Log.d(LOG_TAG_PLAY, "endBuffer");
            }
            startBufferTime = 0;
        } else {
            Log.e(LOG_TAG_PLAY, "You must call startBuffer() before endBuffer()!");
        }
        isPlaying = true;
        Timer.end("endBuffer");
    }

    @Override
    public void startDrag() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        startDragTime = System.nanoTime();
        startDragPos = getData().getPlayParams().getCurrent_position();
        isPlaying = false;
        Log.d(LOG_TAG_PLAY, "startDrag");
    }

    @Override
    public void endDrag() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        Timer.start();
        PlayParams playParams = getData().getPlayParams();
        long endPos = getData().getPlayParams().getCurrent_position();
        if (startDragTime != 0) {
            if (stateManager.switchToDragState()) {
                long period = Math.abs(System.nanoTime() - startDragTime) / 1000000;
                // Uses the five-argument overload so the event carries both the position from
                // startDrag and the position now, e.g. a drag from 30000 to 45000 reports those
                // two values.
                uploadPlayActionWithType(playParams, PlayEventType.drag, period, startDragPos, endPos);
                Log.d(LOG_TAG_PLAY, "endDrag");
            }
            startDragTime = 0;
        } else {
            Log.e(LOG_TAG_PLAY, "You must call startDrag() before endDrag()!");
        }
        isPlaying = true;
        Timer.end("endDrag");
    }

    @Override
    public void error() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        Timer.start();
        PlayParams playParams = getData().getPlayParams();
        long currentPos = getData().getPlayParams().getCurrent_position();

        // On an accepted error, two events go out in order, error then finish, and resetData
        // removes the session from the manager; a rejected switch sends nothing.
        if (stateManager.switchToErrorState()) {
            uploadPlayActionWithType(playParams, PlayEventType.error, 0, currentPos);
            // Its return value is not checked, so finish is uploaded whenever the error switch
            // succeeded.
            stateManager.switchToFinishState();
            uploadPlayActionWithType(playParams, PlayEventType.finish, 0, currentPos);
            resetData();
            Log.d(LOG_TAG_PLAY, "error");
        }
        isPlaying = false;
        Timer.end("error");
    }

    @Override
    public void complete() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        Timer.start();
        PlayParams playParams = getData().getPlayParams();
        long currentPos = getData().getPlayParams().getCurrent_position();

        // No separate complete event is uploaded; a completed session only reports finish.
        if (stateManager.switchToCompleteState()) {
            stateManager.switchToFinishState();
            uploadPlayActionWithType(playParams, PlayEventType.finish, 0, currentPos);
            resetData();
            Log.d(LOG_TAG_PLAY, "complete");
        }
        isPlaying = false;
        Timer.end("complete");
    }

    @Override
    public void close() {
        if (!STCBigDataConfig.isREPORT()) return;
        if (invalidData()) return;
        Timer.start();
        PlayParams playParams = getData().getPlayParams();
        long currentPos = getData().getPlayParams().getCurrent_position();

        // A stop event is sent first unless the state code is 7, 8 or 9; in those states only
        // finish is attempted.
        if (stateManager.getStateCode() != 8 && stateManager.getStateCode() != 7 && stateManager.getStateCode() != 9) {
            if (stateManager.switchToStopState()) {
                uploadPlayActionWithType(playParams, PlayEventType.stop, 0, currentPos);
            }
        }
        // If the finish switch is refused, the session stays registered with the manager and its
        // stamps are kept.
        if (stateManager.switchToFinishState()) {
            uploadPlayActionWithType(playParams, PlayEventType.finish, 0, currentPos);
            resetData();
            Log.d(LOG_TAG_PLAY, "close");
        }
        isPlaying = false;
        Timer.end("close");
    }

    @Override
    public IPlayData getData() {
        return playData;
    }

    @Override
    public int getState() {
        // Open intervals take precedence over the state machine, checked in this order: pause
        // gives 6, api 1, prepare 2, drag 5, buffer 3. Otherwise a stored code of 6 is reported as
        // 4 and any other code as is, e.g. an open pause and an open buffer together still give 6.
        return startPauseTime != 0 ? 6 :
                startApiTime != 0 ? 1 :
                        startReadyTime != 0 ? 2 :
                                startDragTime != 0 ? 5 :
                                        startBufferTime != 0 ? 3 :
                                                (stateManager.getStateCode() == 6) ? 4 :
                                                        stateManager.getStateCode();
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public String getPlaySid() {
        return playSid;
    }

    @Override
    public String getPageSid() {
        return pageSid;
    }

    @Override
    public String getPageId() {
        // Returns an empty string when no data or params are set.
        return (playData == null || playData.getPlayParams() == null) ? "" : playData.getPlayParams().getPage_id();
    }

    /**
     * Clears every start stamp so a later end call logs an error instead of reporting, and
     * unregisters the session; isPlaying and both sids are left unchanged.
     */
    private void resetData() {
        startApiTime = 0;
        startReadyTime = 0;
        startBufferTime = 0;
        startDragTime = 0;
        startPauseTime = 0;
        stcPlayActionManager.removePlayAction(this);
    }

    /**
     * Instant events use one position for both start and end.
     */
    void uploadPlayActionWithType(PlayParams playParams, PlayEventType playEventType, long duration, long currentPos) {
        uploadPlayActionWithType(playParams, playEventType, duration, currentPos, currentPos);
    }

    void uploadPlayActionWithType(PlayParams playParams, PlayEventType playEventType, long duration, long startPos, long endPos) {
        // A null PlayParams only logs; nothing is queued.
        if (playParams == null) {
            Log.e(LOG_TAG_PLAY, "playParams is null");
            return;
        }
        // The processor builds the bean from the shared data center, the params, both session ids,
        // the event type and the duration in milliseconds.
        PlayActionProcessor processor = new PlayActionProcessor(getDataCenter(), playParams, pageSid, playSid, playEventType, duration);
        PlayActionBean_SDKSDKPrivate data = processor.getResult();
        // Positions are stored on the bean as strings.
        data.setStart_play_pos(String.valueOf(startPos));
        data.setEnd_play_pos(String.valueOf(endPos));
        if (data != null) {
            enqueue(data, PlayActionBean_SDKSDKPrivate.class);
        }
    }

    /**
     * Returns true when the data or its params are missing and logs it, so every hook that bails
     * out leaves a trace.
     */
    private boolean invalidData() {
        boolean result = true;
        if (getData() == null || getData().getPlayParams() == null) {
            result = true;
        } else {
            result = false;
        }
        if (result) {
            Log.e(LOG_TAG_PLAY, "invalid data");
        }
        return result;
    }

    @Override
    public void enqueue(BaseBean_SDKPrivate bean, Class cls) {
        // in batch mode the data is handed over without its class
        ThreadManager.getInstance().executor(() -> {
            // The strategy is read when the task runs on the executor, not when enqueue is called.
            if (STCBigDataConfig.getStrategy() == Strategy.BATCH) {
                dataManager.handleData(bean, null, false);
            } else {
                dataManager.handleData(bean, cls, false);
            }
        });
    }

}
