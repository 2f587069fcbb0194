/*
 * Provides the shared base for XUL-driven pages: it links page lifecycle callbacks to analytics
 * events grouped under a per-instance page tag, and it runs a startup query when rendering is
 * ready. That query, after an optional mediaId conversion, ends in the subclass hook appOnStartUp.
 * On every resume it registers a remote-control listener that is removed again on pause. Remote
 * key and tip commands are posted to airControlHandler, while query commands are answered by
 * writing into the Bundle they arrived with. The class also owns one error-dialog slot and one
 * loading-dialog slot, and subscribes to offline and error broadcasts that close all activities
 * and open an error page.
 */
package com.dalnorix.aaa.app.behavior;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonActivity;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.R;
import com.dalnorix.aaa.app.UiActionHandler;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.helper.UpgradeHelper;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.provider.UserInfoProvider;
import com.dalnorix.aaa.app.utils.ActivityUtils;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.aaa.app.utils.GeneralUtils;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.aaa.app.widget.MyProgressDialog;
import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.ott.AirControl;
import com.dalnorix.perfomance.PageRenderCheckManager;
import com.dalnorix.remote_key.AirControlHost;
import com.dalnorix.remote_key.IAirCommandListener;
import com.dalnorix.xul.Script.IScriptArguments;
import com.dalnorix.xul.Script.IScriptContext;
import com.dalnorix.xul.Script.IScriptableObject;
import com.dalnorix.xul.ScriptWrappr.Annotation.ScriptMethod;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class BaseBehavior extends XulUiBehavior implements PageRenderCheckManager.IPageSpecialFace {

    /**
     * Resolved at runtime, so log lines carry the concrete subclass name rather than this base
     * class.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * A fresh random value for each page instance. Every BigDataUtils event this page posts uses
     * it, so the collector can group data and actions belonging to one page visit.
     */
    protected final String pageTag = UUID.randomUUID().toString();
    /**
     * Static, so it is shared by every behavior in the process. initUpgrade clears it once the
     * delayed upgrade check is scheduled, and xulOnDestroy sets it again when the activity set is
     * down to one.
     */
    private static boolean _checkUpgradeOnce = new Boolean(true);
    /**
     * One slot shared by showErrorDialog and showRechargeDialog; each dismisses and replaces the
     * previous dialog. airControlHandler also reads it to send remote keys to a showing dialog
     * before the page sees them.
     */
    protected XulTipsDialog errorDialog;
    /**
     * Created lazily by showLoadingView. Its back-key listener sets it back to null.
     */
    private MyProgressDialog loadingDialog;
    public static final String BOOKED_FILTER = "com.aaa.booked";
    /**
     * Holds the focused view captured on the last ACTION_DOWN. The next ACTION_UP compares against
     * it to tell whether the key press moved focus.
     */
    private XulView mFocusFlag ;

    /**
     * Codes for messages that the air-control listener posts to airControlHandler.
     */
    private static final int MSG_KEYEVENT = 0;
    private static final int MSG_TEXTINPUT = 1;
    private static final int MSG_AIR_CONTROL = 2;
    private static final int MSG_SHOW_MESSAGE = 3;

    /**
     * Rebuilt and registered on every resume, and unregistered on pause. The field always holds
     * the instance that the next unregister call must remove.
     */
    private IAirCommandListener _airCommandListener;
    /**
     * Lets the first resume skip re-posting page events, since the constructor and
     * xulOnRenderIsReady have already reported this visit.
     */
    private boolean isFirstOnResume = true;

    /**
     * Carries a player command name and its raw Bundle through XulMessageCenter to subscribers of
     * EVENT_AIR_CONTROL_PLAYER.
     */
    public static class AirControlParams {
        public String str;
        public Bundle data;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the behavior.
     * Listener callbacks post here so that key and toast work runs on that thread instead of in
     * the listener call.
     */
    Handler airControlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_KEYEVENT:
                    KeyEvent keyEvent = (KeyEvent) msg.obj;
                    // A showing error dialog receives remote keys first, so the remote can confirm
                    // or close it. Otherwise the key goes through the page's normal dispatch path.
                    if (errorDialog != null && errorDialog.isShowing()) {
                        errorDialog.dispatchKeyEvent(keyEvent);
                    } else {
                        airControlDispatchKeyEvent(keyEvent);
                    }
                    break;
                case MSG_SHOW_MESSAGE:
                    // The toast text comes from the Bundle key "text"; msg.obj holds only the
                    // command name "showTip".
                    String text = msg.getData().getString("text");
                    CustomToast.showToast(_presenter.xulGetContext(), text);
                    break;
            }
        }
    };

    /**
     * prepareBigDataParams runs from this constructor, before any subclass field initializers.
     * Overrides must therefore not depend on subclass instance fields, and must return a non-null
     * node that holds page_id and page_type children.
     */
    public BaseBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
        XulDataNode bigDataParamsNode = prepareBigDataParams();
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("page_id", bigDataParamsNode.getChildNodeValue("page_id")));
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("page_type", bigDataParamsNode.getChildNodeValue("page_type")));
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_CREATE, null);
        checkStartUp();
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_READY, null);
    }

    /**
     * Queries the startup provider with restart=true. On success it runs dealAppOnStartUp(true)
     * and then initUpgrade. On error it calls appOnStartUpDefault and, when a clause is present,
     * opens the auth error page and closes this page. appOnStartUp is never reached on that error
     * path.
     */
    protected void checkStartUp() {
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_STARTUP).where("restart").is("true").exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                dealAppOnStartUp(true);
                initUpgrade();
            }

            @Override
            public void onError(XulDataService.Clause clause, int code) {
                appOnStartUpDefault();
                if (clause != null) {
                    //报错
                    String errCode = null;
                    // Picks a code in priority order. A clause error other than -1 is used as text
                    // (for example 5 gives "5"). Otherwise a numeric message is used as is (for
                    // example "42"). Otherwise the fixed fallback code applies.
                    if (clause.getError() != -1) {
                        errCode = String.valueOf(clause.getError());
                    } else if (GeneralUtils.isNumeric(clause.getMessage())) {
                        errCode = clause.getMessage();
                    } else {
                        errCode = "101501401";
                    }

                    if (errCode != null) {

                        //记录错误日志
                        XulDataNode dataNodeLog = XulDataNode.obtainDataNode("");
                        // The report passes the request's HTTP code as reqHttpCode and is posted
                        // to EVENT_LOG_REPORT_ERROR subscribers.
                        dataNodeLog.appendChild("apiName", "n1_a_1,n3_a_2,n36_a_1,n82_a_1,n41_a_2");
                        dataNodeLog.appendChild("errCode", "101501401");
                        dataNodeLog.appendChild("reqHttpCode", String.valueOf(code));

                        XulMessageCenter.buildMessage().setData(dataNodeLog).setTag(CommonMessage.EVENT_LOG_REPORT_ERROR).post();

                        XulDataNode exInfo = XulDataNode.obtainDataNode("root");
                        exInfo.appendChild("exceptionId", errCode);
                        exInfo.appendChild("exceptionMsg", clause.getMessage());
                        // The error page receives the chosen code and the clause message. finish
                        // then destroys this page's presenter so the user lands on the error page.
                        UiManager.openUiPage("page_auth_error", exInfo);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * May rewrite "mediaId" inside the behavior params Bundle before appOnStartUp runs, so the
     * subclass reads the converted id from the same Bundle. Every path ends in exactly one
     * appOnStartUp call, either directly or inside the conversion callback.
     */
    protected void dealAppOnStartUp(boolean startOk) {
        Bundle bundle = _presenter.xulGetBehaviorParams();
        if (bundle == null) {
            appOnStartUp(startOk);
            return;
        } else {
            String mediaId = bundle.getString("mediaId");
            // No params, no mediaId, an unparseable id or an id without convertMode all skip
            // conversion and start with the Bundle untouched.
            if(TextUtils.isEmpty(mediaId)){
                appOnStartUp(startOk);
                return;
            }
            // A missing cpSource becomes "OTHER". Every value except the one compared below goes
            // through the server conversion query.
            String cpSource = bundle.getString("cpSource");
            if(TextUtils.isEmpty(cpSource)){
                cpSource = "OTHER";
            }
            DataModelUtils.MediaId mediaIdObj = DataModelUtils.parseMediaId(mediaId);
            if (!mediaIdObj.isValid()) {
                //mediaId不合法
                appOnStartUp(startOk);
                return;
            }
            if (TextUtils.isEmpty(mediaIdObj.convertMode)){
                //没mode
                appOnStartUp(startOk);
                return;
            }

            // Both query arguments are derived from the parsed type. For "vod" they are videoType
            // "0" and nnsType "index"; for any other type they are "1" and "video".
            String videoType;
            if(mediaIdObj.videoType.equals("vod")){
                videoType = "0";
            }else{
                videoType = "1";
            }

            String nnsType = "video";
            if(mediaIdObj.videoType.equals("vod")){
                nnsType = "index";
            }

            // For this cpSource no lookup is made. A vod id is rebuilt locally with a normalized
            // episode index, and any other type is written back unchanged.
            if ("DALNORIX".equals(cpSource)) {
                if(mediaIdObj.videoType.equals("vod")){
                    String videoIndex = mediaIdObj.subIndex;
                    // Normalizes the index. For example "2" stays "2", while "", "-3" and "abc"
                    // all become "0", the last one through the NumberFormatException branch.
                    try {
                        if(TextUtils.isEmpty(mediaIdObj.subIndex)){
                            videoIndex = "0";
                        } else if(Integer.valueOf(mediaIdObj.subIndex) < 0){
                            videoIndex = "0";
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        videoIndex = "0";
                    }

                    // Rebuilt from the parsed video id, type and play position, with the
                    // normalized index and empty strings for the two middle arguments.
                    mediaId = DataModelUtils.buildMediaId(
                            mediaIdObj.videoId,
                            mediaIdObj.videoType,
                            videoIndex,
                            "",
                            "",
                            mediaIdObj.playPos
                    );
                }
                bundle.putString("mediaId",mediaId);
                appOnStartUp(startOk);
                return;
            }

            // Asks the common provider for a key conversion using the id, its convertMode and the
            // type values derived above. Whether it succeeds or fails, startup continues in the
            // callback.
            XulDataService.obtainDataService().query(TestProvider.DP_COMMON)
                    .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_TRANSFORMAT_KEYS)
                    .where(TestProvider.DK_IDS).is(mediaIdObj.videoId)
                    .where(TestProvider.DK_MODE).is(mediaIdObj.convertMode)
                    .where(TestProvider.DK_NNS_TYPE).is(nnsType)
                    .where(TestProvider.DK_VIDEO_TYPE).is(videoType)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                            // 没有转换关系，就用原id方式
                            String newMediaId = "";
                            // With no data the Bundle keeps the original mediaId.
                            if (data != null) {
                                //根据不同业务类型，构建不同mediaId格式
                                if(mediaIdObj.videoType.equals("vod")){
                                    // For vod the new id and index come from the arg_list child.
                                    // If arg_list is absent, newMediaId stays "" and that empty
                                    // string is still stored in the Bundle.
                                    XulDataNode arg_list = data.getChildNode("arg_list");
                                    if(arg_list != null){
                                        String videoId = arg_list.getChildNodeValue("video_id");
                                        String subIndex = arg_list.getChildNodeValue("index");
                                        newMediaId = DataModelUtils.buildMediaId(videoId, mediaIdObj.videoType, subIndex, "", "", mediaIdObj.playPos);
                                    }

                                }else{
                                    // For other types only the id attribute is replaced; the
                                    // original subIndex and multicast URL are kept.
                                    String id = data.getAttributeValue("id");
                                    newMediaId = DataModelUtils.buildMediaId(id, mediaIdObj.videoType, mediaIdObj.subIndex, mediaIdObj.liveMutlicastUrl);
                                }
                                bundle.putString("mediaId",newMediaId);
                            }
                            appOnStartUp(startOk);
                        }
                        @Override
                        public void onError(XulDataService.Clause clause, int code) {
                            // A failed conversion leaves the original mediaId in place and still
                            // starts the page.
                            super.onError(clause, code);
                            appOnStartUp(startOk);
                        }
                    });
        }
    }

    @Override
    public void xulOnRenderCreated() {
        XulLog.d(TAG,"xulOnRenderCreated()");
        super.xulOnRenderCreated();
    }

    @Override
    public void xulOnStart() {
        XulLog.d(TAG,"xulOnStart()");
        super.xulOnStart();
        // 获取AB 测试参数
        getABTestParameter();
    }

    @Override
    public void xulOnRestart() {
        XulLog.d(TAG,"xulOnRestart()");
        super.xulOnRestart();
    }

    /**
     * Reads a JSON string from the "ab_test_data" param. optString yields "" for a missing key, so
     * both events are posted even when a key is absent. Malformed JSON is printed and ignored.
     */
    private void getABTestParameter(){
        Bundle mIntentData = _presenter.xulGetBehaviorParams();
        if (mIntentData != null) {
            String abTestData = mIntentData.getString("ab_test_data");
            if(!TextUtils.isEmpty(abTestData)){
                try {
                    JSONObject abJson = new JSONObject(abTestData);
                    //实验ID
                    String testItemId = abJson.optString("test_item_id");
                    //实验变量名
                    String testItemTag = abJson.optString("test_item_tag");

                    BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("test_item_id", testItemId));
                    BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("test_item_tag", testItemTag));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    @Override
    public void xulOnResume() {
        super.xulOnResume();
        XulLog.d(TAG, "xulOnResume()");
        initAirControl();
        // Later resumes mean the user returned to this page. page_id and PAGE_READY are posted
        // again so the return counts as a new view; page_type is not re-sent.
        if (isFirstOnResume) {
            isFirstOnResume = false;
        } else {
            XulDataNode bigDataParamsNode = prepareBigDataParams();
            BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("page_id", bigDataParamsNode.getChildNodeValue("page_id")));
            BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_READY, null);
        }
    }

    @Override
    public void xulOnPause() {
        XulLog.d(TAG, "xulOnPause()");
        super.xulOnPause();
        AirControlHost.unregisterAirCommandListener(_airCommandListener);
        airControlHandler.removeCallbacksAndMessages(null);
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_LEAVE, null);
    }

    @Override
    public void xulOnStop() {
        XulLog.d(TAG, "xulOnStop()");
        super.xulOnStop();
    }

    /**
     * Hook that runs when the startup query fails, before the error page opens. It is empty by
     * default.
     */
    protected void appOnStartUpDefault() {

    }

    /**
     * Subclass entry point after startup. It receives the flag passed to dealAppOnStartUp, and the
     * params Bundle already holds any converted mediaId.
     */
    protected abstract void appOnStartUp(boolean startOk);

    /**
     * The first non-splash page to reach here clears the static flag and schedules
     * UpgradeHelper.startCheck 2000 ms later on the current thread's looper. The splash page never
     * consumes the flag.
     */
    protected void initUpgrade() {
        //升级检测
        if (_checkUpgradeOnce && !(this instanceof SplashBehavior)) {
            XulLog.d("zoom",TAG);
            _checkUpgradeOnce = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UpgradeHelper.getInstance().startCheck(getContext(),false);
                }
            }, 2000);
        }
    }

    /**
     * Remote keys that reach the page enter the normal dispatch path by default, so they behave
     * like local keys. Subclasses can override this to treat them differently.
     */
    protected void airControlDispatchKeyEvent(KeyEvent keyEvent) {
        xulOnDispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent keyEvent) {
        int keycode = keyEvent.getKeyCode();
        int action = keyEvent.getAction();
        // Stays false for ACTION_DOWN and for any other action; only ACTION_UP can set it.
        boolean focusChanged = false;
        XulLayout layout = _xulRenderContext.getLayout();
        //当用户按上下左右键的时候，先索引出当前焦点的id
        XulView focus = layout == null ? null : layout.getFocus();

        //如果按键的类型是按下，则保留当前焦点ID
        if (action == KeyEvent.ACTION_DOWN) {
            mFocusFlag = focus;
        }
        //如果按键的类型是放开，则将当前的焦点ID与按下存的ID比较。如果焦点发生了变化，则发变化为true
        else if (action == KeyEvent.ACTION_UP) {
            //焦点未发生变化为false
            if (mFocusFlag != focus) {
                focusChanged = true;
            } else {
                focusChanged = false;
            }
        }

        boolean handled = super.xulOnDispatchKeyEvent(keyEvent);
        // key sound hooks: only the permission checks are made, no sound is played
        if (handled && action == KeyEvent.ACTION_DOWN && getVoicePermission(1, keyEvent) && (keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_DPAD_CENTER)) {
        } else if (action == KeyEvent.ACTION_UP) {
            if ((keycode == KeyEvent.KEYCODE_DPAD_RIGHT || keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_UP || keycode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                // Only arrow-key releases reach these checks: type 2 when focus moved, and type 3
                // when focus stayed and super did not handle the key.
                if (getVoicePermission(2, keyEvent) && focusChanged) {
                } else if (getVoicePermission(3, keyEvent) && !focusChanged && !handled) {
                }
            }
        }
        return handled;
    }

    /**
     * Receives 1 for a handled ENTER/CENTER press, 2 for an arrow release that moved focus, and 3
     * for an unhandled arrow release that did not. The default allows all three.
     */
    protected boolean getVoicePermission(int voiceType, KeyEvent keyEvent) {
        return true;
    }

    private void initAirControl() {
        _airCommandListener = new IAirCommandListener.Stub() {

            @Override
            public boolean onKeyEvent(KeyEvent keyEvent) throws RemoteException {
                XulLog.d(TAG, "AirControl onKeyEvent, keyEvent=%s", keyEvent);
                // Back returns false unhandled. Volume keys change the volume directly and Home
                // opens the launcher, each returning true. Every other key is queued to
                // airControlHandler.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // back key is not forwarded
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    // The final 1 is AudioManager.FLAG_SHOW_UI, so the system volume bar appears.
                    AudioManager mAudioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                    mAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, 1);
                    return true;
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    AudioManager mAudioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                    mAudioManager.adjustVolume(AudioManager.ADJUST_LOWER, 1);
                    return true;
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // NEW_TASK is required because the launcher is started from the application
                    // context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    App.getAppContext().startActivity(intent);
                    return true;
                } else {
                    // Message.obtain sets the handler as target. The listener returns true as soon
                    // as the key is queued, before the page has handled it.
                    Message msg = Message.obtain(airControlHandler, MSG_KEYEVENT);
                    msg.obj = keyEvent;
                    airControlHandler.sendMessage(msg);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onTextInput(String s) throws RemoteException {
                XulLog.d(TAG, "AirControl onTextInput, s=%s", s);
                Message msg = Message.obtain(airControlHandler, MSG_TEXTINPUT);
                msg.obj = s;
                airControlHandler.sendMessage(msg);
                return true;
            }

            @Override
            public boolean onMessage(String s, Bundle bundle) throws RemoteException {
                XulLog.d(TAG, "AirControl onMessage, s=%s, bundle=%s", s, bundle);
                if ("showTip".equals(s)) {
                    Message msg = Message.obtain(airControlHandler, MSG_SHOW_MESSAGE);
                    msg.obj = s;
                    msg.setData(bundle);
                    airControlHandler.sendMessage(msg);
                    return true;
                }

                switch (s) {
                    case "playVideo": {
                        String type = bundle.getString("type");
                        String videoId = bundle.getString("video_id");
                        String videoIndex = bundle.getString("video_index");
                        String uiStyle = bundle.getString("ui_style");
                        String initPlayPos = bundle.getString("init_play_pos");

                        String day = bundle.getString("day");
                        String begin = bundle.getString("begin");
                        String timeLen = bundle.getString("time_len");

                        String mediaId = "";
                        XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
                        // A playback request turns day plus begin into a yyyyMMddHHmmss string
                        // parsed in a fixed UTC+8 zone (3600*8*1000 = 28,800,000 ms). The result
                        // is rounded to whole seconds. For example, 1,000,000,700 ms becomes
                        // (1,000,000,700+500)/1000 = 1,000,001 s, and time_len "3600" then gives
                        // an end of 1,003,601. These form the "start,end" index.
                        if ("playback".equals(type)) {
                            try {
                                // A missing or non-numeric time_len becomes 0, which makes the end
                                // equal to the start.
                                int duration = XulUtils.tryParseInt(timeLen, 0);
                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                                format.setTimeZone(new SimpleTimeZone(3600 * 8 * 1000, ""));
                                long startTimeMills = format.parse(day + begin).getTime();
                                startTimeMills = (startTimeMills + 500) / 1000;
                                String endTime = String.valueOf(duration + startTimeMills);
                                mediaId = DataModelUtils.buildMediaId(videoId, type, String.valueOf(startTimeMills) + "," + endTime, "", "", initPlayPos);
                            } catch (ParseException e) {
                                // On a parse failure mediaId stays "" and the player page still
                                // opens with that empty id.
                                e.printStackTrace();
                            }
                        } else {
                            mediaId = DataModelUtils.buildMediaId(videoId, type, videoIndex, "", "", initPlayPos);
                        }
                        extInfo.appendChild("mediaId", mediaId);
                        // Any existing media_player page is destroyed first, so only the newly
                        // opened player remains.
                        killAllMediaPlayer();
                        UiManager.openUiPage("media_player", extInfo);

                        return true;
                    }
                    case "pauseVideo":
                    case "resumeVideo":
                    case "stopVideo":
                    case "seekVideo": {
                        // Playback control commands are not handled here. They are broadcast with
                        // their name and Bundle to whichever player subscribes to
                        // EVENT_AIR_CONTROL_PLAYER.
                        AirControlParams params = new AirControlParams();
                        params.str = s;
                        params.data = bundle;
                        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_AIR_CONTROL_PLAYER).setData(params).post();
                        return true;
                    }
                    case "getPlayState": {
                        // Volume is written before the null check, so a page without play state
                        // still replies with the current and maximum music volume.
                        Bundle data = getPlayState();
                        AudioManager audioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                        bundle.putString("volume_current", String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
                        bundle.putString("volume_max", String.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
                        if (data == null) {
                            XulLog.d(TAG, "getPlayState data == null");
                            return true;
                        }
                        bundle.putString("state", data.getString("state"));
                        bundle.putString("type", data.getString("type"));
                        bundle.putString("video_id", data.getString("video_id"));
                        bundle.putString("video_type", data.getString("video_type"));
                        bundle.putString("video_index", data.getString("video_index"));
                        bundle.putString("video_name", data.getString("video_name"));
                        bundle.putString("video_index_name", data.getString("video_index_name"));
                        bundle.putString("program_name", data.getString("program_name"));
                        bundle.putString("time_len", data.getString("time_len"));
                        bundle.putString("now_pos", data.getString("now_pos"));
                        bundle.putString("begin", data.getString("begin"));
                        return true;
                    }
                    case "getDeviceInfo": {
                        bundle.putString("name", Build.MODEL);
                        bundle.putString("id", DeviceInfo.getDeviceId());
                        bundle.putString("os_version", Build.FINGERPRINT);
                        bundle.putString("app_version", AppVersion.getVersion());
                        bundle.putString("mac", DeviceInfo.getMac());
                        bundle.putString("factory", AppVersion.getFactoryCode());
                        return true;
                    }
                    case "getUserInfo": {
                        // With no user info nothing is written, and the caller sees only the keys
                        // it sent.
                        DataModelUtils.UserInfo userInfo = UserInfoProvider.getUserInfo();
                        if (userInfo != null) {
                            bundle.putString("token", userInfo.token);
                            bundle.putString("id", userInfo.id);
                            bundle.putString("name", userInfo.name);
                        }
                        return true;
                    }
                    case "setVolume": {
                        // ex_data is the target level. A missing or non-numeric value throws
                        // NumberFormatException and leaves 0. The reply reports the volume
                        // actually set, which may differ from the request.
                        int volume_current = 0;
                        try {
                            volume_current = Integer.valueOf(bundle.getString("ex_data"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        AudioManager mAudioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_current, AudioManager.FLAG_SHOW_UI);
                        bundle.putString("volume_current", String.valueOf(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
                        bundle.putString("volume_max", String.valueOf(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
                        return true;
                    }
                    case "getProgList":
                        // The reply is sent later by getProgList through AirControl.replyEvent
                        // with this event_id; true only means the request was accepted. getInt
                        // yields 0 when event_id is absent.
                        getProgList(bundle.getInt("event_id"));
                        return true;
                    default:
                        // Unknown commands return false so the host knows they were not handled.
                        return false;
                }
            }
        };
        AirControlHost.registerAirCommandListener(_airCommandListener);
    }

    /**
     * Walks all presenters held by UiManager, skipping cleared weak references, and destroys every
     * one whose current page id is "media_player".
     */
    private void killAllMediaPlayer(){
        ArrayList<WeakReference<XulPresenter>> activities = UiManager.getAllActivities();
        for (WeakReference<XulPresenter> activity : activities) {
            if (activity == null){
                continue;
            }
            if(activity.get() == null){
                continue;
            }
            String pageId = activity.get().xulGetCurPageId();
            if ("media_player".equals(pageId)) {
                activity.get().xulDestroy();
            }
        }
    }

    /**
     * Builds a live category id from the cached default channel asset id, or "nn_live" when none
     * is cached. It then serializes every sub item as <channel><channel_list><channel_num/><ch
     * video_id name/></channel_list>…</channel> and replies with code 0 and "ok". With no data, no
     * sub_items or a serializer exception, no reply is sent for the event.
     */
    private void getProgList(final int eventId) {
        String assetID = ProviderCacheManager.loadPersistentString("terminal_default_channel_asset_id");
        if (TextUtils.isEmpty(assetID)) {
            assetID = "nn_live";
        }

        String categoryId = DataModelUtils.buildCategoryId(assetID, "1000", "live");
        xulGetDataService().query(TestProvider.DP_CATALOGS)
                .where(TestProvider.DK_CAT).is(categoryId)
                .where(TestProvider.DK_FILTER).is(TestProvider.DKV_FILTER_ALL)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            XulDataNode subItems = data.getChildNode("sub_items");
                            if (subItems != null) {
                                try {
                                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                    XmlSerializer xmlSerializer = factory.newSerializer();
                                    StringWriter w = new StringWriter();
                                    xmlSerializer.setOutput(w);
                                    xmlSerializer.startTag(null, "channel");
                                    XulDataNode channel = subItems.getFirstChild();
                                    while (channel != null) {
                                        xmlSerializer.startTag(null, "channel_list");
                                        xmlSerializer.startTag(null, "channel_num");
                                        // The first tags/tag child supplies the channel number;
                                        // without it the channel_num element is left empty.
                                        XulDataNode tagNode = channel.getChildNode("tags", "tag");
                                        if (tagNode != null) {
                                            xmlSerializer.text(tagNode.getValue());
                                        }
                                        xmlSerializer.endTag(null, "channel_num");

                                        xmlSerializer.startTag(null, "ch");
                                        String mediaId = channel.getChildNodeValue("id");
                                        // Only the parsed video id is put in the reply, not the
                                        // full channel mediaId.
                                        DataModelUtils.MediaId mediaIdObj = DataModelUtils.parseMediaId(mediaId);
                                        //video_id是节目id
                                        xmlSerializer.attribute(null, "video_id", mediaIdObj.videoId);
                                        xmlSerializer.attribute(null, "name", channel.getChildNodeValue("name"));
                                        xmlSerializer.endTag(null, "ch");
                                        xmlSerializer.endTag(null, "channel_list");

                                        channel = channel.getNext();
                                    }
                                    xmlSerializer.endTag(null, "channel");
                                    // The serializer may buffer output, so it is flushed before
                                    // the StringWriter is read.
                                    xmlSerializer.flush();
                                    String xml = w.getBuffer().toString();
                                    AirControl.replyEvent(eventId, 0, "ok", xml);
                                } catch (XmlPullParserException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Player pages override this hook. A null result makes getPlayState replies carry only volume
     * values.
     */
    protected Bundle getPlayState() {
        return null;
    }

    /**
     * Must return a node with page_id and page_type children. It is called from the constructor
     * and again on every resume after the first.
     */
    protected abstract XulDataNode prepareBigDataParams();

    public Bundle getBundle() {
        return _presenter.xulGetBehaviorParams();
    }

    /**
     * Delegates to UiManager and does not use the errorDialog slot, so it neither replaces nor is
     * replaced by the error dialogs shown here.
     */
    public void showCountDownDialog(String subject, String remark,
                                    XulDataNode btnNodes, boolean needOkBtn, boolean needCancelBtn,
                                    int countDownTime) {
        UiManager.showErrorDialog(_presenter, subject, remark, btnNodes, needOkBtn, needCancelBtn, countDownTime);
    }

    /**
     * Shows the error without closing the page.
     */
    public void showErrorDialog(String errorCode) {
        showErrorDialog(errorCode, false);
    }

    /**
     * Uses an empty fallback message, so only the text looked up for the code is shown.
     */
    public void showErrorDialog(String errorCode, boolean isFinishPage) {
        showErrorDialog(errorCode, "", isFinishPage);
    }

    /**
     * When the network is down, any passed code is replaced by the fixed network code. Any
     * previous dialog is closed, four error fields plus SEND_ERROR_DATA are posted for analytics,
     * and a new dialog shows the text, a contact line and the code.
     */
    public void showErrorDialog(String errorCode, String errorMsg, final boolean isFinishPage) {
        if (!NetTools.isConnected()) {
            errorCode = "101200404";
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        String errElement = ApplicationException.getErrorInfo(errorCode);
        // errorMsg is used only when the lookup returns the code itself unchanged and errorMsg is
        // not empty. Otherwise the looked-up text wins over the caller's message.
        if (TextUtils.equals(errElement, errorCode)) {
            if (!TextUtils.isEmpty(errorMsg)) {
                errElement = errorMsg;
            }
        }

        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("error_code", errorCode));
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("error_desc", errElement));
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("error_info", errElement));
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_DATA, new Pair<>("error_type", getErrorType(errorCode)));
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_SEND_ERROR_DATA, null);

        XulDataNode exInfo = XulDataNode.obtainDataNode("lines");
        // The CDATA font markup is consumed by the spanned_label line type to colour the error
        // text.
        exInfo.appendChild("line", "<![CDATA[<font color=\"#e55117\">" + errElement + "</font>]]>").setAttribute("type", "spanned_label");
        exInfo.appendChild("line", "请联系客服！").setAttribute("type", "label");
        exInfo.appendChild("line", "错误码：" + errorCode).setAttribute("type", "label");

        // Every key press in the dialog is also broadcast on EVENT_PLAYER_DIALOG_KEYEVENT. When
        // isFinishPage is set, both the positive button and back close the page; back calls finish
        // before the dialog's own back handling.
        errorDialog = new XulTipsDialog(_presenter.xulGetContext(), exInfo, true, false, false) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PLAYER_DIALOG_KEYEVENT).setData(event).post();
                return super.onKeyDown(keyCode,event);
            }

            @Override
            protected void onPositiveButtonClick() {
                super.onPositiveButtonClick();
                if (isFinishPage) {
                    finish();
                }
            }

            @Override
            public void onBackPressed() {
                if (isFinishPage) {
                    finish();
                }
                super.onBackPressed();
            }
        };
        errorDialog.setErrorCode(errorCode);
        errorDialog.show();
    }

    /**
     * Classifies by the fourth character of the code. For example "abc3def" gives
     * APPLICATION_ERROR. Codes of three characters or fewer, empty codes and any other digit give
     * "".
     */
    private String getErrorType(String errorCode) {
        String errorType = "";
        if (!TextUtils.isEmpty(errorCode) && errorCode.length() > 3) {
            char errorTypeFlag = errorCode.charAt(3);
            switch (errorTypeFlag) {
                case '1':
                    errorType = "SYSTEM_ERROR";
                    break;
                case '2':
                    errorType = "NETWORK_ERROR";
                    break;
                case '3':
                    errorType = "APPLICATION_ERROR";
                    break;
                case '4':
                    errorType = "VIDEO_ERROR";
                    break;
                case '5':
                    errorType = "EXTERNAL_API_ERROR";
                    break;
            }
        }
        return errorType;
    }

    /**
     * Replaces any current dialog with a fixed recharge prompt. backExit destroys the page when
     * back is pressed, and jumpExit destroys it after the positive button's user-info query
     * answers.
     */
    public void showRechargeDialog(final boolean backExit, final boolean jumpExit) {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        XulDataNode exInfo = XulDataNode.obtainDataNode("lines");
        exInfo.appendChild("line", "<![CDATA[<font color=\"#e55117\">您的基础包已过期，需要先充值才能购买。</font>]]>").setAttribute("type", "spanned_label");
        exInfo.appendChild("line", "请联系客服！").setAttribute("type", "label");

        errorDialog = new XulTipsDialog(_presenter.xulGetContext(), exInfo, true, false, false) {
            @Override
            protected void onPositiveButtonClick() {
                super.onPositiveButtonClick();
                // 查询用户信息
                XulDataService ds = XulDataService.obtainDataService();
                XulDataNode exInfo = XulDataNode.obtainDataNode("extInfo");
                // An online user goes to page_my_recharge with the balance flag and the
                // categoryId. Otherwise page_boss_error opens only when boss_state is non-empty
                // and differs from "300000". jumpExit is applied either way.
                ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        String state = data.getChildNode("state").getValue();
                        if ("online".equals(state)) {
                            exInfo.appendChild("isShowBalance", "true");
                            exInfo.appendChild("categoryId", data.getChildNodeValue("categoryId"));
                            UiManager.openUiPage("page_my_recharge", exInfo);
                        } else {
                            String bossState = data.getChildNodeValue("boss_state");
                            if (!TextUtils.isEmpty(bossState) && !TextUtils.equals("300000", bossState)) {
                                UiManager.openUiPage("page_boss_error");
                            }
                        }
                        if (jumpExit) {
                            _presenter.xulDestroy();
                        }
                    }
                });
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Back dismisses the dialog and then still passes through super.onKeyDown.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    if (backExit) {
                        _presenter.xulDestroy();
                    }
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        errorDialog.setPositiveButtonText("去充值");
        errorDialog.show();
    }

    /**
     * Only hides the dialog. The field keeps its reference until the next show call replaces it.
     */
    public void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    /**
     * Returns the dialog already showing instead of stacking a second one, and returns null when
     * the presenter is no longer alive. The spinner is not cancelable, so back is handled only by
     * the key listener, which dismisses it and clears the field.
     */
    public Dialog showLoadingView() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return loadingDialog;
        }

        if (!_presenter.xulIsAlive()) {
            return null;
        }

        loadingDialog = new MyProgressDialog(_presenter.xulGetContext(), R.style.dialogNoTitle);
        loadingDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    loadingDialog = null;
                }
                // Returning false lets the key continue to the dialog's default handling.
                return false;
            }
        });
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(false);
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * Broadcasts the code and its looked-up reason on EVENT_SERVICE_ERROR for whichever subscriber
     * displays service errors.
     */
    public void reportException(String errorCode) {
        String errMsg = ApplicationException.getErrorInfo(errorCode);
        XulDataNode exception = XulDataNode.obtainDataNode("exception");
        exception.appendChild("code", errorCode);
        exception.appendChild("reason", errMsg);
        XulLog.d(TAG, "ErrorNode, reason=%s, code=%s", errMsg, errorCode);
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_SERVICE_ERROR).setData(exception).post();
    }

    @ScriptMethod("refreshBindingByView")
    public Boolean _script_refreshBindingByView(IScriptContext context, IScriptArguments argv) {
        if (argv.size() != 2) {
            return Boolean.FALSE;
        }

        String id = argv.getString(0);
        IScriptableObject keyView = argv.getScriptableObject(1);
        if (id == null || keyView == null) {
            return Boolean.FALSE;
        }

        //获取view对象
        XulView xulView = (XulView) keyView.getObjectValue().getUnwrappedObject();

        if (xulView == null || xulView.getBindingData() == null || xulView.getBindingData().isEmpty()) {
            return Boolean.FALSE;
        }
        //绑定数据
        XulDataNode nodeClone = xulView.getBindingData().get(0).makeClone();
        _xulRenderContext.refreshBinding(id, nodeClone);
        return Boolean.TRUE;
    }

    /**
     * A null node is ignored rather than passed to the render context.
     */
    public void refreshBinding(String id, XulDataNode node) {
        if (node != null) {
            xulGetRenderContext().refreshBinding(id, node);
        }
    }

    @Override
    protected void xulOnFocusChanged(XulView oldView, XulView newView) {
        //更新焦点
        if (newView == null) {
            return;
        }

        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_FOCUS_CHANGED).setData(CommonActivity.PageEventInfo.obtain(_presenter, newView)).post();
    }

    // 初始化默认操作器.
    protected void initActionHandler() {
        // Registers the shared UI action handling for this behavior.
        UiActionHandler.handleUiAction(this);
    }

    @Override
    public void xulOnDestroy() {
        XulLog.d(TAG,"xulOnDestroy()");
        super.xulOnDestroy();
        dismissLoadingView();
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_DESTORY, null);
        XulLog.d(TAG, "activity size：" + ActivityUtils.getActivitySet().size());
        final int minSupportCount = 1;
        if (minSupportCount == ActivityUtils.getActivitySet().size()) {
            XulLog.d(TAG, "last behavior");
            _checkUpgradeOnce = true;
        }
    }

    public void dismissLoadingView() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Parses command as a JSON object and returns the key's string. For example '{"a":"1"}' with
     * key "a" gives "1", while key "b" or invalid JSON gives defaultValue.
     */
    public String optJsonCommand(String command, String key, String defaultValue) {
        try {
            JSONObject jsonObject = new JSONObject(command);
            return jsonObject.optString(key, defaultValue);
        } catch (JSONException e) {
            // do nothing...
        }
        return defaultValue;
    }

    /**
     * Destroys the presenter, which closes the whole page.
     */
    public void finish() {
        _presenter.xulDestroy();
    }

    /**
     * Also reports true when there is no presenter at all.
     */
    public boolean isFinishing() {
        return _presenter == null || !_presenter.xulIsAlive();
    }

    @XulSubscriber(tag = CommonMessage.EVENT_USER_OFFLINE)
    public void onUserOffLine(Object data) {
        XulRenderContext context = xulGetRenderContext();
        if (context != null && !context.isDestroyed() && !context.isSuspended()) {
            ActivityUtils.finishAllActivity();
            XulDataNode exInfo = XulDataNode.obtainDataNode("root");
            exInfo.appendChild("exceptionId", "101300204");
            UiManager.openUiPage("page_auth_error", exInfo);
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_DEVICE_OFFLINE)
    public void onDeviceOffLine(XulDataNode data) {
        XulRenderContext context = xulGetRenderContext();
        if (context != null && !context.isDestroyed() && !context.isSuspended() && !"page_splash".equals(xulGetIntentPageId())) {
            ActivityUtils.finishAllActivity();
            XulDataNode exInfo = XulDataNode.obtainDataNode("root");
            exInfo.appendChild("exceptionId", "101300204");
            UiManager.openUiPage("page_auth_error", exInfo);
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_BOSS_ERROR)
    public void onBossError(Object data) {
        XulRenderContext context = xulGetRenderContext();
        if (context != null && !context.isDestroyed() && !context.isSuspended()) {
            ActivityUtils.finishAllActivity();
            UiManager.openUiPage("page_boss_error");
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_CHECK_TOKEN_VALID)
    public void onCheckTokenValid(Object data) {
        XulDataNode loadUserInfo = ProviderCacheManager.loadUserInfo();
        if (loadUserInfo != null) {
            XulDataService xulDataService = XulDataService.obtainDataService();
            xulDataService.query(TestProvider.DP_USERINFO)
                    .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHECK_TOKEN_VALID)
                    .where("token").is(loadUserInfo.getChildNodeValue("web_token"))
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                            super.onResult(clause, code, data);
                            if (data != null) {
                                String subState = data.getChildNodeValue("sub_state");
                                XulLog.i("BaseBehavior", "n215_a_4 subState -> " + subState);
                                if (!("300101".equals(subState)
                                        || "300102".equals(subState)
                                        || "300103".equals(subState)
                                        || "300104".equals(subState)
                                        || "300105".equals(subState)
                                        || "300106".equals(subState)
                                        || "300110".equals(subState)
                                        || "300111".equals(subState)
                                        || "300112".equals(subState)
                                        || "300113".equals(subState)
                                        || "300114".equals(subState)
                                        || "300115".equals(subState)
                                        || "300116".equals(subState)
                                        || "300204".equals(subState)
                                        || "300205".equals(subState)
                                        || "300206".equals(subState)
                                        || "300207".equals(subState)
                                        || "300208".equals(subState)
                                        || "300302".equals(subState)
                                        || "300305".equals(subState)
                                        || "300306".equals(subState)
                                        || "300401".equals(subState)
                                        || "300402".equals(subState)
                                        || "300403".equals(subState)
                                        || "300404".equals(subState)
                                        || "300505".equals(subState)
                                        || "309005".equals(subState)
                                        || "309006".equals(subState)
                                        || "309008".equals(subState)
                                        )) {
                                    XulLog.i(TAG, "subState: " + subState);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public boolean isNeedDisplayTipView() {
        return false;
    }

    @Override
    public void reachStandard(long loadFinishMills) {
        XulLog.d(TAG, " COLLECT_ACTION_PAGE_LOADED ");
        BigDataUtils.postEvent(pageTag, CommonMessage.COLLECT_ACTION_PAGE_LOADED, null);
    }

    @Override
    public boolean isNeedCheckFocus() {
        return true;
    }

    @Override
    public boolean isNeedCheckTxt() {
        return true;
    }

    @Override
    public boolean isNeedCheckVisible() {
        return true;
    }

    /**
     * Subclasses can clear these to turn off the matching temp-binding checks, which the three
     * getters below report.
     */
    protected boolean isCheckTempBindingA = true;
    protected boolean isCheckTempBindingB = true;
    protected boolean isCheckTempBindingC = true;

    @Override
    public boolean isNeedCheckTempBindingA() {
        return isCheckTempBindingA;
    }

    @Override
    public boolean isNeedCheckTempBindingB() {
        return isCheckTempBindingB;
    }

    @Override
    public boolean isNeedCheckTempBindingC() {
        return isCheckTempBindingC;
    }

    @Override
    public boolean onJavaCallReady() {
        return true;
    }

    @Override
    public long getStandardMills() {
        return 0;
    }
}
