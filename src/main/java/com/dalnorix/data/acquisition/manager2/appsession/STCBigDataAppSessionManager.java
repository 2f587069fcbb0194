/*
 * Generates session IDs, stores them in the shared data center, and queues an
 * AppSessionBean_SDKPrivate carrying each ID for upload. Notices 256 and 512 and refreshAndUpload
 * each generate a fresh ID, save its generation time to preferences, and record a last action
 * time. appStart does the same unless global detection is on and isLauncher is false. Notice 515
 * instead queues a bean for a non-empty ID string it is given, without generating one.
 */
package com.dalnorix.data.acquisition.manager2.appsession;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.data.acquisition.beanInternal.AppSessionBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.STCDataShareCenter;
import com.dalnorix.data.acquisition.data2.manager.IDataManager;
import com.dalnorix.data.acquisition.dispather.Dispatcher;
import com.dalnorix.data.acquisition.manager2.STCBigDataBaseManager;
import com.dalnorix.data.acquisition.persistent.PreferencesHelper;
import com.dalnorix.data.acquisition.utils.Log;
import com.dalnorix.data.acquisition.utils.Tools;

public class STCBigDataAppSessionManager extends STCBigDataBaseManager implements IAppSession {

    //会话过期时间
    long appSessionIdExpiredTimeInterval;
    //会话id生成时间的存储键
    final String appSessionIDGenerateTimeKey;
    private static volatile STCBigDataAppSessionManager appSessionManager;


    private STCBigDataAppSessionManager(STCDataShareCenter dataCenter, IDataManager dataManager) {
        super(dataCenter, dataManager);
        // 时间乘以1000
        appSessionIdExpiredTimeInterval = STCBigDataConfig.getDefaultSessionIdRefreshTime() * 1000;
        appSessionIDGenerateTimeKey = "kSTCBigDataAppSessionIDGenerateTimeKey";
    }

    /**
     * The arguments are used only by the first call; later calls return the existing instance and
     * ignore them.
     */
    public static STCBigDataAppSessionManager getInstance(STCDataShareCenter dataCenter, IDataManager dataManager) {
        if (appSessionManager == null) {
            synchronized (STCBigDataAppSessionManager.class) {
                if (appSessionManager == null) {
                    appSessionManager = new STCBigDataAppSessionManager(dataCenter, dataManager);
                }
            }
        }
        return appSessionManager;
    }

    @Override
    public void update(int type, Object obj) {
        switch (type) {
            case 256:
                forceUploadAppSession(true);
                break;
            case 512:
                forceUploadAppSession(true);
                break;
            case 515:
                // A null, non-String or empty payload is ignored, and nothing is queued.
                if (obj == null || !(obj instanceof String) || TextUtils.isEmpty((String) obj)) {
                    break;
                }
                String appSessionID = (String) obj;
                Log.d("-TEST", "update session by sp. session id:" + appSessionID);
                // The received ID is only queued; it is not written to the data center and no
                // generation time is saved.
                AppSessionBean_SDKPrivate appConversationBean = new AppSessionBean_SDKPrivate(getDataCenter());
                appConversationBean.setSession_id(appSessionID);
                enqueue(appConversationBean, AppSessionBean_SDKPrivate.class);

                break;
        }
    }

    @Override
    public void appStart() {
        // With global detection on, a session is uploaded only when isLauncher is true; with it
        // off, every appStart uploads one.
        if (Dispatcher.getInstance().getGlobalDetect().globalDetect()) {
            if (Dispatcher.getInstance().getGlobalDetect().isLauncher()) {
                forceUploadAppSession(true);
            }
        } else {
            forceUploadAppSession(true);
        }

    }

    private boolean isSessionIDExpired(long lastTime, long curTime) {
        long interval = curTime - lastTime;
        // Example: lastTime 1000 and curTime 5000 give an interval of 4000, which counts as
        // expired only if it exceeds the scaled refresh time.
        return interval > appSessionIdExpiredTimeInterval;
    }

    /*
    更新会话id并提交
     */
    private void uploadSessionID() {

        //生成appSessionID
        this.generateAppSessionId();
        //获取appSessionID
        String appSessionID = getDataCenter().getSession_id();

        // The ID read just above is the one generateAppSessionId has just set, so the bean carries
        // the new session.
        AppSessionBean_SDKPrivate appConversationBean = new AppSessionBean_SDKPrivate(getDataCenter());
        appConversationBean.setSession_id(appSessionID);
        //添加到队列
        enqueue(appConversationBean, AppSessionBean_SDKPrivate.class);

        // nanoTime divided by 1000000 is the same scale isSessionIDExpired(long) uses for its
        // current time, so this stored value can be passed back to it.
        long time = System.nanoTime() / 1000000;
        getDataCenter().setLastActionTime(time);

    }


    /**
     * 会话过期处理:更新并上传会话id
     */
    private void sessionIDExpired() {
        forceUploadAppSession(true);
    }

    private void forceUploadAppSession(boolean force) {
        // Every caller in this class passes true, so the preference-based expiry check below is
        // not reached from here.
        if (force)
            this.uploadSessionID();
        else if (this.isSessionIDExpired()) {
            this.uploadSessionID();
        }
    }

    private void generateAppSessionId() {
        String userId = dataCenter.getUserId();
        String currentTime = "" + System.currentTimeMillis();

        // Example: userId "42" plus a 13-digit timestamp is 15 characters, so Tools.getRandom is
        // asked for 46. If the two already total 61 or more, the random part is omitted.
        int capacity = 61 - (userId + currentTime).length();

        StringBuilder sb = new StringBuilder();
        sb.append("u");
        // A null userId is appended as the text "null".
        sb.append(userId);
        sb.append("z");
        if (capacity > 0) {
            sb.append(Tools.getRandom(capacity));
        }
        sb.append("t");
        sb.append(currentTime);

        String sessionID = sb.toString();
        //设置会话SessionID
        getDataCenter().setSession_id(sessionID);

        //存储会话产生的时间戳
        saveAppSesionIDTime();
    }

    private void saveAppSesionIDTime() {
        // Stores the raw nanoTime, not divided, unlike the last action time set in
        // uploadSessionID.
        long genTime = System.nanoTime();
        PreferencesHelper.getInstance().setValue(appSessionIDGenerateTimeKey, genTime);
    }

    /**
     * 判断会话id是否过期
     */
    private boolean isSessionIDExpired() {
        // With no stored time, the default is the current nanoTime, so the interval is near zero
        // and the ID counts as not expired.
        long genTime = PreferencesHelper.getInstance().getLong(appSessionIDGenerateTimeKey, System.nanoTime());
        long curTime = System.nanoTime();

        long interval = curTime - genTime;

        boolean ret = interval > appSessionIdExpiredTimeInterval;

        //当前时间替换到上一次时间,代表更新使用;
        saveAppSesionIDTime();

        return ret;
    }

    @Override
    public boolean isSessionIDExpired(long lastUserActionTime) {
        // lastUserActionTime must come from the same nanoTime-based millisecond clock, such as the
        // value uploadSessionID records.
        return isSessionIDExpired(lastUserActionTime, System.nanoTime() / 1000000);
    }

    @Override
    public void refreshAndUpload() {
        // Always generates and queues a new ID, whatever the expiry state.
        forceUploadAppSession(true);
    }

}
