/*
 * Watches the user's followed series for new episodes. An eagerly built singleton registers itself
 * with XulMessageCenter and restores followsMap from the persistent store under COLLECT_DB, and
 * startCheck then posts a repeating check message. On the first tick the check handler calls
 * onSyncFollowsSuccess directly, and on later ticks it asks UserPrivateDataSyncHelper to sync the
 * follows list. onSyncFollowsSuccess queries the follows data, compares each item's new_index with
 * followsMap, collects changed items in toShowFollows, persists the map and broadcasts when
 * anything changed. getFollowsListNode turns toShowFollows into a node for display, while
 * addFollow, removeFollow and clearFollow edit and persist the map.
 */
package com.dalnorix.aaa.app.helper;

import android.content.Intent;
import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 收藏视频更新助手类
 */
public class CollectHelper {
    private final static String TAG = CollectHelper.class.getSimpleName();
    public final static String FOLLOW_BROADCAST = "follow_broadcast";
    /**
     * 1 * 60 * 30 * 1000 = 1800000 ms, that is 30 minutes between checks unless setCheckTimeLen
     * changes it.
     */
    private final static int CHECK_COLLECT_INTERVAL = (1 * 60 * 30 * 1000);
    private final static String COLLECT_DB = "collectDB";

    /**
     * Created when the class loads, so subscriber registration and the disk load happen on first
     * use of the class.
     */
    private static CollectHelper collectInstance = new CollectHelper();
    /**
     * Keyed by Follow.id; its persisted copy is rewritten after every change.
     */
    private Map<String, Follow> followsMap = new HashMap<>();
    /**
     * Follows whose new_index changed in the latest non-empty query; read by getFollowsListNode.
     */
    private ArrayList<Follow> toShowFollows = new ArrayList<>();

    /**
     * Gates onSyncFollowsSuccess, so results arriving before startCheck are ignored.
     */
    private boolean isStartCheck = false;
    /**
     * Counts check ticks so that only the first skips the sync request.
     */
    private int syncCount = 0;
    private int checkTimeLen = CHECK_COLLECT_INTERVAL;

    /**
     * Serializable so instances can be persisted inside followsMap; index values are kept as the
     * strings read from the data node.
     */
    public static class Follow implements Serializable {
        public String id;
        public String all_index;
        public String new_index;
        public String name;

        /**
         * Fields default to empty strings, not null.
         */
        public Follow() {
            this.id = "";
            this.all_index = "";
            this.new_index = "";
            this.name = "";
        }

        public Follow(String id, String all_index, String new_index, String name) {
            this.id = id;
            this.all_index = all_index;
            this.new_index = new_index;
            this.name = name;
        }
    }

    private CollectHelper() {
        XulLog.d(TAG, "onCreate");
        XulMessageCenter.getDefault().register(this);
        // A null load result is replaced by an empty map so later code never sees a null map.
        followsMap = ProviderCacheManager.loadPersistentMap(COLLECT_DB);
        if (followsMap == null) {
            XulLog.d(TAG, "onCreate CollectHelper size 0");
            followsMap = new HashMap<String, CollectHelper.Follow>();
        }
    }

    public static CollectHelper getInstance() {
        return collectInstance;
    }

    public void startCheck() {
        XulLog.d(TAG, "---startCheck---" + checkTimeLen);
        isStartCheck = true;
        // checkTimeLen is read here, so setCheckTimeLen must run before startCheck to change the
        // interval; the first tick comes after 5000 ms, then repeats every checkTimeLen ms.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DETAIL_PAGE_COLLECT_CHECK).
                setInterval(checkTimeLen).setRepeat(Integer.MAX_VALUE).setDelay(5000).post();
    }

    @XulSubscriber(tag = CommonMessage.EVENT_DETAIL_PAGE_COLLECT_CHECK)
    public void onCheckCollect(Object sender) {
        XulLog.d(TAG, "---onCheckCollect---");
        // The first tick (syncCount 0) compares against data already available; later ticks
        // request a fresh sync of the follows list instead.
        if(syncCount == 0) {
            onSyncFollowsSuccess(null);
        }
        else {
            queryCollectInfo();
        }
        syncCount ++;
    }

    private void queryCollectInfo() {

        UserPrivateDataSyncHelper.getInstance().syncList(TestProvider.DKV_TYPE_FOLLOWS);
    }

    public XulDataNode getFollowsListNode() {
        XulDataNode node = null;
        Follow fl;
        XulDataNode li;
        int size = toShowFollows.size();
        // Returns null rather than an empty body when nothing is to be shown.
        if (size < 1) {
            return null;
        }
        node = XulDataNode.obtainDataNode("body");
        for (int i = 0; i < size; i++) {
            fl = toShowFollows.get(i);
            li = XulDataNode.obtainDataNode("item");
            li.appendChild("id", fl.id);
            li.appendChild("all_index", fl.all_index);
            li.appendChild("new_index", fl.new_index);
            // Shows new_index plus one; for example new_index "5" gives "更新至 6 集".
            li.appendChild("info", "更新至 " +  (XulUtils.tryParseInt(fl.new_index) + 1) + " 集");
            li.appendChild("name", fl.name);
            node.appendChild(li);
        }
        return node;
    }

    /**
     * 设置检测时间间隔，时间单位转换成毫秒
     */
    public void setCheckTimeLen(int timeLen) {
        XulLog.d(TAG, "---setCheckTimeLen---" + timeLen);
        // Seconds to milliseconds, for example 60 becomes 60000; the int product wraps for values
        // above 2147483.
        checkTimeLen = timeLen * 1000;
    }

    /**
     * 同步收藏信息成功响应
     */
    @XulSubscriber(tag = CommonMessage.EVENT_SYNC_USER_DATA_FOLLOWS)
    public void onSyncFollowsSuccess(Object result) {
        if (!isStartCheck) {
            XulLog.d(TAG, "---onSyncFollowsSuccess not start---");
        }
        else {
            XulLog.d(TAG, "---onSyncFollowsSuccess---");
            final Follow[] curFollow = new Follow[1];
            XulDataService ds = XulDataService.obtainDataService();
            // Queries the user private data provider for follows entries under cp id
            // "default_cp_id"; the outcome arrives in the callback below.
            ds.query(TestProvider.DP_USER_PRIVATE_DATA)
                    .where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_FOLLOWS)
                    .where(TestProvider.DK_CP_ID).is("default_cp_id")
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode data) {
                            XulLog.d(TAG, "queryCollectInfo OK:" + resultCode);
                            if (data != null && data.size() != 0) {
                                String id;
                                Follow f;
                                // This loop only logs the current map and changes nothing.
                                Iterator it = followsMap.keySet().iterator();
                                while (it.hasNext()) {
                                    id = (String) it.next();
                                    f = followsMap.get(id);
                                    XulLog.d(TAG, "check " + id + ";" + f.name + ";" + f.id + ";" + f.new_index + ";" + f.all_index);
                                }
                                // Cleared only when the query returned data, so an empty result or
                                // an error leaves the previous list in place.
                                toShowFollows.clear();

                                XulDataNode node;
                                for (node = data.getChildNode("item"); node != null;
                                     node = node.getNext()) {
                                    Follow follow = new Follow();
                                    follow.name = node.getChildNodeValue("name");
                                    follow.id = node.getChildNodeValue("id");
                                    // Both index values come from the nested arg_list child of
                                    // each item.
                                    XulDataNode arg = node.getChildNode("arg_list");
                                    follow.new_index = arg.getChildNodeValue("video_new_index");
                                    follow.all_index = arg.getChildNodeValue("video_all_index");
                                    XulLog.d(TAG, "save " + follow.name + ";" + follow.id + ";" + follow.new_index + ";" + follow.all_index );
                                    curFollow[0] = followsMap.get(follow.id);
                                    // A follow seen for the first time is stored as the baseline
                                    // and not shown; only later changes to its new_index count as
                                    // updates.
                                    if (curFollow[0] == null) {
                                        XulLog.d(TAG, "queryCollectInfo old index save!" + follow.id);
                                        followsMap.put(follow.id, follow);
                                    }
                                    else if (TextUtils.isEmpty(curFollow[0].new_index)
                                            || !curFollow[0].new_index.equals(follow.new_index)) {
                                        XulLog.d(TAG, "add show follow " + follow.name);
                                        curFollow[0].new_index = follow.new_index;
                                        toShowFollows.add(follow);
                                        followsMap.put(follow.id, follow);
                                    }
                                }
                                // The whole map is persisted after every non-empty result, even
                                // when nothing changed.
                                ProviderCacheManager.savePersistentObject(COLLECT_DB, followsMap);
                                if (toShowFollows.size() > 0) {
                                    XulLog.d(TAG, "queryCollectInfo show:" + toShowFollows.size());
                                    // Receivers only learn that updates exist, through
                                    // FOLLOW_BROADCAST set to "true"; the details stay in
                                    // toShowFollows.
                                    Intent intent = new Intent("com.aaa.booked");
                                    intent.putExtra(FOLLOW_BROADCAST, "true");
                                    App.getAppContext().sendBroadcast(intent);
                                }
                            }
                            else {
                                XulLog.d(TAG, "queryCollectInfo data null");
                            }
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int errorCode) {
                            XulLog.d(TAG, "queryCollectInfo error:" + errorCode);
                        }
                    });
        }
    }

    /**
     * 添加收藏信息
     */
    public void addFollow(String id, String all_index, String new_index, String name) {
        // Null or empty ids are ignored.
        if (TextUtils.isEmpty(id)) return;
        // Edits lock on the map instance, which is reassigned only in the constructor, and persist
        // the full map while still holding the lock.
        synchronized (followsMap) {
            // An existing entry with the same id is replaced.
            followsMap.put(id, new Follow(id, all_index, new_index, name));
            ProviderCacheManager.savePersistentObject(COLLECT_DB, followsMap);
        }
    }

    /**
     * 移除收藏信息
     */
    public void removeFollow(String id) {
        if (TextUtils.isEmpty(id)) return;
        synchronized (followsMap) {
            // Removing an unknown id still rewrites the stored map.
            followsMap.remove(id);
            ProviderCacheManager.savePersistentObject(COLLECT_DB, followsMap);
        }
    }

    /**
     * 清空收藏信息
     */
    public void clearFollow() {
        synchronized (followsMap) {
            followsMap.clear();
            ProviderCacheManager.savePersistentObject(COLLECT_DB, followsMap);
        }
    }

}
