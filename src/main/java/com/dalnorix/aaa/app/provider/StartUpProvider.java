/*
 * Runs the app's startup sequence as a data provider: a verb-1 clause optionally waits for a
 * device info query, then calls n41_a_4, and on its success calls n1_a_1 twice; after that,
 * authorization and the n36_a_1, n36_a_3 and n82_a_1 requests run behind a second barrier, whose
 * success delivers a dummy "startup=success" node. Callers are registered on one static sticky
 * callback, and results and errors go to that callback rather than to each caller directly. The
 * static state moves from READY to STARTING and then to SUCCESS or ERROR, and a cached user info
 * together with SUCCESS answers later requests at once. Failures of n41_a_4 and n1_a_1 are retried
 * every 5 seconds within a 30-second window, while a time sync loop and a message-driven cleanup
 * of ab_test parameters run alongside.
 */
package com.dalnorix.aaa.app.provider;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.helper.UIDataHandlerHelper;
import com.dalnorix.aaa.app.helper.UserPrivateDataSyncHelper;
import com.dalnorix.aaa.app.ottapi.OttApi;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulStickyDataCallback;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The DP_ and DK_ constants, TAG, the CACHE_ keys and notifyEvent used here are inherited through
 * TestProvider.
 */
public class StartUpProvider extends TestProvider {
	public final static String TARGET_NAME = DP_STARTUP;
	public final static String STARTUP_TAG = "dalnorix_startup";

	@SuppressWarnings("UnusedDeclaration")
	public enum StartUpState {
		READY,
		STARTING,
		ERROR,
		SUCCESS

	}

	/**
	 * Static, so it is shared by every provider instance and read through getCurrentState.
	 */
	private static StartUpState state = StartUpState.READY;
	/**
	 * Shared sticky callback that collects waiting callers; recreated in execClause when null or
	 * after ERROR, cleared by resetStart, and reset through reflection in resetState.
	 */
	static XulStickyDataCallback _stickyDataCallback;

	private UIDataHandlerHelper uiDataHandlerHelper;
	/**
	 * Start of the current retry window; set before the first n41_a_4 call and again before the
	 * first n1_a_1 call, so each stage gets its own window.
	 */
	private long firstRunN1A1TimeStamp;

	private StartUpProvider() {
		XulMessageCenter.getDefault().register(this);
	}

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new StartUpProvider());
	}

	/**
	 * Forces the sticky callback's private _state field back to 0 through reflection, then marks
	 * the flow READY; reflection errors are only printed, and READY is set either way.
	 */
	public static void resetState() {
		try {
			Field stateField = XulStickyDataCallback.class.getDeclaredField("_state");
			stateField.setAccessible(true);
			stateField.set(_stickyDataCallback, 0);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		state = StartUpState.READY;
	}

	@Override
	public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		// Only verb 1 is handled; any other verb falls through to return null.
		switch (clauseInfo.getVerb()) {
		case 1: {
			// A fresh sticky callback after ERROR drops the failed run's record, so the next
			// caller can start a new run.
			if (_stickyDataCallback == null || StartUpState.ERROR == state) {
				_stickyDataCallback = new XulStickyDataCallback();
			}
			return new XulDataOperation() {
				@Override
				public boolean exec(XulDataCallback callback) {
					// With smart-card reading enabled, startup waits for the device info query;
					// otherwise it begins at once.
					if (AppFunction.FUNCTION_READ_SMART_CARD) {
						prepareDeviceInfo(ctx, clauseInfo, callback);
					} else {
						startUp(ctx, callback, clauseInfo);
					}
					return true;
				}
			};
		}
		}
		return null;
	}

	private void prepareDeviceInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final XulDataCallback callback) {
		XulDataService.obtainDataService().
				query(DP_DEVICE_INFO).
				where(DK_TYPE).is(DKV_TYPE_READ_SMART_CARD).
				exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int type, XulDataNode data) {
						// Startup runs before the parent onResult; a device info error ends this
						// caller with the query's clause instead of starting.
						startUp(ctx, callback, clauseInfo);
						super.onResult(clause, type, data);
					}

					@Override
					public void onError(XulDataService.Clause clause, int type) {
						ctx.deliverError(callback, clause);
						super.onError(clause, type);
					}
				});
	}

	private void startUp(final XulDataServiceContext ctx, final XulDataCallback callback, final XulClauseInfo clauseInfo) {
		// The result is delivered directly only when a cached user info and a SUCCESS state both
		// exist; a cached user info alone, for example after an ERROR, still runs the flow.
		XulDataNode userInfo = ProviderCacheManager.loadUserInfo();
		if (userInfo != null && StartUpState.SUCCESS == state) {//启动流程已经完成，并且成功
			ctx.deliverResult(callback, clauseInfo.getClause(), userInfo);
			return;
		}
		// Only the call for which addCallback returns 1 starts the network flow; other callers
		// stay registered on the sticky callback, which is where deliverResult and deliverError
		// send the outcome.
		if (_stickyDataCallback.addCallback(ctx, clauseInfo.getClause(), callback) == 1) {
			notifyEvent(CommonMessage.EVENT_STARTUP_BEGIN);
			state = StartUpState.STARTING;
			prepareN41A4Data(ctx, clauseInfo);
		}
	}

	/**
	 * Time sync handler, created once by doSyncTime; while it is non-null, later runs do not start
	 * a second sync loop.
	 */
	XulHttpStack.XulHttpResponseHandler _syncTimeHandler = null;

	protected void prepareN41A4Data(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final XulHttpTaskBarrier n41a4Barrier = new XulHttpTaskBarrier();
		final XulDataService.Clause clause = clauseInfo.getClause();
		Runnable errorHandlerForN41A4 = new Runnable() {
			@Override
			public void run() {
				XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N41_A_4 finish(Failed)." + "Reason: " + clause.getMessage());
				// Retries after 5 seconds while still inside the window; if the network is down at
				// retry time, the run ends as ERROR without setting a new clause error.
				if (retryN1A1()) {
					XulLog.d(TAG, "N41A4 接口访问失败， 重试...");
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {

								if (!NetTools.isConnected()) {
									state = StartUpState.ERROR;
									ctx.deliverError(_stickyDataCallback, clause);
								} else {
									startN41_A_4(n41a4Barrier, clause);
								}
							}
						}, 5000);
				} else {
					// Giving up clears the big data region code, strips ab_test keys from the
					// stored pub_params and reports the fixed error code on the shared clause.
					XulLog.d(TAG, "N41A4 接口访问失败， 取消重试...");
                    if (AppFunction.FUNCTION_ENABLE_BIGDATA_REPORT) {
                        STCBigDataConfig.setRegionCode("");
                    }
                    removeABTestParams(null);
					state = StartUpState.ERROR;
					clause.setError(-1, "101200402");
					ctx.deliverError(_stickyDataCallback, clause);
				}
			}
		};
		// Success of n41_a_4 moves on to the n1_a_1 stage with the same context and clause info.
		n41a4Barrier.onOk(new Runnable() {
			@Override
			public void run() {
				XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N41_A_4 finish(Success).");
				prepareStartUpData(ctx, clauseInfo);
			}
		});
		n41a4Barrier.onError(errorHandlerForN41A4);

		// The retry window is measured from here; for example, a failure at 12 seconds retries at
		// about 17 seconds, while one reported at 31 seconds gives up.
		firstRunN1A1TimeStamp = XulUtils.timestamp();
		startN41_A_4(n41a4Barrier, clause);
	}

	protected void startN41_A_4(final XulHttpTaskBarrier n41a4Barrier, final XulDataService.Clause clause) {
		XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N41_A_4 start.");
		XulHttpStack.newTask("n41_a_4").get(n41a4Barrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				// The barrier's error counter is reset as soon as a response arrives, before its
				// data is checked.
				n41a4Barrier.resetErrorCountter();
				String areaCode = null;
				// An empty body falls back to the cached area code; a body that fails to parse
				// leaves areaCode null.
				if (response.data == null) {
					areaCode = ProviderCacheManager.getCachedString("cache_area_code");
				} else {
					try {
						XulDataNode dataNode = XulDataNode.build(response.data);
						XulDataNode areaCodeNode = dataNode.getChildNode("i", "area_code");
						areaCode = areaCodeNode.getValue();
						cachePubParams(dataNode);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// A non-empty code is cached for later empty responses; null or empty becomes the
				// fixed default code, so AppVersion always receives a value. For example, no body
				// and no cache give the default.
				if (areaCode != null && !"".equals(areaCode)) {
					ProviderCacheManager.cacheString("cache_area_code", areaCode);
				} else {
					areaCode = "156520100";
				}

				AppVersion.setAreaCode(areaCode);
				// Reports the chosen code to big data collection as a region_code pair.
				BigDataUtils.postEvent(null, CommonMessage.COLLECT_DATA,
						new Pair<String, String>("region_code", areaCode));
				return 0;
			}
		}));
	}

	/**
	 * Stores the children of i/pub_params as a flat name-to-value map under the persistent key
	 * pub_params, replacing the earlier map.
	 */
	private void cachePubParams(XulDataNode dataNode) {
		if (dataNode == null || dataNode.getChildNode("i") == null) {
			return;
		}

		XulDataNode iNode = dataNode.getChildNode("i");
		if (iNode == null || iNode.getChildNode("pub_params") == null) {
			return;
		}

		XulDataNode abTestEndTimeNode = iNode.getChildNode("pub_params");
		Map<String, String> dataMap = new HashMap<>();
		if (abTestEndTimeNode != null) {
			// nns_ab_test_end_time is read as seconds and scaled to milliseconds; a missing or
			// unparsable value becomes 0, so dltTime is negative and A/B testing is off.
			long timestamp = XulUtils.tryParseLong(abTestEndTimeNode.getChildNodeValue("nns_ab_test_end_time"), 0);
			long endTime = timestamp * 1000;
			long dltTime = endTime - XulTime.currentTimeMillis();
			boolean isNeedAbTest = dltTime > 0;

			// Keeps every child while the end time is still ahead; otherwise drops names
			// containing ab_test. For example, an end time 600 s ahead gives dltTime 600000 and
			// keeps all keys.
			for (XulDataNode byTheNode = abTestEndTimeNode.getFirstChild(); byTheNode != null; byTheNode = byTheNode.getNext()) {
				String nodeName = byTheNode.getName();
				if (isNeedAbTest || !nodeName.contains("ab_test")) {
					dataMap.put(byTheNode.getName(), byTheNode.getValue());
				}
			}
			ProviderCacheManager.removePersistentCache("pub_params");
			ProviderCacheManager.persistentMap("pub_params", dataMap);

			// Schedules removeABTestParams for the moment the end time passes, dltTime
			// milliseconds from now.
			if (isNeedAbTest) {
				XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REMOVE_AB_TEST_PARAMS).setDelay(dltTime).post();
			}
		}

	}

	/**
	 * Called by the delayed EVENT_REMOVE_AB_TEST_PARAMS message, or directly with null when
	 * n41_a_4 gives up; the argument is not read. It removes keys containing ab_test through the
	 * iterator, skips empty keys and writes the map back under pub_params.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_REMOVE_AB_TEST_PARAMS)
	private void removeABTestParams(Object object) {
		Map<String, String> dataMap = ProviderCacheManager.loadPersistentMap("pub_params");
		if (dataMap == null || dataMap.entrySet() == null) {
			return;
		}

		Iterator<Map.Entry<String, String>> it = dataMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			if (TextUtils.isEmpty(key)) {
				continue;
			}

			boolean isAbTestFlag = key.contains("ab_test");
			if (isAbTestFlag) {
				it.remove();
				XulLog.i(TAG, "[ABTest]---- removeABTestParams key ----> " + key);
			}
		}

		ProviderCacheManager.removePersistentCache("pub_params");
		ProviderCacheManager.persistentMap("pub_params", dataMap);
	}

	/**
	 * Second stage: n1_a_1 behind its own barrier, then authorization and three content requests
	 * behind startUpBarrier.
	 */
	protected void prepareStartUpData(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final XulHttpTaskBarrier n1a1Barrier = new XulHttpTaskBarrier();
		final XulHttpTaskBarrier startUpBarrier = new XulHttpTaskBarrier();
		final XulDataService.Clause clause = clauseInfo.getClause();

		// Reached once startUpBarrier succeeds: the caller gets a dummy node rather than data,
		// state becomes SUCCESS, the end event is sent and private user data sync starts.
		startUpBarrier.onOk(new Runnable() {
			@Override
			public void run() {
				XulDataNode dummy = XulDataNode.obtainDataNode("dummy");
				dummy.setAttribute("startup", "success");
				ctx.deliverResult(_stickyDataCallback, clauseInfo.getClause(), dummy);
				state = StartUpState.SUCCESS;
				notifyEvent(CommonMessage.EVENT_STARTUP_END);

				UserPrivateDataSyncHelper.getInstance().syncList();
			}
		});
		// A failure among the startUpBarrier tasks is final, with no retry, and drops the cached
		// user info so a later request cannot take the short path.
		Runnable errorHandler = new Runnable() {
			@Override
			public void run() {
				state = StartUpState.ERROR;
				ProviderCacheManager.removeUserInfo();
				ctx.deliverError(_stickyDataCallback, clause);
			}
		};
		Runnable errorHandlerForN1 = new Runnable() {
			@Override
			public void run() {
				XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N1_A_1 finish(Failed)." + "Reason: " + clause.getMessage());
				// Same 5-second retry policy as n41_a_4, but with a window restarted for this
				// stage; giving up also removes the cached user info.
				if (retryN1A1()) {
					XulLog.d(TAG, "N1A1 接口访问失败， 重试...");
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!NetTools.isConnected()) {
								state = StartUpState.ERROR;
								ctx.deliverError(_stickyDataCallback, clause);
							} else {
								startRunN1A1(n1a1Barrier, clause);
							}
						}
					}, 5000);

				} else {
					XulLog.d(TAG, "N1A1 接口访问失败， 取消重试...");

					state = StartUpState.ERROR;
					ProviderCacheManager.removeUserInfo();
					clause.setError(-1, "101200402");
					ctx.deliverError(_stickyDataCallback, clause);
				}
			}
		};
		n1a1Barrier.onError(errorHandlerForN1);

		startUpBarrier.onError(errorHandler);
		// Authorization and the three requests are started only from here, after n1a1Barrier
		// succeeds.
		n1a1Barrier.onOk(new Runnable() {

			@Override
			public void run() {
				XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N1_A_1 finish(Success).");
				// Authorization is handed startUpBarrier and the clause, the same barrier that
				// wraps the three requests below.
				UserInfoProvider.authorize(startUpBarrier, clause);

				XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N36_A_1 start.");
				XulHttpStack.newTask("n36_a_1").get(startUpBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// An empty body sets code -1 and the fixed error on the shared clause;
						// otherwise the data is prepared and the main page refresh task is
						// restarted.
						if (response.data == null) {
							response.code = -1;
							clause.setError(-1, "101200402");
							XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N36_A_1 finish(Failed)." + "Reason: " + clause.getMessage());
						} else {
							XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N36_A_1 finish(Success).");
							UIDataHandlerHelper.prepareN36Data(response.data);
							doRefreshN36Data();
						}
						return 0;
					}
				}));

				XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N36_A_3 start.");
				XulHttpStack.newTask("n36_a_3").addQuery("nns_type", "public_terminal_icon").get(startUpBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {

					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// Failures here are only logged; unlike n36_a_1 and n82_a_1, this handler
						// sets no clause error.
						if (response.code == 200 && response.data != null) {
							try {
								XulDataNode epg = XulDataNode.build(response.data);
								if (epg != null) {
									XulDataNode iNode = epg.getChildNode("il", "i");
									prepareN36A3(iNode);
								}
								XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N36_A_3 finish(Success).");
							} catch (Exception e) {
								e.printStackTrace();
								XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N36_A_3 finish(Failed)." + "Reason:" + e);
							}

						} else {
							XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N36_A_3 finish(Failed)." + "Reason:response.code != 200 || response.data == null " + response);
						}
						return 0;
					}
				}));

				XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N82_A_1 start.");
				XulHttpStack.newTask("n82_a_1").get(startUpBarrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						if (response.data == null) {
							response.code = -1;
							clause.setError(-1, "101200402");
							XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N82_A_1 finish(Failed)." + "Reason: " + clause.getMessage());
						} else {
							XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N82_A_1 finish(Success).");
							prepareN82Data(response.data);
						}
						return 0;
					}
				}));

				// Time sync starts once per provider; doSyncTime returns at once if a handler
				// already exists.
				StartUpProvider.this.doSyncTime();

			}
		});

		// Restarting the window here gives n1_a_1 retries a full window, whatever time n41_a_4
		// took.
		firstRunN1A1TimeStamp = XulUtils.timestamp();
		startRunN1A1(n1a1Barrier, clause);
	}

	/**
	 * Issues two n1_a_1 requests on the same barrier: the default response is synced into OttApi,
	 * and the JSON variant is stored as text.
	 */
	private void startRunN1A1(final XulHttpTaskBarrier n1a1Barrier, final XulDataService.Clause clause) {
		XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N1_A_1 start.");
		XulHttpStack.newTask("n1_a_1").get(n1a1Barrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				n1a1Barrier.resetErrorCountter();
				// An empty default response sets code -1 and the fixed error code on the shared
				// clause, whose message the retry handler logs.
				if (response.data == null) {
					response.code = -1;
					clause.setError(-1, "101200402");
				} else {
					OttApi.syncN1A1Data(response.data);
				}
				return 0;
			}
		}));
		XulHttpStack.newTask("n1_a_1").addQuery("nns_output_type", "json").get(n1a1Barrier.wrap(new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				if (response.data != null) {
					// Lines are joined without separators and persisted as n1a_json; a read error
					// skips the persisting.
					BufferedReader br = new BufferedReader(new InputStreamReader(response.data));
					StringBuilder sb = new StringBuilder();
					String line;
					try {
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						br.close();
						ProviderCacheManager.persistentString("n1a_json", sb.toString());
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							br.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				return 0;
			}
		}));
	}

	/**
	 * True while fewer than 30 * 1000 timestamp units have passed since firstRunN1A1TimeStamp;
	 * shared by both retry handlers.
	 */
	private boolean retryN1A1() {
		return XulUtils.timestamp() - firstRunN1A1TimeStamp < 30 * 1000;
	}

	/**
	 * Unregisters any previous helper before creating a new one, so at most one helper from this
	 * provider stays registered.
	 */
	private void doRefreshN36Data() {
		if (uiDataHandlerHelper != null) {
			uiDataHandlerHelper.unregister();
			uiDataHandlerHelper = null;
		}
		uiDataHandlerHelper = new UIDataHandlerHelper();
		uiDataHandlerHelper.startRefreshMainPageTask();
	}

	private void doSyncTime() {
		if (_syncTimeHandler == null) {
			// The same handler is reused for every n2_a_3 request, so _beginTime, the format and
			// the retry counter carry over between requests.
			_syncTimeHandler = new XulHttpStack.XulHttpResponseHandler() {
				long _beginTime = XulUtils.timestamp();
				SimpleDateFormat _format = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
				int _retryCounter = 10;

				@Override
				public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
					// Responses reaching a handler that is no longer the current one are ignored.
					if (_syncTimeHandler == this) {
						try {
							XulDataNode build = XulDataNode.build(response.data);
							String value = build.getValue();
							XulLog.d(TAG, "doSyncTime ", value);
							Date serverTime = _format.parse(value);
							XulLog.d(TAG, "doSyncTime ", serverTime);
							// Round-trip delay is the time since _beginTime, which each scheduled
							// request resets before sending.
							long delay = XulUtils.timestamp() - _beginTime;
							boolean syncOk = XulTime.syncTime(serverTime.getTime(), delay);
							XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_XUL_TIME_CHANGE).postSticky();
							XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N2_A_3 finish(Success).");
							// 同步成功的话使用2个小时的延时，否则15秒钟后重试
							XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
								@Override
								public void run() {
									_beginTime = XulUtils.timestamp();
									XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N2_A_3 start.");
									XulHttpStack.newTask("n2_a_3").get(_syncTimeHandler);
								}
							}, syncOk ? 2 * 3600 * 1000 : 15 * 1000);
						} catch (Exception e) {
							e.printStackTrace();
							// The counter starts at 10 and is never restored after success, so at
							// most 10 failure retries, 10 seconds apart, happen over the handler's
							// life; after that the loop stops.
							if (--_retryCounter >= 0) {
								//失败重试
								XulLog.w(TAG, "failed synchronize time! retry:" + _retryCounter);
								XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N2_A_3 finish(Failed).");
								XulApplication.getAppInstance().postDelayToMainLooper(new Runnable() {
									@Override
									public void run() {
										_beginTime = XulUtils.timestamp();
										XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N2_A_3 start.");
										XulHttpStack.newTask("n2_a_3").get(_syncTimeHandler);
									}
								}, 10 * 1000);
							}
						}
					}
					return 0;
				}
			};
			XulLog.i(STARTUP_TAG, ">>>>>>>>>>>>>>> N2_A_3 start.");
			XulHttpStack.newTask("n2_a_3").get(_syncTimeHandler);
		}
	}

	/**
	 * Parses l/il and dispatches its cp_list and current_cp children; any parse error is logged
	 * and leaves both caches unchanged.
	 */
	private void prepareN82Data(InputStream inputStream) {
		try {
			XulDataNode build = XulDataNode.build(inputStream);
			XulDataNode list = build.getChildNode("l", "il");
			if (list != null) {
				for (XulDataNode node = list.getFirstChild(); node != null; node = node.getNext()) {
					if ("cp_list".equals(node.getName())) {
						prepareCpList(node);
					} else if ("current_cp".equals(node.getName())) {
						prepareCurrentCp(node);
					}
				}
			}
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
	}

	/**
	 * Builds a list with one cp node per source item, moving that item's children into it, and
	 * caches it as CACHE_CP_LIST.
	 */
	private void prepareCpList(XulDataNode node) {
		XulDataNode itemNode = node.getFirstChild();
		XulDataNode listNode = XulDataNode.obtainDataNode("list");
		while (itemNode != null) {
			XulDataNode cpNode = listNode.appendChild("cp");
			XulDataNode cpItemNode = itemNode.getFirstChild();
			while (cpItemNode != null) {
				// The successor is taken before appendChild, so the walk does not rely on the
				// node's sibling link after it is appended.
				XulDataNode next = cpItemNode.getNext();
				cpNode.appendChild(cpItemNode);
				cpItemNode = next;
			}
			itemNode = itemNode.getNext();
		}
		ProviderCacheManager.cacheObject(CACHE_CP_LIST, listNode);
	}

	/**
	 * Moves the children of current_cp directly under a new list node, with no cp wrapper, and
	 * caches it as CACHE_CP_CURRENT.
	 */
	private void prepareCurrentCp(XulDataNode node) {
		XulDataNode itemNode = node.getFirstChild();
		XulDataNode listNode = XulDataNode.obtainDataNode("list");
		while (itemNode != null) {
			XulDataNode next = itemNode.getNext();
			listNode.appendChild(itemNode);
			itemNode = next;
		}
		ProviderCacheManager.cacheObject(CACHE_CP_CURRENT, listNode);
	}

	/**
	 * Walks the sibling i nodes from il; the image path is cleared first, so it stays empty unless
	 * a user_center_bg entry with a non-empty image value is found.
	 */
	private void prepareN36A3(XulDataNode iNode) {
		App.clearImagePath();
		while (iNode != null) {
			String name_user_center = iNode.getChildNodeValue("name");
			if ("user_center_bg".equals(name_user_center)) {
				String name = iNode.getChildNodeValue("extend_info");
				ProviderCacheManager.cacheString("user_center_name", name);
				XulDataNode userCenterBg = iNode.getChildNode("l", "il", "i");
				if (userCenterBg != null && !TextUtils.isEmpty(userCenterBg.getValue())) {
					App.storeImagePath(userCenterBg.getValue());
				}
			}
			if ("product_list_bg".equals(name_user_center)) {
				String name = iNode.getChildNodeValue("extend_info");
				ProviderCacheManager.cacheString("product_list_name", name);
			}
			if ("user_avatar_default".equals(name_user_center)) {//用户默认头像
				XulDataNode node = iNode.getChildNode("l", "il", "i");
				if (node != null && !TextUtils.isEmpty(node.getValue())) {
					ProviderCacheManager.cacheString("user_avatar_default", node.getValue());
				}
			}
			if ("product_ordered".equals(name_user_center)) {//已定产品的角标
				XulDataNode node = iNode.getChildNode("l", "il", "i");
				if (node != null && !TextUtils.isEmpty(node.getValue())) {
					ProviderCacheManager.cacheString("product_ordered_corner_mark", node.getValue());
				}
			}
			iNode = iNode.getNext();
		}
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public static StartUpState getCurrentState() {
		return state;
	}

	@XulSubscriber(tag = CommonMessage.EVENT_CLEAR_START_INFO)
	public void resetStart(Object o) {
		_stickyDataCallback = null;
	}
}
