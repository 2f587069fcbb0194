/*
 * Plays a media item inside this area's "item_player" child and switches to the "item_pay" child
 * when playback is refused. `doPlay` resolves a media id, either from an argument or from the
 * view's binding data. `playVideo` then asks `XulDataService` for play authorization and opens the
 * returned URL. Player events record when buffering starts and when an error or completion occurs.
 * `checkPlayer`, which nothing in this class calls on its own, reopens the last URL after such an
 * event. `_uri`, `playingMediaId` and `isLoading` are shared between the public entry points and
 * the asynchronous authorization callbacks.
 */
package com.dalnorix.aaa.app.render.component;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.player.XulMediaPlayer;
import com.dalnorix.aaa.app.player.impl.XulAndroidPlayer;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.Render.XulLayerRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;

public class ComponentPlayerRender extends XulLayerRender {
    private static final String TAG = ComponentPlayerRender.class.getSimpleName();
    /**
     * Stays null until `initPlayer` runs and goes back to null after `doStop`; every public method
     * checks it first.
     */
    private XulMediaPlayer _player = null;
    /**
     * The last authorized play URL, kept so that `checkPlayer` can reopen it without a new
     * authorization request.
     */
    private String _uri;
    /**
     * Start time of the current buffering period, or -1 while the player is not buffering.
     */
    private long bufferBegin = -1;
    //缓冲超时 1分钟
    public static final long BUFFER_TIMEOUT_TIME_LEN = 1000 * 60L;
    private long bufferTime;

    /**
     * Set by the player's error and completion events and cleared by `checkPlayer` once it has
     * reopened the stream.
     */
    private boolean isPlayerErrorOrCompleted = false;

    private XulView playerView;
    /**
     * True while an authorization request is in flight; `playVideo` drops new requests until
     * either callback clears it.
     */
    private boolean isLoading = false;

    /**
     * Set as soon as any authorization result arrives, even one that refuses playback.
     */
    private String playingMediaId;

    public ComponentPlayerRender(XulRenderContext ctx, XulArea area) {
        super(ctx, area);
    }

    private void setPlayerBegin() {
        bufferBegin = XulUtils.timestamp();
    }

    private void setPlayerEnd() {
        bufferBegin = -1;
    }

    private void setPlayerError() {
        isPlayerErrorOrCompleted = true;
    }

    public static void register() {
        XulRenderFactory.registerBuilder("area", "custom-player", new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                assert view instanceof XulArea;
                return new ComponentPlayerRender(ctx, (XulArea) view);
            }
        });
    }

    /**
     * Plays the media id found at action/ext_info/mediaId in the first binding node and does
     * nothing if the player is already playing. `playerView` must be looked up before
     * `initPlayer`, because the player is attached to that view's external view.
     */
    public void doPlay() {
        if (playerView == null) {
            playerView = _area.findItemById("item_player");
        }
        if (_player != null && _player.isPlaying()) {
            return;
        }
        if (_player == null) {
            initPlayer();
        }
        ArrayList<XulDataNode> bindingDataList = getView().getBindingData();
        if (bindingDataList != null && !bindingDataList.isEmpty()) {
            XulDataNode actionDataNode = bindingDataList.get(0).getChildNode("action");
            if (actionDataNode != null) {
                XulDataNode extInfoDataNode = actionDataNode.getChildNode("ext_info");
                if (extInfoDataNode != null) {
                    String mediaId = extInfoDataNode.getChildNodeValue("mediaId");
                    playVideo(mediaId, 500);
                }
            }
        }
    }

    /**
     * Picks which id to play. If both ids are empty, it falls back to `doPlay()`. If only
     * `playingMediaId` is set, that id is replayed. Otherwise `mediaId` is played; for example,
     * `mediaId` "a" with `playingMediaId` "b" plays "a". It returns early only when the same
     * non-empty id is already playing.
     */
    public void doPlay(String mediaId) {
        if (playerView == null) {
            playerView = _area.findItemById("item_player");
        }
        if (_player != null && !TextUtils.isEmpty(mediaId) && _player.isPlaying() && mediaId.equals(playingMediaId)) {
            return;
        }
        if (_player == null) {
            initPlayer();
        }
        if (TextUtils.isEmpty(mediaId) && TextUtils.isEmpty(playingMediaId)) {
            doPlay();
        } else if (!TextUtils.isEmpty(mediaId) && !TextUtils.isEmpty(playingMediaId)) {
            playVideo(mediaId, 500);
        } else {
            playVideo(TextUtils.isEmpty(mediaId) ? playingMediaId : mediaId, 500);
        }
    }

    public void refreshPlayerSurface(boolean refresh) {
        if (_player != null) {
            _player.refreshSurface(refresh);
        }
    }

    /**
     * Meant to be polled. `bufferBegin` and the error flag are cleared before reopening so the
     * next poll does not reopen the stream again. Nothing happens until `_uri` has been set by a
     * successful authorization.
     */
    public void checkPlayer() {
        if (_player != null) {
            boolean bufferTimeOut = isBufferTimeOut();
            if ((bufferTimeOut || isPlayerErrorOrCompleted) && !TextUtils.isEmpty(_uri)) {
                setPlayerEnd();
                isPlayerErrorOrCompleted = false;
                _player.open(_uri);
                _player.play();
            }
        }
    }

    //是否播放器缓冲时间超过1分钟
    private boolean isBufferTimeOut() {
        // While the player is not buffering, `bufferBegin` is -1 and the difference is huge, so
        // only the `bufferBegin > 0` test keeps that state from counting as a timeout. For
        // example, buffering that began at 10000 and is checked at 75000 gives 65000, which is
        // over 60000, so it is a timeout.
        bufferTime = XulUtils.timestamp() - bufferBegin;
        return bufferTime > BUFFER_TIMEOUT_TIME_LEN && bufferBegin > 0;
    }

    /**
     * Silently drops the call if a request is pending, there is no player, or the id is empty. The
     * result callback plays the URL only when the response's "code" child is "0"; any other code
     * stops the player and shows the pay view instead.
     */
    private synchronized void playVideo(final String mediaId, long defaultOffset) {
        if (isLoading || null == _player || TextUtils.isEmpty(mediaId)) {
            XulLog.e(TAG, "playVideo _player null");
            return;
        }
        isLoading = true;
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_MEDIA_PLAY_AUTH)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        playingMediaId = mediaId;
                        isLoading = false;
                        // A null player here means `doStop` ran while the request was pending; a
                        // null result leaves the current display unchanged.
                        if (_player == null || null == data) return;
                        String errCode = data.getChildNodeValue("code");
                        if (!"0".equals(errCode)) {
                            XulLog.e(TAG, "playVideo onResult errCode:" + errCode);
                            _player.stop();
                            showPlayPayView(true);
                            return;
                        }
                        _uri = data.getChildNodeValue("url");
                        if (!TextUtils.isEmpty(_uri)) {
                            showPlayPayView(false);
                            _player.open(_uri);
                            _player.play();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int code) {
                        isLoading = false;
                        if (_player == null) return;
                        XulLog.e(TAG, "playVideo onError errCode:" + code);
                        // Only error code 100 stops the player; any other error code leaves the
                        // current playback untouched.
                        if (code == 100) {
                            _player.stop();
                        }
                    }
                });

    }

    /**
     * Destroys the player and drops it, so the next `doPlay` builds a fresh one through
     * `initPlayer`.
     */
    public void doStop() {
        if (_player != null) {
            _player.stop();
            _player.destroy();
        }
        _player = null;
    }

    /**
     * Requires `playerView` to be set and its external view to be a `ViewGroup`; the shared
     * listener is attached to every player created here.
     */
    private void initPlayer() {
        _player = new XulAndroidPlayer(true, true);
        _player.init(App.getAppContext(), (ViewGroup) playerView.getExternalView());
        _player.setEventListener(listener);
    }

    /**
     * Shows exactly one of the two children and changes the area's background color to match. It
     * calls `resetRender` on all three views so the new styles take effect.
     */
    private void showPlayPayView(boolean show) {
        XulView authFail = _area.findItemById("item_pay");
        XulView player = _area.findItemById("item_player");
        if (show) {
            authFail.setStyle("display", "block");
            player.setStyle("display", "none");
            getView().setStyle("background-color", "ff000000");

        } else {
            authFail.setStyle("display", "none");
            player.setStyle("display", "block");
            getView().setStyle("background-color", "00000000");
        }
        authFail.resetRender();
        player.resetRender();
        getView().resetRender();
    }

    /**
     * Runs on the user-changed message and restarts playback from the binding data, but only if a
     * player exists and is not currently playing.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    public void onLoginOk(Object object) {
        XulLog.d(TAG, "用户登录");
        if (_player != null && !_player.isPlaying()) {
            doPlay();
        }
    }

    /**
     * Each callback returns false. Only the buffering, error and completion events change state,
     * and that state is what `checkPlayer` reads.
     */
    private XulMediaPlayer.XulMediaPlayerEvents listener = new XulMediaPlayer.XulMediaPlayerEvents() {
        @Override
        public boolean onError(XulMediaPlayer xmp, int errno, String message) {
            XulLog.d(TAG, "onError");
            setPlayerError();
            return false;
        }

        @Override
        public boolean onPrepared(XulMediaPlayer xmp) {
            XulLog.d(TAG, "onPrepared");
            return false;
        }

        @Override
        public boolean onSeekComplete(XulMediaPlayer xmp, long position) {
            return false;
        }

        @Override
        public boolean onComplete(XulMediaPlayer xmp) {
            XulLog.d(TAG, "onComplete");
            setPlayerError();
            return false;
        }

        @Override
        public boolean onBuffering(XulMediaPlayer xmp, boolean buffering, float percent) {
            XulLog.d(TAG, "buffering = " + buffering + "  percentage = " + percent);
            // Entering buffering stamps the start time; leaving it resets the stamp to -1, which
            // stops the timeout from triggering.
            if (buffering) {
                setPlayerBegin();
            } else {
                setPlayerEnd();
            }
            return false;
        }

        @Override
        public boolean onProgress(XulMediaPlayer xmp, long cur_pos) {
            return false;
        }

        @Override
        public void onDestroy(XulMediaPlayer xmp) {

        }
    };
}
