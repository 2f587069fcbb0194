/*
 * Fetches weather for an optional area code and maps the reply to a flat "weather" node.
 * execClause passes verb 1 to doQuery, which goes on only when the action condition matches
 * DKV_ACT_GET_WEATHER. doGetWeather then builds an operation whose exec issues an HTTP GET on task
 * "n100_a_1". The handler takes place and date fields from the root node's attributes and the
 * day's fields from its first child, and delivers the node or an error through ctx.
 */
package com.dalnorix.aaa.app.provider;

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

public class WeatherProvider extends TestProvider {
	/**
	 * The handler treats a temp_low equal to this value as a failed server lookup.
	 */
	private static final String ERROR_TEMP = "-9999";
	public static final String TARGET_NAME = DP_WEATHER;

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new WeatherProvider());
	}

	@Override
	public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		switch (clauseInfo.getVerb()) {
		case 1:
			return this.doQuery(ctx, clauseInfo);
		}
		return null;
	}

	private XulDataOperation doQuery(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
		XulClauseInfo.Conditions conditions;
		conditions = clauseInfo.getCondition(DK_ACTION);
		// No action condition, or one for another action, yields null, so no request is made.
		if (conditions == null || !conditions.test(DKV_ACT_GET_WEATHER)) {
			return null;
		}

		String areaCode = clauseInfo.getConditionValue(DK_AREA_CODE);
		return doGetWeather(ctx, clauseInfo, areaCode);
	}

	private XulDataOperation doGetWeather(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String areaCode) {
		XulDataOperation dataCollection = new XulDataOperation() {
			public XulDataService.Clause clause = clauseInfo.getClause();

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.XulHttpTask httpStack = XulHttpStack.newTask("n100_a_1");
				// A null, empty or whitespace-only area code adds no nns_area_code parameter, and
				// the request is sent without it.
				if (!isBlank(areaCode)) {
					httpStack.addQuery("nns_area_code", areaCode);
				}

				httpStack.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// Error -1 marks a missing body; -2 below covers both a rejected temp_low
						// and a parse failure.
						if (response.data == null) {
							clause.setError(-1, "response data is null");
							ctx.deliverError(callback, clause);
						} else {
							try {
								XulDataNode weatherNode = XulDataNode.build(response.data);
								XulDataNode todayNode = weatherNode.getFirstChild();
								String temp_low = todayNode.getAttributeValue("temp_low");
								// temp_low gates the whole result: blank or equal to ERROR_TEMP
								// gives error -2 even when the other attributes are present.
								if (!isBlank(temp_low) && !ERROR_TEMP.equals(temp_low)) {
									XulDataNode weather = XulDataNode.obtainDataNode("weather");
									// Root attributes describe the place and date; from "low"
									// onward the values come from todayNode, and none are trimmed
									// or checked.
									weather.appendChild("name", weatherNode.getAttributeValue("name"));
									weather.appendChild("date", weatherNode.getAttributeValue("current_time"));
									weather.appendChild("week", weatherNode.getAttributeValue("current_week"));
									weather.appendChild("dress", weatherNode.getAttributeValue("dress"));
									weather.appendChild("zwx", weatherNode.getAttributeValue("zwx"));
									weather.appendChild("low", todayNode.getAttributeValue("temp_low"));
									weather.appendChild("high", todayNode.getAttributeValue("temp_high"));
									weather.appendChild("desc", todayNode.getAttributeValue("desc"));
									weather.appendChild("wind", todayNode.getAttributeValue("wind"));
									weather.appendChild("img_url", todayNode.getAttributeValue("img_url"));
									weather.appendChild("img_url1", todayNode.getAttributeValue("img_url1"));
									weather.appendChild("img_url2", todayNode.getAttributeValue("img_url2"));
									ctx.deliverResult(callback, clause, weather);
								} else {
									clause.setError(-2, "server query weather info error");
									ctx.deliverError(callback, clause);
								}
							} catch (Exception e) {
								e.printStackTrace();
								clause.setError(-2, "parse weather info error");
								ctx.deliverError(callback, clause);
							}
						}
						return 0;
					}
				});
				return true;
			}
		};

		return dataCollection;
	}

	/**
	 * Returns true for null, "" or all-whitespace text; for example " \t" is blank, while " a"
	 * returns false on reaching 'a' at index 1.
	 */
	private boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; ++i) {
			if ((Character.isWhitespace(str.charAt(i)) == false)) {
				return false;
			}
		}
		return true;
	}
}
