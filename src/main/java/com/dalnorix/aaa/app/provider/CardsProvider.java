/*
 * Handles card clauses with verb 1. A `DK_ACTION` condition of `DKV_MYCARDS` fetches the user's
 * exchange cards through `n218_a_9`; `DKV_ACT_ACTIVATE_EXCHANGE_CARD` redeems a card through
 * `n218_a_5`. The my-cards path rewrites each record and each `cp_list` entry into labelled
 * display strings and returns them under a `data` node. The exchange path returns the result
 * state, reason and one item per product. Non-200 or empty responses and exceptions are delivered
 * as errors with code 123456; in the my-cards path, a 300100 state instead triggers the offline
 * notification.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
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
import com.dalnorix.xulapp.utils.XulTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CardsProvider extends TestProvider {
	public static final String TARGET_NAME = DP_CARDS;
	private String TAG = "CardsProvider";
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new CardsProvider());
	}

	@Override
	public XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
		XulDataOperation operation = null;
		// Any other verb, a missing `DK_ACTION` condition or an unmatched action leaves the
		// operation null.
		if (clauseInfo.getVerb() == 1) {
			XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_ACTION);
			if (condition != null && condition.test(DKV_MYCARDS)) {
				operation = getMyCardsOperation(ctx,clauseInfo);
			}else if (condition != null && condition.test(DKV_ACT_ACTIVATE_EXCHANGE_CARD)) {
				operation = getExchangeOperation(ctx,clauseInfo);
			}
		}
		return operation;
	}

	/**
	 * 我的兑换卡
	 */
	private XulDataOperation getMyCardsOperation(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation operation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				// These conditions are read when `exec` runs and passed straight through as query
				// values.
				String cardSns = clauseInfo.getConditionValue(DK_CARD_SN);
				String cardTypeIds = clauseInfo.getConditionValue(DK_CARD_TYPE_ID);
				String cardClass = clauseInfo.getConditionValue(DK_CARD_CLASS);

				XulHttpStack.newTask("n218_a_9").addQuery("nns_card_sn", cardSns).addQuery("nns_card_type_ids", cardTypeIds)
						.addQuery("nns_card_class", cardClass).get(new XulHttpStack.XulHttpResponseHandler() {

					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						XulDataService.Clause clause = clauseInfo.getClause();
						// Both a non-200 status and a missing body end in the same error, with no
						// attempt to parse.
						if (response.code != 200 || response.data == null) {
							clause.setError(123456, "服务器返回我的兑换卡数据错误");
							ctx.deliverError(callback, clause);
						} else {
							XulDataNode nodeData = XulDataNode.obtainDataNode("data");
							try {
								XulDataNode resultNode = XulDataNode.build(response.data);
								// For result state 300100 the user is reported offline, and the
								// callback receives neither a result nor an error.
								if (resultNode != null && "300100".equals(resultNode.getChildNodeValueEx("result", "state"))) {
									UserInfoProvider.notifyUserOffline();
									return 0;
								}
								// If the body parses to null, both lists stay null and the
								// delivered node holds only an empty `record_list` with no
								// `using_counts`.
								XulDataNode listNode = null;
								if (resultNode != null) {
									listNode = resultNode.getChildNode("list");
								}

								XulDataNode recordListNode = XulDataNode.obtainDataNode("record_list");

								// Both formats use `XulTime`'s time zone, so a date parsed from
								// the dash form is re-emitted with slashes and the same digits.
								SimpleDateFormat originDateFormat = new SimpleDateFormat("yyyy-mm-dd");
								originDateFormat.setTimeZone(XulTime.getTimeZone());
								SimpleDateFormat gainDateFormat = new SimpleDateFormat("yyyy/mm/dd");
								gainDateFormat.setTimeZone(XulTime.getTimeZone());
								String originTimeStr = "";
								String gainTimeStr = "";
								String format = "";
								String videoName = "";
								if (listNode != null) {
									XulDataNode iNode = listNode.getFirstChild();
									int nCounts = 0;
									// `next` is read before `iNode` is appended to
									// `recordListNode`, which may relink it, so the walk still
									// follows the original list.
									for (XulDataNode next; iNode != null; iNode = next) {
										next = iNode.getNext();
										if (iNode.getChildNode("nns_begin_date") != null) {
											originTimeStr = iNode.getChildNodeValue("nns_begin_date");
											// A date that fails to parse throws `ParseException`,
											// and the catch below turns the whole response into
											// the parse error.
											Date nnsBeginDate = originDateFormat.parse(originTimeStr);
											gainTimeStr = gainDateFormat.format(nnsBeginDate);
											iNode.appendChild("create_time", "兑换日期：" + gainTimeStr);
										}

										if (iNode.getChildNode("nns_expire_date") != null) {
											originTimeStr = iNode.getChildNodeValue("nns_expire_date");
											Date nnsExpireDate = originDateFormat.parse(originTimeStr);
											gainTimeStr = gainDateFormat.format(nnsExpireDate);
											iNode.appendChild("end_time", "失效日期：" + gainTimeStr);
										}

										// If the `nns_cp_name` child exists but has no value, an
										// empty `from` entry is still appended.
										if (iNode.getChildNode("nns_cp_name") != null) {
											originTimeStr = iNode.getChildNodeValue("nns_cp_name");
											if (iNode.getChildNodeValue("nns_cp_name") != null) {
												originTimeStr = "兑换来源：" + iNode.getChildNodeValue("nns_cp_name");
											} else {
												originTimeStr = "";
											}
											iNode.appendChild("from", originTimeStr);
										}

										// Use state 0, 1 and 2 map to unused, in use and expired
										// labels. Any other value gets no `state` child, but the
										// raw value is still stored as the `state` attribute.
										if (iNode.getChildNode("nns_use_state") != null) {
											originTimeStr = iNode.getChildNodeValue("nns_use_state");
											if ("0".equals(originTimeStr)) {
												iNode.appendChild("state", "状态：未使用");
											} else if ("1".equals(originTimeStr)) {
												iNode.appendChild("state", "状态：使用中");
												// Only records in use are counted; the total is
												// appended once after the loop.
												nCounts++;
											} else if ("2".equals(originTimeStr)) {
												iNode.appendChild("state", "状态：已过期");
											}
											iNode.setAttribute("state", originTimeStr);
										}

										// `video_name_display` is set to `block` only when the
										// video info has a non-empty name, and to `none` when the
										// name is empty or the video info is absent.
										XulDataNode videoInfo = iNode.getChildNode("nns_video_img");
										if (videoInfo != null) {
											videoName = videoInfo.getChildNodeValue("nns_name");
											if (!TextUtils.isEmpty(videoName)) {
												iNode.appendChild("name", "兑换影片：" + videoName);
												iNode.appendChild("video_name", videoName);
												iNode.appendChild("video_name_display", "block");
											} else {
												iNode.appendChild("name", "兑换影片：暂无影片名称");
												iNode.appendChild("video_name_display", "none");
											}

											// Appends the poster node that
											// `DataModelUtils.getPostersNodeV3` builds from
											// `videoInfo`.
											iNode.appendChild(DataModelUtils.getPostersNodeV3(videoInfo));
										} else {
											iNode.appendChild("video_name_display", "none");
										}

										// These copy the raw fields, so `record_state` keeps the
										// numeric use state next to the labelled `state` text.
										iNode.appendChild("card_sn", iNode.getChildNodeValue("nns_card_sn"));
										iNode.appendChild("record_state", iNode.getChildNodeValue("nns_use_state"));
										recordListNode.appendChild(iNode);
									}
									// For example, three records with use states 1, 0 and 1 give a
									// `using_counts` of "2".
									recordListNode.appendChild("using_counts", String.valueOf(nCounts));
								}
								nodeData.appendChild(recordListNode);

								XulDataNode cpListNode = null;
								if (resultNode != null) {
									cpListNode = resultNode.getChildNode("cp_list");
								}
								if (cpListNode != null) {
									// Entries are rewritten in place, and the whole `cp_list` node
									// is then appended under `data`.
									for (XulDataNode child = cpListNode.getFirstChild(); child != null; child = child.getNext()) {
										String _temp;
										if (child.getChildNode("nns_cp_name") != null) {
											_temp = child.getChildNodeValue("nns_cp_name");
											if (!TextUtils.isEmpty(_temp)) {
												// A name such as ABC becomes "(ABC)"; an empty name
												// adds no `name` child.
												child.appendChild("name", String.format("(%s)", _temp));
											}
										}

										if (child.getChildNode("nns_start_time") != null) {
											_temp = child.getChildNodeValue("nns_start_time");
											Date nnsStartTime = originDateFormat.parse(_temp);
											gainTimeStr = gainDateFormat.format(nnsStartTime);
											child.appendChild("start_time", "获取日期：" + gainTimeStr);
										}

										if (child.getChildNode("nns_end_time") != null) {
											_temp = child.getChildNodeValue("nns_end_time");
											Date nnsEndTime = originDateFormat.parse(_temp);
											gainTimeStr = gainDateFormat.format(nnsEndTime);

											if (gainTimeStr != null) {
												// The end date is wrapped in font markup with a
												// highlight colour for rich-text display.
												_temp = "失效日期：<font color='#df8358'>%s</font>";
												_temp = String.format(_temp, gainTimeStr);
												child.appendChild("end_time", _temp);
											}
										}

										if (child.getChildNode("nns_useful_times") != null) {
											_temp = child.getChildNodeValue("nns_useful_times");
											if (!TextUtils.isEmpty(_temp)) {
												// "3" gives a `remain_count` showing 3 and a `times`
												// attribute of "1". "0", or text that `tryParseInt`
												// cannot read (which then yields 0), sets `times` to
												// "0" with no `remain_count`. An empty value sets
												// neither.
												if (XulUtils.tryParseInt(_temp, 0) > 0) {
													format = "剩余<font color='#df8358'><big><b>%s</b></big></font>次";
													_temp = String.format(format, _temp);
													child.appendChild("remain_count", _temp);
													child.setAttribute("times", "1");
												} else {
													child.setAttribute("times", "0");
												}
											}
										}

									}

									nodeData.appendChild(cpListNode);
								}
								// Reached only after both lists are processed; any exception above
								// skips this and delivers the parse error instead.
								ctx.deliverResult(callback, clause, nodeData);
							} catch (Exception e) {
								clause.setError(123456, "我的兑换卡数据解析错误");
								ctx.deliverError(callback, clause);
								XulLog.i(TAG, "XulDataNode build exception");
								e.printStackTrace();
							}

						}
						return 0;
					}
				});
				return true;
			}
		};
		return operation;
	}

	/**
	 * 兑换卡兑换
	 */
	private XulDataOperation getExchangeOperation(final XulDataServiceContext ctx,final XulClauseInfo clauseInfo) {
		// The card number is read when the operation is built, unlike the my-cards path, which
		// reads its conditions inside `exec`.
		final String cardSn = clauseInfo.getConditionValue(DK_CARD_SN);
		XulLog.i(TAG,"---------------->"+cardSn);
		XulDataOperation operation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.newTask("n218_a_5")
						.addQuery("nns_card_sn", cardSn)
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
								XulDataService.Clause clause = clauseInfo.getClause();
								if (response.code != 200 || response.data == null) {
									clause.setError(123456, "卡券返回数据错误");
									ctx.deliverError(callback, clause);
								} else {
									try {
										XulDataNode epg = XulDataNode.build(response.data);

										XulDataNode dataNode = XulDataNode.obtainDataNode("data");

										// A missing `result/state` or `result/reason` node, or a
										// null parse result, makes this throw and ends in the
										// error delivered by the catch.
										String state = epg.getChildNode("result","state").getValue();
										String reason = epg.getChildNode("result","reason").getValue();
										dataNode.appendChild("state",state);
										dataNode.appendChild("reason",reason);
										XulLog.i(TAG,"state is "+state+"reason is "+reason);
										XulDataNode coupon = epg.getChildNode("product");
										XulDataNode nodes = XulDataNode.obtainDataNode("exchange_list");
										if (coupon != null) {
											for (XulDataNode i = coupon.getFirstChild(); i != null; i = i.getNext()) {
												XulDataNode item = XulDataNode.obtainDataNode("item");
												item.appendChild("type_id",i.getChildNodeValue("type_id"));
												item.appendChild("name",i.getChildNodeValue("name"));//产品名称
												String end_time = i.getChildNodeValue("end_time");
												String serverTime = parseServerTime(end_time);
												// Each `end_time` combines today's date and the
												// product's end date, both in slash form, joined by
												// an underscore.
												item.appendChild("end_time",getCurDate() + "_" + serverTime);
												nodes.appendChild(item);
											}
										}

										dataNode.appendChild(nodes);
										ctx.deliverResult(callback, clause, dataNode);
									} catch (Exception e) {
										XulLog.i(TAG,"XulDataNode build exception");
										clause.setError(123456, "卡券返回数据错误");
										ctx.deliverError(callback, clause);
										e.printStackTrace();
									}
								}
								return 0;
							}
						});
				return true;
			}
		};
		return operation;
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" value into "yyyy/MM/dd", dropping the time; text that does not
	 * parse is returned unchanged.
	 */
	private String parseServerTime(String time) {
		SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd");
		try {

			Date parse = serverFormat.parse(time);
			time = displayFormat.format(parse);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Uses the default time zone, whereas the my-cards formats are set to `XulTime`'s zone.
	 */
	private String getCurDate() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
		Date date = new Date(System.currentTimeMillis());
		String curDate = simpleDateFormat.format(date);
		return curDate;
	}
}
