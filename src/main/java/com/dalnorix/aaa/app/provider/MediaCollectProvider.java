/*
 * Maps insert, query and delete clauses on the media-collect target to HTTP GET tasks, choosing
 * one of three record kinds (favorites, history, follows) from the required type condition. Each
 * exec method validates the clause and then calls a private builder that returns a
 * XulDataOperation, so nothing is sent until the data service calls exec on that operation. exec
 * starts the request and returns true at once. The response handler later parses the body into a
 * XulDataNode and passes it to the context, or marks the clause with error -1 and delivers an
 * error. Types matching none of the three kinds fall through to TestProvider.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * Holds no instance state: every value a request needs is captured in the operation object that a
 * builder returns, so one registered instance handles every clause.
 */
public class MediaCollectProvider extends TestProvider {
	public static final String TARGET_NAME = DP_MEDIA_COLLECT;

	/**
	 * Registers a single shared instance under TARGET_NAME, passing 11 as the second argument.
	 */
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 11, new MediaCollectProvider());
	}

	/**
	 * Checks four required inputs in a fixed order: type, media id, category id and media name. It
	 * throws XulDataException naming the first one that is missing, before any id is parsed. cp_id
	 * and extension_field are optional and may be null here.
	 */
	@Override
	public XulDataOperation execInsertClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		XulClauseInfo.Conditions tpConditions = clauseInfo.getCondition(DK_TYPE);
		if (tpConditions == null) {
			throw new XulDataException("type is required");
		}
		XulClauseInfo.Conditions idCondition = clauseInfo.getCondition(DK_MEDIA_ID);
		if (idCondition == null) {
			throw new XulDataException("mediaId is required");
		}
		XulClauseInfo.Conditions caCondition = clauseInfo.getCondition(DK_CATEGORY_ID);
		if (caCondition == null) {
			throw new XulDataException("categoryId is required");
		}
		String name = clauseInfo.getConditionValue(DK_MEDIA_NAME);
		if (name == null) {
			throw new XulDataException("media-name is required");
		}
		// Both optional values are forwarded to the builders unchanged. The builders send them
		// only when cp_id is non-empty.
		String cpId = clauseInfo.getConditionValue("cp_id");
		String cpData = clauseInfo.getConditionValue("extension_field");

		// Parsed once here and shared by all three branches; this runs before the type is tested,
		// so ids are parsed even when the type falls through to the superclass.
		DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(idCondition.getValue());
		DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(caCondition.getValue());

		XulDataOperation dataOperation;
		if (tpConditions.test(DKV_TYPE_FAVORITES)) {
			// 用户收藏
			String platformType = clauseInfo.getConditionValue(DK_PLATFORM_TYPE);
			// A null or empty platform type becomes "0"; each of the three branches applies this
			// same default on its own.
			if (TextUtils.isEmpty(platformType)) {
				platformType = String.valueOf(0);
			}
			dataOperation = addCollect(ctx, clauseInfo, mediaId, categoryId, name, cpId, cpData, platformType);

		} else if (tpConditions.test(DKV_TYPE_HISTORY)) {
			// 播放列表
			String[] breakPointInfo = clauseInfo.getDataItemStrings(DK_BREAK_POINT);
			// The break point must be exactly four strings. A null array, or one of 3 or 5
			// entries, is rejected here before any request is built. addPlaylist sends only
			// entries 1, 2 and 3, so entry 0 must be present but is never sent.
			if (breakPointInfo == null || breakPointInfo.length != 4) {
				throw new XulDataException("break point is required");
			}
			String platformType = clauseInfo.getConditionValue(DK_PLATFORM_TYPE);
			if (TextUtils.isEmpty(platformType)) {
				platformType = String.valueOf(0);
			}
			dataOperation = addPlaylist(ctx, clauseInfo, mediaId, categoryId, name, breakPointInfo, cpId, cpData, platformType);

		} else if (tpConditions.test(DKV_TYPE_FOLLOWS)) {
			// 用户追看
			String platformType = clauseInfo.getConditionValue(DK_PLATFORM_TYPE);
			if (TextUtils.isEmpty(platformType)) {
				platformType = String.valueOf(0);
			}
			dataOperation = addCatch(ctx, clauseInfo, mediaId, categoryId, name, cpId, cpData, platformType);

		} else {
			// Unknown types are delegated unchanged, but the required-field checks above have
			// already run. A missing media id or name therefore throws even for a type the
			// superclass would handle.
			dataOperation = super.execInsertClause(ctx, clauseInfo);
		}
		return dataOperation;
	}

	/**
	 * Dispatches on type alone. None of the three query builders reads any other condition, so no
	 * paging or filter values from the clause reach the server.
	 */
	@Override
	public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		XulClauseInfo.Conditions tpConditions = clauseInfo.getCondition(DK_TYPE);
		if (tpConditions == null) {
			throw new XulDataException("type is required");
		}
		if (tpConditions.test(DKV_TYPE_FAVORITES)) {
			// 用户收藏
			return queryCollect(ctx, clauseInfo);
		}
		if (tpConditions.test(DKV_TYPE_HISTORY)) {
			// 播放列表
			return queryPlaylist(ctx, clauseInfo);
		}
		if (tpConditions.test(DKV_TYPE_FOLLOWS)) {
			// 用户追看
			return queryCatch(ctx, clauseInfo);
		}
		return super.execQueryClause(ctx, clauseInfo);
	}

	/**
	 * A collectId condition is required for every type, including types passed to the superclass.
	 * Its single value is the record id for whichever kind is deleted; only the query parameter
	 * name differs per kind.
	 */
	@Override
	public XulDataOperation execDeleteClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		XulClauseInfo.Conditions tpConditions = clauseInfo.getCondition(DK_TYPE);
		if (tpConditions == null) {
			throw new XulDataException("type is required");
		}
		XulClauseInfo.Conditions colCondition = clauseInfo.getCondition(DK_COLLECT_ID);
		if (colCondition == null) {
			throw new XulDataException("collectId is required");
		}
		String collectId = colCondition.getValue();
		if (tpConditions.test(DKV_TYPE_FAVORITES)) {
			// 用户收藏
			return deleteCollect(ctx, clauseInfo, collectId);
		}
		if (tpConditions.test(DKV_TYPE_HISTORY)) {
			// 播放列表
			return deletePlaylist(ctx, clauseInfo, collectId);
		}
		if (tpConditions.test(DKV_TYPE_FOLLOWS)) {
			// 用户追看
			return deleteCatch(ctx, clauseInfo, collectId);
		}
		return super.execDeleteClause(ctx, clauseInfo);
	}

	/**
	 * Builds a deferred GET on task n40_a_3 with the id as nns_collect_id. exec returns true as
	 * soon as the request is started, and the outcome arrives later through the handler. The
	 * handler builds a data node from the raw body and delivers it; on any exception it prints the
	 * stack trace, sets error -1 with the task name and delivers an error.
	 */
	private XulDataOperation deleteCollect(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String collectId) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				// The clause is read when exec runs, not when the operation is built, and the
				// asynchronous handler captures it to report against.
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n40_a_3")
						.addQuery("nns_collect_id", collectId);
				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							XulDataNode serverData = XulDataNode.build(response.data);
							ctx.deliverResult(callback, clause, serverData);
						} catch (Exception e) {
							e.printStackTrace();
							clause.setError(-1, "n40_a_3 failed");
							ctx.deliverError(callback, clause);
						}
						// The handler returns 0 on both the success path and the error path.
						return 0;
					}
				});
				return true;
			}
		};
		return dataOperation;
	}

	/**
	 * Same flow as deleteCollect, using task n40_a_6 with the id sent as nns_playlist_id.
	 */
	private XulDataOperation deletePlaylist(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String playlistId) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n40_a_6")
						.addQuery("nns_playlist_id", playlistId);
				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							XulDataNode serverData = XulDataNode.build(response.data);
							ctx.deliverResult(callback, clause, serverData);
						} catch (Exception e) {
							e.printStackTrace();
							clause.setError(-1, "n40_a_6 failed");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataOperation;
	}

	/**
	 * Same flow as deleteCollect, using task n40_a_9 with the id sent as nns_catch_id.
	 */
	private XulDataOperation deleteCatch(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String catchId) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n40_a_9")
						.addQuery("nns_catch_id", catchId);
				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							XulDataNode serverData = XulDataNode.build(response.data);
							ctx.deliverResult(callback, clause, serverData);
						} catch (Exception e) {
							e.printStackTrace();
							clause.setError(-1, "n40_a_9 failed");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataOperation;
	}

	/**
	 * Issues task n40_a_1 with no query parameters added here. The parsed body is delivered as the
	 * server returned it, with no reshaping, and a parse exception delivers error -1.
	 */
	private XulDataOperation queryCollect(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n40_a_1");
				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							XulDataNode serverData = XulDataNode.build(response.data);
							ctx.deliverResult(callback, clause, serverData);
						} catch (Exception e) {
							e.printStackTrace();
							clause.setError(-1, "n40_a_1 failed");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataOperation;
	}

	/**
	 * Same flow as queryCollect on task n40_a_4, with no parameters from the clause.
	 */
	private XulDataOperation queryPlaylist(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n40_a_4");
				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							XulDataNode serverData = XulDataNode.build(response.data);
							ctx.deliverResult(callback, clause, serverData);
						} catch (Exception e) {
							e.printStackTrace();
							clause.setError(-1, "n40_a_4 failed");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataOperation;
	}

	/**
	 * Same flow as queryCollect on task n40_a_7, with no parameters from the clause.
	 */
	private XulDataOperation queryCatch(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n40_a_7");
				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							XulDataNode serverData = XulDataNode.build(response.data);
							ctx.deliverResult(callback, clause, serverData);
						} catch (Exception e) {
							e.printStackTrace();
							clause.setError(-1, "n40_a_7 failed");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataOperation;
	}

	/**
	 * Sends task n40_a_2 with the media id parts (video id, type id, sub index), the category's
	 * asset id and category id, the platform type and the name. The id objects were parsed in
	 * execInsertClause and captured here, so exec only reads their fields when it runs.
	 */
	private XulDataOperation addCollect(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.MediaId mediaId, final DataModelUtils.CategoryId categoryId, final String name, final String cpId, final String cpData, final String platformType) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n40_a_2")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_video_type", mediaId.videoTypeId())
						.addQuery("nns_video_index", mediaId.subIndex)
						.addQuery("nns_media_asset_id", categoryId.assetId)
						.addQuery("nns_category_id", categoryId.categoryId)
						.addQuery("nns_platform_type", platformType)
						.addQuery("nns_video_name", name);
				// cp id and extension field travel together. The extension is added only when cp
				// id is non-empty, so an extension_field given without a cp_id is dropped.
				if (!TextUtils.isEmpty(cpId)) {
					httpTask.addQuery("nns_cp_id", cpId);
					httpTask.addQuery("nns_extension_field", cpData);
				}
				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							XulDataNode serverData = XulDataNode.build(response.data);
							ctx.deliverResult(callback, clause, serverData);
						} catch (Exception e) {
							e.printStackTrace();
							clause.setError(-1, "n40_a_2 failed");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};

		return dataOperation;
	}

	/**
	 * Sends the same fields as addCollect on task n40_a_5, plus three break point entries. For
	 * example, a break point of [a, "120", "3600", "q"] sends nns_played_time_len=120,
	 * nns_time_len=3600 and nns_quality=q, while a is not sent.
	 */
	private XulDataOperation addPlaylist(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.MediaId mediaId, final DataModelUtils.CategoryId categoryId, final String name, final String[] breakPointInfo, final String cpId, final String cpData, final String platformType) {
		// Logs at debug level when the operation is built, not when exec later sends it.
		XulLog.d(TAG, "addPlaylist---" + mediaId + "-" + categoryId + "-" + breakPointInfo.length);
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n40_a_5")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_video_type", mediaId.videoTypeId())
						.addQuery("nns_video_index", mediaId.subIndex)
						.addQuery("nns_media_asset_id", categoryId.assetId)
						.addQuery("nns_category_id", categoryId.categoryId)
						.addQuery("nns_quality", breakPointInfo[3])
						.addQuery("nns_played_time_len", breakPointInfo[1])
						.addQuery("nns_time_len", breakPointInfo[2])
						.addQuery("nns_platform_type", platformType)
						.addQuery("nns_video_name", name);
				if (!TextUtils.isEmpty(cpId)) {
					httpTask.addQuery("nns_cp_id", cpId);
					httpTask.addQuery("nns_extension_field", cpData);
				}
				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// A null body goes straight to the error path without a parse attempt. A
						// non-null body that fails to parse reaches the same error -1 through the
						// catch.
						if (response.data == null) {
							clause.setError(-1, "n40_a_5 failed");
							ctx.deliverError(callback, clause);
						} else {
							try {
								XulDataNode serverData = XulDataNode.build(response.data);
								ctx.deliverResult(callback, clause, serverData);
							} catch (Exception e) {
								e.printStackTrace();
								clause.setError(-1, "n40_a_5 failed");
								ctx.deliverError(callback, clause);
							}
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataOperation;
	}

	/**
	 * Sends the same parameters as addCollect on task n40_a_8; only the order in which name and
	 * platform type are added differs.
	 */
	private XulDataOperation addCatch(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.MediaId mediaId, final DataModelUtils.CategoryId categoryId, final String name, final String cpId, final String cpData, final String platformType) {
		XulDataOperation dataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				XulHttpStack.XulHttpTask httpTask = XulHttpStack.newTask("n40_a_8")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_video_type", mediaId.videoTypeId())
						.addQuery("nns_video_index", mediaId.subIndex)
						.addQuery("nns_media_asset_id", categoryId.assetId)
						.addQuery("nns_category_id", categoryId.categoryId)
						.addQuery("nns_video_name", name)
						.addQuery("nns_platform_type", platformType);
				if (!TextUtils.isEmpty(cpId)) {
					httpTask.addQuery("nns_cp_id", cpId);
					httpTask.addQuery("nns_extension_field", cpData);
				}
				httpTask.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						try {
							XulDataNode serverData = XulDataNode.build(response.data);
							ctx.deliverResult(callback, clause, serverData);
						} catch (Exception e) {
							e.printStackTrace();
							clause.setError(-1, "n40_a_8 failed");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataOperation;
	}
}
