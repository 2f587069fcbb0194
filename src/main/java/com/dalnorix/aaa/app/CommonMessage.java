/*
 * Integer tags for messages posted through the message center, numbered in three ways. Plain IDs
 * run from 0x1000 to 0x1037 and carry no category. Collect action IDs are built on 0x30000.
 * Category IDs are a category base, a multiple of 0x100000 from 0x200000 to 0xC00000, plus a small
 * offset. The ranges do not overlap and no value repeats, so each tag names one event on its own.
 * The synchronized generators at the end hand out further IDs at run time from two static
 * counters, and both message overloads advance the same counter.
 */
package com.dalnorix.aaa.app;

/**
 * 所有XulMessage消息号均在这里定义.
 */
public class CommonMessage {

    /**
     * Each category base is EVENT_CAT_BASE times a small number, here 0x200000 = 2 × 0x100000. An
     * event adds an offset below 0x100000: EVENT_ACTIVITY_PAUSED = 0x200000 + 0x7 = 0x200007, and
     * 0x200007 >> 20 gives back 2.
     */
    public static final int CAT_ACTIVITY = 0x0200000;           //页面

    public static final int CAT_APP_EVENT = 0x0300000;          //Application相关事件

    public static final int CAT_REPORT_PURCHASE_DATA = 0x0400000;     //订购数据上报

    public static final int CAT_PLAYER_DATA = 0x0600000;   //播放器专用

    public static final int CAT_MAIN_PAGE_EVENT = 0x0700000;   // 主页面相关

    public static final int CAT_DETAIL_PAGE = 0x0800000;        // 详情页相关

    /**
     * Declared out of order, but 0x500000 fills the slot between the purchase base (0x400000) and
     * the player base (0x600000), so no two categories share a base.
     */
    public static final int CAT_SEARCH_EVENT = 0x0500000;

    public static final int CAT_ERROR_EVENT = 0x0900000;

    public static final int CAT_REPORT_EVENT = 0x0A00000;

    public static final int CAT_USER_CENTER_EVENT = 0x0C00000;

    /**
     * 0x0B00000 sits between report (0xA00000) and user center (0xC00000), so the fixed bases run
     * from 0x2 to 0xC in units of 0x100000 with none skipped.
     */
    public static final int CAT_LOG_REPORT_EVENT = 0x0B00000;

    /**
     * Step between category bases, 2^20. Every fixed category above is a multiple of it, and
     * GENERAGE_UNIQUE_CAT_ID adds it once per call.
     */
    private static final int EVENT_CAT_BASE = 0x100000;
    /**
     * Start of the message counter. The first generated ID is 0x4001, above every plain 0x10xx ID
     * in this class.
     */
    private static final int EVENT_ID_BASE = 0x4000;

    /**
     * Plain IDs carry no category bits and stay within 0x1000–0x1037. The values are hex, so
     * 0x1009 is followed by 0x1010 and 0x100A–0x100F stay unassigned. Declaration order does not
     * follow value order.
     */
    public static final int EVENT_USER_CHANGED = 0x1002;

    public static final int EVENT_REFRESH_TOKEN = 0x1004;

    public static final int EVENT_PURCHASE_PAYING = 0x1005;

    public static final int EVENT_PURCHASE_SUCCESS = 0x1006;

    public static final int EVENT_PURCHASE_FAILED = 0x1007;

    public static final int EVENT_UPDATE_HALF_SECOND = 0x1003;

    public static final int EVENT_UPDATE_WEATHER = 0x1008;

    public static final int EVENT_UPDATE_ONE_SECOND = 0x1009;

    public static final int EVENT_STOP_TEST_SPEED = 0x1021;

    public static final int EVENT_DEVICE_OFFLINE = 0x1020;

    public static final int EVENT_USER_OFFLINE = 0x1019;

    public static final int EVENT_OLD_MAIN_PAGE_UPDATE = 0x1015;

    public static final int EVENT_TEST_SPEED_SERVER_FINISH = 0x1018;

    public static final int EVENT_TEST_SPEED_SERVER_START = 0x1022;

    public static final int EVENT_QUERY_WEATHER = 0x1025;

    public static final int EVENT_CHECK_EXIST_PLAYBILL_REQUEST = 0x1023;

    public static final int EVENT_UPDATE_PLAYBILL_INFO = 0x1024;

    public static final int EVENT_SYNC_USER_DATA_HISTORY = 0x1026;
    public static final int EVENT_SYNC_USER_DATA_FAVORITES = 0x1027;
    public static final int EVENT_SYNC_USER_DATA_FOLLOWS = 0x1028;

    public static final int EVENT_CHECK_UPGRADE_COMPLETE = 0x1029;//检测 升级 完成
    /**
     * 0x102a is the only plain ID with a letter digit. The next plain values in use are 0x1030
     * (EVENT_CHECK_TOKEN_VALID, declared further down) and 0x1032.
     */
    public static final int EVENT_BOSS_ERROR = 0x102a;//boss各种错误

    public static final int EVENT_MAIN_PAGE_MOVE_TO_FIRST_TAB = 0x1032;//首页 按键 移到首页第一栏

    public static final int EVENT_MSTAR_PPPOE_CHANGE = 0x1033;//视联网 PPPOE 拨号状态返回

    public static final int EVENT_XUL_TIME_CHANGE = 0x1034;//系统 时间 改变

    public static final int EVENT_UPDATE_DOWNLOAD_PERCENT = 0x1035;//升级 下载进度变化

    public static final int EVENT_TICKET_DESTROY = 0x1036;

    public static final int EVENT_USER_LOGIN = 0x1037;  // 用户登录

    // 启动
    public static final int EVENT_STARTUP_BEGIN = 0x1000;
    /**
     * Together with EVENT_STARTUP_BEGIN, 0x1000 and 0x1001 are the two lowest plain IDs.
     */
    public static final int EVENT_STARTUP_END = 0x1001;
    // 统计相关
    public static final int EVENT_ON_USER_REGISER = 0x1012;
    public static final int EVENT_RECOMMOND_CLICK_CODE = 0x1010;
    public static final int EVENT_VOD_RECOMMOND_SHOW_CODE = 0x1011;
    public static final int EVENT_RECORD_CHANGE = 0x1013;
    public static final int EVENT_VOD_MAIN_PAGE_UPDATE = 0x1014;

    public static final int EVENT_REFRESH_N36_DATA = 0x1017;
    // 播放器
    public static final int EVENT_AIR_CONTROL_PLAYER = 0x1016;

    // 播放器
    public static final int EVENT_PLAYER_UPDATE_TIMER = CAT_PLAYER_DATA + 0x0001;

    /**
     * Offsets 0x2 and 0x3 follow EVENT_PLAYER_UPDATE_TIMER (0x600001). The player category uses
     * offsets 0x1 to 0x37 with no repeats and only 0x2A–0x2F free, so a new player event needs one
     * of those free offsets.
     */
    public static final int EVENT_PLAYER_NEXT_MEDIA = CAT_PLAYER_DATA + 0x0002;
    public static final int EVENT_PLAYER_PREV_MEDIA = CAT_PLAYER_DATA + 0x0003;

    /**
     * App events sit on CAT_APP_EVENT, so startup is 0x300001 and heartbeat is 0x300002.
     */
    public static final int EVENT_APP_STARTUP = CAT_APP_EVENT + 0x0001;
    public static final int EVENT_APP_HEARTBEAT = CAT_APP_EVENT + 0x0002;

    /////////////////////
    // 数据采集
    public static final int COLLECT_DATA = 0x34000;

    /**
     * Base for the collect actions. Each adds a hex offset from 0x1 to 0x38, giving
     * 0x30001–0x30038, all below COLLECT_DATA (0x34000 = COLLECT_ACTION + 0x4000).
     */
    public static final int COLLECT_ACTION = 0x30000;
    /**
     * Offsets are not assigned in declaration order. CLOSE takes 0x22, while the SDK and page
     * actions below start at 0x1.
     */
    public static final int COLLECT_ACTION_CLOSE = COLLECT_ACTION + 0x22;


    public static final int COLLECT_ACTION_SEND_ERROR_DATA = COLLECT_ACTION + 0x23;
    public static final int COLLECT_ACTION_SEND_SPEED_DATA = COLLECT_ACTION + 0x24;
    public static final int COLLECT_ACTION_SEND_STARTUP_DATA = COLLECT_ACTION + 0x25;
    public static final int COLLECT_ACTION_SDK_INIT = COLLECT_ACTION + 0x1;    // XulCollectAgent的SDK初始化
    public static final int COLLECT_ACTION_SDK_REPORT_URL = COLLECT_ACTION + 0x2;    // 上报URL
    public static final int COLLECT_ACTION_PAGE_CREATE = COLLECT_ACTION + 0x3;
    public static final int COLLECT_ACTION_PAGE_READY = COLLECT_ACTION + 0x4;
    public static final int COLLECT_ACTION_PAGE_LOADED = COLLECT_ACTION + 0x5;
    public static final int COLLECT_ACTION_PAGE_LEAVE = COLLECT_ACTION + 0x6;
    public static final int COLLECT_ACTION_PAGE_DESTORY = COLLECT_ACTION + 0x7;

    public static final int COLLECT_ACTION_PLAY_ACTION_CREATE = COLLECT_ACTION + 0x8;
    public static final int COLLECT_ACTION_START_API = COLLECT_ACTION + 0x9;
    /**
     * 0x10 is sixteen, not ten. START_API (0x9) and END_API (0x10) therefore leave 0xA–0xF
     * unassigned in this group.
     */
    public static final int COLLECT_ACTION_END_API = COLLECT_ACTION + 0x10;
    public static final int COLLECT_ACTION_START_PREPARE = COLLECT_ACTION + 0x11;
    public static final int COLLECT_ACTION_END_PREPARE = COLLECT_ACTION + 0x12;
    public static final int COLLECT_ACTION_START_PLAY = COLLECT_ACTION + 0x13;
    public static final int COLLECT_ACTION_START_PAUSE = COLLECT_ACTION + 0x14;
    public static final int COLLECT_ACTION_END_PAUSE = COLLECT_ACTION + 0x15;
    public static final int COLLECT_ACTION_START_BUFFER = COLLECT_ACTION + 0x16;
    public static final int COLLECT_ACTION_END_BUFFER = COLLECT_ACTION + 0x17;
    public static final int COLLECT_ACTION_START_DRAG = COLLECT_ACTION + 0x18;
    public static final int COLLECT_ACTION_END_DRAG = COLLECT_ACTION + 0x19;
    public static final int COLLECT_ACTION_ERROR = COLLECT_ACTION + 0x20;
    public static final int COLLECT_ACTION_COMPLETE = COLLECT_ACTION + 0x21;
    /**
     * 0x32 is taken here, so the payment group below starts at 0x33. No collect action uses
     * 0x1A–0x1F, 0x26 or 0x2A–0x2F.
     */
    public static final int COLLECT_ACTION_NEW_REGISTER = COLLECT_ACTION + 0x32;

    public static final int COLLECT_ACTION_ON_EVENT_AD = COLLECT_ACTION + 0x27; // onEventAd
    public static final int COLLECT_ACTION_ON_EVENT_APP_DOWNLOAD = COLLECT_ACTION + 0x28; // onEventAppDownload
    public static final int COLLECT_ACTION_ON_EVENT_PAY = COLLECT_ACTION + 0x29; // onEventPay
    public static final int COLLECT_ACTION_ON_EVENT_SEARCH = COLLECT_ACTION + 0x30; // onEventSearch
    public static final int COLLECT_ACTION_ON_EVENT_APP_INSTALL = COLLECT_ACTION + 0x31; // onEventAppInstall

    public static final int COLLECT_ACTION_PAY_CREATE_ORDER_FAILED = COLLECT_ACTION + 0x33;
    public static final int COLLECT_ACTION_PAY_RESULT = COLLECT_ACTION + 0x34;
    public static final int COLLECT_ACTION_PAY_FAILED = COLLECT_ACTION + 0x35;
    public static final int COLLECT_ACTION_PAY_CREATE_ORDER = COLLECT_ACTION + 0x36;
    public static final int COLLECT_ACTION_PAY_CANCEL = COLLECT_ACTION + 0x37;
    public static final int COLLECT_ACTION_EXCHANGE_CANCEL = COLLECT_ACTION + 0x38;


    /////////////////////////////////////////
    // 视图相关的事件定义
    public static final int EVENT_ACTIVITY_CREATED = CommonMessage.CAT_ACTIVITY + 0x0001;
    /**
     * Values do not follow lifecycle order, for example STARTED is 0x200006 and PAUSED is
     * 0x200007. Compare these tags for equality, not by size.
     */
    public static final int EVENT_ACTIVITY_RESUMED = CommonMessage.CAT_ACTIVITY + 0x0002;
    public static final int EVENT_ACTIVITY_STOPPED = CommonMessage.CAT_ACTIVITY + 0x0003;
    public static final int EVENT_ACTIVITY_DESTROYED = CommonMessage.CAT_ACTIVITY + 0x0004;
    public static final int EVENT_ACTIVITY_FOCUS_CHANGED = CommonMessage.CAT_ACTIVITY + 0x0005;
    public static final int EVENT_ACTIVITY_STARTED = CommonMessage.CAT_ACTIVITY + 0x0006;
    public static final int EVENT_ACTIVITY_PAUSED = CommonMessage.CAT_ACTIVITY + 0x0007;


    /////////////////////////////////////////
    // 主页面相关事件定义
    public static final int EVENT_ACTIVITY_MAIN_PAGE_CLICK = CommonMessage.CAT_MAIN_PAGE_EVENT + 0x0034;
    public static final int EVENT_ACTIVITY_MAIN_PAGE_LOAD = CommonMessage.CAT_MAIN_PAGE_EVENT + 0x0035;
    public static final int EVENT_ACTIVITY_VIDEO_LIST_LOAD = CommonMessage.CAT_MAIN_PAGE_EVENT + 0x0036;
    public static final int EVENT_ACTIVITY_MAIN_PAGE_REFRESH = CommonMessage.CAT_MAIN_PAGE_EVENT + 0x0037;
    public static final int EVENT_CHECK_UPGRADE = CommonMessage.CAT_MAIN_PAGE_EVENT + 0x0038;


    /////////////////////////////////////////
    // 详情页面相关事件定义
    public static final int EVENT_DETAIL_PAGE_PLAY_CLICK = CommonMessage.CAT_DETAIL_PAGE + 0x0001;
    /**
     * BUY_OK (0x800003) is declared before COLLECT_CLICK (0x800002). The six detail events
     * together cover offsets 0x1–0x6.
     */
    public static final int EVENT_DETAIL_PAGE_BUY_OK = CommonMessage.CAT_DETAIL_PAGE + 0x0003;
    public static final int EVENT_DETAIL_PAGE_COLLECT_CLICK = CommonMessage.CAT_DETAIL_PAGE + 0x0002;
    public static final int EVENT_DETAIL_PAGE_RECOMMEND_CLICK = CommonMessage.CAT_DETAIL_PAGE + 0x0004;
    public static final int EVENT_DETAIL_PAGE_EXIT = CommonMessage.CAT_DETAIL_PAGE + 0x0005;
    public static final int EVENT_DETAIL_PAGE_COLLECT_CHECK = CommonMessage.CAT_DETAIL_PAGE + 0x0006;
    /////////////////////////////////////////
    // 搜索相关事件定义
    public static final int EVENT_SEARCH_SEARCHED = CommonMessage.CAT_SEARCH_EVENT + 0x0101;
    /**
     * Search offsets start at 0x101, so the four search tags are 0x500101–0x500104.
     */
    public static final int EVENT_SEARCH_RESULT = CommonMessage.CAT_SEARCH_EVENT + 0x0102;
    public static final int EVENT_SEARCH_HOT_CLICK = CommonMessage.CAT_SEARCH_EVENT + 0x0103;
    public static final int EVENT_SEARCH_QUERY_NULL = CommonMessage.CAT_SEARCH_EVENT + 0x0104;

    /////////////////////////////////////////
    // 服务出错相关事件定义
    public static final int EVENT_SERVICE_ERROR = CommonMessage.CAT_ERROR_EVENT + 0x0001;
    /**
     * The error category tags are 0x900001, 0x900002 and 0x900003.
     */
    public static final int EVENT_SYSTEM_ERROR = CommonMessage.CAT_ERROR_EVENT + 0x0002;
    public static final int EVENT_CLEAR_START_INFO = CommonMessage.CAT_ERROR_EVENT + 0x0003;

    /////////////////////////////////////////
    // 统计上报相关事件定义
    public static final int EVENT_REPORT_ERROR = CommonMessage.CAT_REPORT_EVENT + 0x0001;
    public static final int EVENT_REPORT_HEART = CommonMessage.CAT_REPORT_EVENT + 0x0002;
    public static final int EVENT_REPORT_APP_STARTUP = CommonMessage.CAT_REPORT_EVENT + 0x0003;
    public static final int EVENT_REPORT_USER_CHANGED = CommonMessage.CAT_REPORT_EVENT + 0x0004;
    public static final int EVENT_REPORT_PLAYER_START_API = CommonMessage.CAT_REPORT_EVENT + 0x0005;
    public static final int EVENT_REPORT_PLAYER_END_API = CommonMessage.CAT_REPORT_EVENT + 0x0006;
    public static final int EVENT_REPORT_PLAYER_START_PREPARE = CommonMessage.CAT_REPORT_EVENT + 0x0007;
    public static final int EVENT_REPORT_PLAYER_END_PREPARE = CommonMessage.CAT_REPORT_EVENT + 0x0008;
    public static final int EVENT_REPORT_PLAYER_START_PLAY = CommonMessage.CAT_REPORT_EVENT + 0x0009;
    public static final int EVENT_REPORT_PLAYER_STAR_PAUSE = CommonMessage.CAT_REPORT_EVENT + 0x000a;
    /**
     * Report offsets run from 0x1 to 0x19 with each used once, but not in declaration order.
     * END_PAUSE is 0xA00013, while the next one declared, START_BUFFER, is 0xA0000B.
     */
    public static final int EVENT_REPORT_PLAYER_END_PAUSE = CommonMessage.CAT_REPORT_EVENT + 0x0013;
    public static final int EVENT_REPORT_PLAYER_START_BUFFER = CommonMessage.CAT_REPORT_EVENT + 0x000b;
    public static final int EVENT_REPORT_PLAYER_END_BUFFER = CommonMessage.CAT_REPORT_EVENT + 0x000c;
    public static final int EVENT_REPORT_PLAYER_START_DRAG = CommonMessage.CAT_REPORT_EVENT + 0x000d;
    public static final int EVENT_REPORT_PLAYER_END_DRAG = CommonMessage.CAT_REPORT_EVENT + 0x000e;
    public static final int EVENT_REPORT_PLAYER_ERROR = CommonMessage.CAT_REPORT_EVENT + 0x000f;
    public static final int EVENT_REPORT_PLAYER_COMPLETE = CommonMessage.CAT_REPORT_EVENT + 0x0010;
    public static final int EVENT_REPORT_PLAYER_RELEASE = CommonMessage.CAT_REPORT_EVENT + 0x0011;
    public static final int EVENT_REPORT_PAGE_READY = CommonMessage.CAT_REPORT_EVENT + 0x0015;
    public static final int EVENT_REPORT_PAGE_LOADED = CommonMessage.CAT_REPORT_EVENT + 0x0016;
    public static final int EVENT_REPORT_PAGE_PAUSE = CommonMessage.CAT_REPORT_EVENT + 0x0017;
    public static final int EVENT_REPORT_PAGE_LEAVE = CommonMessage.CAT_REPORT_EVENT + 0x0018;
    public static final int EVENT_REMOVE_AB_TEST_PARAMS = CommonMessage.CAT_REPORT_EVENT + 0x0019;
    /**
     * UPDATE_PLAY_PARAMS (0x14), and INIT_PLAY_ACTION (0x12) below, fill the gaps left above,
     * completing 0x1–0x19.
     */
    public static final int EVENT_UPDATE_PLAY_PARAMS = CommonMessage.CAT_REPORT_EVENT + 0x0014;

    public static final int EVENT_INIT_PLAY_ACTION = CommonMessage.CAT_REPORT_EVENT + 0x0012;
    
    /////////////////////////////////////////
    // 订购上报相关事件定义
    public static final int EVENT_REPORT_PURCHASE_OK = CommonMessage.CAT_REPORT_PURCHASE_DATA + 0x0001;    // 订购成功
    public static final int EVENT_REPORT_PURCHASE_EXIT = CommonMessage.CAT_REPORT_PURCHASE_DATA + 0x0002;    // 退出订购
    /**
     * Distinct from EVENT_REPORT_PURCHASE_OK (0x400001) even though both are annotated as purchase
     * success. This one is 0x400003, so a listener must match each tag separately.
     */
    public static final int EVENT_REPORT_PURCHASE_SUCCESS = CommonMessage.CAT_REPORT_PURCHASE_DATA + 0x0003;    // 订购成功
    public static final int EVENT_REPORT_PURCHASE_START = CommonMessage.CAT_REPORT_PURCHASE_DATA + 0x0004;    // 订购流程开始
    public static final int EVENT_REPORT_PURCHASE_VIEW = CommonMessage.CAT_REPORT_PURCHASE_DATA + 0x0005;    // 订购二维码/按钮等显示


    /////////////////////////////////////////
    // 播放相关
    public static final int EVENT_BOOKED_CHECK = CommonMessage.CAT_PLAYER_DATA + 0x0030;    // 轮询Booked播放单
    public static final int EVENT_BOOKED_SHOW = CommonMessage.CAT_PLAYER_DATA + 0x0031;    // 播放打开了预约播放页面
    public static final int EVENT_ADD_CHANNEL_OFTEN = CommonMessage.CAT_PLAYER_DATA + 0x0032;    //添加经常看的频道
    /**
     * These four are declared in descending order, 0x7 down to 0x4.
     */
    public static final int EVENT_PLAYER_LIVE_PROGRAM_UPDATE = CommonMessage.CAT_PLAYER_DATA + 0x0007;
    public static final int EVENT_PLAYER_PLAYBILL_HIDE = CommonMessage.CAT_PLAYER_DATA + 0x0006;
    public static final int EVENT_PLAYER_PROGRAM_BEGIN = CommonMessage.CAT_PLAYER_DATA + 0x0005;
    public static final int EVENT_PLAYER_PLAYLIST_FINISHED = CommonMessage.CAT_PLAYER_DATA + 0x0004;


    /**
     * Each play mode has an eight-tag block: plain player 0x8–0xF, playback 0x10–0x17, live
     * 0x18–0x1F and timeshift 0x20–0x27. Live, timeshift and playback share one layout (MD +0,
     * LOAD +1, PLAY +2, PAUSE +3, RESUME +4, DRAG +5, BUFFER +6, STOP +7). The plain player block
     * instead puts PLAY at 0x8 and MD at 0xF.
     */
    public static final int EVENT_PLAYER_PLAY = CommonMessage.CAT_PLAYER_DATA + 0x0008;
    public static final int EVENT_PLAYER_DRAG = CommonMessage.CAT_PLAYER_DATA + 0x000c;
    public static final int EVENT_PLAYER_BUFFER = CommonMessage.CAT_PLAYER_DATA + 0x000d;
    public static final int EVENT_PLAYER_MD = CommonMessage.CAT_PLAYER_DATA + 0x000f;
    public static final int EVENT_PLAYER_STOP = CommonMessage.CAT_PLAYER_DATA + 0x000e;
    public static final int EVENT_PLAYER_PAUSE = CommonMessage.CAT_PLAYER_DATA + 0x000a;
    public static final int EVENT_PLAYER_RESUME = CommonMessage.CAT_PLAYER_DATA + 0x000b;
    public static final int EVENT_PLAYER_LOAD = CommonMessage.CAT_PLAYER_DATA + 0x0009;

    public static final int EVENT_LIVE_MD = CommonMessage.CAT_PLAYER_DATA + 0x0018;
    public static final int EVENT_LIVE_PLAY = CommonMessage.CAT_PLAYER_DATA + 0x001a;
    public static final int EVENT_LIVE_PAUSE = CommonMessage.CAT_PLAYER_DATA + 0x001b;
    public static final int EVENT_LIVE_RESUME = CommonMessage.CAT_PLAYER_DATA + 0x001c;
    public static final int EVENT_LIVE_DRAG = CommonMessage.CAT_PLAYER_DATA + 0x001d;
    public static final int EVENT_LIVE_BUFFER = CommonMessage.CAT_PLAYER_DATA + 0x001e;
    public static final int EVENT_LIVE_STOP = CommonMessage.CAT_PLAYER_DATA + 0x001f;
    public static final int EVENT_LIVE_LOAD = CommonMessage.CAT_PLAYER_DATA + 0x0019;
    public static final int EVENT_TIMESHIFT_MD = CommonMessage.CAT_PLAYER_DATA + 0x0020;
    public static final int EVENT_TIMESHIFT_PLAY = CommonMessage.CAT_PLAYER_DATA + 0x0022;
    public static final int EVENT_TIMESHIFT_PAUSE = CommonMessage.CAT_PLAYER_DATA + 0x0023;
    public static final int EVENT_TIMESHIFT_RESUME = CommonMessage.CAT_PLAYER_DATA + 0x0024;
    public static final int EVENT_TIMESHIFT_DRAG = CommonMessage.CAT_PLAYER_DATA + 0x0025;
    public static final int EVENT_TIMESHIFT_BUFFER = CommonMessage.CAT_PLAYER_DATA + 0x0026;
    public static final int EVENT_TIMESHIFT_STOP = CommonMessage.CAT_PLAYER_DATA + 0x0027;
    public static final int EVENT_TIMESHIFT_LOAD = CommonMessage.CAT_PLAYER_DATA + 0x0021;
    /**
     * Switching between live and playback uses 0x34 and 0x35, outside the per-mode blocks.
     */
    public static final int EVENT_LIVE_TO_PLAYBACK = CommonMessage.CAT_PLAYER_DATA + 0x0034;
    public static final int EVENT_PLAYBACK_MD = CommonMessage.CAT_PLAYER_DATA + 0x0010;
    public static final int EVENT_PLAYBACK_LOAD = CommonMessage.CAT_PLAYER_DATA + 0x0011;
    public static final int EVENT_PLAYBACK_PLAY = CommonMessage.CAT_PLAYER_DATA + 0x0012;
    public static final int EVENT_PLAYBACK_PAUSE = CommonMessage.CAT_PLAYER_DATA + 0x0013;
    public static final int EVENT_PLAYBACK_RESUME = CommonMessage.CAT_PLAYER_DATA + 0x0014;
    public static final int EVENT_PLAYBACK_DRAG = CommonMessage.CAT_PLAYER_DATA + 0x0015;
    public static final int EVENT_PLAYBACK_BUFFER = CommonMessage.CAT_PLAYER_DATA + 0x0016;
    public static final int EVENT_PLAYBACK_STOP = CommonMessage.CAT_PLAYER_DATA + 0x0017;
    public static final int EVENT_PLAYBACK_TO_LIVE = CommonMessage.CAT_PLAYER_DATA + 0x0035;
    /**
     * The remaining player tags use offsets 0x28, 0x29, 0x33, 0x36 and 0x37.
     */
    public static final int EVENT_PLAYER_MENU_SHOW = CommonMessage.CAT_PLAYER_DATA + 0x0028;
    public static final int EVENT_PLAYER_BUY_LOGIC = CommonMessage.CAT_PLAYER_DATA + 0x0029;
    public static final int EVENT_FROM_LIVE = CommonMessage.CAT_PLAYER_DATA + 0x0036;
    public static final int EVENT_SPARE_CHECK_STATUS_INTERVAL = CommonMessage.CAT_PLAYER_DATA + 0x0037;
    public static final int EVENT_PLAYER_DIALOG_KEYEVENT = CommonMessage.CAT_PLAYER_DATA + 0x0033;



    /**
     * A plain ID declared apart from the others. 0x1030 sits between EVENT_BOSS_ERROR (0x102a) and
     * EVENT_MAIN_PAGE_MOVE_TO_FIRST_TAB (0x1032), leaving 0x1031 unused.
     */
    public static final int EVENT_CHECK_TOKEN_VALID = 0x1030; // 检查当前令牌是否有效

    /////////////////////////////////////////
    // 日志上报相关
    public static final int EVENT_LOG_REPORT_INFO = CommonMessage.CAT_LOG_REPORT_EVENT + 0x0001;
    /**
     * The log report tags are 0xB00001 and 0xB00002.
     */
    public static final int EVENT_LOG_REPORT_ERROR = CommonMessage.CAT_LOG_REPORT_EVENT + 0x0002;

    /////////////////////////////////////////
    // 用户中心
    public static final int EVENT_USER_CENTER_INPUT_PASSWORD = CommonMessage.CAT_USER_CENTER_EVENT + 0x0001;    // 用户设置密码
    /**
     * Changed only inside the synchronized generators, which all lock on the class, so two threads
     * never get the same value from one increment.
     */
    private static volatile int _currentBaseMsgId = EVENT_ID_BASE;
    /**
     * Category counter starting at 32 × 0x100000 = 0x2000000. The first generated categories
     * (0x2100000, 0x2200000, …) therefore lie above every fixed base, whose maximum is 0xC00000.
     */
    private static volatile int _currentCatBase = EVENT_CAT_BASE * 32;

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hashCode();
        }
    };

    /**
     * Pre-increments, so the first call returns 0x4001. Each later call returns one more than the
     * previous call to either overload.
     */
    public static synchronized int GENERAGE_UNIQUE_MSG_ID() {
        return ++_currentBaseMsgId;
    }

    /**
     * Advances the same counter as the no-argument overload, then adds cat to the new value. With
     * cat = 0x2100000 and the counter at 0x4001, the call returns 0x2100000 + 0x4002 = 0x2104002.
     * The stored counter never includes cat.
     */
    public static synchronized int GENERAGE_UNIQUE_MSG_ID(int cat) {
        return ++_currentBaseMsgId + cat;
    }

    /**
     * Adds one step before returning, so successive calls give 0x2100000, 0x2200000 and so on. The
     * result can be passed as cat to the overload above.
     */
    public static synchronized int GENERAGE_UNIQUE_CAT_ID() {
        _currentCatBase += EVENT_CAT_BASE;
        return _currentCatBase;
    }
}
