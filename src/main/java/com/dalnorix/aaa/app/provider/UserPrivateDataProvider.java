/*
 * Serves the user's history, favorites, playlist and follows records through the data service:
 * query, delete and insert clauses each resolve a record type to a DataCollection and return a
 * deferred XulDataOperation. Each collection is backed by one XulCacheDomain, and records are
 * keyed by a small JSON string built from a video id and a cp id. Deletes are soft: the record
 * stays cached with its state set to "deleting", and queries skip it. Inserts and deletes that
 * change anything ask UserPrivateDataSyncHelper to sync and post an EVENT_RECORD_CHANGE message. A
 * history insert also records the item's sub-index and break point in the playlist collection
 * under the same key.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonCacheId;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.helper.UserPrivateDataSyncHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.cache.XulCacheModel;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPrivateDataProvider extends TestProvider {
	public static final String TARGET_NAME = DP_USER_PRIVATE_DATA;

	public static void register() {
		// Registers one shared instance, so all clauses use the static collections map below.
		XulDataService.registerDataProvider(TARGET_NAME, 11, new UserPrivateDataProvider());
	}

	@Override
	public XulDataOperation execQueryClause(final XulDataServiceContext context,
			final XulClauseInfo clauseInfo) throws XulDataException {
		// Type validation runs when the clause is built, so an unsupported type fails before any
		// operation exists; id and cp_id are checked only when exec runs.
		final XulClauseInfo.Conditions condition = clauseInfo
				.getCondition(TestProvider.DK_TYPE);
		// A filter of "index" makes an id query return one sub-entry of the stored record instead
		// of the whole record.
		final String filterType = clauseInfo.getConditionValue(TestProvider.DK_FILTER);
		if (condition == null) {
			throw new XulDataException("type is required");
		}
		if (!checkSupportType(condition)) {
			throw new XulDataException("this type is not support");
		}
		final DataCollection collection = getCollectionByType(condition
				.getValue());
		if (collection == null) {
			throw new XulDataException("this type is not support");
		}
		return new XulDataOperation() {

			@Override
			public boolean exec(XulDataCallback callback)
					throws XulDataException {
				final String id = clauseInfo.getConditionValue("id");
				final String cpId = clauseInfo.getConditionValue("cp_id");
				XulLog.d(TAG, "execQueryClause:id:" + id + ";cpId:" + cpId+ ";type:" + condition.getValue());
				if(TextUtils.isEmpty(cpId)){
					throw new XulDataException("cpId is required!");
				}
				XulDataNode resultNode = null;
				// A missing id lists every usable record for cpId; an id that is present but empty
				// is parsed as a media id, fails and throws.
				if (id == null) {
					resultNode = query(collection, cpId);
				} else {
					DataModelUtils.MediaId mediaId = getMediaId(id);
					if (mediaId == null || !mediaId.isValid()) {
						throw new XulDataException("id is not support!");
					}
					if("index".equals(filterType)){
						resultNode = queryByMediaId(collection,mediaId,cpId);
					} else {
						// Only the video part of the media id forms the key, so any sub-index of
						// the same video finds the same record.
						resultNode = queryById(collection, mediaId.videoId, cpId);
					}
				}
				context.deliverResult(callback, clauseInfo.getClause(),
						resultNode);
				return true;
			}
		};
	}

	/**
	 * Returns a "list" node of cloned, non-deleted records for cpId, newest first, with a "size"
	 * attribute; throws on an empty cpId or a null collection.
	 */
	private static XulDataNode query(DataCollection collection,String cpId) throws XulDataException {
		if(TextUtils.isEmpty(cpId) || collection == null){
			throw new XulDataException("query param is error");
		}
		XulDataNode list = XulDataNode.obtainDataNode("list");
		List<XulDataNode> nodeList = collection.getAllUsableData();
		Iterator<XulDataNode> iterator = nodeList.iterator();
		// The cpId test sits in the loop condition, so DEFAULT_CP_ID skips filtering and keeps
		// every usable record, whatever its cp.
		while (iterator.hasNext() && !DEFAULT_CP_ID.equals(cpId)) {
			XulDataNode next = iterator.next();
			String key = next.getAttributeValue(ATTR_KEY);
			UserDataKey dataKey = parse(key);
			// A cache key that does not parse as a valid key JSON is dropped like a record of
			// another cp.
			if(dataKey == null || !dataKey.cpId.equals(cpId)){
				iterator.remove();
			}
		}
		// Sorts by modified_time in descending order: with t1=100 and t2=200, 200 compared with
		// 100 gives 1, so rhs comes first. A missing or non-numeric time makes the pair compare as
		// equal.
		Collections.sort(nodeList, new Comparator<XulDataNode>() {
			@Override
			public int compare(XulDataNode lhs, XulDataNode rhs) {
				String t1 = lhs.getAttributeValue(PARAM_MODIFY_TIME);
				String t2 = rhs.getAttributeValue(PARAM_MODIFY_TIME);
				long ret = 0L;
				try{
					Long first = Long.valueOf(t1);
					Long second = Long.valueOf(t2);
					ret = second.compareTo(first);
				} catch (Exception e){
					e.printStackTrace();
				}
				// Long.compareTo returns only -1, 0 or 1, so the int cast loses nothing.
				return (int)ret;
			}
		});
		for(XulDataNode node : nodeList){
			list.appendChild(node);
		}
		list.setAttribute("size", list.size());
		return list;
	}

	/**
	 * Returns the stored node itself, not a clone, or null when it is absent or soft-deleted.
	 */
	private static XulDataNode queryById(DataCollection collection,String videoId,String cpId) throws XulDataException {
		if(collection == null || TextUtils.isEmpty(videoId) || TextUtils.isEmpty(cpId)){
			throw new XulDataException("queryById param is error");
		}
		String key = parse(new UserDataKey(videoId,cpId));
		XulDataNode node = collection.getData(key);
		if (node != null && STATE_DELETE.equals(node.getAttributeValue(STATE))) {
			return null;
		}
		return node;
	}

	/**
	 * Returns the child of the stored record whose "idx" child equals the media id's subIndex, or
	 * null when the index is empty, nothing matches or the record is soft-deleted.
	 */
	private static XulDataNode queryByMediaId(DataCollection collection, DataModelUtils.MediaId mediaId,String cpId) throws XulDataException{
		if(collection == null || TextUtils.isEmpty(mediaId.videoId) || TextUtils.isEmpty(cpId)){
			throw new XulDataException("queryById param is error");
		}
		String key = parse(new UserDataKey(mediaId.videoId, cpId));
		String index = mediaId.subIndex;
		if(TextUtils.isEmpty(index)){
			XulLog.e("tester","queryByMediaId index is empty");
			return null;
		}
		XulDataNode node = collection.getData(key);
		if(node != null && !STATE_DELETE.equals(node.getAttributeValue(STATE))){
			for (XulDataNode iNode = node.getFirstChild(); iNode != null; iNode = iNode.getNext()) {
				String idx = iNode.getChildNodeValue("idx");
				if(index.equals(idx)){
					return iNode;
				}
			}
		}
		return null;
	}

	@Override
	public XulDataOperation execDeleteClause(
			final XulDataServiceContext context, final XulClauseInfo clauseInfo)
			throws XulDataException {
		final XulClauseInfo.Conditions condition = clauseInfo
				.getCondition(TestProvider.DK_TYPE);
		if (condition == null) {
			throw new XulDataException("type is required");
		}
		if (!checkSupportType(condition)) {
			throw new XulDataException("this type is not support");
		}
		final DataCollection collection = getCollectionByType(condition
				.getValue());
		if (collection == null) {
			throw new XulDataException("this type is not support");
		}
		return new XulDataOperation() {
			@Override
			public boolean exec(XulDataCallback callback)
					throws XulDataException {
				String id = clauseInfo.getConditionValue("id");
				if (TextUtils.isEmpty(id)) {
					throw new XulDataException("id is required!");
				}
				XulLog.d(TAG, "execDeleteClause:id:" + id);
				// The literal id "clear" bypasses media-id parsing and removes every record of the
				// cp; any other id is reduced to its video part.
				if(!CLEAR_ID.equals(id)){
					DataModelUtils.MediaId mediaId = getMediaId(id);
					if (mediaId == null || !mediaId.isValid()) {
						throw new XulDataException("id is required!");
					}
					id = mediaId.videoId;
				}
				String cpId = clauseInfo.getConditionValue("cp_id");
				if(TextUtils.isEmpty(cpId)){
					throw new XulDataException("cpId is required!");
				}
				XulLog.d(TAG, "execDeleteClause:id:" + id + ";cpId:" + cpId+ ";type:" + collection.getAllData());
				List<XulDataNode> deleteList = null;
				if (CLEAR_ID.equals(id)) {
					deleteList = clear(collection,cpId);
				} else {
					String key = parse(new UserDataKey(id, cpId));
					deleteList = new ArrayList<XulDataNode>();
					// deleteData does not check the current state, so deleting a record already
					// marked "deleting" still returns it and counts as a change.
					XulDataNode xulDataNode = collection.deleteData(key);
					if (xulDataNode != null){
						deleteList.add(xulDataNode);
					}
				}
				XulDataNode resultDataNode = XulDataNode.obtainDataNode("list");
				// An empty result still gets a size of 0, so callers always receive a list node.
				if (deleteList == null || deleteList.size() == 0) {
					resultDataNode.setAttribute("size", 0);
				} else {
					for (XulDataNode dataNode : deleteList) {
						resultDataNode.appendChild(dataNode);
					}
					resultDataNode.setAttribute("size", deleteList.size());
				}
				context.deliverResult(callback, clauseInfo.getClause(),
						resultDataNode);
				// Sync and the change message happen only when at least one record was marked, and
				// only after the result has been delivered.
				if (deleteList != null && deleteList.size() > 0) {
					UserPrivateDataSyncHelper.getInstance().notifySync();
					XulMessageCenter
							.buildMessage()
							.setTag(CommonMessage.EVENT_RECORD_CHANGE)
							.setData(
									new Object[] { condition.getValue(),
											"delete", resultDataNode }).post();
				}
				return true;
			}
		};
	}

	/**
	 * Marks every usable record of cpId as deleted and returns the clones that query produced,
	 * which still carry their state from before the mark. With DEFAULT_CP_ID this clears every
	 * usable record in the collection.
	 */
	private List<XulDataNode> clear(DataCollection collection,String cpId) throws XulDataException {
		if(cpId == null || collection == null){
			return null;
		}
		XulDataNode dataNode = query(collection, cpId);
		XulDataNode itemNode = dataNode.getFirstChild();
		List<XulDataNode> deleteList = new ArrayList<XulDataNode>();
		while(itemNode != null){
			deleteList.add(itemNode);
			collection.deleteData(itemNode.getAttributeValue(ATTR_KEY));
			// The next sibling is read after deleteData, which changes only the cache and not this
			// list node.
			itemNode = itemNode.getNext();
		}
		return deleteList;
	}

	@Override
	public XulDataOperation execInsertClause(
			final XulDataServiceContext context, final XulClauseInfo clauseInfo)
			throws XulDataException {
		final XulClauseInfo.Conditions condition = clauseInfo
				.getCondition(TestProvider.DK_TYPE);
		if (condition == null) {
			throw new XulDataException("type is required");
		}
		if (!checkSupportType(condition)) {
			throw new XulDataException("this type is not support");
		}
		final DataCollection collection = getCollectionByType(condition
				.getValue());
		if (collection == null) {
			throw new XulDataException("this type is not support");
		}
		return new XulDataOperation() {
			@Override
			public boolean exec(XulDataCallback callback)
					throws XulDataException {
				String id = clauseInfo.getConditionValue("id");
				if (TextUtils.isEmpty(id)) {
					throw new XulDataException("id is required!");
				}
				DataModelUtils.MediaId mediaId = getMediaId(id);
				if (mediaId == null || !mediaId.isValid()) {
					throw new XulDataException("id is required!");
				}
				// cp_info must be exactly two strings: the cp id first, then opaque cp data stored
				// with the record.
				String[] cpInfo = clauseInfo.getDataItemStrings(CP_INFO);
				if ((cpInfo == null) || (cpInfo.length != 2)) {
					throw new XulDataException("cp_info is required");
				}
				String cpId = cpInfo[0];
				if (TextUtils.isEmpty(cpId)) {
					throw new XulDataException("cpId is required");
				}
				String cpData = cpInfo[1];
				Object obj = clauseInfo
						.getDataItemByType(XulDataNode.class);
				if (obj == null || !(obj instanceof XulDataNode)) {
					throw new XulDataException(
							"value must be a XulDataNode");
				}

				XulLog.d(TAG, "execInsertClause:id:" + id + ";cpId:" + cpId
						+ ";cpData:" + cpData + ";obj:" + obj+ ";type:" + collection.getAllData());

				XulDataNode dataNode = (XulDataNode) obj;
				// Works on a clone because packageData moves the children of dataNode into the new
				// record.
				dataNode = dataNode.makeClone();

				String dataItemName = dataNode.getName();
				if(dataItemName == null ||( !"media".equals(dataItemName) && !"video".equals(dataItemName))){
					throw new XulDataException("this dataNode is not support!!!please use 'media'");
				}

				// History and favorites are keyed by video and cp only, so inserting a different
				// sub-index of the same video replaces the earlier record.
				String key = parse(new UserDataKey(mediaId.videoId, cpId));
				XulDataNode saveNote = packageData(clauseInfo, condition, id, key, dataNode);
				// cp_info is added after packageData, which strips any cp_id and cp_data children;
				// addPlayList depends on this child being present.
				saveNote.appendChild(createCpInfo(cpId, cpData));
				saveNote.appendChild(XulDataNode.obtainDataNode("category").setValue(clauseInfo.getConditionValue("category")));
				// addData stores a clone, so the saveNote delivered and posted below is not the
				// cached instance.
				collection.addData(key, saveNote);
				context.deliverResult(callback, clauseInfo.getClause(), saveNote);
				UserPrivateDataSyncHelper.getInstance().notifySync();
				XulMessageCenter
						.buildMessage()
						.setTag(CommonMessage.EVENT_RECORD_CHANGE)
						.setData(
								new Object[] { condition.getValue(), "add",
										saveNote }).post();
				// Only history inserts update the playlist, and the playlist message is posted
				// only when addPlayList produced a node.
				if (condition.test(DKV_TYPE_HISTORY)) {
					XulDataNode playlistNode = addPlayList(saveNote);
					if(playlistNode != null){
						XulMessageCenter
								.buildMessage()
								.setTag(CommonMessage.EVENT_RECORD_CHANGE)
								.setData(
										new Object[] { DKV_TYPE_PLAYLIST, "add",
												playlistNode }).post();
					}
				}
				return true;
			}

		};
	}

	/**
	 * Builds the cached "item" node: cache_key, type taken from the data node's name, and
	 * modified_time, which falls back to the current time when the data node has none.
	 */
	private XulDataNode packageData(XulClauseInfo clauseInfo,XulClauseInfo.Conditions condition, String id, String key,
			XulDataNode dataNode) throws XulDataException {
		XulDataNode resultNode = XulDataNode.obtainDataNode("item");
		String type = dataNode.getName();
		resultNode.setAttribute(ATTR_KEY, key);
		resultNode.setAttribute("type", type);
		String modifiedTime = dataNode.getAttributeValue(PARAM_MODIFY_TIME);
		if(TextUtils.isEmpty(modifiedTime)){
			modifiedTime = String.valueOf(XulTime.currentTimeMillis());
		}
		resultNode.setAttribute(PARAM_MODIFY_TIME,modifiedTime);
		if (condition.test(DKV_TYPE_HISTORY)) {
			String[] breakPointInfo = clauseInfo
					.getDataItemStrings(DK_BREAK_POINT);
			// History requires break-point strings in the order id, offset, len, quality; any
			// other count aborts the insert before anything is stored.
			if ((breakPointInfo == null) || (breakPointInfo.length != 4)) {
				throw new XulDataException(
						"missing break-point or break-point is error");
			}
			XulDataNode breakPoint = XulDataNode
					.obtainDataNode(DK_BREAK_POINT);
			breakPoint.setAttribute("id", breakPointInfo[0]);
			breakPoint.setAttribute("offset", breakPointInfo[1]);
			breakPoint.setAttribute("len", breakPointInfo[2]);
			breakPoint.setAttribute("quality", breakPointInfo[3]);
			resultNode.appendChild(breakPoint);
		}
		for (XulDataNode childNode = dataNode.getFirstChild(), next; childNode != null; childNode = next) {
			// next is captured before appendChild, which moves the child into resultNode, so the
			// walk keeps following dataNode's own siblings.
			next = childNode.getNext();
			String childName = childNode.getName();
			if (childName != null && !CP_ID.equals(childName)
					&& !CP_DATA.equals(childName)) {
				resultNode.appendChild(childNode);
			}
		}
		String recordId = clauseInfo.getDataItemString(DK_RECORD_ID);
		// A record without a record id is marked "adding"; one that carries a record id keeps it
		// as a child and gets no state.
		if (TextUtils.isEmpty(recordId)) {
			resultNode.setAttribute("state", STATE_ADD);
		} else {
			resultNode.appendChild(DK_RECORD_ID, recordId);
		}
		// Any "id" child from the data node is replaced by the full clause id, including its
		// sub-index, which addPlayList parses later.
		XulDataNode idDataNode = resultNode.getChildNode("id");
		if(idDataNode != null){
			resultNode.removeChild(idDataNode);
		}
		resultNode.appendChild("id", id);

		return resultNode;
	}

	/**
	 * Maps a type string to its collection, creating it the first time and reusing it afterwards;
	 * an unknown type or null gives null, with -999 meaning no match.
	 */
	public static DataCollection getCollectionByType(String type){
		if(type == null){
			return null;
		}
		// cache domain id per record type
		int domainId = -999;
		if (DKV_TYPE_HISTORY.equals(type)) {
			domainId = CommonCacheId.CACHE_ID_USER_HISTORY_BASE;
		} else if (DKV_TYPE_FAVORITES.equals(type)) {
			domainId = CommonCacheId.CACHE_ID_USER_FAVORITES_BASE;
		} else if (DKV_TYPE_PLAYLIST.equals(type)) {
			domainId = CommonCacheId.CACHE_ID_USER_PLAYLIST_BASE;
		} else if (DKV_TYPE_FOLLOWS.equals(type)) {
			domainId = CommonCacheId.CACHE_ID_USER_FOLLOWS_BASE;
		}
		if(domainId != -999){
			DataCollection dataCollection = collections.get(type);
			if(dataCollection == null){
				dataCollection = new DataCollection(domainId);
				collections.put(type, dataCollection);
			}
			return dataCollection;
		}
		return null;
	}

	/**
	 * Shared by all instances and by the static helpers, so every caller sees the same collection
	 * for a given type.
	 */
	private static Map<String, DataCollection> collections = new HashMap<String, DataCollection>();

	/**
	 * Adds or replaces the sub_index entry for this item's sub-index under the playlist record
	 * stored with the same key as the history item, and returns a clone of the updated playlist
	 * node. It returns null when the item's id is not a valid media id.
	 */
	private XulDataNode addPlayList(XulDataNode dataNode) {
		XulDataNode resultNode = null;
		DataModelUtils.MediaId mediaId = getMediaId(dataNode);
		if(mediaId == null || !mediaId.isValid()){
			return resultNode;
		}
		DataCollection dataCollection = getCollectionByType(DKV_TYPE_PLAYLIST);
		if(dataCollection == null){
			return resultNode;
		}
		String key = dataNode.getAttributeValue(ATTR_KEY);
		XulDataNode cacheDataNode = dataCollection.getData(key);
		if(cacheDataNode == null){
			// A first play of a video creates a "playlist" node whose id attribute is the bare
			// video id.
			cacheDataNode = XulDataNode.obtainDataNode("playlist");
			cacheDataNode.setAttribute("id", mediaId.videoId);
		}
		XulDataNode subIndexNode = null;
		for (XulDataNode iNode = cacheDataNode.getFirstChild(); iNode != null; iNode = iNode
				.getNext()) {
			String subIndexStr = iNode.getChildNodeValue("idx");
			if (subIndexStr != null && subIndexStr.equals(mediaId.subIndex)) {
				subIndexNode = iNode;
				break;
			}
		}
		// An existing entry for the same sub-index is removed and a fresh one is appended at the
		// end, so the most recently played sub-index is always last.
		if(subIndexNode != null){
			cacheDataNode.removeChild(subIndexNode);
		}
		subIndexNode = cacheDataNode.appendChild("sub_index");
		subIndexNode.appendChild("idx", mediaId.subIndex);
		XulDataNode breakPoint = dataNode.getChildNode(DK_BREAK_POINT);
		// A missing break point is replaced by one with four empty attributes, so each entry has
		// the same shape.
		if (breakPoint == null) {
			breakPoint = XulDataNode.obtainDataNode(DK_BREAK_POINT);
			breakPoint.setAttribute("id", "");
			breakPoint.setAttribute("offset", "");
			breakPoint.setAttribute("len", "");
			breakPoint.setAttribute("quality", "");
		}
		XulLog.d(TAG,"addPlayList:" +mediaId.videoId +";"+
				breakPoint.getAttributeValue("id") +";"+
				breakPoint.getAttributeValue("offset") +";"+
				breakPoint.getAttributeValue("len") +";"+
				breakPoint.getAttributeValue("quality"));
		subIndexNode.appendChild(breakPoint.makeClone());
		// cp_info comes from the history item; execInsertClause always appends it before calling
		// this method.
		subIndexNode.appendChild(dataNode.getChildNode(CP_INFO).makeClone());
		dataCollection.addData(key, cacheDataNode);
		XulLog.d(TAG, "addPlayList:key:"+key +";value:"+ cacheDataNode);
		return cacheDataNode.makeClone();
	}

	private DataModelUtils.MediaId getMediaId(XulDataNode dataNode) {
		String mediaId = dataNode.getChildNodeValue("id");
		return getMediaId(mediaId);
	}

	/**
	 * Returns null instead of throwing when the string is invalid or the parser fails, so callers
	 * need only a null check.
	 */
	private static DataModelUtils.MediaId getMediaId(String idStr){
		try {
			DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(idStr);
			if (mediaId != null && mediaId.isValid()) {
				return mediaId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reverses the key format below; returns null for malformed JSON or when either field is
	 * empty.
	 */
	private static UserDataKey parse(String cacheKey) {
		try {
			JSONObject json = new JSONObject(cacheKey);
			UserDataKey dataKey = new UserDataKey(json.optString(JSON_VIDEO_ID),
					json.optString(JSON_CP_ID));
			if(dataKey != null && dataKey.isValid()){
				return dataKey;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the key text, for example video "123" and cp "abc" give {"v":"123","c":"abc"}. The
	 * value is a cache key, so every writer and reader must go through this method to get exactly
	 * the same text. It returns null when either field is empty.
	 */
	private static String parse(UserDataKey dataKey) {
		if (dataKey != null && dataKey.isValid()) {
			return String.format(
					"{\"" + JSON_VIDEO_ID + "\":\"%s\",\"" + JSON_CP_ID
							+ "\":\"%s\"}", dataKey.videoId, dataKey.cpId);
		}
		return null;
	}

	/**
	 * The cp id and cp data are kept as attributes of a single cp_info node.
	 */
	public static XulDataNode createCpInfo(String cpId, String cpData){
		XulDataNode cpNode = XulDataNode.obtainDataNode(CP_INFO);
		cpNode.setAttribute(CP_ID, cpId);
		cpNode.setAttribute(CP_DATA, cpData);
		return cpNode;
	}

	/**
	 * Read helper for history and favorites only. An empty id gives the cp's full list, and any
	 * other id gives a list holding that one record. It returns null for other types, invalid ids
	 * or failed queries.
	 */
	public static XulDataNode getRecordByTypeAndCp(String type,String cpId,String id){
		XulDataNode resultNode = null;
		if(!DKV_TYPE_HISTORY.equals(type) && !DKV_TYPE_FAVORITES.equals(type)){
			return null;
		}
		DataCollection collection = getCollectionByType(type);
		if(collection == null){
			return null;
		}
		if(TextUtils.isEmpty(id)){
			try {
				resultNode = query(collection,cpId);
			} catch (XulDataException e) {
				// ignore
			}
			return resultNode;
		} else {
			DataModelUtils.MediaId mediaId = getMediaId(id);
			if (mediaId != null && mediaId.isValid()) {
				try {
					resultNode = XulDataNode.obtainDataNode("list");
					resultNode.appendChild(queryById(collection, mediaId.videoId,cpId));
					// Size is set to 1 without checking whether queryById found a record.
					resultNode.setAttribute("size", 1);
					return resultNode;
				} catch (Exception e) {
					resultNode = null;
				}
			}
		}
		return resultNode;
	}

	/**
	 * The same four types have collections in getCollectionByType.
	 */
	private boolean checkSupportType(XulClauseInfo.Conditions condition) {
		if (condition.test(DKV_TYPE_FOLLOWS)
				|| condition.test(DKV_TYPE_FAVORITES)
				|| condition.test(DKV_TYPE_HISTORY)
				|| condition.test(DKV_TYPE_PLAYLIST))
			return true;
		return false;
	}

	/**
	 * A record is identified by video id and cp id; both must be non-empty to form a key.
	 */
	private static class UserDataKey {
		public UserDataKey(String videoId2, String cpId2) {
			videoId = videoId2;
			cpId = cpId2;
		}

		String videoId;
		String cpId;

		public boolean isValid() {
			return !TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(cpId);
		}
	}

	/**
	 * Wraps one cache domain per record type. Readers get clones, except from getData, and writers
	 * store clones, so cached nodes are only changed by replacing them.
	 */
	public static class DataCollection {
		private static final String TAG = "UserPrivateDataProvider.DataCollection";
		XulCacheDomain _cacheDomain;

		public DataCollection(int domainId) {
			int domainFlag = 131072;
			// At most 50 entries are held in memory; the flag value is passed to the cache as it
			// stands.
			_cacheDomain = XulCacheCenter.buildCacheDomain(domainId)
					.setDomainFlags(domainFlag).setLifeTime(Integer.MAX_VALUE) // 永不过期
					.setMaxMemoryCount(50).build();
		}

		/**
		 * Clones only the entries whose state is not "deleting", so callers may reorder or
		 * re-parent the results without touching the cache.
		 */
		public List<XulDataNode> getAllUsableData() {
			List<XulDataNode> resultList = new ArrayList<XulDataNode>();
			Collection<XulCacheModel> allCaches = _cacheDomain.getAllCaches();
			XulLog.d(TAG,"======get cache begin======");
			for(XulCacheModel m : allCaches){
				String key = m.getKey();
				XulLog.d(TAG,"======cacheKey:" + key + "======");
				XulDataNode val = (XulDataNode) _cacheDomain.getAsObject(m);
				if(val != null) {
					XulLog.d(TAG,"======cacheKey real:" + val.getAttributeValue(ATTR_KEY) + "======");
					String state = val.getAttributeValue("state");
					if(state != null && STATE_DELETE.equals(state)){
						continue;
					}
					resultList.add(val.makeClone());
				}
			}
			XulLog.d(TAG,"======get cache end======");
			return resultList;
		}

		/**
		 * Includes soft-deleted entries as well.
		 */
		public List<XulDataNode> getAllData() {
			Collection<XulCacheModel> allCaches = _cacheDomain.getAllCaches();
			List<XulDataNode> resultList = new ArrayList<XulDataNode>();
			for(XulCacheModel m : allCaches){
				XulDataNode val = (XulDataNode) _cacheDomain.getAsObject(m);
				if(val != null) {
					resultList.add(val.makeClone());
				}
			}
			return resultList;
		}

		/**
		 * Cloning on write means later changes to dataItem by the caller do not reach the cache.
		 */
		public void addData(String key, XulDataNode dataItem) {
			XulDataNode xulDataNode = dataItem.makeClone();
			_cacheDomain.put(key, xulDataNode);
		}

		/**
		 * Soft delete: the entry stays in the cache with state "deleting" and is returned marked
		 * that way. A missing key gives null and changes nothing.
		 */
		public XulDataNode deleteData(String key) {
			XulDataNode xulDataNode = (XulDataNode) _cacheDomain.getAsObject(key);
			if (xulDataNode != null) {
				xulDataNode = xulDataNode.makeClone();
				xulDataNode.setAttribute("state", STATE_DELETE);
				_cacheDomain.put(key, xulDataNode);
				XulLog.d(TAG,"deleteData success!key:" + key);
				return xulDataNode;
			}
			return null;
		}

		/**
		 * Returns entries in any state; callers filter out "deleting" themselves.
		 */
		public XulDataNode getData(String key) {
			return (XulDataNode) _cacheDomain.getAsObject(key);
		}

		/**
		 * Unlike deleteData, this and deleteDataCache physically remove entries, and failures are
		 * only printed.
		 */
		public void clearDataCache() {
			try {
				_cacheDomain.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void deleteDataCache(String key) {
			try {
				_cacheDomain.remove(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static final String WHERE_ID = "id";
	private static final String WHERE_CP_ID = "cp_id";

	private static final String PARAM_MODIFY_TIME = "modified_time";
	public static final String STATE = "state";
	/**
	 * State value for soft-deleted records; queries and getAllUsableData skip any record in this
	 * state.
	 */
	public static final String STATE_DELETE = "deleting";
	public static final String STATE_ADD = "adding";
	public static final String CP_ID = "cp_id";
	public static final String CP_DATA = "cp_data";
	public static final String CP_INFO = "cp_info";
	/**
	 * Delete id meaning all records of the given cp.
	 */
	public static final String CLEAR_ID = "clear";
	/**
	 * Query cp id that turns off the cp filter in query.
	 */
	public static final String DEFAULT_CP_ID = "default_cp_id";

	/**
	 * Attribute under which each record keeps its own cache key, used to filter by cp and to
	 * delete by key.
	 */
	public static final String ATTR_KEY = "cache_key";
	private static final String JSON_VIDEO_ID = "v";
	private static final String JSON_CP_ID = "c";
}
