/*
 * Keeps the local favorites, history and follows lists in step with a remote media-collect data
 * provider. Local records whose "state" attribute is "adding" or "deleting" are pushed as insert
 * or delete requests. Any reply carrying an "l"/"il" list replaces the matching local collection:
 * its cache is cleared, then each returned item is saved. A full pull (syncList) queries each
 * type, rewrites the local copy and posts a per-type sync message, retrying after 20 seconds on
 * failure. Per-type behaviour comes from three inner strategies picked by createImpl from the
 * collect-type string, and the singleton registers with the message center so a user-changed
 * message starts a full pull.
 */
package com.dalnorix.aaa.app.helper;

import android.os.Handler;
import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.UserPrivateDataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.dalnorix.aaa.app.provider.TestProvider.CACHE_CP_CURRENT;
import static com.dalnorix.aaa.app.provider.TestProvider.DKV_TYPE_FAVORITES;
import static com.dalnorix.aaa.app.provider.TestProvider.DKV_TYPE_FOLLOWS;
import static com.dalnorix.aaa.app.provider.TestProvider.DKV_TYPE_HISTORY;
import static com.dalnorix.aaa.app.provider.TestProvider.DK_BREAK_POINT;
import static com.dalnorix.aaa.app.provider.TestProvider.DK_CATEGORY_ID;
import static com.dalnorix.aaa.app.provider.TestProvider.DK_COLLECT_ID;
import static com.dalnorix.aaa.app.provider.TestProvider.DK_MEDIA_ID;
import static com.dalnorix.aaa.app.provider.TestProvider.DK_MEDIA_NAME;
import static com.dalnorix.aaa.app.provider.TestProvider.DK_PLATFORM_TYPE;
import static com.dalnorix.aaa.app.provider.TestProvider.DK_RECORD_ID;
import static com.dalnorix.aaa.app.provider.TestProvider.DK_TYPE;
import static com.dalnorix.aaa.app.provider.TestProvider.DP_MEDIA_COLLECT;
import static com.dalnorix.aaa.app.provider.TestProvider.DP_USERINFO;
import static com.dalnorix.aaa.app.provider.TestProvider.DP_USER_PRIVATE_DATA;

public final class UserPrivateDataSyncHelper {
    /**
     * Local store read for pending changes in notifySync and cleared and rewritten in dealSync.
     */
    private UserPrivateDataProvider provider = new UserPrivateDataProvider();

    private static UserPrivateDataSyncHelper instance;

    /**
     * Synchronized so that only one instance is created and registered. Registering here lets
     * subscriber methods such as onLoginOk receive messages from first use on.
     */
    public static synchronized UserPrivateDataSyncHelper getInstance() {
        if (instance == null) {
            instance = new UserPrivateDataSyncHelper();
            XulMessageCenter.getDefault().register(instance);
        }
        return instance;
    }

    public interface SyncListCallback {
        void onSyncSuccess();
    }

    private UserPrivateDataSyncHelper() {
    }

    /**
     * Unregisters the singleton from the message center; the static instance field is left
     * unchanged.
     */
    public void release() {
        if (instance != null) {
            XulMessageCenter.getDefault().unregister(instance);
        }
    }

    /**
     * 将本地收藏、历史、追剧列表中待增删的记录同步到服务端
     */
    public void notifySync() {
        // Each call reads and sends its own type independently; the requests are asynchronous, so
        // their replies may arrive in any order.
        notifySync(DKV_TYPE_FAVORITES);
        notifySync(DKV_TYPE_HISTORY);
        notifySync(DKV_TYPE_FOLLOWS);
    }

    /**
     * Splits one collection into nodes marked "adding" and nodes marked "deleting". Nodes with no
     * state or any other state value are not sent. Adds are issued before deletes, but both are
     * asynchronous.
     */
    private void notifySync(String collectType) {
        UserPrivateDataProvider.DataCollection c = provider.getCollectionByType(collectType);
        final List<XulDataNode> list = c.getAllData();
        // A null or empty collection sends nothing for this type.
        if (list == null || list.size() == 0) return;
        final List<XulDataNode> addList = new ArrayList<XulDataNode>();
        final List<XulDataNode> deleteList = new ArrayList<XulDataNode>();
        for (XulDataNode dataNode : list) {
            String state = dataNode.getAttributeValue("state");

            if (state != null) {
                if ("deleting".equals(state)) {
                    deleteList.add(dataNode);
                }
                if ("adding".equals(state)) {
                    addList.add(dataNode);
                }
            }
        }
        syncAdd(addList, collectType);
        syncDelete(deleteList, collectType);
    }

    /**
     * Batches all pending deletes of one type into a single request keyed by a comma-joined string
     * of record ids. For example, nodes with record ids 11, 12 and 13 produce "11,12,13". A node
     * without a record-id child adds no id.
     */
    private void syncDelete(List<XulDataNode> list, final String collectType) {
        if (list == null || list.size() == 0) return;
        StringBuilder sBuilder = new StringBuilder("");
        for (int i = 0; i < list.size(); i++) {
            XulDataNode node = list.get(i);
            XulDataNode recordNode = node.getChildNode(DK_RECORD_ID);
            if (recordNode != null) {
                sBuilder.append(recordNode.getValue());
                if (i != list.size() - 1) {
                    sBuilder.append(",");
                }
            }
        }
        // An unrecognised collect type yields a null strategy, so the request is sent with an
        // empty type string.
        final UserPrivateIface iface = createImpl(collectType);
        XulDataService ds = XulDataService.obtainDataService();
        String type = "";
        if (iface != null) {
            type = iface.getCollectType();
        }
        // The reply is applied only when it holds the full list, so after a delete the local
        // collection is rebuilt from the server's view rather than edited locally.
        ds.delete(DP_MEDIA_COLLECT).where(DK_TYPE).is(type).where(DK_COLLECT_ID).is(sBuilder.toString()).exec(new XulDataCallback() {

            @Override
            public void onResult(XulDataService.Clause clause, int totalCount, XulDataNode dataNode) {
                super.onResult(clause, totalCount, dataNode);
                // As for an insert, only a reply carrying the full "l"/"il" list is applied.
                if (dataNode != null && dataNode.getChildNode("l", "il") != null) {
                    dealSync(dataNode, collectType);
                }
            }
        });
    }


    /**
     * Unlike syncDelete, sends one insert request per pending node, and each reply is handled
     * separately.
     */
    private void syncAdd(List<XulDataNode> list, final String collectType) {
        if (list == null || list.size() == 0) return;
        final UserPrivateIface iface = createImpl(collectType);
        String type = "";
        if (iface != null) {
            type = iface.getCollectType();
        }
        XulDataService ds = XulDataService.obtainDataService();
        for (int i = 0; i < list.size(); i++) {
            XulDataNode dataNode = list.get(i);
            // Media id, name and category are read from the local node's child values.
            XulDataService.InsertClause clause = ds.insert(DP_MEDIA_COLLECT)
                    .where(DK_TYPE).is(type)
                    .where(DK_MEDIA_ID).is(dataNode.getChildNodeValue("id"))
                    .where(DK_MEDIA_NAME).is(dataNode.getChildNodeValue("name"))
                    .where(DK_CATEGORY_ID).is(dataNode.getChildNodeValue("category")
                    );

            // Element 0 is the cp id and element 1 the cp data; both are empty strings when the
            // node has no cp_info child.
            String[] infos = getCpInfo(dataNode);
            String cpid = infos[0];
            String cpdata = infos[1];
            boolean isCurrentCp = isCurrentCp(cpid);
            // Platform type is "0" when the cp id appears in the cached current-CP list and "1"
            // otherwise, including an empty cp id.
            clause.where(DK_PLATFORM_TYPE).is(isCurrentCp ? String.valueOf(0) : String.valueOf(1));

            // "default_cp_id" is the marker saveLocalData stores when the server sent no cp_id
            // node, so such records go back out without cp_id or extension_field.
            if (!TextUtils.isEmpty(cpid) && !cpid.equals("default_cp_id")) {
                String image = "";
                // A poster image is embedded only for a cp outside the current list; for a current
                // cp, poster_img is sent as an empty string.
                if (!isCurrentCp) {
                    image = getPosterImg(dataNode);
                }
                clause.where("cp_id").is(cpid).where("extension_field").is(parseJson(cpdata, image));
            }
            if (iface != null) {
                // Lets the history strategy add its break-point fields; the favorites and follows
                // strategies add nothing.
                iface.packageDsWhere(clause, dataNode);
            }
            clause.exec(new XulDataCallback() {
                @Override
                public void onResult(XulDataService.Clause clause, int totalCount, XulDataNode dataNode) {
                    super.onResult(clause, totalCount, dataNode);
                    // A reply without the list is ignored, so the local node keeps its "adding"
                    // state and is picked up again by the next notifySync.
                    if (dataNode == null || dataNode.getChildNode("l", "il") == null) return;
                    dealSync(dataNode, collectType);
                }
            });
        }
    }


    /**
     * Full pull in the order history, favorites, follows; each type retries on its own.
     */
    public void syncList() {
        dealSyncList(DKV_TYPE_HISTORY);
        dealSyncList(DKV_TYPE_FAVORITES);
        dealSyncList(DKV_TYPE_FOLLOWS);
    }

    public void syncList(String collectType) {
        dealSyncList(collectType);
    }

    /**
     * Queries the server list for one type and replaces the local copy with it. A null reply, an
     * exception while saving, or an error callback all schedule a retry through reSyncList.
     */
    private void dealSyncList(final String collectType) {
        final UserPrivateIface iface = createImpl(collectType);
        String type = "";
        if (iface != null) {
            type = iface.getCollectType();
        }
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(DP_MEDIA_COLLECT).where(DK_TYPE).is(type).exec(new XulDataCallback() {

            @Override
            public void onResult(XulDataService.Clause clause, int arg1, XulDataNode dataNode) {

                super.onResult(clause, arg1, dataNode);

                if (dataNode == null) {
                    reSyncList(collectType);
                } else {
                    try {
                        dealSync(dataNode, collectType);
                        // The sync message is posted only after dealSync returns without throwing;
                        // a failure during saving goes to the retry path instead.
                        XulMessageCenter.buildMessage().setTag(iface.getSyncMessageId()).post();
                    } catch (Exception e) {
                        reSyncList(collectType);
                    }
                }
            }

            @Override
            public void onError(XulDataService.Clause clause, int arg1) {
                super.onError(clause, arg1);
                reSyncList(collectType);
            }
        });
    }

    private void reSyncList(final String collectType) {
        // Retries re-enter syncList for this type after 20 * 1000 = 20000 ms and repeat every 20
        // seconds for as long as failures continue. new Handler() binds to the Looper of the
        // thread that calls it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                syncList(collectType);
            }
        }, 20 * 1000);
    }


    /**
     * Converts one server item into a local "media" node. Video id, type, index, category and
     * asset id come from the item's arg_list, while name and images come from the item itself.
     * Category and media_assets_id default to "" when missing.
     */
    private XulDataNode parseXulDataNode(XulDataNode dataNode) {
        XulDataNode argListNode = dataNode.getChildNode("arg_list");

        String video_id = argListNode.getChildNodeValue("video_id");
        String video_type = argListNode.getChildNodeValue("video_type");
        String video_index = argListNode.getChildNodeValue("video_index");
        String name = dataNode.getChildNodeValue("name");
        String img_h = dataNode.getChildNodeValue("img_h");
        String img_v = dataNode.getChildNodeValue("img_v");

        String category = argListNode.getChildNodeValue("category", "");
        String mediaAssetsId = argListNode.getChildNodeValue("media_assets_id", "");

        String add_time = argListNode.getChildNodeValue("add_time");
        String online = argListNode.getChildNodeValue("online");
        String platform_type = argListNode.getChildNodeValue("platform_type");
        if ("1".equals(platform_type)) {//第三方平台的记录视为在线
            online = "1";
        }
        // Online is "1" here for any record with platform_type "1", whatever the server's online
        // value was.
        XulDataNode media_dataNode = createMediaDataNode(video_id, video_type, video_index, name, img_h, img_v, mediaAssetsId, category, add_time, online);
        // A separate arg_list child carries the release-time and index fields that have no place
        // in the main media structure.
        XulDataNode ext_arg_list = XulDataNode.obtainDataNode("arg_list");
        ext_arg_list.appendChild("new_index_release_time", argListNode.getChildNodeValue("new_index_release_time"));
        ext_arg_list.appendChild("current_index_release_time", argListNode.getChildNodeValue("current_index_release_time"));
        ext_arg_list.appendChild("video_new_index", argListNode.getChildNodeValue("video_new_index"));
        ext_arg_list.appendChild("video_all_index", argListNode.getChildNodeValue("video_all_index"));
        ext_arg_list.appendChild("view_type", argListNode.getChildNodeValue("view_type"));

        media_dataNode.appendChild(ext_arg_list);
        return media_dataNode;
    }

    /**
     * Builds the media id from id, type and sub-id through DataModelUtils, and the category id
     * from asset id and category id. The name is trimmed and left out when empty.
     */
    private XulDataNode createMediaDataNode(String mediaId, String mediaType, String subId, String name, String imgH, String imgV, String mediaAssetId, String categoryId, String addTime, String online) {
        final XulDataNode mediaDataNode = XulDataNode.obtainDataNode("media");
        mediaDataNode.appendChild("id", DataModelUtils.buildMediaId(mediaId, mediaType, subId));
        if (!TextUtils.isEmpty(name)) {
            mediaDataNode.appendChild("name", name.trim());
        }
        XulDataNode posters = mediaDataNode.appendChild("posters");
        DataModelUtils.imageListAddItem(posters, imgH, "horizontal");
        DataModelUtils.imageListAddItem(posters, imgV, "vertical");
        // The vertical image serves as both the vertical and the main poster.
        DataModelUtils.imageListAddItem(posters, imgV, "main");
        mediaDataNode.appendChild("category").setAttribute("id", DataModelUtils.buildCategoryId(mediaAssetId, categoryId));
        mediaDataNode.appendChild("online", online);
        // addTime is parsed with the "yyyy-MM-dd HH:mm:ss" pattern; a null or unparseable value
        // gives the current time in milliseconds.
        mediaDataNode.setAttribute("modified_time", String.valueOf(string2Date(addTime, "yyyy-MM-dd HH:mm:ss")));
        return mediaDataNode;
    }

    /**
     * Synchronized so that replies from concurrent insert, delete and query callbacks cannot
     * interleave their clear-then-save passes over a collection. Null arguments or an unrecognised
     * type return before anything is cleared.
     */
    private synchronized void dealSync(final XulDataNode xdn, final String collectType) {
        if (xdn == null || collectType == null) {
            return;
        }

        UserPrivateIface iface = createImpl(collectType);
        if (iface == null) {
            return;
        }

        UserPrivateDataProvider.DataCollection c =
                provider.getCollectionByType(collectType);
        // Clearing runs before any save, so the returned list replaces the cached contents; a
        // present but empty list leaves the collection with nothing new saved.
        c.clearDataCache();

        if (xdn.getChildNode("l", "il") != null) {
            // Walks the list's children in order through getFirstChild and getNext, saving each
            // with the type's strategy.
            XulDataNode node = xdn.getChildNode("l", "il").getFirstChild();
            while (node != null) {
                iface.saveLocalData(node);
                node = node.getNext();
            }
        }
    }

    /**
     * Per-type operations: store one server item locally, add type-specific fields to an outgoing
     * insert, give the type string used in requests, and give the message id posted after a full
     * pull.
     */
    private interface UserPrivateIface {
        void saveLocalData(XulDataNode dataNode);

        void packageDsWhere(XulDataService.InsertClause insertClause, XulDataNode dataNode);

        String getCollectType();

        int getSyncMessageId();
    }

    /**
     * History strategy; unlike the others, it carries a playback break point in both directions.
     */
    private class HistoryImpl implements UserPrivateIface {
        @Override
        public void saveLocalData(XulDataNode dataNode) {
            XulDataNode mediaDataNode = parseXulDataNode(dataNode);
            XulDataNode argListNode = dataNode.getChildNode("arg_list");
            String vodId = argListNode.getChildNodeValue("video_id");
            String collectId = dataNode.getChildNodeValue("id");
            String playedLen = argListNode.getChildNodeValue("played_time_len");
            String playedQuality = argListNode.getChildNodeValue("quality");
            String updateTotalNum = argListNode.getChildNodeValue("time_len");
            XulDataNode cpIdNode = argListNode.getChildNode("cp_id");
            String cpIdStr;
            // A missing cp_id node stores the "default_cp_id" marker, which syncAdd later treats
            // as having no cp; a present but empty value is handled below.
            if (cpIdNode == null) {
                cpIdStr = "default_cp_id";
            } else {
                cpIdStr = cpIdNode.getValue();
            }
            // cp_id 为空时记为 0
            if (TextUtils.isEmpty(cpIdStr)) {
                cpIdStr = "0";
            }
            XulDataNode cpDataNode = argListNode.getChildNode("extension_field");
            String extString;
            if (cpDataNode == null) {
                extString = "";
            } else {
                extString = cpDataNode.getValue();
            }
            // extension_field holds JSON with cp_data and poster_img keys. An empty or invalid
            // string fails to parse, and both results fall back to "".
            String cpData = parseCpData(extString);
            String image = parsePosterImage(extString);
            // A non-empty poster_img from the server overrides the main poster built from the
            // item's images.
            changePosterImage(mediaDataNode, image);
            XulDataService ds = XulDataService.obtainDataService();
            // The local record is keyed by type, media id and category id, all taken from the
            // converted media node.
            XulDataService.InsertClause clause = ds.insert(DP_USER_PRIVATE_DATA)
                    .where(DK_TYPE).is(DKV_TYPE_HISTORY)
                    .where("id").is(mediaDataNode.getChildNodeValue("id"))
                    .where("category").is(mediaDataNode.getChildNode("category").getAttributeValue("id"));
            // Break-point values are stored in the order video id, played length, total length,
            // quality; packageDsWhere sends id, offset, len and quality back in the same
            // positions.
            clause.set(DK_BREAK_POINT, vodId, playedLen, updateTotalNum, playedQuality).set(DK_RECORD_ID, collectId);
            clause.set("cp_info", cpIdStr, cpData);
            // The insert result is not examined; the callback has no overrides.
            clause.value(mediaDataNode).exec(new XulDataCallback());
        }


        @Override
        public void packageDsWhere(XulDataService.InsertClause clause, XulDataNode dataNode) {

            XulDataNode breakPointDataNode = dataNode.getChildNode(DK_BREAK_POINT);
            if (breakPointDataNode != null) {
                String id = breakPointDataNode.getAttributeValue("id");
                String offset = breakPointDataNode.getAttributeValue("offset");
                String len = breakPointDataNode.getAttributeValue("len");
                String quality = breakPointDataNode.getAttributeValue("quality");
                clause.set(DK_BREAK_POINT, id, offset, len, quality);
            }

        }


        @Override
        public String getCollectType() {
            return DKV_TYPE_HISTORY;
        }

        @Override
        public int getSyncMessageId() {
            return CommonMessage.EVENT_SYNC_USER_DATA_HISTORY;
        }
    }


    /**
     * Favorites strategy; it stores the same fields as history except the break point.
     */
    private class FavoritesImpl implements UserPrivateIface {
        @Override
        public void saveLocalData(XulDataNode dataNode) {
            XulDataNode mediaDataNode = parseXulDataNode(dataNode);
            XulDataNode argListNode = dataNode.getChildNode("arg_list");
            String collectId = dataNode.getChildNodeValue("id");
            XulDataNode cpIdNode = argListNode.getChildNode("cp_id");
            String cpIdStr;
            if (cpIdNode == null) {
                cpIdStr = "default_cp_id";
            } else {
                cpIdStr = cpIdNode.getValue();
            }
            // cp_id 为空时记为 0
            if (TextUtils.isEmpty(cpIdStr)) {
                cpIdStr = "0";
            }
            XulDataNode cpDataNode = argListNode.getChildNode("extension_field");
            String extString;
            if (cpDataNode == null) {
                extString = "";
            } else {
                extString = cpDataNode.getValue();
            }
            String cpData = parseCpData(extString);
            String image = parsePosterImage(extString);
            changePosterImage(mediaDataNode, image);
            XulDataService ds = XulDataService.obtainDataService();
            XulDataService.InsertClause clause = ds.insert(DP_USER_PRIVATE_DATA).
                    where(DK_TYPE).is(DKV_TYPE_FAVORITES).
                    where("id").is(mediaDataNode.getChildNodeValue("id")).
                    where("category").is(mediaDataNode.getChildNode("category").getAttributeValue("id"));
            clause.set(DK_RECORD_ID, collectId);
            clause.set("cp_info", cpIdStr, cpData);
            clause.value(mediaDataNode).exec(new XulDataCallback());
        }

        @Override
        public void packageDsWhere(XulDataService.InsertClause insertClause, XulDataNode dataNode) {

        }

        @Override
        public String getCollectType() {
            return DKV_TYPE_FAVORITES;
        }

        @Override
        public int getSyncMessageId() {
            return CommonMessage.EVENT_SYNC_USER_DATA_FAVORITES;
        }

    }


    /**
     * Follows strategy; it stores the same fields as favorites, with the insert built in one
     * chained expression.
     */
    private class FollowsImpl implements UserPrivateIface {
        @Override
        public void saveLocalData(XulDataNode dataNode) {
            XulDataNode mediaDataNode = parseXulDataNode(dataNode);
            XulDataNode argListNode = dataNode.getChildNode("arg_list");
            String collectId = dataNode.getChildNodeValue("id");
            XulDataNode cpIdNode = argListNode.getChildNode("cp_id");
            String cpIdStr;
            if (cpIdNode == null) {
                cpIdStr = "default_cp_id";
            } else {
                cpIdStr = cpIdNode.getValue();
            }
            // cp_id 为空时记为 0
            if (TextUtils.isEmpty(cpIdStr)) {
                cpIdStr = "0";
            }
            XulDataNode cpDataNode = argListNode.getChildNode("extension_field");
            String extString;
            if (cpDataNode == null) {
                extString = "";
            } else {
                extString = cpDataNode.getValue();
            }
            String cpData = parseCpData(extString);
            String image = parsePosterImage(extString);
            changePosterImage(mediaDataNode, image);
            XulDataService ds = XulDataService.obtainDataService();
            XulDataService.InsertClause clause = ds.insert(DP_USER_PRIVATE_DATA).
                    where(DK_TYPE).is(DKV_TYPE_FOLLOWS).
                    where("id").is(mediaDataNode.getChildNodeValue("id")).
                    where("category").is(mediaDataNode.getChildNode("category").getAttributeValue("id")).
                    set(DK_RECORD_ID, collectId).
                    set("cp_info", cpIdStr, cpData).
                    value(mediaDataNode);
            clause.exec(new XulDataCallback());
        }


        @Override
        public void packageDsWhere(XulDataService.InsertClause insertClause, XulDataNode dataNode) {

        }

        @Override
        public String getCollectType() {
            return DKV_TYPE_FOLLOWS;
        }

        @Override
        public int getSyncMessageId() {
            return CommonMessage.EVENT_SYNC_USER_DATA_FOLLOWS;
        }

    }

    /**
     * Returns epoch milliseconds for strDate parsed with the given pattern, using the default
     * locale and time zone. A null argument or a parse failure returns the current time from
     * XulTime instead of throwing.
     */
    public static long string2Date(String strDate, String format) {
        long mills;
        if (format == null || strDate == null) {
            return XulTime.currentTimeMillis();
        }
        SimpleDateFormat dataFormat = new SimpleDateFormat(format);
        try {
            Date date = dataFormat.parse(strDate);
            mills = date.getTime();
        } catch (Exception e) {
            mills = XulTime.currentTimeMillis();
            e.printStackTrace();
            return mills;
        }
        return mills;
    }


    /**
     * Runs on each user-changed message: queries the user info provider, then starts a full
     * syncList once that reply arrives.
     */
    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    public void onLoginOk(Object obj) {
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(DP_USERINFO).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode dataNode) {
                XulDataNode stateNode = dataNode.getChildNode("state");
                String state = stateNode.getValue(); //是否登陆
                syncList();
            }

        });
    }

    /**
     * Returns a new strategy on each call. A null or unrecognised type gives null, which callers
     * treat as an empty type string or as a reason to skip.
     */
    private UserPrivateIface createImpl(String collectType) {
        UserPrivateIface iface = null;
        if (collectType != null) {
            if (DKV_TYPE_HISTORY.equals(collectType)) {
                iface = new HistoryImpl();
            } else if (DKV_TYPE_FAVORITES.equals(collectType)) {
                iface = new FavoritesImpl();
            } else if (DKV_TYPE_FOLLOWS.equals(collectType)) {
                iface = new FollowsImpl();
            }
        }
        return iface;
    }

    /**
     * Always returns a two-element array; both elements are empty strings when the node or its
     * cp_info child is absent.
     */
    private String[] getCpInfo(XulDataNode dataNode) {
        String[] data = new String[2];
        if (dataNode == null) {
            data[0] = "";
            data[1] = "";
        } else {
            XulDataNode cpInfo = dataNode.getChildNode("cp_info");
            if (cpInfo == null) {
                data[0] = "";
                data[1] = "";
            } else {
                data[0] = cpInfo.getAttributeValue("cp_id");
                data[1] = cpInfo.getAttributeValue("cp_data");
            }
        }
        return data;
    }

    /**
     * Builds the extension_field JSON {"cp_data": ..., "poster_img": ...}, the form that
     * parseCpData and parsePosterImage read back. With org.json, a null value removes the key
     * instead of storing it.
     */
    private String parseJson(String cpData, String image) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cp_data", cpData);
            jsonObject.put("poster_img", image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * optString yields "" when the key is absent; a parse failure also leaves the result "".
     */
    private String parseCpData(String jsonString) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result = jsonObject.optString("cp_data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String parsePosterImage(String jsonString) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            result = jsonObject.optString("poster_img");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    // 根据CPID判断是否在缓存的当前CP列表中
    private boolean isCurrentCp(String cpId) {
        // An empty cp id or a missing cached list gives false. Otherwise each child of the cached
        // node is compared by value, and the first match gives true.
        if (!TextUtils.isEmpty(cpId)) {
            XulDataNode currentDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CP_CURRENT);
            if (currentDataNode == null) {
                return false;
            }
            XulDataNode itemNode = currentDataNode.getFirstChild();
            while (itemNode != null) {
                if (itemNode.getValue() != null && itemNode.getValue().equals(cpId)) {
                    return true;
                }
                itemNode = itemNode.getNext();
            }
        }
        return false;
    }

    /**
     * Returns the value of the first poster whose type attribute is "main", or "" when the node,
     * its posters child or a main poster is missing.
     */
    private String getPosterImg(XulDataNode dataNode) {
        if (dataNode == null) {
            return "";
        }
        XulDataNode posterNode = dataNode.getChildNode("posters");
        if (posterNode == null) {
            return "";
        }
        XulDataNode posters = posterNode.getFirstChild();
        while (posters != null) {
            String type = posters.getAttributeValue("type");
            if (type != null) {
                if ("main".equals(type)) {
                    return posters.getValue();
                }
            }
            posters = posters.getNext();
        }
        return "";
    }

    // 用指定图片替换主海报，海报列表为空时补全三种海报
    private void changePosterImage(XulDataNode mediaNode, String image) {
        // An empty image leaves the node unchanged, so the posters built from the server item stay
        // in place.
        if (mediaNode == null || TextUtils.isEmpty(image)) {
            return;
        }
        XulDataNode posters = mediaNode.getChildNode("posters");
        if (posters == null) {
            return;
        }
        XulDataNode firstNode = posters.getFirstChild();
        // With no posters at all, the one image fills the horizontal, vertical and main slots.
        if (firstNode == null) {
            DataModelUtils.imageListAddItem(posters, image, "horizontal");
            DataModelUtils.imageListAddItem(posters, image, "vertical");
            DataModelUtils.imageListAddItem(posters, image, "main");
        } else {
            // Only the first "main" poster is replaced; if no poster has that type, nothing
            // changes.
            XulDataNode posterNode = firstNode;
            while (posterNode != null) {
                String type = posterNode.getAttributeValue("type");
                if (type != null) {
                    if ("main".equals(type)) {
                        // main字段进行修改
                        posterNode.setValue(image);
                        return;
                    }
                }
                posterNode = posterNode.getNext();
            }
        }
    }
}
