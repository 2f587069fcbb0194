/*
 * Stores the user's favourite channels and frequently watched channels in long-lived cache
 * domains, and serves them through insert, query and delete clauses. Each clause is first
 * validated by check. createOperator then picks an operator for the type condition, and
 * getCollectionByType supplies a DataCollection that is kept in a static map, so each type reuses
 * one cache domain. The clause methods capture these objects and return a XulDataOperation whose
 * exec does the work and delivers the result. For the frequently watched type, each entry is
 * wrapped with a history node that adds up play length, and listing sorts by that total.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonCacheId;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelCollectProvider extends TestProvider {

	public static final String TARGET_NAME = DP_CHANNEL_COLLECT;
	/**
	 * Holds one DataCollection per type value, created lazily by getCollectionByType; the two
	 * supported types map to different cache ids.
	 */
	private static Map<String, DataCollection> collections = new HashMap<String, DataCollection>();

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 11, new ChannelCollectProvider());
	}

	/**
	 * Returns null (no operation) when check fails, when the type has no operator, or when a
	 * specific key does not parse to a valid media id. The key allValues skips parsing and lists
	 * the whole collection.
	 */
	@Override
	public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		XulDataOperation operation = null;
		if (check(clauseInfo)) {
			final String dkType = clauseInfo.getCondition(DK_TYPE).getValue();
			final OperatorIface operator = createOperator(dkType);
			if (operator != null) {
				final DataCollection collection = getCollectionByType(dkType);
				final String key = clauseInfo.getCondition(DK_KEY).getValue();
				String queryKey;
				if (!"allValues".equals(key)) {
					DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(key);
					//检测参数
					if (!mediaId.isValid()) {
						//TODO 返回错误信息
						return operation;
					}
					// Entries are keyed by the parsed video id rather than the raw key, so insert,
					// query and delete must all receive keys in the same media-id form.
					queryKey = mediaId.videoId;
				} else {
					queryKey = key;
				}
				final String finalQueryKey = queryKey;
				operation = new XulDataOperation() {
					@Override
					public boolean exec(final XulDataCallback callback) throws XulDataException {
						// Runs only when exec is called, so the cache is read at that moment and
						// not when the clause was prepared.
						XulDataNode dataNode = operator.query(collection, finalQueryKey, clauseInfo);
						ctx.deliverResult(callback, clauseInfo.getClause(), dataNode);
						return true;
					}
				};
			}
		}
		return operation;
	}

	/**
	 * Follows the same flow as query, but the literal key all clears the whole collection instead
	 * of being parsed; query uses allValues for listing, so all is the bulk key only here.
	 */
	@Override
	public XulDataOperation execDeleteClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		XulDataOperation operation = null;
		if (check(clauseInfo)) {
			final String dkType = clauseInfo.getCondition(DK_TYPE).getValue();
			final OperatorIface operator = createOperator(dkType);
			if (operator != null) {
				final DataCollection collection = getCollectionByType(dkType);
				final String key = clauseInfo.getCondition(DK_KEY).getValue();
				String queryKey;
				if (!"all".equals(key)) {
					DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(key);
					//检测参数
					if (!mediaId.isValid()) {
						//TODO 返回错误信息
						return operation;
					}
					queryKey = mediaId.videoId;
				} else {
					queryKey = key;
				}
				final String finalQueryKey = queryKey;
				operation = new XulDataOperation() {
					@Override
					public boolean exec(final XulDataCallback callback) throws XulDataException {
						operator.del(collection, finalQueryKey);
						// Delete delivers a null payload, so the caller learns only that it
						// finished.
						ctx.deliverResult(callback, clauseInfo.getClause(), null);
						return true;
					}
				};
			}
		}
		return operation;
	}

	/**
	 * Insert always needs a parseable media id and a XulDataNode data item; without the data item
	 * no operation is returned.
	 */
	@Override
	public XulDataOperation execInsertClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		XulDataOperation operation = null;
		if (check(clauseInfo)) {
			final String dkType = clauseInfo.getCondition(DK_TYPE).getValue();
			final OperatorIface operator = createOperator(dkType);
			if (operator != null) {
				final DataCollection collection = getCollectionByType(dkType);
				final String key = clauseInfo.getCondition(DK_KEY).getValue();
				DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(key);
				//检测参数
				if (!mediaId.isValid()) {
					//TODO 返回错误信息
					return operation;
				}
				String queryKey = mediaId.videoId;
				Object dataItem = clauseInfo.getDataItemByType(XulDataNode.class);
				if (dataItem != null && (dataItem instanceof XulDataNode)) {
					final String finalQueryKey = queryKey;
					final XulDataNode queryValue = (XulDataNode) dataItem;
					operation = new XulDataOperation() {
						@Override
						public boolean exec(final XulDataCallback callback) throws XulDataException {
							// add can refuse (a frequently watched channel with no stored entry
							// and no valid flag); that gives a null result and no message.
							final boolean success = operator.add(collection, finalQueryKey, queryValue, clauseInfo);
							// Only successful frequently watched inserts broadcast
							// EVENT_ADD_CHANNEL_OFTEN, and they send a clone so listeners cannot
							// change the node delivered to the caller.
							if (success && DKV_TYPE_CHANNEL_OFTEN.equals(dkType)) {
								XulMessageCenter
										.buildMessage()
										.setTag(CommonMessage.EVENT_ADD_CHANNEL_OFTEN)
										.setData(queryValue.makeClone())
										.post();
							}
							ctx.deliverResult(callback, clauseInfo.getClause(), success ?
									queryValue : null);
							return true;
						}
					};
				}
			}
		}

		return operation;
	}

	/**
	 * Accepts a clause only if its type is one of the two channel types and its key condition
	 * exists and is non-empty; the getCollectionByType call here also creates the collection on
	 * first use.
	 */
	private boolean check(XulClauseInfo clauseInfo) {
		boolean result = false;
		XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
		if (condition.test(DKV_TYPE_CHANNEL_COLLECT) || condition.test(DKV_TYPE_CHANNEL_OFTEN)) {
			DataCollection collection = getCollectionByType(condition.getValue());
			if (collection != null) {
				XulClauseInfo.Conditions keyCondition = clauseInfo.getCondition(DK_KEY);
				if (keyCondition != null) {
					String key = keyCondition.getValue();
					if (!TextUtils.isEmpty(key)) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for a null or unknown type; -999 marks that no cache id matched. Example: the
	 * collect type maps to CACHE_ID_USER_CHANNEL_COLLECT, and repeated calls return the same
	 * DataCollection from the static map.
	 */
	public static DataCollection getCollectionByType(String type) {
		if (type != null) {
			int domainId = -999;
			if (DKV_TYPE_CHANNEL_COLLECT.equals(type)) {
				domainId = CommonCacheId.CACHE_ID_USER_CHANNEL_COLLECT;
			} else if (DKV_TYPE_CHANNEL_OFTEN.equals(type)) {
				domainId = CommonCacheId.CACHE_ID_USER_CHANNEL_OFTEN;
			}

			if (domainId != -999) {
				DataCollection dataCollection = collections.get(type);
				if (dataCollection == null) {
					dataCollection = new DataCollection(domainId);
					collections.put(type, dataCollection);
				}
				return dataCollection;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Creates a new operator for each clause; operators keep no state of their own, because all
	 * data lives in the DataCollection.
	 */
	private OperatorIface createOperator(String type) {
		if (DKV_TYPE_CHANNEL_COLLECT.equals(type)) {
			return new ChannelCollectOperatorImpl();
		} else if (DKV_TYPE_CHANNEL_OFTEN.equals(type)) {
			return new ChannelOftenOperatorImpl();
		}
		return null;
	}

	private interface OperatorIface {
		public boolean add(DataCollection collection, String key, XulDataNode value, XulClauseInfo clauseInfo);

		public void del(DataCollection collection, String key);

		public XulDataNode query(DataCollection collection, String key, XulClauseInfo clauseInfo);
	}

	/**
	 * Delete behaviour is shared by both operators: the key all clears the domain, and any other
	 * key removes one entry.
	 */
	private abstract class BaseOperator implements OperatorIface {
		@Override
		public void del(DataCollection collection, String key) {
			if ("all".equals(key)) {
				collection.clear();
			} else {
				collection.del(key);
			}
		}

		protected String queryChannelNumberByNode(XulDataNode channelNode) {
			// Selects the value of the tag whose type attribute is channel under tags; the
			// favourites sort uses it as the channel number.
			XulQuery.XulQueryContext queryMediaChannel = XulQuery.compile("tags", "tag", "[type=channel]");
			return queryMediaChannel.selectValue(channelNode);
		}
	}

	private class ChannelCollectOperatorImpl extends BaseOperator {
		@Override
		public boolean add(final DataCollection collection, String key, XulDataNode value, XulClauseInfo clauseInfo) {
			collection.add(key, value);
			return true;
		}

		@Override
		public XulDataNode query(final DataCollection collection, String key, XulClauseInfo clauseInfo) {
			XulDataNode node;
			if ("allValues".equals(key)) {
				List<XulDataNode> allValues = collection.getAllValues();
				// Sorts favourites by channel number in ascending order; for example, channels 12
				// and 5 come out as 5 then 12.
				Collections.sort(allValues, new Comparator<XulDataNode>() {
					@Override
					public int compare(XulDataNode lhs, XulDataNode rhs) {
						Integer lhs_num = XulUtils.tryParseInt(queryChannelNumberByNode(lhs));
						Integer rhs_num = XulUtils.tryParseInt(queryChannelNumberByNode(rhs));
						return lhs_num.compareTo(rhs_num);
					}
				});
				// Wraps the sorted clones in a new list node; a specific key returns that stored
				// node, or null.
				node = XulDataNode.obtainDataNode("list");
				for (XulDataNode value : allValues) {
					node.appendChild(value);
				}
			} else {
				node = collection.get(key);
			}
			return node;
		}
	}

	private class ChannelOftenOperatorImpl extends BaseOperator {
		@Override
		public boolean add(final DataCollection collection, String key, XulDataNode value, XulClauseInfo clauseInfo) {
			// valid defaults to 0, so a channel that is not yet stored is added only when the
			// clause carries a non-zero valid condition; an existing entry is always updated.
			final int valid = XulUtils.tryParseInt(clauseInfo.getConditionValue("valid", "0"));
			final XulDataNode dataNode = collection.get(key);
			if (dataNode != null || valid != 0) {
				XulDataNode history = null;
				if (dataNode != null) {
					history = dataNode.getChildNode("history");
				}
				if (history == null) {
					history = XulDataNode.obtainDataNode("history");
				} else {
					history = history.makeClone();
				}
				// Play length adds up across inserts: a stored play_len of 120 plus a clause
				// play_len of 30 saves 150, and missing or unparsable values count as 0.
				long playLen = XulUtils.tryParseLong(clauseInfo.getConditionValue("play_len"), 0L);
				long allPlayLen = XulUtils.tryParseLong(history.getAttributeValue("play_len"), 0L);
				allPlayLen += playLen;
				history.setAttribute("play_len", String.valueOf(allPlayLen));
				// Each entry is saved as an info node holding the channel node and the history
				// node; query reads the channel back as the child named item.
				XulDataNode saveDataNode = XulDataNode.obtainDataNode("info");
				saveDataNode.appendChild(value);
				saveDataNode.appendChild(history);
				collection.add(key, saveDataNode);
				XulLog.d("commonChannel", "add:" + value.getChildNodeValue("name") + ";" + allPlayLen);
			} else {
				return false;
			}
			return true;
		}

		@Override
		public XulDataNode query(final DataCollection collection, String key, XulClauseInfo clauseInfo) {
			XulDataNode node = null;
			if ("allValues".equals(key)) {
				// A size of 0, or a size at least as large as the list, returns every entry.
				int size = XulUtils.tryParseInt(clauseInfo.getConditionValue("size"));
				List<XulDataNode> allValues = collection.getAllValues();
				List<XulDataNode> list = new ArrayList<XulDataNode>();
				for (XulDataNode value : allValues) {
					// Entries without an item child are skipped. The play_len total is copied onto
					// the item as a child, so both the sort and the caller can see it.
					XulDataNode item = value.getChildNode("item");
					XulDataNode history = value.getChildNode("history");
					if (item != null) {
						item.appendChild("play_len", history == null ? String.valueOf(0) : history.getAttributeValue
								("play_len"));
						list.add(item.makeClone());
					}
				}
				// Sorts in descending order of total play length, so the most watched channels
				// come first.
				Collections.sort(list, new Comparator<XulDataNode>() {
					@Override
					public int compare(XulDataNode lhs, XulDataNode rhs) {
						Long lhs_len = XulUtils.tryParseLong(lhs.getChildNodeValue("play_len"), 0);
						Long rhs_len = XulUtils.tryParseLong(rhs.getChildNodeValue("play_len"), 0);
						return rhs_len.compareTo(lhs_len);
					}
				});
				int count;
				// Example: five entries with size 3 return the top three, while size 0 or 8
				// returns all five.
				if (size == 0 || size >= list.size()) {
					count = list.size();
				} else {
					count = size;
				}
				node = XulDataNode.obtainDataNode("list");
				for (int index = 0; index < count; index++) {
					node.appendChild(list.get(index));
				}
			} else {
				// A single lookup returns only the item child, without its history, or null when
				// the entry is absent.
				XulDataNode dataNode = collection.get(key);
				if (dataNode != null) {
					node = dataNode.getChildNode("item");
				}
			}
			return node;
		}
	}

	/**
	 * Wraps one cache domain; every read and write clones the node, so callers never hold the
	 * instance stored in the cache.
	 */
	public static class DataCollection {
		private static final String TAG = "ChannelCollectProvider.DataCollection";
		XulCacheDomain _cacheDomain;

		public DataCollection(int domainId) {
			// Lifetime is set to Integer.MAX_VALUE, so entries are not expired by age; the flags
			// value is passed to the cache unchanged.
			_cacheDomain = XulCacheCenter.buildCacheDomain(domainId)
					.setDomainFlags(262162)
					.setLifeTime(Integer.MAX_VALUE)
					.build();
		}

		public XulDataNode get(String key) {
			XulDataNode dataNode = (XulDataNode) _cacheDomain.getAsObject(key);
			return dataNode == null ? null : dataNode.makeClone();
		}

		public void add(String key, XulDataNode dataItem) {
            XulDataNode xulDataNode = dataItem.makeClone();
			_cacheDomain.put(key, xulDataNode);
		}
        
        public void del(String key)
        {
            _cacheDomain.remove(key);
        }

        public void clear() //清除
        {
            _cacheDomain.clear();
        }

		public List<XulDataNode> getAllValues() {
			Collection<XulCacheModel> allCaches = _cacheDomain.getAllCaches();
			List<XulDataNode> resultList = new ArrayList<XulDataNode>();
			for (XulCacheModel m : allCaches) {
				// Values that cannot be read back are skipped; order follows the cache's
				// iteration, which is why both operators sort the result.
				XulDataNode val = (XulDataNode) _cacheDomain.getAsObject(m);
				if (val != null) {
					resultList.add(val.makeClone());
				}
			}
			return resultList;
		}
	}
}
