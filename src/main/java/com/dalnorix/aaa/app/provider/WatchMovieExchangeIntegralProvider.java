/*
 * Reports a play-time integral task for the cached user and delivers the returned state and
 * points. execQueryClause pulls the watch time and integral type id from the clause conditions,
 * and getWatchMovieExchangeIntegral defaults the type id and returns an operation whose exec sends
 * an HTTP GET on task "n224_a_10". On a 200 reply with a body, the handler builds a result node,
 * broadcasts the points in an Intent and delivers the node through ctx; other replies and parse
 * failures go to deliverError.
 */
package com.dalnorix.aaa.app.provider;

import android.content.Intent;
import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.config.AppVersion;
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
 * 观看电影后兑换积分接口
 */
public class WatchMovieExchangeIntegralProvider extends TestProvider {
	public static final String TARGET_NAME = DP_WATCH_MOVIE;

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1,
				new WatchMovieExchangeIntegralProvider());
	}

	@Override
	public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		// Either value may be absent; the watch time is passed on as-is while the type id gets a
		// default below.
		String watchTime = clauseInfo.getConditionValue(DK_WATCH_TIME);
		String integralTypeId = clauseInfo.getConditionValue(DK_INTEGRAL_TYPE_ID);
		return getWatchMovieExchangeIntegral(ctx, clauseInfo, watchTime, integralTypeId);
	}

	private XulDataOperation getWatchMovieExchangeIntegral(
			final XulDataServiceContext ctx, final XulClauseInfo clauseInfo,
			final String watchTime, final String integralTypeId) {
		final String finalIntegralTypeId;
		// TextUtils.isEmpty covers both null and "", so either falls back to "sign_in_intergral".
		if (TextUtils.isEmpty(integralTypeId)) {
			finalIntegralTypeId = "sign_in_intergral";
		} else {
			finalIntegralTypeId = integralTypeId;
		}

		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulHttpStack.XulHttpTask httpStack = XulHttpStack.newTask("n224_a_10");
				// The web token and user id are read from the cached user info each time exec
				// runs, not when the operation was built.
				httpStack.addQuery("nns_func", "scaaa_report_user_integral_task")
						.addQuery("nns_version", AppVersion.getVersionNumber().toString())
						.addQuery("nns_webtoken", ProviderCacheManager.loadUserInfo().getChildNodeValue("web_token"))
						.addQuery("nns_user_id", ProviderCacheManager.loadUserInfo().getChildNodeValue("id"))
						.addQuery("nns_integral_type_id", finalIntegralTypeId)
						.addQuery("nns_task_type_id", "play_time_task")
						.addQuery("nns_play_time", watchTime)
				;
				httpStack.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// No error code is set on the clause before deliverError on either failure
						// path.
						final XulDataService.Clause clause = clauseInfo.getClause();
						if (response.code != 200 || response.data == null) {
							ctx.deliverError(callback, clause);
						} else {
							try {
								XulDataNode result = XulDataNode.obtainDataNode("result");
								// parse xml string to data node
								XulDataNode epg = XulDataNode.build(response.data);
								// If build yields null, the empty "result" node created above is
								// still delivered as a success.
								if (epg != null) {
									// state sits inside a nested "result" child while
									// task_integral is read from the top level; if getChildNode
									// returns null, the chained call throws and the catch delivers
									// an error.
									String state = epg.getChildNode("result").getChildNodeValue("state");
									String task_integral = epg.getChildNodeValue("task_integral");
									result.appendChild("state", state);
									result.appendChild("task_integral", task_integral);
									// The points go out as a string extra and are broadcast before
									// the result is delivered.
									Intent intent = new Intent("android.dalnorix.aaa.getIntergral");
									intent.putExtra("intergral", task_integral);
									App.getAppContext().sendBroadcast(intent);
									XulLog.i("WatchMovieExchangeIntegralProvider 兑换积分数：", task_integral);
								}
								ctx.deliverResult(callback, clause, result);
							} catch (Exception e) {
								e.printStackTrace();
								ctx.deliverError(callback, clause);
							}
						}
						return 0;
					}
				});

				return true;
			}
		};
	}
}
