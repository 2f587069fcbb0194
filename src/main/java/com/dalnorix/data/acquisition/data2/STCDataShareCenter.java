/*
 * Central singleton that the SDK reads to fill report fields: session, page, play, event source,
 * user, version and device values. Each getter picks its source when it is called. In global mode
 * (Dispatcher's getGlobalDetect().globalDetect() is true), session, event source, last action time
 * and parts of the user and version data come from a shared GlobalDetect_SDKPrivate object.
 * Otherwise they come from fields held here, the page manager, the play action manager, or the
 * IInitData passed to setInitData. In global mode, setters write the shared object on the caller's
 * thread, then again on a ThreadManager task that publishes it through setData2Global. init should
 * run before any reads so the shared object is adopted rather than freshly constructed.
 */
package com.dalnorix.data.acquisition.data2;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.beanExternal.IInitData;
import com.dalnorix.data.acquisition.beanExternal.type.ClientType;
import com.dalnorix.data.acquisition.beanInternal.GlobalDetect_SDKPrivate;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.ThreadManager;
import com.dalnorix.data.acquisition.manager2.global.GlobalDetect;
import com.dalnorix.data.acquisition.receiver.SessionIdUpdatedReceiver;
import com.dalnorix.data.acquisition.utils.ContextUtil;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.Tools;

/**
 * Page and play values are never cached here; each getter queries Dispatcher on every call. The
 * only state kept is the non-global fallback fields, the init data, the last seen user id and the
 * shared global object.
 */
public class STCDataShareCenter {
    /**
     * Starts empty, so the first getUserId call only records the id (and publishes it in launcher
     * global mode) without counting as a user change.
     */
    private String lastUserId = "";//用来比较前后两次获取的userId是否一致
    /**
     * Volatile is required for the double-checked locking in getDataCenter, so other threads never
     * see a partly constructed instance.
     */
    private volatile static STCDataShareCenter mInstance;
    /**
     * Read and written only when global mode is off; in global mode the session id lives in the
     * shared object.
     */
    private String session_id = "";
    private IInitData initData = null;
    /**
     * -1 means no action time has been set yet in non-global mode; getLastActionTime returns it
     * unchanged until setLastActionTime runs.
     */
    private long lastActionTime = -1;
    /**
     * Volatile so a value set by init or setGlobalDetect_sdkPrivate on one thread is seen by the
     * ThreadManager tasks that read it.
     */
    private volatile GlobalDetect_SDKPrivate globalDetect_sdkPrivate;


    /**
     * Private so getDataCenter is the only way to obtain an instance.
     */
    private STCDataShareCenter() {

    }
     /**
      * Lazily creates the single instance. The second null check inside the lock stops two threads
      * that both passed the first check from each creating one.
      */
     public static STCDataShareCenter getDataCenter() {

        if (mInstance == null) {
            synchronized (STCDataShareCenter.class) {
                if (mInstance == null) {
                    mInstance = new STCDataShareCenter();
                }
            }
        }

        return mInstance;
    }

    /**
     * The mode is checked on every call, so the value goes wherever the current mode says. In
     * global mode a process that is not the launcher also forwards the new session id to the
     * launcher through SessionIdUpdatedReceiver.
     */
    public void setSession_id(final String session_id) {

        if(Dispatcher.getInstance().getGlobalDetect().globalDetect()) {
            if(!Dispatcher.getInstance().getGlobalDetect().isLauncher()){
                Log.e("-TEST", "setSession_id send new session to Launcher. sessionId:"+session_id);
                // Uses the application context so the send does not depend on the lifetime of any
                // activity.
                SessionIdUpdatedReceiver.sendNewSession2Launcher(ContextUtil.getContext().getApplicationContext(), session_id);
            }
            // The synchronous write lets a getSession_id call right after this on the same thread
            // see the new id before the background task has run.
            getGlobalDetect_sdkPrivate().setSession_id(session_id);
            // The task fetches the shared object again instead of capturing it. If
            // setGlobalDetect_sdkPrivate swapped the object in the meantime, the new one gets the
            // id before being published with setData2Global.
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    GlobalDetect_SDKPrivate globalDetect_sdkPrivate = getGlobalDetect_sdkPrivate();
                    globalDetect_sdkPrivate.setSession_id(session_id);
                    Dispatcher.getInstance().getGlobalDetect().setData2Global(globalDetect_sdkPrivate);
                }
            });
        }
        else {
            this.session_id =  session_id;
        }
    }
      public String getSession_id() {
         // Reads the same source setSession_id writes to in the current mode; if the mode changed
         // between the two calls, the other store is read.
         return Dispatcher.getInstance().getGlobalDetect().globalDetect()? getGlobalDetect_sdkPrivate().getSession_id() : session_id;
    }
    /**
     * Gates every play-based getter below; when it is false, those getters fall back to page data
     * or an empty string.
     */
    boolean isPlaying() {
        return Dispatcher.getInstance().getPlayActionManager().isPlaying();
    }
     /**
      * Falls back in three steps: the current page sid, then the last playing action's page sid,
      * then a new UUID, but only when the page manager has no page at all. Example: with no page
      * and no last action, every call returns a different UUID. With a page whose sid is empty and
      * no last action, that empty or null value is returned.
      */
     public String getPage_sid() {
        String page_sid = Dispatcher.getInstance().getPageManager().getCurrentPageSid();//如果是播放行为，用播放对象中的page_sid
        if (TextUtils.isEmpty(page_sid) && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() != null) {
            page_sid = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getPageSid();
        }
        if (TextUtils.isEmpty(page_sid) && !Dispatcher.getInstance().getPageManager().hasPage()) {
            page_sid = Tools.getUUID();
        }
        return page_sid;
    }
     /**
      * Returns an empty string when not playing, and also when playing but no last playing action
      * exists (a log line is written in that case).
      */
     public String getPlay_sid() {
        String play_sid = "";
        if (isPlaying()) {
            //如果是播放行为，用播放对象中的play_sid
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
            } else {
                play_sid = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getPlaySid();
            }
        }
        return play_sid;
    }

     /**
      * Does not check isPlaying. When the current page id is empty it uses the last playing
      * action's page id even if playback has stopped, and "p_system_init" only when no such action
      * exists.
      */
     public String getPage_id() {
        String page_id = Dispatcher.getInstance().getPageManager().getCurrentPageId();//如果是播放行为，用播放对象中的page_id
        if (TextUtils.isEmpty(page_id)) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                page_id = "p_system_init";
            } else {
                page_id = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getPageId();
            }
        }
        return page_id;
    }

    /**
     * 获取事件来源
     * <p>
     * 全局模式下取全局数据中的事件来源
     * 没有页面时为p_system_init
     * 否则取当前页面参数中的事件来源
     *
     * @return
     */
     public String getEventSource() {
        // Chosen in order: global mode returns the shared object's event source; no page returns
        // "p_system_init"; a page with data and params returns their event source; anything else
        // returns "". Each link of the page chain is checked for null before the next is read.
        return Dispatcher.getInstance().getGlobalDetect().globalDetect()? getGlobalDetect_sdkPrivate().getEvent_source() :
                        !Dispatcher.getInstance().getPageManager().hasPage() ? "p_system_init" :
                                (Dispatcher.getInstance().getPageManager().getCurrentPage() != null
                                        && Dispatcher.getInstance().getPageManager().getCurrentPage().getData() != null
                                        && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null)
                                        ? Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventSource() : "";
    }


    /**
     * Only acts in global mode; outside it nothing is stored, and getEventSource reads the current
     * page's params instead.
     */
    public void setEventSource(final String eventSource) {

        if(Dispatcher.getInstance().getGlobalDetect().globalDetect()) {
            // Synchronous write first, so getEventSource sees the value at once; the task below
            // then publishes it with setData2Global.
            getGlobalDetect_sdkPrivate().setEvent_source(eventSource);
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    GlobalDetect_SDKPrivate globalDetect_sdkPrivate = getGlobalDetect_sdkPrivate();
                    globalDetect_sdkPrivate.setEvent_source(eventSource);
                    Dispatcher.getInstance().getGlobalDetect().setData2Global(globalDetect_sdkPrivate);
                }
            });
        }

    }


     public long getLastActionTime() {

        // In non-global mode returns -1 until setLastActionTime has been called.
        return Dispatcher.getInstance().getGlobalDetect().globalDetect() ? getGlobalDetect_sdkPrivate().getLast_action_time() : lastActionTime;
    }

    /**
     * 设置最后一次行为的时间
     */
     public void setLastActionTime(final long lastActionTime) {

        // Same two-step update as setSession_id (immediate write, then background publish), but
        // without forwarding anything to the launcher.
        if(Dispatcher.getInstance().getGlobalDetect().globalDetect()) {
            getGlobalDetect_sdkPrivate().setLast_action_time(lastActionTime);
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    GlobalDetect_SDKPrivate globalDetect_sdkPrivate = getGlobalDetect_sdkPrivate();
                    globalDetect_sdkPrivate.setLast_action_time(lastActionTime);
                    Dispatcher.getInstance().getGlobalDetect().setData2Global(globalDetect_sdkPrivate);
                }
            });
        }else {
            this.lastActionTime = lastActionTime;
        }
    }


    /**
     * 获取视频唯一ID，播放中取播放行为中的值，否则取当前页面中的值。
     *
     * @return
     */
     public String getAsset_id() {
        // Lookup pattern repeated by the content getters below. While playing, the value is read
        // from the last playing action's play params. It is "" with a log line if there is no
        // action, or if the action has no data or params. When not playing, the value is read from
        // the current page's event value. It is "" silently if there is no page or page data, and
        // "" with a log line if params or event value are missing.
        String asset_id = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                // Returns early so the data check below never dereferences a null action.
                return asset_id;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                asset_id = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getAsset_id();
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        } else {
            // Missing page or page data is treated as normal browsing with no content, so no log
            // is written here.
            if (Dispatcher.getInstance().getPageManager().getCurrentPage() == null || Dispatcher.getInstance().getPageManager().getCurrentPage().getData() == null) {
                asset_id = "";
            } else {
                if (Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue() != null) {
                    asset_id = Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getAsset_id();
                } else {
                    Log.e("-HEARTBEAT", "current page data is null");
                }
            }
        }
        return asset_id;
    }

    /**
     * 业务分类唯一id
     * 获取栏目ID，播放中取播放行为中的值，否则取当前页面中的值。
     *
     * @return
     */
     public String getCategory_id() {
        // Same play-then-page lookup as getAsset_id, reading the category id field.
        String category_id = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return category_id;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                category_id = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getCategory_id();
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        } else {
            if (Dispatcher.getInstance().getPageManager().getCurrentPage() == null || Dispatcher.getInstance().getPageManager().getCurrentPage().getData() == null) {
                category_id = "";
            } else {
                if (Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue() != null) {
                    category_id = Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getCategory_id();
                } else {
                    Log.e("-HEARTBEAT", "current page data is null");
                }
            }
        }
        return category_id;
    }

    /**
     * 视频栏目id
     * 获取视频栏目id，播放中取播放行为中的值，否则取当前页面中的值。
     *
     * @return
     */
    public String getVideo_id() {
        // Same play-then-page lookup as getAsset_id, reading the video id field.
        String video_id = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return video_id;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                video_id = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getVideo_id();
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        } else {
            if (Dispatcher.getInstance().getPageManager().getCurrentPage() == null || Dispatcher.getInstance().getPageManager().getCurrentPage().getData() == null) {
                video_id = "";
            } else {
                if (Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue() != null) {
                    video_id = Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getVideo_id();
                } else {
                    Log.e("-HEARTBEAT", "current page data is null");
                }
            }
        }
        return video_id;
    }

    /**
     * 获取视频名称，播放中取播放行为中的值，否则取当前页面中的值。
     *
     * @return
     */
    public String getVideo_name() {
        // Same play-then-page lookup as getAsset_id, reading the video name field.
        String video_name = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return video_name;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                video_name = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getVideo_name();
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        } else {
            if (Dispatcher.getInstance().getPageManager().getCurrentPage() == null || Dispatcher.getInstance().getPageManager().getCurrentPage().getData() == null) {
                video_name = "";
            } else {
                if (Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue() != null) {
                    video_name = Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getVideo_name();
                } else {
                    Log.e("-HEARTBEAT", "current page data is null");
                }
            }
        }
        return video_name;
    }

    /**
     * 获取视频类型 只在播放时有数据 其他时候都是无数据
     *
     * @return
     */
    public String getVideo_type() {

        // Has no page fallback: returns "" whenever playback is not active.
        String video_type = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return video_type;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                // The video type is an enum; its constant name is lower-cased, and that is the
                // string reported.
                video_type = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getVideo_type().name().toLowerCase();
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        } else {
            video_type = "";
        }
        return video_type;
    }


    /**
     * 获取子集ID，播放中取播放行为中的值，否则取当前页面中的值。
     *
     * @return
     */
    public String getEpisode_id() {
        // Same play-then-page lookup as getAsset_id, reading the episode id field.
        String episode_id = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return episode_id;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                episode_id = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getEpisode_id();
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        } else {
            if (Dispatcher.getInstance().getPageManager().getCurrentPage() == null || Dispatcher.getInstance().getPageManager().getCurrentPage().getData() == null) {
                episode_id = "";
            } else {
                if (Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue() != null) {
                    episode_id = Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getEpisode_id();
                } else {
                    Log.e("-HEARTBEAT", "current page data is null");
                }
            }
        }
        return episode_id;
    }


    /**
     * 获取媒资ID，播放中取播放行为中的值，否则取当前页面中的值。
     *
     * @return
     */
     public String getMedia_id() {
        // Same play-then-page lookup as getAsset_id, reading the media id field.
        String media_id = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return media_id;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                media_id = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getMedia_id();
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        } else {
            if (Dispatcher.getInstance().getPageManager().getCurrentPage() == null || Dispatcher.getInstance().getPageManager().getCurrentPage().getData() == null) {
                media_id = "";
            } else {
                if (Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams() != null && Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue() != null) {
                    media_id = Dispatcher.getInstance().getPageManager().getCurrentPage().getData().getPageParams().getEventValue().getMedia_id();
                } else {
                    Log.e("-HEARTBEAT", "current page data is null");
                }
            }
        }
        return media_id;
    }


    /**
     * 直播相关字段，点播没有 获取播单开始时间
     *
     * @return
     */
     public String getPlaybill_start_time() {
        // Play params only, with no page fallback. The value is turned into text with
        // String.valueOf, so the result is a string whatever type the params store.
        String playbill_start_time = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return playbill_start_time;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                playbill_start_time = String.valueOf(Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getPlaybill_start_time());
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        }
        return playbill_start_time;
    }


    /**
     * 直播相关字段，点播没有 获取播单长度(s)
     *
     * @return
     */
     public String getPlaybill_length() {
        // Same play-only lookup as getPlaybill_start_time, converting the playbill length with
        // String.valueOf.
        String playbill_length = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return playbill_length;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                playbill_length = String.valueOf(Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getPlaybill_length());
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        }
        return playbill_length;
    }


    /**
     * 直播相关字段，点播没有 获取播单名称
     *
     * @return
     */
     public String getPlaybill_name() {
        // Same play-only lookup as getPlaybill_start_time, but the name is returned as stored,
        // without conversion.
        String playbill_name = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return playbill_name;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                playbill_name = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getPlaybill_name();
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        }
        return playbill_name;
    }


    /**
     * 心跳请求包头中，view：非播放状态（浏览），播放中为小写的视频类型名。
     *
     * @return
     */
     public String getHeartbeat_type() {
        // "view" whenever not playing. While playing it is the lower-cased video type, the same
        // value getVideo_type gives, or "" if the action or its data is missing.
        String heartbeat_type = "";
        if (isPlaying()) {
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction() == null) {
                Log.e("-HEARTBEAT", "has no playingAction");
                return heartbeat_type;
            }
            if (Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData() != null && Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams() != null) {
                heartbeat_type = Dispatcher.getInstance().getPlayActionManager().getLastPlayingAction().getData().getPlayParams().getVideo_type().name().toLowerCase();
            } else {
                Log.e("-HEARTBEAT", "playing data is null");
            }
        } else {
            heartbeat_type = "view";
        }
        return heartbeat_type;
    }



    /**
     * 用户id
     * 如果uid为空，生成userId规则： gt_ + deviceId , 若uid不为空则为uid
     *
     * @return
     */
     public String getUserId() {
        // There are two paths. When global mode is off, or on in the launcher, the id is derived
        // from initData, compared with lastUserId, and published to the shared object in the
        // launcher case. When global mode is on outside the launcher, the id is read from the
        // shared object instead. That value is the one written by the launcher path.
        String userId = "";
        if((Dispatcher.getInstance().getGlobalDetect().globalDetect() && Dispatcher.getInstance().getGlobalDetect().isLauncher()) || !Dispatcher.getInstance().getGlobalDetect().globalDetect()){

            // This path dereferences initData without a null check, so setInitData must have been
            // called before getUserId.
            if (TextUtils.isEmpty(initData.getUserId())) {
                // An empty or null uid becomes "gt_" plus the device id. Example: device id "123"
                // gives "gt_123".
                userId = "gt_" + getDeviceId();
            } else {
                userId = getInitData().getUserId();
                //如果uid为AND加设备id，应该为gt_加设备id
                if (userId != null && userId.startsWith("AND")) {
                    // Drops the three-character "AND" prefix. Example with device id "123":
                    // "AND123" becomes "123", matches, and ends as "gt_123". "ANDxyz" stays as
                    // "xyz", because the prefix is removed before the comparison.
                    userId = userId.substring(3);
                    if (userId.equals(getDeviceId())) {
                        userId = "gt_" + getDeviceId();
                    }
                }
            }

            // Runs only on the first call. lastUserId is set to userId here, so the inequality
            // check below is false on that same call and no user change is raised.
            if(TextUtils.isEmpty(lastUserId)){
                lastUserId = userId;
                if(Dispatcher.getInstance().getGlobalDetect().globalDetect() && Dispatcher.getInstance().getGlobalDetect().isLauncher()){
                    GlobalDetect_SDKPrivate globalDetect_sdkPrivate = getGlobalDetect_sdkPrivate();
                    globalDetect_sdkPrivate.setUser_id(userId);
                    Dispatcher.getInstance().getGlobalDetect().setData2Global(globalDetect_sdkPrivate);

                }
            }
            // Example: lastUserId "gt_123" and a new uid "u42" call Dispatcher.userChange() once,
            // then store "u42", so later calls with "u42" do nothing.
            if(!lastUserId.equals(userId)){
                lastUserId = userId;
                //更换用户
                Dispatcher.getInstance().userChange();
                if(Dispatcher.getInstance().getGlobalDetect().globalDetect() && Dispatcher.getInstance().getGlobalDetect().isLauncher()){
                    GlobalDetect_SDKPrivate globalDetect_sdkPrivate = getGlobalDetect_sdkPrivate();
                    globalDetect_sdkPrivate.setUser_id(userId);
                    Dispatcher.getInstance().getGlobalDetect().setData2Global(globalDetect_sdkPrivate);

                }
            }
        }
       // Overrides anything computed above. In the non-launcher global case the first block was
       // skipped, so userId is still "" before this read.
       if(Dispatcher.getInstance().getGlobalDetect().globalDetect() && !Dispatcher.getInstance().getGlobalDetect().isLauncher()){
            userId =  getGlobalDetect_sdkPrivate().getUser_id();
       }


        return userId;
    }


    public void setInitData(IInitData initData) {
        this.initData = initData;
    }

    /**
     * 当前sdi上报版本
     *
     * @return
     */
     public String getSdiVersion() {
        // A fixed string, the same in every mode.
        return "v2.17.0";
    }

    /**
     * Never returns null. When init did not supply a shared object, a new one is constructed,
     * kept, and returned on later calls.
     */
    public GlobalDetect_SDKPrivate getGlobalDetect_sdkPrivate() {
        if (globalDetect_sdkPrivate == null) {
            Log.d("-GLOBAL", "globalDetect is null");
            globalDetect_sdkPrivate = new GlobalDetect_SDKPrivate();
        }
        return globalDetect_sdkPrivate;
    }

    /**
     * Replaces the shared object. The background tasks in the setters fetch it again when they
     * run, so they write to whichever object is current then.
     */
    public void setGlobalDetect_sdkPrivate(GlobalDetect_SDKPrivate globalDetect_sdkPrivate) {
        this.globalDetect_sdkPrivate = globalDetect_sdkPrivate;
    }

    //apk版本
    public String getApkVersion() {
        // Starts with the local version from initData, or "" if setInitData has not run yet.
        String apkVersion = "";
        if (null != initData) {
            apkVersion = initData.getApkVersion();
        }
        // In global mode in the launcher, the local version is published as the shared main
        // version whenever the shared value is empty or differs. Once the task has stored it,
        // later calls skip this branch.
        if(Dispatcher.getInstance().getGlobalDetect().isLauncher() && Dispatcher.getInstance().getGlobalDetect().globalDetect() && (TextUtils.isEmpty(getGlobalDetect_sdkPrivate().getMain_apk_version()) || !TextUtils.equals(getGlobalDetect_sdkPrivate().getMain_apk_version(), apkVersion))){
            // A separate final copy is needed because apkVersion is reassigned, and the anonymous
            // Runnable can only capture a final or effectively final local.
            final String mainVersion = apkVersion;
            ThreadManager.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    GlobalDetect_SDKPrivate globalDetect_sdkPrivate = getGlobalDetect_sdkPrivate();
                    globalDetect_sdkPrivate.setMain_apk_version(mainVersion);
                    Dispatcher.getInstance().getGlobalDetect().setData2Global(globalDetect_sdkPrivate);
                }
            });
        }
        if(Dispatcher.getInstance().getGlobalDetect().globalDetect() && !Dispatcher.getInstance().getGlobalDetect().isLauncher()){

            apkVersion =  getGlobalDetect_sdkPrivate().getMain_apk_version() + "@dalnorix@" + apkVersion;

        }
        return apkVersion;

    }

    //sp id
    public String getSpId() {
        // This and the following init-data getters return "" while initData is null; after
        // setInitData they return whatever initData gives, which may itself be null.
        String spId = "";
        if (null != initData) {
            spId = initData.getSpId();
        }
        return spId;
    }

    //设备id
    public String getDeviceId() {
        String deviceId = "";
        if (null != initData) {
            deviceId = initData.getDeviceId();
        }
        return deviceId;

    }

    //mac地址
    public String getMacId() {
        String macId = "";
        if (null != initData) {
            macId = initData.getMacId();
        }
        return macId;
    }

    //客户端类型
    public ClientType getClientType() {

        // PHONE is the default only until setInitData runs; after that the init data's value is
        // returned even if null.
        ClientType clientType = ClientType.PHONE;
        if (null != initData) {
            clientType = initData.getClientType();
        }
        return clientType;

    }

    //系统版本 如 系统版本 android4.3
    public String getSystemVersion() {

        String systemVersion = "";
        if (null != initData) {
            systemVersion = initData.getSystemVersion();
        }
        return systemVersion;
    }

    //系统名称
    public String getSystemName() {

        String systemName = "";
        if (null != initData) {
            systemName = initData.getSystemName();
        }
        return systemName;
    }

    //网络类型 有线，wifi，4g，3g
    public String getNetWorkType() {
        String networkType = "";
        if (null != initData) {
            networkType = initData.getNetWorkType();
        }
        return networkType;
    }

    //地区
    public String getRegionCode() {
        String regionCode = "";
        if (null != initData) {
            regionCode = initData.getRegionCode();
        }
        return regionCode;
    }

    //纬度
    public String getLatitude() {
        String latitude = "";
        if (null != initData) {
            latitude = initData.getLatitude();
        }
        return latitude;
    }

    //经度
    public String getLongitude() {
        String longitude = "";
        if (null != initData) {
            longitude = initData.getLongitude();
        }
        return longitude;
    }

    //厂商id，各OEM
    public String getPlatformId() {
        String platformId = "";
        if (null != initData) {
            platformId = initData.getPlatformId();
        }
        return platformId;
    }

    public IInitData getInitData() {
        // Returns null before setInitData has been called.
        return initData;
    }

    /**
     * Adopts the GlobalDetect's data only when it is non-null and reports global mode. Otherwise
     * the field is left as it is, and getGlobalDetect_sdkPrivate creates one on first use.
     */
    public void init(GlobalDetect globalDetect) {
        if (globalDetect != null && globalDetect.globalDetect()) {
            setGlobalDetect_sdkPrivate(globalDetect.getGlobalData());
        }
    }

}
