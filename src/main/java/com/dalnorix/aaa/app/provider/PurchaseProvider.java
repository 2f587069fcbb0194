/*
 * Answers purchase queries for the data service by turning each clause into a deferred
 * XulDataOperation. execClause picks a builder from the clause's type or action condition. Each
 * builder's exec sends HTTP tasks whose handlers reshape the reply into XulDataNode trees and
 * report through ctx.deliverResult or ctx.deliverError. Product listing chains three requests
 * through task barriers. The discount-enriched listing queries this provider again and fans out
 * per-product lookups into shared maps before merging them. Order and QR-code requests start a
 * PayStateHelper poller per order id, kept in a five-entry LRU cache that stops any helper it
 * drops.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.DateTools;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.http.XulHttpStack.XulHttpResponseHandler;
import com.dalnorix.xulapp.http.XulHttpStack.XulHttpTask;
import com.dalnorix.xulapp.http.XulHttpTaskBarrier;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataService.Clause;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.model.utils.XulHttpPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is created and registered per call to register(). Its fields are read and written
 * by the response handlers of every operation it hands out, so overlapping operations of the same
 * kind overwrite each other's cached trees and maps.
 */
public class PurchaseProvider extends TestProvider {

	/**
	 * Last fallback for a poller's timeout. createPayOrder, createThirdPayOder and
	 * requestPayQrcode first try the clause's "timeout", then the persisted
	 * "weixin_qrcode_count_down" string, and use 600 only when neither parses as an integer.
	 */
	public final static int TIME_QUERY_PURCHASE_RESULT = 600;
	/**
	 * The provider name passed to XulDataService in register(). Nested queries in this class
	 * target DP_PURCHASE directly, which is the same value, so they route back into execClause.
	 */
	public static final String TARGET_NAME = DP_PURCHASE;

	/**
	 * Discount lists keyed by the product's composite "id", the string built by
	 * DataModelUtils.buildProductId. getAllProductDiscount fills it, buildDiscountInfo reads it,
	 * and it is cleared at the start of each getProductsWithDiscount run.
	 */
	private HashMap<String, XulDataNode> productDiscountMap = new HashMap<String, XulDataNode>();
	/**
	 * Channel lists keyed the same way as the discount map. getAllProductChannel fills it,
	 * buildChannelInfo reads it, and it is also cleared at the start of each
	 * getProductsWithDiscount run.
	 */
	private HashMap<String, XulDataNode> productChannelMap = new HashMap<String, XulDataNode>();
	/**
	 * Auto-renew state keyed by the plain product id. getAllProductContract fills it and
	 * buildProductInfo looks it up by productId. Nothing clears it, so entries from earlier runs
	 * stay until the same key is written again.
	 */
	private HashMap<String, String> productContractMap = new HashMap<String, String>();
	/**
	 * The productGroupList most recently received by getProductsWithDiscount.
	 * buildProductGroupInfo reads only this field when the per-product lookups are merged, and
	 * returns null while it is unset.
	 */
	private XulDataNode productsNode;

	/**
	 * Last discount_list built by getProductDiscountList, written in the response handler just
	 * before it is delivered.
	 */
	private XulDataNode productDiscountInfo = null;
	/**
	 * Last channel list built by getPurchaseChannelInfo. updatePayImageInfo walks it, so that
	 * method needs a successful channel query to have run first, or it dereferences null.
	 */
	private XulDataNode payChannelInfo = null;
	/**
	 * The productGroupList built by prepareProductInfo from the catalogue reply. The
	 * ordered-products step marks it and the image step adds pictures to it before it is
	 * delivered, so all three steps work on this one shared tree.
	 */
	private XulDataNode productInfo = null;

	/**
	 * Holds at most five pollers keyed by order id, so putting a sixth evicts the least recently
	 * used one. LruCache calls entryRemoved on eviction, on remove and when put replaces a key, so
	 * every helper that leaves the cache has stop() called on it here.
	 */
	private LruCache<String, PayStateHelper> queryMap = new LruCache<String,  PayStateHelper>(5){

		@Override
		protected void entryRemoved(boolean evicted, String key, PayStateHelper oldValue, PayStateHelper newValue) {
			XulLog.d(TAG, "key:" + key + " oldValue:" + oldValue);
			if (oldValue != null) {
				oldValue.stop();
			}
			super.entryRemoved(evicted, key, oldValue, newValue);
		}
	};

	/**
	 * Registers this instance with the default message center as soon as it is built, so each call
	 * to register() adds one more registered listener.
	 */
	public PurchaseProvider() {
		XulMessageCenter.getDefault().register(this);
	}

	/**
	 * The 1 passed alongside TARGET_NAME is handed to XulDataService unchanged.
	 */
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new PurchaseProvider());
	}

	/**
	 * Returns null for any clause it does not recognise. Every returned operation does its work
	 * only when exec is later called on it.
	 */
	@Override
	public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		// Only verb 1 is served; any other verb returns null before any condition is read.
		if (clauseInfo.getVerb() != 1) {
			return null;
		}
		XulClauseInfo.Conditions opAction = clauseInfo.getCondition(DK_ACTION);
		XulClauseInfo.Conditions opType = clauseInfo.getCondition(DK_TYPE);

		// Type tests run first and the first match returns at once. A type condition that matches
		// none of these values falls through to the action tests below instead of returning.
		if (opType != null) {

			if (opType.test(DKV_TYPE_PRODUCT)) {
				return getProductList(ctx, clauseInfo);
			}

			if (opType.test(DKV_TYPE_PRODUCT_DISCOUNT)) {
				return getProductDiscountList(ctx, clauseInfo);
			}

			if (opType.test(DKV_TYPE_RECHARGE_PRODUCT)) {
				return getRechargeItems(ctx, clauseInfo);
			}

			if (opType.test(DKV_TYPE_CHANNEL)) {
				return getPurchaseChannelInfo(ctx, clauseInfo);
			}

			if (opType.test(DKV_TYPE_HISTORY)) {
				return getOrderedBill(ctx, clauseInfo);
			}

			//退订AAA的产品
			if (opType.test(DKV_TYPE_UNSUBSCRIBE)) {
				return doAAAUnsubscribeProduct(ctx, clauseInfo);
			}

			//获取已定购产品列表，包含计费策略等多个信息
			if (opType.test(DKV_TYPE_PRODUCT_WITH_DISCOUNT)) {
				return getProductsWithDiscount(ctx, clauseInfo);
			}

			if (opType.test(DKV_TYPE_PRODUCT_BACKGROUND)) {
				return getProductsBackground(ctx, clauseInfo);
			}
		}

		// Unlike the type tests, every action test runs and each match overwrites operation. If
		// the condition matches more than one value, the last match in this order is returned;
		// with no match, null is returned.
		if (opAction != null) {
			XulDataOperation operation = null;

			if (opAction.test(DKV_ACT_PURCHASE)) {
				operation = createPayOrder(ctx, clauseInfo);
			}

			if (opAction.test(DKV_ACT_THIRD_PURCHASE)) {
				operation = createThirdPayOder(ctx, clauseInfo);
			}

			if (opAction.test(DKV_ACT_QUERY_ORDER_STATE)) {
				operation = queryOrderState(ctx, clauseInfo);
			}

			if (opAction.test(DKV_ACT_PURCHASE_QUERY_PAY_QRCODE)) {
				operation = requestPayQrcode(ctx, clauseInfo);
			}

			if (opAction.test(DKV_ACT_QUERY_BUSINESS_STATE)) {
				operation = queryBusinessState(ctx, clauseInfo);
			}

			if (opAction.test(DKV_ACT_BOSS_WALLET_PAY)) {
				operation = getBossWalletPay(ctx, clauseInfo);
			}

			if (opAction.test(DKV_ACT_BOSS_PAY)) {
				operation = getBossPay(ctx,clauseInfo);
			}

			if (opAction.test(DKV_ACT_EXCHANGE_VIDEO_COUPON)) {
				operation = getExchangeVideoCoupon(ctx,clauseInfo);
			}
			if (opAction.test(DKV_ACT_REMAIN_EXCHANGE_TIMES)) {
				operation = getRemainExchangeTimes(ctx,clauseInfo);
			}
			if (opAction.test(DKV_MY_PURCHASED)) {
				operation = getMyPurchasedOperation(ctx,clauseInfo);
			}
			if (opAction.test(DKV_MY_CONSUMPTION)) {
				operation = getMyConsumptionBill(ctx,clauseInfo);
			}
			if (opAction.test(DKV_ACT_GET_USER_CARDS)) {
				operation = getUserCards(ctx,clauseInfo);
			}

			if (opAction.test(DKV_ACT_GET_USER_CONTRACT)) {
				operation = getUserContract(ctx,clauseInfo);
			}

			if(opAction.test(DKV_ACT_AUTO_PAY_CHANNEL)){
				// These two values are read when the clause is interpreted, not when the operation
				// executes, and the operation captures them as final parameters.
				String productId = clauseInfo.getConditionValue("productId");
				String cpId = clauseInfo.getConditionValue("cpId");
				operation = getAutoPayChannel(ctx, clauseInfo,productId, cpId);
			}

			return operation;
		}

		return null;
	}

	/**
	 * Sends the product id with the unsubscribe request. A reply whose result/state equals
	 * "300000" is delivered as a "result" node with value "0", and any other parsed reply as "1".
	 * A non-200 status, empty data, a null parse or an exception while reading all end in a clause
	 * error instead.
	 */
	private XulDataOperation doAAAUnsubscribeProduct(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final String productId = clauseInfo.getConditionValue("productId");
		return  new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				String dispatchUrl = "n219_a_23";
				XulHttpStack.newTask(dispatchUrl)
						.addQuery("nns_product_id", productId)
						.get(new XulHttpResponseHandler(){
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								Clause clause = clauseInfo.getClause();
								// The reply is parsed with build, not buildFromJson. A missing
								// result/state node throws inside the try and falls through to the
								// error delivery below.
								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode epg = XulDataNode.build(rsp.data);
										if (epg != null) {
											// 300000为成功, 否则是失败
											if ("300000".equals(epg.getChildNode("result", "state").getValue())) {
												ctx.deliverResult(callback, clause, XulDataNode.obtainDataNode("result", "0"));
											} else {
												ctx.deliverResult(callback, clause, XulDataNode.obtainDataNode("result", "1"));
											}
											return 0;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									clause.setError(-1, "退订产品失败");
									ctx.deliverError(callback, clause);
								} else {
									clause.setError(-1, "退订产品失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				return true;
			}
		};
	}

	//获取所有产品（包含所有计费策略等信息）
	private XulDataOperation getProductsWithDiscount(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		// Builds the product list enriched with pricing, channels and auto-renew state. It asks
		// this same provider for the plain product list, then issues discount, channel and
		// contract queries for every product. All of them are merged by buildProductGroupInfo once
		// resultScheduler reports its result.
		XulDataOperation getProductList =  new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {

				// The two maps are instance fields, so clearing them here also discards entries a
				// concurrent run may still be filling. The contract map is not cleared.
				productDiscountMap.clear();
				productChannelMap.clear();

				// Final stage. Its onResult builds the merged tree from productsNode and the three
				// maps, so that data must be in place by the time it fires; its onError reports a
				// clause error.
				final XulQueryScheduler resultScheduler = XulQueryScheduler.create(new XulDataCallback() {
					@Override
					public void onResult(Clause clause, int seq, XulDataNode data) {
						super.onResult(clause, seq, data);
						XulLog.d(TAG, "resultScheduler onResult");
						XulDataNode result = buildProductGroupInfo();
						ctx.deliverResult(callback, clauseInfo.getClause(), result);
					}

					@Override
					public void onError(Clause clause, int errorCode) {
						super.onError(clause, errorCode);
						XulLog.d(TAG, "resultScheduler onError");
						clause.setError(-1, "获取已订购产品列表");
						ctx.deliverError(callback, clause);
					}
				});

				// A failure reported to this scheduler delivers an error to the caller through the
				// original callback, and the channel scheduler does the same. The per-product
				// callbacks themselves only log.
				final XulQueryScheduler discountScheduler = XulQueryScheduler.create(new XulDataCallback() {
					@Override
					public void onResult(Clause clause, int seq, XulDataNode data) {
						super.onResult(clause, seq, data);
						XulLog.d(TAG, "discountScheduler onResult");
					}

					@Override
					public void onError(Clause clause, int errorCode) {
						super.onError(clause, errorCode);
						XulLog.d(TAG, "discountScheduler onError");
						clause.setError(-1, "计费策略获取失败");
						ctx.deliverError(callback, clause);
					}
				});

				final XulQueryScheduler channelScheduler = XulQueryScheduler.create(new XulDataCallback() {
					@Override
					public void onResult(Clause clause, int seq, XulDataNode data) {
						super.onResult(clause, seq, data);
						XulLog.d(TAG, "channelScheduler onResult");
					}

					@Override
					public void onError(Clause clause, int errorCode) {
						super.onError(clause, errorCode);
						XulLog.d(TAG, "channelScheduler onError");
						clause.setError(-1, "支付渠道获取失败");
						ctx.deliverError(callback, clause);
					}
				});

				// Contract failures are only logged and never reach the caller, so when the batch
				// contract query fails the products simply get a null auto_renew_contract.
				final XulQueryScheduler contractScheduler = XulQueryScheduler.create(new XulDataCallback() {
					@Override
					public void onResult(Clause clause, int seq, XulDataNode data) {
						super.onResult(clause, seq, data);
						XulLog.d(TAG, "contractScheduler onResult");
					}

					@Override
					public void onError(Clause clause, int errorCode) {
						super.onError(clause, errorCode);
						XulLog.d(TAG, "contractScheduler onError");
					}
				});

				// These conditions are forwarded unchanged to the nested product query; a missing
				// condition is passed as whatever getConditionValue returns.
				final String productIds = clauseInfo.getConditionValue("productIds");
				final String cpId = clauseInfo.getConditionValue("cpId");
				final String groupIds = clauseInfo.getConditionValue("groupIds");
				final String productType = clauseInfo.getConditionValue("productType");

				// Routes back through execClause with the product type, which reaches
				// getProductList. The whole catalogue, ordered-products and image chain therefore
				// runs before this callback fires.
				XulDataService.obtainDataService()
						.query((DP_PURCHASE))
						.where(DK_TYPE)
						.is(DKV_TYPE_PRODUCT)
						.where("productIds")
						.is(productIds)
						.where("cpId")
						.is(cpId)
						.where("groupIds")
						.is(groupIds)
						.where("productType")
						.is(productType)
						.exec(new XulDataCallback() {
							@Override
							public void onResult(Clause clause, int seq, XulDataNode data) {
								// parseBoolean is true only for "true" in any letter case, so a
								// missing "fill" counts as false. There are three outcomes: a
								// non-empty list is enriched; an empty list with fill builds a
								// one-product list from "pid"; an empty list without fill is
								// delivered at once through buildProductGroupInfo.
								boolean fill = Boolean.parseBoolean(clauseInfo.getConditionValue("fill"));
								if((data != null && data.getFirstChild() != null) || fill){

									// A fill request without "pid" has nothing to build the single
									// product from and fails with a clause error.
									if((data == null || data.getFirstChild() == null) && fill){
										String pid = clauseInfo.getConditionValue("pid");
										if(TextUtils.isEmpty(pid)){
											clause.setError(-1, "获取已订购产品列表失败");
											ctx.deliverError(callback, clause);
											return;
										}
										XulDataNode pgListNode = XulDataNode.obtainDataNode("productGroupList");
										pgListNode.setAttribute("state", "300000");  // 设置成成功

										XulDataNode pgNode = XulDataNode.obtainDataNode("productGroup");
										pgListNode.appendChild(pgNode);

										// The composite pid is split back into its fields. The
										// price is shown with two decimals and the 元 suffix, so
										// "30" gives "30.00元", and an unparseable price gives
										// "0.00元" because tryParseDouble falls back to 0.
										DataModelUtils.ProductId productObject = DataModelUtils.parseProductId(pid);
										XulDataNode productInfo = pgNode.appendChild("productInfo");
										productInfo.appendChild("id", pid);
										productInfo.appendChild("productId", productObject.productId);
										productInfo.appendChild("name", productObject.name);
										productInfo.appendChild("price", productObject.price);
										String priceShow = productObject.price;

										try {
											priceShow = String.format("%.2f元", XulUtils.tryParseDouble(productObject.price, 0));
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}

										productInfo.appendChild("priceShow", priceShow);
										productInfo.appendChild("desc", "");
										// The auto-renew flag comes from the clause's "auto_renew"
										// condition, so this product carries whatever the caller
										// passed.
										productInfo.appendChild("autoRenew", clauseInfo.getConditionValue("auto_renew"));
										data = pgListNode;
									}
									// productsNode must be assigned before the three fan-outs
									// start, because their completion leads to
									// buildProductGroupInfo, which reads only this field.
									productsNode = data;
									// Each fan-out issues its queries immediately and returns the
									// scheduler it was given; exec() is then called on that
									// scheduler.
									getAllProductDiscount(data, cpId, discountScheduler).exec();
									getAllProductChannel(data, cpId, channelScheduler).exec();
									getAllProductContract(data, cpId, contractScheduler).exec();
								}else{
									// An empty list without fill skips every lookup.
									// buildProductGroupInfo still returns a list carrying the
									// reply's state attributes, or null when data itself is null.
									productsNode = data;
									XulDataNode result = buildProductGroupInfo();
									ctx.deliverResult(callback, clauseInfo.getClause(), result);
								}
							}

							@Override
							public void onError(Clause clause, int errorCode) {
								clause.setError(-1, "获取已订购产品列表失败");
								ctx.deliverError(callback, clause);
							}
						});

				// Each per-kind scheduler is handed resultScheduler here, after the nested product
				// query has been started. The second arguments are passed as given.
				discountScheduler.schedule(resultScheduler, 0);
				channelScheduler.schedule(resultScheduler, 0);
				contractScheduler.schedule(resultScheduler, 2);
				return true;
			}
		};
		return getProductList;
	}

	//获取产品的自动续包信息，这个接口可以批量获取
	private XulQueryScheduler getAllProductContract(XulDataNode data, String cpId, final XulQueryScheduler contractScheduler) {
		// Joins every product's plain productId across all groups with commas into one batch
		// request. For products A and B in one group and C in another, the value is "A,B,C". The
		// first value gets no leading comma because the string is still empty.
		String productIds = "";
		for (XulDataNode groupNode = data.getFirstChild(); groupNode != null; groupNode = groupNode.getNext()) {
			for (XulDataNode productNode = groupNode.getFirstChild(); productNode != null; productNode = productNode.getNext()) {
				if(TextUtils.isEmpty(productIds)){
					productIds += productNode.getChildNodeValue("productId");
				}else{
					productIds +=  "," + productNode.getChildNodeValue("productId");
				}
			}
		}

		XulDataService.obtainDataService()
				.query(DP_PURCHASE)
				.where(DK_ACTION)
				.is(DKV_ACT_GET_USER_CONTRACT)
				.where("productIds")
				.is(productIds)
				.exec(contractScheduler.wrap(new XulDataCallback() {
					@Override
					public void onResult(Clause clause, int seq, XulDataNode data) {
						super.onResult(clause, seq, data);
						// Each product entry built by getUserContract carries "id" and
						// "auto_renew". They are stored as id to auto_renew, overwriting any
						// earlier value for the same id.
						if(data != null && data.getChildNode("productList") != null){
							for (XulDataNode firstChild = data.getChildNode("productList").getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
								productContractMap.put(firstChild.getChildNodeValue("id"), firstChild.getChildNodeValue("auto_renew"));
							}
						}
					}

					@Override
					public void onError(Clause clause, int errorCode) {
						super.onError(clause, errorCode);
						XulLog.d(TAG, "get contract error");
					}
				}));
		return contractScheduler;
	}

	//获取该产品下面所有的支付渠道信息
	private XulQueryScheduler getAllProductChannel(XulDataNode data, String cpId, final XulQueryScheduler channelScheduler) {
		// Issues one channel query per product, keyed by the product's composite "id". The empty
		// filter means buildPurchaseChannels drops no platform, because TextUtils.isEmpty treats
		// "" as empty.
		for (XulDataNode groupNode = data.getFirstChild(); groupNode != null; groupNode = groupNode.getNext()) {
			for (XulDataNode productNode = groupNode.getFirstChild(); productNode != null; productNode = productNode.getNext()) {
				final String id = productNode.getChildNodeValue("id");

				XulDataService.obtainDataService()
						.query(DP_PURCHASE)
						.where(DK_TYPE)
						.is(DKV_TYPE_CHANNEL)
						.where("productId")
						.is(id)
						.where("filter")
						.is("")
						.where(DK_CP_ID)
						.is(cpId)
						.exec(channelScheduler.wrap(new XulDataCallback() {
							@Override
							public void onResult(Clause clause, int seq, XulDataNode data) {
								super.onResult(clause, seq, data);
								XulLog.d(TAG, "getAllProductChannel get discount success id:" + id);
								// The delivered channel list is stored whole. A failed lookup
								// stores nothing, so buildChannelInfo later gives that product an
								// empty channel_list.
								productChannelMap.put(id, data);
							}

							@Override
							public void onError(Clause clause, int errorCode) {
								super.onError(clause, errorCode);
								XulLog.d(TAG, "get discount error id:" + id);
							}
						}));
			}
		}

		return channelScheduler;
	}

	//获取所有产品下的计费策略信息
	private XulQueryScheduler getAllProductDiscount(XulDataNode data, String cpId, final XulQueryScheduler discountScheduler) {
		// Issues one discount query per product, keyed by composite "id", so n products send n
		// requests, and each reply is stored whole in productDiscountMap. A failed lookup stores
		// nothing, and buildDiscountInfo then falls back to a single method priced from the
		// product id itself.
		for (XulDataNode groupNode = data.getFirstChild(); groupNode != null; groupNode = groupNode.getNext()) {
			for (XulDataNode productNode = groupNode.getFirstChild(); productNode != null; productNode = productNode.getNext()) {
				final String id = productNode.getChildNodeValue("id");

				XulDataService.obtainDataService()
						.query(DP_PURCHASE)
						.where(DK_TYPE)
						.is(DKV_TYPE_PRODUCT_DISCOUNT)
						.where("productId")
						.is(id)
						.where("cpId")
						.is(cpId)
						.exec(discountScheduler.wrap(new XulDataCallback() {
							@Override
							public void onResult(Clause clause, int seq, XulDataNode data) {
								super.onResult(clause, seq, data);
								XulLog.d(TAG, "getAllProductDiscount get discount success id:" + id);
								productDiscountMap.put(id, data);
							}

							@Override
							public void onError(Clause clause, int errorCode) {
								super.onError(clause, errorCode);
								XulLog.d(TAG, "get discount error id:" + id);
							}
						}));
			}
		}

		return discountScheduler;
	}

	/**
	 * Assembles the caller-facing "list" from productsNode. Each group becomes one item typed
	 * "product_group", carrying the group's id, name, desc, viewType as display_mode, its posters
	 * and a product_list. The four state attributes are copied onto the result even if building a
	 * group threw part way; only the groups built so far then remain.
	 */
	private XulDataNode buildProductGroupInfo() {
		XulDataNode groupListNode = null;
		if(productsNode == null) {
			return groupListNode;
		}
		groupListNode = XulDataNode.obtainDataNode("list");

		try {
			for (XulDataNode groupNode = productsNode.getFirstChild(); groupNode != null; groupNode = groupNode.getNext()) {
				XulDataNode groupItemNode = groupListNode.appendChild("item").setAttribute("type", "product_group");

				String id = groupNode.getAttributeValue("id");
				String name = groupNode.getAttributeValue("name");
				String desc = groupNode.getAttributeValue("desc");
				groupItemNode.appendChild("id",id);
				groupItemNode.appendChild("name",name);
				groupItemNode.appendChild("desc",desc);
				String display_mode = groupNode.getAttributeValue("viewType");
				groupItemNode.appendChild("display_mode",display_mode);

				XulDataNode postersNode = DataModelUtils.getPostersNode(groupNode);

				groupItemNode.appendChild(postersNode);
				XulDataNode productListNode = buildProductInfo(groupNode);
				groupItemNode.appendChild(productListNode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		groupListNode.setAttribute("state", productsNode.getAttributeValue("state"));
		groupListNode.setAttribute("sub_state", productsNode.getAttributeValue("sub_state"));
		groupListNode.setAttribute("boss_state", productsNode.getAttributeValue("boss_state"));
		groupListNode.setAttribute("reason", productsNode.getAttributeValue("reason"));
		return groupListNode;
	}

	/**
	 * Maps each productInfo node of one group to a "product" node. orderState, buyTime and similar
	 * fields exist only when prepareProductInfo matched the product against the ordered lists, so
	 * unordered products get null values for them. Discount and channel entries come from the maps
	 * filled during the current getProductsWithDiscount run.
	 */
	private XulDataNode buildProductInfo(XulDataNode groupNode) {
		XulDataNode productListNode = XulDataNode.obtainDataNode("product_list");
		for (XulDataNode productNode = groupNode.getFirstChild(); productNode != null; productNode = productNode.getNext()) {
			XulDataNode pNode = productListNode.appendChild("product");

			String orderState = productNode.getAttributeValue("orderState");//0未定购，1已定购
			String id = productNode.getChildNodeValue("id");
			String productId = productNode.getChildNodeValue("productId");
			String productName = productNode.getChildNodeValue("name");
			String productDesc = productNode.getChildNodeValue("desc");
			String productType = productNode.getAttributeValue("productType");
			pNode.setAttribute("order_state", orderState);
			pNode.setAttribute("product_type", productType);
			pNode.appendChild("id",id);
			pNode.appendChild("name",productName);
			pNode.appendChild("desc",productDesc);

			// The bg image is appended to the source posters node itself before cloning, so the
			// tree held in productsNode is changed as well.
			XulDataNode postersNode = productNode.getChildNode("posters");
			if(postersNode != null){
				postersNode.appendChild("image", productNode.getChildNodeValue("BG")).setAttribute("type", "bg");
				pNode.appendChild(postersNode.makeClone());
			}

			pNode.appendChild("whether_renew", productNode.getChildNodeValue("whetherRenew"));

			pNode.appendChild("auto_renew", productNode.getChildNodeValue("autoRenew"));

			pNode.appendChild("buy_time", productNode.getChildNodeValue("buyTime"));
			pNode.appendChild("use_state", productNode.getChildNodeValue("useState"));
			pNode.appendChild("exp_begin_time", productNode.getChildNodeValue("expBeginTime"));
			pNode.appendChild("exp_end_time", productNode.getChildNodeValue("expEndTime"));
			pNode.appendChild("video_id", productNode.getChildNodeValue("videoId"));
			pNode.appendChild("video_name", productNode.getChildNodeValue("videoName"));

			// Looked up by the plain productId, not by the composite id used for discounts and
			// channels. A product absent from the contract map gets a null value here.
			pNode.appendChild("auto_renew_contract", productContractMap.get(productId));

			// Discount and channel maps are keyed by the composite id, matching how the fan-outs
			// stored them.
			pNode.appendChild(buildDiscountInfo(id));
			pNode.appendChild(buildChannelInfo(id));
		}

		return productListNode;
	}

	/**
	 * Converts the stored purchase_channel_info entries for one product into channel_info nodes.
	 * The mode attribute is taken from the mode_id attribute set by buildPurchaseChannels. A
	 * missing or empty entry yields an empty channel_list rather than null.
	 */
	private XulDataNode buildChannelInfo(String id) {
		XulDataNode chlNode = XulDataNode.obtainDataNode("channel_list");
		XulDataNode channelListNode = productChannelMap.get(id);
		if(channelListNode != null && channelListNode.size() > 0) {
			for (XulDataNode channelInfoNode = channelListNode.getFirstChild(); channelInfoNode != null; channelInfoNode = channelInfoNode.getNext()) {
				XulDataNode chNode = chlNode.appendChild("channel_info");
				chNode.appendChild("id",channelInfoNode.getChildNodeValue("id"));
				chNode.appendChild("name",channelInfoNode.getChildNodeValue("name"));
				chNode.appendChild("desc",channelInfoNode.getChildNodeValue("desc"));
				chNode.setAttribute("mode", channelInfoNode.getAttributeValue("mode_id"));

				XulDataNode postersNode = channelInfoNode.getChildNode("posters");
				if(postersNode != null){
					chNode.appendChild(postersNode.makeClone());
				}
			}
		}

		return chlNode;
	}

	/**
	 * Turns one product's stored discount entries into buy_methods/method nodes with price,
	 * original price and duration. Each entry's "id" is the JSON rule written by
	 * buildProductDiscountList and its "productId" is the composite product id; both are parsed
	 * back here. With no stored entries, a single method is built from the product id alone.
	 */
	private XulDataNode buildDiscountInfo(String pId) {
		XulDataNode dlNode = XulDataNode.obtainDataNode("buy_methods");
		XulDataNode discountListNode = productDiscountMap.get(pId);
		if(discountListNode != null && discountListNode.size() > 0) {
			for (XulDataNode discountNode = discountListNode.getFirstChild(); discountNode != null; discountNode = discountNode.getNext()) {
				XulDataNode dNode = dlNode.appendChild("method");

				discountNode.getChildNodeValue("ruler_id");
				String rulerName = discountNode.getChildNodeValue("ruler_name_chn");
				String payProductId = discountNode.getChildNodeValue("productId");
				String payRulerId = discountNode.getChildNodeValue("id");

				DataModelUtils.ProductId productId = DataModelUtils.parseProductId(payProductId);
				DataModelUtils.ProductRulerId rulerId = DataModelUtils.ProductRulerId.parseObject(payRulerId);

				String price = "";
				String originalPrice = "";
				// An empty rule id means no discount rule applies. Price and original price are
				// then both the product price, so "25" gives "25.00" for each.
				if (TextUtils.isEmpty(rulerId.rulerId)) {
					double pPrice = XulUtils.tryParseDouble(productId.price, 0);
					price = String.format("%.2f", pPrice);
					originalPrice = price;
				} else {
					// With a rule, price comes from calculatePrice, and the original price is the
					// unit price times the rule's purchase count. For a unit price of "10" and a
					// count of "3", the original price is "30.00".
					try {
						price = String.format("%.2f", rulerId.calculatePrice(productId));
						originalPrice = String.format("%.2f", XulUtils.tryParseDouble(productId.price, 0) * XulUtils.tryParseInt(rulerId.amount));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				// The key is spelled "curreny" to match what buildProductDiscountList wrote.
				String currencyType = discountNode.getChildNodeValue("curreny");
				int amount = XulUtils.tryParseInt(productId.amount);

				int rulerAmount = XulUtils.tryParseInt(rulerId.amount);
				// Duration is the product's amount times the rule's count, in the product's price
				// unit. An amount of "1" and a count of "3" with unit "month" gives time_len "3"
				// and time_len_unit "month".
				String timeLen = String.valueOf(amount * rulerAmount);
				String timeLenUnit = productId.priceUnit;

				dNode.appendChild("id",payRulerId);
				dNode.appendChild("product_id", pId);
				dNode.appendChild("name", rulerName);
				dNode.appendChild("auto_renew", discountNode.getChildNodeValue("auto_renew"));
				dNode.appendChild("desc", discountNode.getChildNodeValue("desc"));
				dNode.appendChild("enjoy_billing_rule_times", discountNode.getChildNodeValue("enjoy_billing_rule_times"));
				dNode.appendChild("price", price);
				dNode.appendChild("original_price", originalPrice);
				dNode.appendChild("currency_type",currencyType);
				dNode.appendChild("time_len", timeLen);
				dNode.appendChild("time_len_unit", timeLenUnit);

				XulDataNode postersNode = discountNode.getChildNode("posters");
				if(postersNode != null){
					dNode.appendChild(postersNode.makeClone());
				}
			}
		}else{
			// Fallback method with empty id, name, description and currency. Its price is the
			// product's own price to two decimals, and time_len is the product amount alone, with
			// no rule factor.
			XulDataNode dNode = dlNode.appendChild("method");
			DataModelUtils.ProductId productId = DataModelUtils.parseProductId(pId);
			double pPrice = XulUtils.tryParseDouble(productId.price, 0);
			String price = String.format("%.2f", pPrice);

			String originalPrice = price;

			int amount = XulUtils.tryParseInt(productId.amount);
			dNode.appendChild("id", "");
			dNode.appendChild("product_id", pId);
			dNode.appendChild("name", "");
			dNode.appendChild("desc", "");
			dNode.appendChild("price", price);
			dNode.appendChild("original_price", originalPrice);
			dNode.appendChild("currency_type","");
			dNode.appendChild("time_len", String.valueOf(amount));
			dNode.appendChild("time_len_unit", productId.priceUnit);
		}
		return dlNode;
	}


	//获取用户的自动续费的产品列表
	private XulDataOperation getUserContract(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		// Fetches auto-renew sign-up state for a comma-separated product list and delivers a
		// "result" node with state, reason and a productList. The reply is parsed as JSON. Each
		// child of auto_renew_buy_product names a product by its node name and carries
		// auto_renew_state as an attribute. Without that child the call fails, even when the reply
		// parsed and carried a result state.
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();


				String productIds = clauseInfo.getConditionValue("productIds");

				String dispatchUrl = "n60_a_49";
				XulHttpStack.newTask(dispatchUrl)
						.addQuery("nns_buy_product_id",productIds)
						.get(new XulHttpResponseHandler(){
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode epg = XulDataNode.buildFromJson(rsp.data);

										XulDataNode result = XulDataNode.obtainDataNode("result");
										if(epg != null) {
											XulDataNode resultNode = epg.getChildNode("result");
											if(resultNode != null){
												result.appendChild("state",resultNode.getChildNodeValue("state"));
												result.appendChild("reason",resultNode.getChildNodeValue("reason"));
											}

											XulDataNode listNode = epg.getChildNode("auto_renew_buy_product");
											if(listNode != null){
												XulDataNode productList = XulDataNode.obtainDataNode("productList");

												for (XulDataNode firstChild = listNode.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
													XulDataNode product = XulDataNode.obtainDataNode("product");
													product.appendChild("id",firstChild.getName());
													product.appendChild("auto_renew",firstChild.getAttributeValue("auto_renew_state"));
													productList.appendChild(product);
												}

												result.appendChild(productList);
												ctx.deliverResult(callback, clause, result);
												return 0;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									clause.setError(-1, "获取用户签约信息失败");
									ctx.deliverError(callback, clause);
								} else {
									clause.setError(-1, "获取用户签约信息失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				return true;
			}
		};
	}

	//获取用户的卡券信息
	private XulDataOperation getUserCards(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		// Fetches the user's cards filtered by use state, card serial and card type ids. It
		// delivers a "result" node with state, reason and a card_list whose field names drop the
		// server's nns_ prefix. Only a reply with a "list" child is delivered; anything else,
		// including a parse failure, reports a clause error.
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();

				String useState = clauseInfo.getConditionValue("use_state");
				String cardSn = clauseInfo.getConditionValue(DK_CARD_SN);
				String cardTypeIds = clauseInfo.getConditionValue("card_type_ids");

				String dispatchUrl = "n218_a_6";
				XulHttpStack.newTask(dispatchUrl)
					.addQuery("nns_use_state",useState)
					.addQuery("nns_card_sn",cardSn)
					.addQuery("nns_card_type_ids",cardTypeIds)
						.get(new XulHttpResponseHandler(){
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode epg = XulDataNode.build(rsp.data);

										XulDataNode result = XulDataNode.obtainDataNode("result");

										if(epg != null){

											XulDataNode resultNode = epg.getChildNode("result");
											if(resultNode != null){
												result.appendChild("state",resultNode.getChildNodeValue("state"));
												result.appendChild("reason",resultNode.getChildNodeValue("reason"));
											}

											XulDataNode listNode = epg.getChildNode("list");
											if(listNode != null){
												XulDataNode cardList = XulDataNode.obtainDataNode("card_list");
												for (XulDataNode firstChild = listNode.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
													XulDataNode card = XulDataNode.obtainDataNode("card");

													card.appendChild("id",firstChild.getChildNodeValue("nns_id"));
													card.appendChild("card_type_id",firstChild.getChildNodeValue("nns_card_type_id"));
													card.appendChild("card_batch_id",firstChild.getChildNodeValue("nns_card_batch_id"));
													card.appendChild("card_sn",firstChild.getChildNodeValue("nns_card_sn"));
													card.appendChild("from",firstChild.getChildNodeValue("nns_from"));
													card.appendChild("use_state",firstChild.getChildNodeValue("nns_use_state"));
													card.appendChild("begin_date",firstChild.getChildNodeValue("nns_begin_date"));
													card.appendChild("expire_date",firstChild.getChildNodeValue("nns_expire_date"));
													card.appendChild("create_time",firstChild.getChildNodeValue("nns_create_time"));
													card.appendChild("cp_id",firstChild.getChildNodeValue("nns_cp_id"));
													card.appendChild("cp_name",firstChild.getChildNodeValue("nns_cp_name"));
													card.appendChild("start_time",firstChild.getChildNodeValue("nns_start_time"));
													card.appendChild("end_time",firstChild.getChildNodeValue("nns_end_time"));

													cardList.appendChild(card);
												}

												result.appendChild(cardList);
												ctx.deliverResult(callback, clause, result);
												return 0;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									clause.setError(-1, "获取用户卡券失败");
									ctx.deliverError(callback, clause);
								} else {
									clause.setError(-1, "获取用户卡券失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				return true;
			}
		};
	}

	//Boss钱包支付
	private XulDataOperation getBossWalletPay(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		// Sends a wallet payment for an existing order, using the order id and the channel and
		// product parsed from their composite ids. The delivered "result" holds code and reason
		// from the reply's result node, absent when that node is missing, plus the raw value of
		// its "data" child. A reply that fails to parse ends in the catch block with a clause
		// error.
		XulDataOperation xulDataOperation = new XulDataOperation(){

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();
				String orderId = clauseInfo.getConditionValue("orderId");
				String payChannelId = clauseInfo.getConditionValue("payChannelId");
				String payProductId = clauseInfo.getConditionValue("payProductId");
				String payRulerId = clauseInfo.getConditionValue("rulerId");
				DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(payChannelId);
				DataModelUtils.ProductId payProduct = DataModelUtils.parseProductId(payProductId);
				DataModelUtils.ProductRulerId.parseObject(payRulerId);

				XulHttpStack.newTask("n60_a_17")
						.addQuery("nns_order_id", orderId)
						.addQuery("nns_channel_id", payChannel.channelId)
						.addQuery("nns_mode_id", payChannel.modeId)
						.addQuery("nns_body", payProduct.name)
						.addQuery("nns_attach","")
						.addQuery("nns_goods_tag","")
						.addQuery("nns_product_id", payProduct.productId)
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {

								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode epg = XulDataNode.build(rsp.data);

										XulDataNode result = epg.getChildNode("result");
										XulDataNode dataNode = XulDataNode.obtainDataNode("result");
										if(result != null) {
											dataNode.appendChild("code", result.getChildNodeValue("state"));
											dataNode.appendChild("reason", result.getChildNodeValue("reason"));
										}
										dataNode.appendChild("data", epg.getChildNodeValue("data"));

										ctx.deliverResult(callback, clause, dataNode);

									} catch (Exception e) {
										XulLog.e(TAG, e);
										clause.setError(-1, "BOSS钱包支付失败");
										ctx.deliverError(callback, clause);
									}
								} else {
									clause.setError(-1, "BOSS钱包支付失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});

				return true;
			}
		};

		return xulDataOperation;
	}

	//boss多支付订购
	private XulDataOperation getBossPay(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		// Sends a payment for an existing order with the same parameters as getBossWalletPay but a
		// different dispatch name. The result adds boss_state and the pay channel and mode ids,
		// and attaches the reply's own pay_order node rather than a clone.
		XulDataOperation xulDataOperation = new XulDataOperation(){

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();
				String orderId = clauseInfo.getConditionValue("orderId");
				String payChannelId = clauseInfo.getConditionValue("payChannelId");
				String payProductId = clauseInfo.getConditionValue("payProductId");
				String payRulerId = clauseInfo.getConditionValue("rulerId");
				DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(payChannelId);
				DataModelUtils.ProductId payProduct = DataModelUtils.parseProductId(payProductId);
				DataModelUtils.ProductRulerId.parseObject(payRulerId);

				XulHttpStack.newTask("n60_a_32")
						.addQuery("nns_order_id", orderId)
						.addQuery("nns_channel_id", payChannel.channelId)
						.addQuery("nns_mode_id", payChannel.modeId)
						.addQuery("nns_body", payProduct.name)
						.addQuery("nns_attach","")
						.addQuery("nns_goods_tag","")
						.addQuery("nns_product_id", payProduct.productId)
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {

								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode dataNode = XulDataNode.obtainDataNode("result");

										XulDataNode epg = XulDataNode.build(rsp.data);
										if(epg != null) {//不为null就解析状态
											XulDataNode result = epg.getChildNode("result");
											if(result != null){
												dataNode.appendChild("code", result.getChildNodeValue("state"));
												dataNode.appendChild("boss_state", result.getChildNodeValue("boss_state"));
												dataNode.appendChild("reason", result.getChildNodeValue("reason"));

											}

											dataNode.appendChild("pay_channel_id", epg.getChildNodeValue("nns_pay_channel_id"));
											dataNode.appendChild("pay_mode_id", epg.getChildNodeValue("nns_pay_mode_id"));

											if(epg.getChildNode("pay_order") != null){
												dataNode.appendChild(epg.getChildNode("pay_order")); //传过来的是一个节点
											}

											ctx.deliverResult(callback, clause, dataNode);
										}

									} catch (Exception e) {
										XulLog.e(TAG, e);
										clause.setError(-1, "BOSS钱包支付失败");
										ctx.deliverError(callback, clause);
									}
								} else {
									clause.setError(-1, "BOSS钱包支付失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});

				return true;
			}
		};

		return xulDataOperation;
	}

	//兑换观影券
	private XulDataOperation getExchangeVideoCoupon(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo){
		// Exchanges one card for a video: the card count is fixed at 1, the order type is
		// exchange_card, and the video type is converted with mediaType2Id. The media id and the
		// cp media id are both split into parts, and the video name is sent twice, as order name
		// and as video name. The parsed reply is delivered as is.
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();
				String cardSN = clauseInfo.getConditionValue(DK_CARD_SN);
				String mediaId = clauseInfo.getConditionValue("mediaId");
				DataModelUtils.MediaId media = DataModelUtils.parseMediaId(mediaId);
				String cpMedia_Id = clauseInfo.getConditionValue(DK_CPMEDIA_ID);
				DataModelUtils.CPMediaId cpMedia = DataModelUtils.parseCPMediaId(cpMedia_Id);
				String productId = clauseInfo.getConditionValue("productId");
				String mediaName = clauseInfo.getConditionValue("mediaName");

				XulHttpStack.newTask("n218_a_4")
						.addQuery("nns_name", mediaName)
						.addQuery("nns_order_type", "exchange_card")
						.addQuery("nns_card_num", 1)
						.addQuery("nns_video_type", DataModelUtils.mediaType2Id(media.videoType))
						.addQuery("nns_card_sn", cardSN)
						.addQuery("nns_video_id", media.videoId)
						.addQuery("nns_video_name", mediaName)
						.addQuery("nns_product_id", productId)

						.addQuery("nns_cp_video_id", cpMedia.cpVideoId)
						.addQuery("nns_cp_id", cpMedia.cpId)
						.get(new XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								if(rsp.code == 200 && rsp.data != null){
									try{
										XulDataNode epg = XulDataNode.build(rsp.data);
										ctx.deliverResult(callback,clause, epg);
									}catch (Exception e){
										XulLog.e(TAG, e);
										clause.setError(-1, "兑换观影券失败");
										ctx.deliverError(callback, clause);
									}

								}else {
									clause.setError(-1, "兑换观影券失败");
									ctx.deliverError(callback, clause);
								}

								return 0;
							}
						});


				return true;
			}
		};
	}

	//获取剩余兑换观影券次数
	private XulDataOperation getRemainExchangeTimes(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo){
		// Takes no conditions. The reply is parsed as JSON and delivered unchanged; a non-200
		// status, an empty body or a parse exception reports an error.
		return new XulDataOperation(){
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();

				XulHttpStack.newTask("n60_a_25")
							.get(new XulHttpResponseHandler() {
								@Override
								public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
									if (rsp.code == 200 && rsp.data != null) {
										try {
											XulDataNode data = XulDataNode.buildFromJson(rsp.data);
											ctx.deliverResult(callback, clause, data);

										} catch (Exception e) {
											XulLog.e(TAG, e);
											clause.setError(-1, "获取剩余次数失败");
											ctx.deliverError(callback, clause);
										}
									} else {
										clause.setError(-1, "获取剩余次数失败");
										ctx.deliverError(callback, clause);
									}
									return 0;
								}
							});
				return true;
			}
		};

	}

	/**
	 * Fetches the discount rules of one product. Only the plain product id is sent, but the full
	 * composite id is kept so buildProductDiscountList can price each rule from it. The built list
	 * is also kept in productDiscountInfo, and a parse failure and a failed request report
	 * different error texts.
	 */
	private XulDataOperation getProductDiscountList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final  Clause clause = clauseInfo.getClause();

				final String productId = clauseInfo.getConditionValue("productId");
				DataModelUtils.ProductId productInfo = DataModelUtils.parseProductId(productId);

				XulHttpStack.newTask("n219_a_12")
						.addQuery("nns_product_id", productInfo.productId)
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {

								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode dataNode = XulDataNode.build(rsp.data);
										productDiscountInfo = buildProductDiscountList(dataNode, productId);
										ctx.deliverResult(callback, clause, productDiscountInfo);
									} catch (Exception e) {
										clause.setError(-1, "解析资费策略数据失败");
										ctx.deliverError(callback, clause);
									}
								} else {
									clause.setError(-1, "获取资费策略失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				return true;
			}
		};
	}

	/**
	 * Converts each server discount rule into a discount_info node whose "id" is the rule
	 * serialised by ProductRulerId.buildJSON, so later callers can rebuild the rule with
	 * parseObject. Each node carries prices, a validity text, posters and a type attribute. A null
	 * input returns null, and a reply without discount_list returns an empty list.
	 */
	private XulDataNode buildProductDiscountList(XulDataNode dataNode, String productId) {
		XulDataNode result = null;
		if(dataNode == null) {
			return result;
		}
		result = XulDataNode.obtainDataNode("discount_list");

		XulDataNode discountList = dataNode.getChildNode("discount_list");
		if (discountList != null) {
			for (XulDataNode child = discountList.getFirstChild(); child != null; child = child.getNext()) {
				XulDataNode discountInfo = XulDataNode.obtainDataNode("discount_info");

				DataModelUtils.ProductRulerId rulerId = new DataModelUtils.ProductRulerId();
				rulerId.rulerId = child.getChildNodeValue("ruler_id");
				rulerId.rulerName = child.getChildNodeValue("ruler_name_chn");
				XulDataNode validityNode = child.getChildNode("ruler_validity");
				if (validityNode != null) {
					rulerId.beginTime = validityNode.getValue();
					rulerId.endTime = validityNode.getValue();
				}
				rulerId.amount = child.getChildNodeValue("need_purchased_times");
				rulerId.discount =  child.getChildNodeValue("discount");
				// full_off is read only when an ext_datas child exists, and the discount name and
				// currency only when a discount_type child exists; otherwise those rule fields
				// keep their defaults.
				if (child.getChildNode("ext_datas") != null) {
					rulerId.fullOff = child.getChildNode("ext_datas").getChildNodeValue("full_off");
				}
				if (child.getChildNode("discount_type") != null) {
					rulerId.discountName = child.getChildNode("discount_type").getChildNodeValue("type_name");
					discountInfo.appendChild("curreny", child.getChildNode("discount_type").getChildNodeValue("curreny"));
				}

				// This JSON id is how the parsed rule fields travel onward; buildDiscountInfo and
				// createPayOrder rebuild the rule from it.
				String id = DataModelUtils.ProductRulerId.buildJSON(rulerId);

				discountInfo.appendChild("id", id);
				discountInfo.appendChild("productId", productId);
				discountInfo.appendChild("ruler_id", rulerId.rulerId);
				discountInfo.appendChild("ruler_name_chn", rulerId.rulerName);
				if (validityNode != null) {
					discountInfo.appendChild(validityNode.makeClone());
				}
				discountInfo.appendChild("need_purchased_times", rulerId.amount);
				discountInfo.appendChild("discount", rulerId.discount);
				discountInfo.appendChild("auto_renew", child.getChildNodeValue("auto_renew"));
				discountInfo.appendChild("enjoy_billing_rule_times", child.getChildNodeValue("enjoy_billing_rule_times"));

				String desc = child.getChildNodeValue("descriptions");
				discountInfo.appendChild("desc", desc);
				// show_desc is set to "1" only for a non-empty description; otherwise the
				// attribute is absent.
				if (!TextUtils.isEmpty(desc)) {
					discountInfo.setAttribute("show_desc", "1");
				}

				String image_h = child.getChildNodeValue("image_h");
				String image_v = child.getChildNodeValue("image_v");
				String image_s = child.getChildNodeValue("image_s");

				// The horizontal image fills both the main and the horizontal slots.
				XulDataNode images = XulDataNode.obtainDataNode("posters");
				images.appendChild("image").setAttribute("type", "main").setValue(image_h);
				images.appendChild("image").setAttribute("type", "horizontal").setValue(image_h);
				images.appendChild("image").setAttribute("type", "vertical").setValue(image_v);
				images.appendChild("image").setAttribute("type", "square").setValue(image_s);
				discountInfo.appendChild(images);

				DataModelUtils.ProductId productObject = DataModelUtils.parseProductId(productId);
				double price = rulerId.calculatePrice(productObject);
				String showPrice;
				// A whole price is shown without decimals and any other price with two: 30.0
				// becomes "¥30" and 29.9 becomes "¥29.90". The whole-number test relies on an int
				// cast, so it only holds for prices within int range.
				if (0.0 == price - (int) price) {
					showPrice = "\u00A5" + (int) price;
				} else {
					showPrice = String.format("\u00A5%.2f", price);
				}

				discountInfo.appendChild("showPrice", showPrice);
				discountInfo.appendChild("price", String.valueOf(price));

				// amount × rulerAmount gives the period count. For unit "month", a product amount
				// of 1 and a rule count of 1 give just "月", while 1 and 3 give "3月". The same
				// pattern holds for year, day, "a" and hour.
				int amount = XulUtils.tryParseInt(productObject.amount);
				int rulerAmount = XulUtils.tryParseInt(rulerId.amount);
				String unit = productObject.priceUnit;
				String validTime;
				if ("year".equals(unit)) {
					if(1 == amount * rulerAmount) {
						validTime = "年";
					} else {
						validTime = amount * rulerAmount + "年";
					}
				} else if ("month".equals(unit)) {
					if(1 == amount * rulerAmount) {
						validTime = "月";
					} else {
						validTime = amount * rulerAmount + "月";
					}
				} else if ("day".equals(unit)) {
					if(1 == amount * rulerAmount) {
						validTime = "天";
					} else {
						validTime = amount * rulerAmount + "天";
					}
				} else if ("a".equals(unit)) {
					if(1 == amount * rulerAmount) {
						validTime = "部";
					} else {
						validTime = amount * rulerAmount + "部";
					}
				} else if ("hour".equals(unit)) {
					if(1 == amount * rulerAmount) {
						validTime = "小时";
					} else {
						validTime = amount * rulerAmount + "小时";
					}
				} else {
					// An unknown unit is appended as it stands, so 2 of "week" gives "2week", and
					// a null unit gives "2null".
					validTime = (amount * rulerAmount) + unit;
				}
				discountInfo.appendChild("validTime", validTime);

				// The original price is the unit price times the rule count, for example 15 × 2 =
				// 30, shown through formatPrice as "原价¥30". A non-numeric price that throws
				// NumberFormatException leaves it at 0 after the trace is printed.
				double orignalPrice = 0;
				try {
					orignalPrice = Double.valueOf(productObject.price) * rulerAmount;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				String showOriginalPrice = "原价\u00A5" + formatPrice(String.valueOf(orignalPrice));

				// The original price is attached only for rules whose type name is "discount", but
				// every node gets the type name as its "type" attribute.
				if("discount".equals(rulerId.discountName)) {
					discountInfo.appendChild("showOriginalPrice", showOriginalPrice);
				}
				discountInfo.setAttribute("type", rulerId.discountName);


				result.appendChild(discountInfo);
			}
		}

		return result;
	}

	/**
	 * Formats a price string, dropping decimals for whole numbers. "30.0" gives "30", "29.5" gives
	 * "29.50", an empty or null string gives "", and a non-numeric one gives "0".
	 */
	private String formatPrice(String price) {
		if (TextUtils.isEmpty(price)) {
			return "";
		}
		double p = 0;
		try {
			p = Double.valueOf(price);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if( 0.0 == p - (int)p){
			price = String.valueOf((int)p);
		} else {
			price = String.format("%.2f", p);
		}
		return price;
	}

	/**
	 * Fetches the pay channels of one product and cp id, filtered by the "filter" condition, and
	 * delivers the list built by buildPurchaseChannels, also keeping it in payChannelInfo. The
	 * channel handler is wrapped by a task barrier. That barrier's onOk runnable sends an icon
	 * request, and its onError runnable reports a clause error.
	 */
	private XulDataOperation getPurchaseChannelInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();

				final XulHttpTaskBarrier getPayChannelList = new XulHttpTaskBarrier();
				getPayChannelList.onOk(new Runnable() {
					@Override
					public void run() {
						XulHttpStack.newTask("n36_a_3")
								.addQuery("nns_type", "public_terminal_icon")
								.get(new XulHttpStack.XulHttpResponseHandler() {
									@Override
									public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
										Clause clause = clauseInfo.getClause();
										if (rsp.code == 200 && rsp.data != null) {
											try {
												XulDataNode epg = XulDataNode.build(rsp.data);
												if (epg != null) {
													epg.getChildNode("il", "i");
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											rsp.code = -1;
											clause.setError(-1, "获取订购列表图片失败");
											ctx.deliverError(callback, clause);
										}
										return 0;
									}
								});
					}
				});
				getPayChannelList.onError(new Runnable() {
					@Override
					public void run() {
						clause.setError(-1, "获取资费策略失败");
						ctx.deliverError(callback, clause);
					}
				});

				String productId = clauseInfo.getConditionValue("productId");
				// filter is final because the response handler captures it; an empty or null
				// filter keeps every channel.
				final String filter = clauseInfo.getConditionValue("filter");
				String cpId = clauseInfo.getConditionValue(DK_CP_ID);
				DataModelUtils.ProductId productInfo = DataModelUtils.parseProductId(productId);
				XulHttpStack.newTask("n60_a_3")
						.addQuery("nns_product_id", productInfo.productId)
						.addQuery("nns_cp_id", cpId)
						.get(getPayChannelList.wrap(new XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								Clause clause = clauseInfo.getClause();
								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode channelNode = XulDataNode.build(rsp.data);
										// When channel_list is absent, buildPurchaseChannels
										// receives null and returns an empty list. Only an
										// exception from parsing reports an error.
										channelNode = channelNode.getChildNode("channel_list");
										payChannelInfo = buildPurchaseChannels(channelNode, filter);
										ctx.deliverResult(callback, clauseInfo.getClause(), payChannelInfo);
									} catch (Exception e) {
										clause.setError(-1, "解析支付渠道数据失败");
										ctx.deliverError(callback, clause);
									}
								} else {
									clause.setError(-1, "获取支付渠道失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						}));
				return true;
			}
		};
	}

	/**
	 * Walks the given node and every following sibling. Each one's "name" and the value at the
	 * nested l/il/i path, empty when absent, are passed as a pair to updatePayImageInfo.
	 */
	private void addImageToPayChanneltInfo(XulDataNode i) {
		for (; i != null; i = i.getNext()) {
			String name = i.getChildNodeValue("name");
			XulDataNode iChildNode = i.getChildNode("l", "il", "i");
			String main = "";
			if (iChildNode != null) {
				main = iChildNode.getValue();
			}
			updatePayImageInfo(name,main);
		}
	}

	/**
	 * Appends an image to the first node, from payChannelInfo's purchase_channel_info child
	 * onward, whose mode_id attribute equals id, then stops, so later duplicates are left alone.
	 * Requires payChannelInfo to be set and id to be non-null.
	 */
	private void updatePayImageInfo(String id, String main) {
		for (XulDataNode payItem = payChannelInfo.getChildNode("purchase_channel_info"); payItem != null; payItem = payItem.getNext()) {
			String payChannelId = payItem.getAttributeValue("mode_id");
			if (id.equals(payChannelId)){
				payItem.appendChild("image", main);
				break;
			}
		}
	}

	/**
	 * Same request and reply handling as doAAAUnsubscribeProduct, with a different dispatch name.
	 * A reply whose result/state is "300000" yields a "result" node of "0", and any other parsed
	 * reply yields "1".
	 */
	private XulDataOperation doUnsubscribeProduct(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final String productId = clauseInfo.getConditionValue("productId");
		return  new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				String dispatchUrl = "n219_a_10";
				XulHttpStack.newTask(dispatchUrl)
						.addQuery("nns_product_id", productId)
						.get(new XulHttpResponseHandler(){
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								Clause clause = clauseInfo.getClause();
								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode epg = XulDataNode.build(rsp.data);
										if (epg != null) {
											// 300000为成功, 否则是失败
											if ("300000".equals(epg.getChildNode("result", "state").getValue())) {
												ctx.deliverResult(callback, clause, XulDataNode.obtainDataNode("result", "0"));
											} else {
												ctx.deliverResult(callback, clause, XulDataNode.obtainDataNode("result", "1"));
											}
											return 0;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									clause.setError(-1, "退订产品失败");
									ctx.deliverError(callback, clause);
								} else {
									clause.setError(-1, "退订产品失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				return true;
			}
		};
	}


	/**
	 * Does nothing until exec, which starts the three-step chain in prepareProductInfo. exec
	 * returns true at once, and the result arrives later through the callback.
	 */
	private XulDataOperation getProductList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		 XulDataOperation getProductList =  new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				prepareProductInfo(ctx, clauseInfo, callback);
				return true;
			}
		};
		return getProductList;
	}

	/**
	 * Runs three requests in sequence. The catalogue request, sent last in this method, builds
	 * productInfo. Its barrier's onOk sends the ordered-products request that marks orderState,
	 * and that request's barrier onOk sends the image request, whose handler delivers productInfo.
	 * Each barrier's onError delivers the clause with whatever error it already carries.
	 */
	private void prepareProductInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final XulDataCallback callback) {
		final XulHttpTaskBarrier getProductListBarrier = new XulHttpTaskBarrier();
		final XulHttpTaskBarrier getOrderedBillBarrier = new XulHttpTaskBarrier();

		// Third step, run only after the ordered-products handler. The images it finds are written
		// into productInfo, which is delivered even when parsing the image reply throws.
		getOrderedBillBarrier.onOk(new Runnable() {
			@Override
			public void run() {
				XulHttpStack.newTask("n36_a_3")
						.addQuery("nns_type", "public_product_image")
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								Clause clause = clauseInfo.getClause();
								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode epg = XulDataNode.build(rsp.data);
										if(epg != null){
											XulDataNode i = epg.getChildNode("il", "i");
											addImageToProductInfo(i);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									ctx.deliverResult(callback, clauseInfo.getClause(), productInfo);
								} else {
									rsp.code = -1;
									clause.setError(-1, "获取订购列表图片失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
			}
		});

		getOrderedBillBarrier.onError(new Runnable() {
			@Override
			public void run() {
				ctx.deliverError(callback, clauseInfo.getClause());
			}
		});

		getProductListBarrier.onOk(new Runnable() {
			@Override
			public void run() {
				// Second step. It uses the same dispatch name as getMyPurchasedOperation and walks
				// the user_product and device_product lists of the reply.
				XulHttpStack.newTask("n219_a_1")
						.get(getOrderedBillBarrier.wrap(new XulHttpResponseHandler(){
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								Clause clause = clauseInfo.getClause();
								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode dataNode = XulDataNode.build(rsp.data);
										XulDataNode userProduct = dataNode.getChildNode("user_product");
										XulDataNode deviceProduct = dataNode.getChildNode("device_product");

										// 遍历可订购产品，标记已订购状态
										for (XulDataNode productGroup = productInfo.getFirstChild(); productGroup != null; productGroup = productGroup.getNext()) {
											for (XulDataNode product = productGroup.getFirstChild(); product != null; product = product.getNext()) {

												// Every product starts unordered;
												// addOrderBillToProductInfo then sets it to "1" for
												// any matching ordered item.
												product.setAttribute("orderState", "0");

												String pid = product.getChildNodeValue("productId");

												if (userProduct != null) {
													// 用户级产品

													for (XulDataNode firstChild = userProduct.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
														addOrderBillToProductInfo(product, pid,firstChild);

														String productId = firstChild.getChildNodeValue("product_id");
														// The purchase details are appended on each match,
														// so a product listed in both user_product and
														// device_product gets two sets of these children.
														if (pid.equals(productId)) {
															product.appendChild("buyTime", firstChild.getChildNodeValue("buy_time"));
															product.appendChild("useState", firstChild.getChildNodeValue("use_state"));
															product.appendChild("expBeginTime", firstChild.getChildNodeValue("exp_begin_time"));
															product.appendChild("expEndTime", firstChild.getChildNodeValue("exp_end_time"));
															product.appendChild("videoName", firstChild.getChildNodeValue("video_name"));
															product.appendChild("videoId", DataModelUtils.buildMediaId(firstChild.getChildNodeValue("video_id"), "vod"));
														}
													}
												}

												if (deviceProduct != null) {
													// 设备级产品

													for (XulDataNode firstChild = deviceProduct.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
														addOrderBillToProductInfo(product, pid,firstChild);

														String productId = firstChild.getChildNodeValue("product_id");
														if (pid.equals(productId)) {
															product.appendChild("buyTime", firstChild.getChildNodeValue("buy_time"));
															product.appendChild("useState", firstChild.getChildNodeValue("use_state"));
															product.appendChild("expBeginTime", firstChild.getChildNodeValue("exp_begin_time"));
															product.appendChild("expEndTime", firstChild.getChildNodeValue("exp_end_time"));
															product.appendChild("videoName", firstChild.getChildNodeValue("video_name"));
															product.appendChild("videoId", DataModelUtils.buildMediaId(firstChild.getChildNodeValue("video_id"), "vod"));
														}
													}
												}
											}
										}
									} catch (Exception e) {
										XulLog.e(TAG,e);
										rsp.code = -1;
										clause.setError(-1, "解析已订购产品列表失败");
										ctx.deliverError(callback, clause);
									}
								} else {
									rsp.code = -1;
									clause.setError(-1, "获取已订购产品列表失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						}));
			}
		});

		getProductListBarrier.onError(new Runnable() {
			@Override
			public void run() {
				ctx.deliverError(callback, clauseInfo.getClause());
			}
		});

		// Missing product ids, group ids and product type are sent as empty strings. The cp id and
		// the "cp" origin are sent only when cpId is non-empty.
		String productIds = clauseInfo.getConditionValue("productIds");
		String cpId = clauseInfo.getConditionValue("cpId");
		String groupIds = clauseInfo.getConditionValue("groupIds");
		String productType = clauseInfo.getConditionValue("productType");
		XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n219_a_5")
										.addQuery("nns_product_id", productIds != null ? productIds : "")
										.addQuery("nns_group_ids", groupIds != null ? groupIds : "")
										.addQuery("nns_product_type", productType != null ? productType : "");
		if (!TextUtils.isEmpty(cpId)) {
			task.addQuery("nns_cp_id", cpId)
					.addQuery("nns_cp_from", "cp");
		}


		// First step. On success it only builds productInfo and returns without delivering;
		// delivery waits for the image step.
		task.get(getProductListBarrier.wrap(new XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
				Clause clause = clauseInfo.getClause();
				if (rsp.code == 200 && rsp.data != null) {
					try {
						XulDataNode epg = XulDataNode.build(rsp.data);
						String state = "", subState = "", bossState = "";
						String reason = "";
						if (epg != null) {
							XulDataNode resultNode = epg.getChildNode("result");
							if(resultNode != null){
								state = resultNode.getChildNodeValue("state");
								subState = resultNode.getChildNodeValue("sub_state");
								bossState = resultNode.getChildNodeValue("boss_state");
								reason =  resultNode.getChildNodeValue("reason");
								XulLog.d(TAG, "state:" + state + " subState:" + subState + " bossState:" + bossState + " reason:" + reason);
								if("300100".equals(state)){ //用户未找到，通知用户离线
									UserInfoProvider.notifyUserOffline();
								}
							}

							// The list is built and stored even when the state signals an offline
							// user. The four state values are kept as attributes so
							// buildProductGroupInfo can copy them on.
							productInfo = buildProductList(epg);
							productInfo.setAttribute("state", state);
							productInfo.setAttribute("sub_state", subState);
							productInfo.setAttribute("boss_state", bossState);
							productInfo.setAttribute("reason", reason);
							return 0;
						}
					} catch (Exception e) {
						XulLog.e(TAG, e);
					}
					rsp.code = -1;
					clause.setError(-1, "解析可订购列表失败");
					ctx.deliverError(callback, clause);
				} else {
					rsp.code = -1;
					clause.setError(-1, "获取可订购列表失败");
				}
				return 0;
			}
		}));
	}

	/**
	 * Marks one catalogue product as ordered when an ordered item carries the same product_id.
	 * Products whose productType attribute is "single" stay "0". Each match appends one more
	 * cornerMark child holding the cached string. Null inputs or an empty pid do nothing.
	 */
	private void addOrderBillToProductInfo(XulDataNode product, String pid, XulDataNode firstChild) {
		if(product == null || TextUtils.isEmpty(pid) || firstChild == null) {
			return;
		}

		String productId = firstChild.getChildNodeValue("product_id");
		if (pid.equals(productId) && !"single".equals(product.getAttributeValue("productType"))) {
			product.setAttribute("orderState", "1");
			product.appendChild("cornerMark", ProviderCacheManager.getCachedString("product_ordered_corner_mark"));
		}
	}

	/**
	 * Builds a productGroupList from the catalogue reply. Groups are keyed by nns_id in insertion
	 * order, and products are attached to their group by group_id; a product is dropped when no
	 * group has that id. Groups are then sorted by their index attribute, highest first, and
	 * groups left without products are omitted.
	 */
	private XulDataNode buildProductList(XulDataNode epg) {
		LinkedHashMap<String, XulDataNode> productGroup = new LinkedHashMap<String, XulDataNode>();
		boolean hasRecom = false;
		for (XulDataNode productGroupNode = epg.getChildNode("product_group", "i"); productGroupNode != null; productGroupNode = productGroupNode.getNext()) {
			XulDataNode pgNode = XulDataNode.obtainDataNode("productGroup");

			pgNode.setAttribute("id", productGroupNode.getChildNodeValue("nns_id"));
			pgNode.setAttribute("name", productGroupNode.getChildNodeValue("nns_name"));

			String viewType = productGroupNode.getChildNodeValue("nns_display_mode");
			pgNode.setAttribute("viewType", viewType);
			// 展示模式为1的分组只保留第一个，并排在最前
			if("1".equals(viewType)){
				if(hasRecom){
					continue;
				}
				pgNode.setAttribute("index", Integer.MAX_VALUE);
				hasRecom = true;
			}else{
				// Other groups sort by nns_priority; a missing or non-numeric priority counts as 0
				// in the comparator.
				pgNode.setAttribute("index", productGroupNode.getChildNodeValue("nns_priority"));
			}

			pgNode.setAttribute("desc", productGroupNode.getChildNodeValue("nns_desc"));
			pgNode.setAttribute("img_h", productGroupNode.getChildNodeValue("nns_image_h"));
			pgNode.setAttribute("img_v", productGroupNode.getChildNodeValue("nns_image_v"));
			pgNode.setAttribute("img_s", productGroupNode.getChildNodeValue("nns_image_s"));
			// A repeated nns_id replaces the earlier group node but keeps the first one's
			// position, since LinkedHashMap keeps insertion order for existing keys.
			productGroup.put(productGroupNode.getChildNodeValue("nns_id"), pgNode);
		}
		XulDataNode productDataNode = epg.getChildNode("product", "i");
		for (; productDataNode != null;) {
			// Siblings not named "i" are skipped without building a product.
			if (!"i".equals(productDataNode.getName())) {
				productDataNode = productDataNode.getNext();
				continue;
			}
			XulDataNode productInfo = XulDataNode.obtainDataNode("productInfo");

			String productId = productDataNode.getChildNodeValue("product_id");
			String productName = productDataNode.getChildNodeValue("product_name");
			String productFeeId = productDataNode.getChildNodeValue("product_fee_id");
			String productFeeName = productDataNode.getChildNodeValue("product_fee_name");
			String price = productDataNode.getChildNodeValue("price");
			String unit = productDataNode.getChildNodeValue("price_unit");
			String amount = productDataNode.getChildNodeValue("amount");
			String endTime = productDataNode.getChildNodeValue("exp_end_time");
			String productType = productDataNode.getChildNodeValue("product_type");
			String productDesc = productDataNode.getChildNodeValue("product_intro");

			String groupId = productDataNode.getChildNodeValue("group_id");
			String cpId = productDataNode.getChildNodeValue("cp_id");

			// DateTools reduces the "yyyy-MM-dd HH:mm:ss" end time to a "yyyy-MM-dd" date. That
			// date is packed into the composite id with price, fee, amount, unit and cp id.
			long second = DateTools.getTime("yyyy-MM-dd HH:mm:ss", endTime);
			String valid = DateTools.formatTime("yyyy-MM-dd", second);
			String id = DataModelUtils.buildProductId(productId, productType, productName, price, productFeeId, productFeeName, amount, unit, valid, cpId);

			productInfo.appendChild("id", id);

			productInfo.appendChild("productId",productId);
			productInfo.appendChild("name",productName);
			// priceShow keeps the raw price only if formatting throws; tryParseDouble already
			// turns bad input into 0, which gives "0.00元".
			String priceShow = price;
			try {
				priceShow = String.format("%.2f元", XulUtils.tryParseDouble(price, 0));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			productInfo.appendChild("price",price);
			productInfo.appendChild("productDesc",productDesc);
			productInfo.appendChild("groupId",groupId);
			productInfo.appendChild("cpId",cpId);
			productInfo.appendChild("priceShow",priceShow);
			productInfo.appendChild("desc", "");

			productInfo.appendChild(DataModelUtils.getPostersNodeV3(productDataNode));

			productInfo.appendChild("whetherRenew",productDataNode.getChildNodeValue("whether_renew"));
			productInfo.appendChild("autoRenew",productDataNode.getChildNodeValue("auto_renew"));
			productInfo.setAttribute("productType", productType);

			XulDataNode groupNode = productGroup.get(groupId);
			if (groupNode != null) {
				groupNode.appendChild(productInfo);
			}



			productDataNode = productDataNode.getNext();
		}
		ArrayList<XulDataNode> pgList = new ArrayList<XulDataNode>(productGroup.values());
		Collections.sort(pgList, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				XulDataNode lhsNode = (XulDataNode) lhs;
				XulDataNode rhsNode = (XulDataNode) rhs;

				// Indexes are parsed with default 0 and compared right to left, so the order is
				// descending: MAX_VALUE, 10 and 5 come out in that order. Collections.sort is
				// stable, so groups with equal indexes keep the server's order.
				Integer lIndex = XulUtils.tryParseInt(lhsNode.getAttributeValue("index"), 0);
				Integer rIndex = XulUtils.tryParseInt(rhsNode.getAttributeValue("index"),0);
				return rIndex.compareTo(lIndex);
			}
		});

		XulDataNode pgListNode = XulDataNode.obtainDataNode("productGroupList");
		for (XulDataNode pgNode : pgList) {
			// size() counts child nodes, so groups with no products are dropped here.
			if(pgNode.size() > 0){
				pgListNode.appendChild(pgNode);
			}
		}
		return pgListNode;
	}

	/**
	 * Walks the given node and its following siblings. For each, up to three consecutive values
	 * under l/il/i become the top, default and background images in that order, with "" for any
	 * missing. They are written into productInfo by name.
	 */
	private void addImageToProductInfo(XulDataNode i) {
		for (; i != null; i = i.getNext()) {
			String topItemImage = "";
			String defaultImage = "";
			String backgroundImage = "";
			String name = i.getChildNodeValue("name");
			XulDataNode iChildNode = i.getChildNode("l", "il", "i");
			if (iChildNode != null) {
				topItemImage = iChildNode.getValue();
				iChildNode = iChildNode.getNext();
				if (iChildNode != null){
					defaultImage = iChildNode.getValue();
					iChildNode = iChildNode.getNext();
					if (iChildNode != null){
						backgroundImage = iChildNode.getValue();
					}
				}
			}
			updateProductInfo(name,topItemImage,defaultImage,backgroundImage);
		}
	}

	/**
	 * Matches by plain productId. The break leaves only the current group, so a product id present
	 * in several groups gets the images at its first match in each group.
	 */
	private void updateProductInfo(String id, String topItemImage, String defaultImage, String backgroundImage) {
		for (XulDataNode productGroup = productInfo.getFirstChild(); productGroup != null; productGroup = productGroup.getNext()) {
			for (XulDataNode product = productGroup.getFirstChild(); product != null; product = product.getNext()) {
				String productId = product.getChildNodeValue("productId");
				if (id.equals(productId)){
					product.appendChild("productIntro", topItemImage);
					product.appendChild("defaultImg", defaultImage);
					product.appendChild("BG", backgroundImage);
					break;
				}
			}
		}
	}

	/**
	 * Converts the server channel_list into purchase_channel_info nodes, and a null source gives
	 * an empty "list". Only "i" children with a "mode" child are kept. When filter is non-empty, a
	 * channel whose pay_platform_id equals it is dropped, so filter "alipay" removes alipay
	 * entries.
	 */
	private XulDataNode buildPurchaseChannels(final XulDataNode srcChannels, final String filter) {
		XulLog.i(TAG, "filter : " + filter);
		XulDataNode node;
		if(srcChannels != null){
			node = XulDataNode.obtainDataNode("list");

			for (XulDataNode item = srcChannels.getFirstChild(); item != null; item = item.getNext()) {
				if (!item.getName().equals("i")) {
					continue;
				}

				String channelId = item.getChildNodeValue("id");
				String payPlatformId =  item.getChildNodeValue("pay_platform_id");

				if(!TextUtils.isEmpty(filter)){// 需要过滤
					if(filter.equals(payPlatformId)){
						continue;  // 略过
					}
				}

				String partnerId = item.getChildNodeValue("partner_id");

				XulDataNode mode = item.getChildNode("mode");
				if (mode != null) {
					XulDataNode channelInfo = XulDataNode.obtainDataNode("purchase_channel_info");
					String name = mode.getChildNodeValue("name");
					String mode_id = mode.getChildNodeValue("id");

					// The composite id packs channel, platform, partner, mode id and name;
					// createPayOrder and requestPayQrcode parse it back with parsePayChannelId.
					String id = DataModelUtils.buildPurchaseChannelId(channelId, payPlatformId, partnerId, mode_id, name);

					channelInfo.appendChild("id", id);
					// mode_id is stored as an attribute because updatePayImageInfo and
					// buildChannelInfo read it from there.
					channelInfo.setAttribute("mode_id", mode_id);
					channelInfo.appendChild("name", name);
					channelInfo.appendChild("url", "");
					channelInfo.appendChild("desc", item.getChildNodeValue("desc"));
					addMethodIcon(payPlatformId, channelInfo, item);
					node.appendChild(channelInfo);
				}
			}
		}else{
			node = XulDataNode.obtainDataNode("list");
		}
		return node;
	}

	/**
	 * Adds posters from getPostersNodeV3 to the channel node. For the platform ids alipay,
	 * weixin_pay, boss_pay and unionpay, it supplies a bundled asset image for the horizontal and
	 * vertical slots when the server gave none or an empty one. An empty platform id leaves the
	 * posters as given.
	 */
	private XulDataNode addMethodIcon(String pay_platform_id, XulDataNode channelNode, XulDataNode cNode) {

		XulDataNode posters = DataModelUtils.getPostersNodeV3(cNode);
		channelNode.appendChild(posters);

		if (!TextUtils.isEmpty(pay_platform_id)){

			// The posters node is looked up again by name on the channel node; if it is not found,
			// nothing more is added.
			posters = channelNode.getChildNode("posters");
			if(posters == null){
				return channelNode;
			}

			XulQuery.XulQueryContext imgHQuery = XulQuery.compile("image", "[type=horizontal]");
			XulDataNode imgHNode = imgHQuery.select(posters);

			// A missing horizontal image is appended with type "horizontal", while an existing but
			// empty one has its value set instead. A platform id outside the four known ones
			// leaves the slot unchanged.
			if(imgHNode == null || TextUtils.isEmpty(imgHNode.getValue())){
				String imgH = "";
				if(pay_platform_id.equals("alipay")){
					imgH = "file:///.assets/images/user_center/alipay_gray.png";
				}
				if(pay_platform_id.equals("weixin_pay")){
					imgH = "file:///.assets/images/user_center/wechat_gray.png";
				}
				if(pay_platform_id.equals("boss_pay")){
					imgH = "file:///.assets/images/user_center/balance_gray.png";
				}
				if(pay_platform_id.equals("unionpay")){
					imgH = "file:///.assets/images/user_center/union_pay_gray.png";
				}
				if(!TextUtils.isEmpty(imgH)){
					if(imgHNode == null){
						posters.appendChild("image", imgH).setAttribute("type", "horizontal");
					}else if(TextUtils.isEmpty(imgHNode.getValue())){
						imgHNode.setValue(imgH);
					}
				}
			}

			XulQuery.XulQueryContext imgVQuery = XulQuery.compile("image", "[type=vertical]");
			XulDataNode imgVNode = imgVQuery.select(posters);
			// The vertical slot follows the same rule.
			if(imgVNode == null || TextUtils.isEmpty(imgVNode.getValue())){
				String imgV = "";
				if(pay_platform_id.equals("alipay")){
					imgV = "file:///.assets/images/user_center/alipay_white.png";
				}
				if(pay_platform_id.equals("weixin_pay")){
					imgV = "file:///.assets/images/user_center/wechat_white.png";
				}
				if(pay_platform_id.equals("boss_pay")){
					imgV = "file:///.assets/images/user_center/balance_white.png";
				}
				if(pay_platform_id.equals("unionpay")){
					imgV = "file:///.assets/images/user_center/union_pay_white.png";
				}
				if(!TextUtils.isEmpty(imgV)){
					if(imgVNode == null){
						posters.appendChild("image", imgV).setAttribute("type", "vertical");
					}else if(TextUtils.isEmpty(imgVNode.getValue())){
						imgVNode.setValue(imgV);
					}
				}
			}
		}

		return channelNode;
	}

	/**
	 * Lists everything the user has bought as "item" nodes, covering both user-level and
	 * device-level products. A result state of "300100" calls notifyUserOffline instead of
	 * building the list. Each item carries a composite productId built with amount "1" and empty
	 * unit and validity, times converted by parseServerTime, and the price with two decimals and
	 * 元.
	 */
	private XulDataOperation getMyPurchasedOperation(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo){
		return new XulDataOperation(){
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				String dispatchUrl = "n219_a_1";

				XulHttpStack.newTask(dispatchUrl)
				.get(new XulHttpResponseHandler(){
				@Override
				public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
					final Clause clause = clauseInfo.getClause();
					if (rsp.code == 200 && rsp.data != null) {
						try{
							XulDataNode dataNode = XulDataNode.build(rsp.data);

							if(dataNode != null && "300100".equals(dataNode.getChildNodeValueEx("result", "state"))){
								UserInfoProvider.notifyUserOffline();
							}else if(dataNode != null){
								XulDataNode userProduct = dataNode.getChildNode("user_product");
								XulDataNode deviceProduct = dataNode.getChildNode("device_product");

								XulDataNode list = XulDataNode.obtainDataNode("list");

								if (userProduct != null) {
									// 用户级产品
									for (XulDataNode firstChild = userProduct.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
										XulDataNode itemNode = XulDataNode.obtainDataNode("item");

										String product_id = firstChild.getChildNodeValue("product_id");
										itemNode.appendChild("product_id", product_id);

										String productType = firstChild.getChildNodeValue("product_type");
										itemNode.appendChild("product_type", productType);

										String name = firstChild.getChildNodeValue("video_name");
										if(TextUtils.isEmpty(name) || "null".equalsIgnoreCase(name)){ //这个视频名参数可能是null，此时显示产品名称
											name = firstChild.getChildNodeValue("product_name");
										}
										itemNode.appendChild("show_name", name);

										String videoId = firstChild.getChildNodeValue("video_id");

										// The media id is built with mediaType2Id("vod") as its
										// type argument.
										String mediaId = DataModelUtils.buildMediaId(videoId, DataModelUtils.mediaType2Id("vod"));
										itemNode.appendChild("media_id", mediaId);

										String product_name = firstChild.getChildNodeValue("product_name");
										itemNode.appendChild("product_name", product_name);

										String currency_type = firstChild.getChildNodeValue("currency_type");
										itemNode.appendChild("currency_type", currency_type);

										String product_fee_id = firstChild.getChildNodeValue("product_fee_id");
										itemNode.appendChild("product_fee_id", product_fee_id);

										String product_fee_name = firstChild.getChildNodeValue("product_fee_name");
										String price = firstChild.getChildNodeValue("price");
										itemNode.appendChild("product_fee_name", product_fee_name);

										String productId = DataModelUtils.buildProductId(product_id, productType, product_name, price, product_fee_id, product_fee_name, "1", "", "");
										itemNode.appendChild("productId", productId);

										// exp_begin_time fills create_time as a yyyy/MM/dd date
										// and buy_time unchanged, and exp_end_time fills
										// finish_time the same way.
										String time = firstChild.getChildNodeValue("exp_begin_time");
										itemNode.appendChild("create_time", parseServerTime(time));
										itemNode.appendChild("buy_time",time);

										time = firstChild.getChildNodeValue("exp_end_time");
										itemNode.appendChild("finish_time", parseServerTime(time));

										String use_state = firstChild.getChildNodeValue("use_state");
										itemNode.appendChild("use_state", use_state);

										double money = XulUtils.tryParseDouble(price, 0);

										itemNode.appendChild("price", String.format("%.2f元", money));

										String renew = firstChild.getChildNodeValue("renew");
										XulLog.d(TAG, "getMyPurchasedOperation productId" + productId + " renew" + renew);
										if("single".equals(productType) || !TextUtils.isEmpty(videoId)){ //单点的，不处理，置成0
											XulLog.d(TAG, "getMyPurchasedOperation productId" + productId + " is single");
											renew = "0";
										}
										// renew is also forced to "0" whenever the item has any
										// video id, whatever its product type.
										itemNode.appendChild("renew", renew);

										String unsubscribe = firstChild.getChildNodeValue("unsubscribe");
										itemNode.appendChild("unsubscribe", unsubscribe);

										String auto_renew = firstChild.getChildNodeValue("auto_renew");
										itemNode.appendChild("auto_renew", auto_renew);

										String platform_id = firstChild.getChildNodeValue("platform_id");
										itemNode.appendChild("platform_id", platform_id);

										list.appendChild(itemNode);
									}
								}

								// Device items get the same fields as user items except
								// platform_id.
								if (deviceProduct != null) {
									// 设备级产品

									for (XulDataNode firstChild = deviceProduct.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
										XulDataNode itemNode = XulDataNode.obtainDataNode("item");

										String product_id = firstChild.getChildNodeValue("product_id");
										itemNode.appendChild("product_id", product_id);

										String productType = firstChild.getChildNodeValue("product_type");
										itemNode.appendChild("product_type", productType);

										String name = firstChild.getChildNodeValue("video_name");
										if(TextUtils.isEmpty(name) || "null".equalsIgnoreCase(name)){ //这个视频名参数可能是null，此时显示产品名称
											name = firstChild.getChildNodeValue("product_name");
										}
										itemNode.appendChild("show_name", name);

										String videoId = firstChild.getChildNodeValue("video_id");

										String mediaId = DataModelUtils.buildMediaId(videoId, DataModelUtils.mediaType2Id("vod"));
										itemNode.appendChild("media_id", mediaId);


										String product_name = firstChild.getChildNodeValue("product_name");
										itemNode.appendChild("product_name", product_name);

										String currency_type = firstChild.getChildNodeValue("currency_type");
										itemNode.appendChild("currency_type", currency_type);

										String product_fee_id = firstChild.getChildNodeValue("product_fee_id");
										itemNode.appendChild("product_fee_id", product_fee_id);

										String product_fee_name = firstChild.getChildNodeValue("product_fee_name");
										String price = firstChild.getChildNodeValue("price");
										itemNode.appendChild("product_fee_name", product_fee_name);

										String productId = DataModelUtils.buildProductId(product_id, productType, product_name, price, product_fee_id, product_fee_name, "1", "", "");
										itemNode.appendChild("productId", productId);

										String time = firstChild.getChildNodeValue("exp_begin_time");
										itemNode.appendChild("create_time", parseServerTime(time));
										itemNode.appendChild("buy_time",time);

										time = firstChild.getChildNodeValue("exp_end_time");
										itemNode.appendChild("finish_time", parseServerTime(time));

										String use_state = firstChild.getChildNodeValue("use_state");
										itemNode.appendChild("use_state", use_state);

										double money = XulUtils.tryParseDouble(price, 0);

										itemNode.appendChild("price", String.format("%.2f元", money));

										String renew = firstChild.getChildNodeValue("renew");
										XulLog.d(TAG, "getMyPurchasedOperation productId" + productId + " renew" + renew);
										if("single".equals(productType) || !TextUtils.isEmpty(videoId)){ //单点的，不处理，置成0
											XulLog.d(TAG, "getMyPurchasedOperation productId" + productId + " is single");
											renew = "0";
										}
										itemNode.appendChild("renew", renew);

										String unsubscribe = firstChild.getChildNodeValue("unsubscribe");
										itemNode.appendChild("unsubscribe", unsubscribe);

										String auto_renew = firstChild.getChildNodeValue("auto_renew");
										itemNode.appendChild("auto_renew", auto_renew);

										list.appendChild(itemNode);
									}
								}
								ctx.deliverResult(callback, clause, list);
							}
						}catch (Exception e){
							XulLog.e(TAG, e);
							clause.setError(-1, "解析已订购产品列表失败");
							ctx.deliverError(callback, clause);
						}
					} else {
						clause.setError(-1, "获取已订购产品列表失败");
						ctx.deliverError(callback, clause);
					}
					return 0;
				}
			});
				return true;
			}
		};
	}
	/**
	 * Pages through the consumption bill, turning each page into a "list" of items. The page size
	 * comes from the DK_PAGE_SIZE condition. It falls back to 9999 when the condition is missing
	 * or not an integer, since Integer.parseInt throws on null.
	 */
	private XulDataOperation getMyConsumptionBill(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo){

		int pageSize = 9999;

		try{
			pageSize = Integer.parseInt(clauseInfo.getConditionValue(DK_PAGE_SIZE));
		}catch (Exception e){
			e.printStackTrace();
		}
		XulDataOperation operation = new XulHttpPullDataCollection(ctx, clauseInfo, 0, pageSize){
			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				// Items are read from the i children of user_pay_list. Money that fails to parse
				// stays 0 and shows as "0.0元", while "12.5" shows as "12.5元", because a float is
				// concatenated without formatting.
				XulDataNode listNode = XulDataNode.obtainDataNode("list");
				try {
					XulDataNode epg = XulDataNode.build(data);
					XulDataNode userPayListNode = epg.getChildNode("user_pay_list");

					if(userPayListNode != null){
						for (XulDataNode firstChild = userPayListNode.getChildNode("i"); firstChild != null; firstChild = firstChild.getNext()) {

							XulDataNode itemNode = XulDataNode.obtainDataNode("item") ;
							String id = firstChild.getChildNodeValue("id");

							String name = firstChild.getChildNodeValue("name");

							String channel_name = firstChild.getChildNodeValue("channel_name");

							float money = 0;

							try{
								money =  Float.parseFloat(firstChild.getChildNodeValue("money"));
							}catch (Exception e){
							}
							String pay_success_time = firstChild.getChildNodeValue("pay_success_time");

							String create_time = firstChild.getChildNodeValue("create_time");
							String createDate = "";
							// Only the date part before the first space is kept, so "yyyy-MM-dd
							// HH:mm:ss" becomes "yyyy-MM-dd".
							if(!TextUtils.isEmpty(create_time)){
								String[] split = create_time.split(" ");
								if(split != null && split.length > 0){
									createDate = split[0];
								}
							}


							itemNode.appendChild("money", money + "元");
							itemNode.appendChild("id", id);
							itemNode.appendChild("product_id", firstChild.getChildNodeValue("product_id"));
							itemNode.appendChild("auto_renew", firstChild.getChildNodeValue("auto_renew"));
							itemNode.appendChild("name", name);
							itemNode.appendChild("channel_name", channel_name);
							itemNode.appendChild("pay_success_time", pay_success_time);
							itemNode.appendChild("create_time", createDate);

							listNode.appendChild(itemNode);
						}
					}

					// Ends pulling once a reply holds fewer items than the page size.
					// For example, with size 20 a reply of 19 items ends it.
					if(listNode.size() < _curPageSize){
						finishPullData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return listNode;
			}

			// Builds the request for one page from the index and size passed in by
			// XulHttpPullDataCollection.
			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
				return	XulHttpStack.newTask("n60_a_4")
								.addQuery("nns_page_index", curPageIdx)
								.addQuery("nns_page_size", curPageSize);
			}
		};
		return operation;
	}

	/**
	 * Chooses between two operations when the clause is interpreted. "order-bill-type" equal to
	 * "history" reads the bill list; any other value, including none, lists the ordered products
	 * as purchase bills.
	 */
	private XulDataOperation getOrderedBill(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		String conditionValue = clauseInfo.getConditionValue("order-bill-type");
		if ("history".equals(conditionValue)) {
			return new XulDataOperation() {
				@Override
				public boolean exec(final XulDataCallback callback) throws XulDataException {
					XulHttpStack.newTask("n217_a_2")
							.get(new XulHttpStack.XulHttpResponseHandler() {
								@Override
								public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
									Clause clause = clauseInfo.getClause();
									if (rsp.code == 200 && rsp.data != null) {
										try {
											XulDataNode epg = XulDataNode.build(rsp.data);
											// A reply without bill_list throws here and is
											// reported as a parse error.
											XulDataNode billList = epg.getChildNode("bill_list");
											XulDataNode item = billList.getFirstChild();
											XulDataNode list = XulDataNode.obtainDataNode("list");
											for (; item != null; item = item.getNext()) {
												XulDataNode purchaseBill = XulDataNode.obtainDataNode("purchase_bill");
												purchaseBill.appendChild("id", item.getChildNodeValue("nns_id"));
												// Each time is parsed as "yyyy-MM-dd HH:mm:ss" and
												// shown as "yyyy/MM/dd".
												long seconds = DateTools.getTime("yyyy-MM-dd HH:mm:ss", item.getChildNodeValue("nns_create_time"));
												purchaseBill.appendChild("create_time", "" + DateTools.formatTime("yyyy/MM/dd", seconds));
												seconds = DateTools.getTime("yyyy-MM-dd HH:mm:ss", item.getChildNodeValue("nns_modify_time"));
												purchaseBill.appendChild("purchase_time", "" + DateTools.formatTime("yyyy/MM/dd", seconds));
												seconds = DateTools.getTime("yyyy-MM-dd HH:mm:ss", item.getChildNodeValue("nns_pay_sucess_time"));
												purchaseBill.appendChild("finish_time", "" + DateTools.formatTime("yyyy/MM/dd", seconds));
												purchaseBill.appendChild("state", "");
												XulDataNode product = XulDataNode.obtainDataNode("product");
												product.appendChild("id", "");
												product.appendChild("name", item.getChildNodeValue("nns_product_name"));
												// nns_money 单位为分
												double money = 0;
												try {
													// 1990 becomes 19.90 and is shown as "19.90元"; a
													// missing value gives "0.00元".
													money = XulUtils.tryParseDouble(item.getChildNodeValue("nns_money"), 0) / 100;
												} catch (Exception e) {
												}
												product.appendChild("price", String.format("%.2f元", money));
												purchaseBill.appendChild(product);
												XulDataNode purchase = XulDataNode.obtainDataNode("channel");
												purchase.appendChild("channel_id", item.getChildNodeValue("nns_pay_channel_id"));
												purchase.appendChild("mode_id", item.getChildNodeValue("nns_mode"));
												purchase.appendChild("name", item.getChildNodeValue("nns_name"));
												purchaseBill.appendChild(purchase);
												list.appendChild(purchaseBill);
											}
											ctx.deliverResult(callback, clause, list);
										} catch (Exception e) {
											XulLog.e(TAG, e);
											clause.setError(-1, "解析用户账单列表失败");
											ctx.deliverError(callback, clause);
										}
									} else {
										clause.setError(-1, "获取用户账单列表失败");
										ctx.deliverError(callback, clause);
									}
									return 0;
								}
							});
					return true;
				}
			};
		} else {
			// Builds purchase bills from the ordered-products reply, user-level items first and
			// then device-level items, with prices divided by 100 here too.
			return new XulDataOperation() {
				@Override
				public boolean exec(final XulDataCallback callback) throws XulDataException {
					String dispatchUrl = "n219_a_1";

					XulHttpStack.newTask(dispatchUrl)
								.get(new XulHttpResponseHandler(){
									@Override
									public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
										final Clause clause = clauseInfo.getClause();
										if (rsp.code == 200 && rsp.data != null) {
											try {
												XulDataNode dataNode = XulDataNode.build(rsp.data);
												XulDataNode userProduct = dataNode.getChildNode("user_product");
												XulDataNode deviceProduct = dataNode.getChildNode("device_product");

												XulDataNode list = XulDataNode.obtainDataNode("list");

												if (userProduct != null) {
													// 用户级产品
													for (XulDataNode firstChild = userProduct.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
														XulDataNode purchaseBill = XulDataNode.obtainDataNode("purchase_bill");

														purchaseBill.appendChild("id", firstChild.getChildNodeValue("product_id"));
														// For user items, create_time comes from
														// exp_begin_time and purchase_time from buy_time,
														// both shown as "yyyy/MM/dd HH:mm:ss".
														String time = firstChild.getChildNodeValue("exp_begin_time");
														purchaseBill.appendChild("create_time", DateTools.formatTime("yyyy/MM/dd HH:mm:ss", DateTools.getTime("yyyy-MM-dd HH:mm:ss", time)));
														time = firstChild.getChildNodeValue("buy_time");
														purchaseBill.appendChild("purchase_time", DateTools.formatTime("yyyy/MM/dd HH:mm:ss", DateTools.getTime("yyyy-MM-dd HH:mm:ss", time)));
														time = firstChild.getChildNodeValue("exp_end_time");
														long second = DateTools.getTime("yyyy-MM-dd HH:mm:ss", time);
														String formatTime = DateTools.formatTime("yyyy/MM/dd HH:mm:ss", second);
														// An end time that parses to zero or less leaves
														// finish_time empty.
														if(second <= 0){
															formatTime = "";
														}
														purchaseBill.appendChild("finish_time", formatTime);
														purchaseBill.appendChild("state", "");
														XulDataNode product = XulDataNode.obtainDataNode("product");
														product.appendChild("id", firstChild.getChildNodeValue("product_id"));

														String name = firstChild.getChildNodeValue("video_name");
														if(TextUtils.isEmpty(name)){
															name = firstChild.getChildNodeValue("product_name");
														}
														product.appendChild("name", name);
														double money = 0;

														try{
															money =  XulUtils.tryParseDouble(firstChild.getChildNodeValue("price"),0) / 100;
														}catch (Exception e){
														}

														product.appendChild("price", String.format("%.2f元", money));
														String renew = firstChild.getChildNodeValue("renew");
														// renew and unsubscribe become attributes of the
														// product node, and when both are "0" a "none"
														// attribute set to "0" is added as well.
														product.setAttribute("renew", renew);
														String unsubscribe = firstChild.getChildNodeValue("unsubscribe");
														product.setAttribute("unsubscribe", unsubscribe);
														if("0".equals(renew) && "0".equals(unsubscribe)){ //都是0为单点的
															product.setAttribute("none", "0");
														}
														purchaseBill.appendChild(product);
														XulDataNode purchase = XulDataNode.obtainDataNode("channel");
														purchase.appendChild("channel_id", "");

														purchase.appendChild("mode_id", "");
														// time still holds exp_end_time at this point, so
														// the channel name is the formatted end time.
														purchase.appendChild("name", DateTools.formatTime("yyyy/MM/dd HH:mm:ss", DateTools.getTime("yyyy-MM-dd HH:mm:ss", time)));
														purchaseBill.appendChild(purchase);

														purchaseBill.appendChild("use_state", getUseState(firstChild));
														list.appendChild(purchaseBill);
													}
												}

												// Device items differ in several ways. Their
												// purchase_time also comes from exp_begin_time,
												// finish_time is not cleared for non-positive times,
												// and no renew, unsubscribe or use_state is added.
												if (deviceProduct != null) {

													for (XulDataNode firstChild = deviceProduct.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
														XulDataNode purchaseBill = XulDataNode.obtainDataNode("purchase_bill");

														purchaseBill.appendChild("id", firstChild.getChildNodeValue("product_id"));
														String time = firstChild.getChildNodeValue("exp_begin_time");
														purchaseBill.appendChild("create_time", DateTools.formatTime("yyyy/MM/dd HH:mm:ss", DateTools.getTime("yyyy-MM-dd HH:mm:ss", time)));
														time = firstChild.getChildNodeValue("exp_begin_time");
														purchaseBill.appendChild("purchase_time", DateTools.formatTime("yyyy/MM/dd HH:mm:ss", DateTools.getTime("yyyy-MM-dd HH:mm:ss", time)));
														time = firstChild.getChildNodeValue("exp_end_time");
														purchaseBill.appendChild("finish_time", DateTools.formatTime("yyyy/MM/dd HH:mm:ss", DateTools.getTime("yyyy-MM-dd HH:mm:ss", time)));
														purchaseBill.appendChild("state", "");
														XulDataNode product = XulDataNode.obtainDataNode("product");
														product.appendChild("id", firstChild.getChildNodeValue("product_id"));

														String name = firstChild.getChildNodeValue("video_name");
														if(TextUtils.isEmpty(name)){
															name = firstChild.getChildNodeValue("product_name");
														}
														product.appendChild("name", name);
														double money = 0;

														try{
															money =  XulUtils.tryParseDouble(firstChild.getChildNodeValue("price"), 0) / 100;
														}catch (Exception e){
														}
														product.appendChild("price", String.format("%.2f元", money));

														purchaseBill.appendChild(product);
														XulDataNode purchase = XulDataNode.obtainDataNode("channel");
														purchase.appendChild("channel_id", "");

														purchase.appendChild("mode_id", "");
														purchase.appendChild("name", DateTools.formatTime("yyyy/MM/dd HH:mm:ss", DateTools.getTime("yyyy-MM-dd HH:mm:ss", time)));
														purchaseBill.appendChild(purchase);
														list.appendChild(purchaseBill);
													}
												}
												ctx.deliverResult(callback, clause, list);
											}catch (Exception e){
												XulLog.e(TAG, e);
												clause.setError(-1, "解析已订购产品列表失败");
												ctx.deliverError(callback, clause);
											}
										} else {
											clause.setError(-1, "获取已订购产品列表失败");
											ctx.deliverError(callback, clause);
										}
										return 0;
									}
								});
					return true;
				}
			};
		}
	}

	/**
	 * Turns a numeric use_state into its label: "0" in use, "1" not yet active, "2" expired and
	 * "3" frozen. Any other value, including null, is returned unchanged.
	 */
	private String getUseState(XulDataNode firstChild) {
		String useState = firstChild.getChildNodeValue("use_state");
		if ("0".equals(useState)) {
			useState = "使用中";
		} else if ("1".equals(useState)) {
			useState = "未生效";
		} else if ("2".equals(useState)) {
			useState = "已过期";
		} else if ("3".equals(useState)) {
			useState = "冻结中";
		}
		return useState;
	}

	/**
	 * Creates a purchase order. Composite ids for category, media, cp media, product, channel and
	 * rule are split into parts and sent with prices, the order type and an optional extend JSON.
	 * The reply's pay order id, total price, state and boss state are delivered as "result". When
	 * "queryPayState" is "1" and the state is "0", a PayStateHelper starts polling that order.
	 */
	private XulDataOperation createPayOrder(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation xulDataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {

				final Clause clause = clauseInfo.getClause();
				final String payChannelId = clauseInfo.getConditionValue("payChannelId");
				final String payProductId = clauseInfo.getConditionValue("payProductId");
				String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
				String videoName = clauseInfo.getConditionValue("videoName");
				String videoIndexId = clauseInfo.getConditionValue("videoIndexId");
				String videoSourceId = clauseInfo.getConditionValue("videoSourceId");
				String playbillId = clauseInfo.getConditionValue("playbillId");
				String cpMediaId = clauseInfo.getConditionValue(DK_CPMEDIA_ID);
				String cpVideoName = clauseInfo.getConditionValue("cpVideoName");
				String cpId = clauseInfo.getConditionValue("cpId");
				final String orderType = clauseInfo.getConditionValue("orderType");
				final String extend = createExtend(clauseInfo);
				String payRulerId = clauseInfo.getConditionValue("rulerId");
				String categoryId = clauseInfo.getConditionValue("categoryId");
				final String queryPayState = clauseInfo.getConditionValue("queryPayState");
				final String isRecharge = clauseInfo.getConditionValue("isRecharge");
				final String timeout = clauseInfo.getConditionValue("timeout");
				String is_charge = clauseInfo.getConditionValue("is_charge");
				// Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes"
				// count as not charging.
				boolean isCharge = TextUtils.isEmpty(is_charge) ? false : Boolean.valueOf(is_charge);

				DataModelUtils.CategoryId categoryIdObj = DataModelUtils.parseCategoryId(categoryId);
				final DataModelUtils.MediaId videoId = DataModelUtils.parseMediaId(mediaId);
				final DataModelUtils.CPMediaId cpVideoId = DataModelUtils.parseCPMediaId(cpMediaId);
				final DataModelUtils.ProductId productId = DataModelUtils.parseProductId(payProductId);
				final DataModelUtils.PayChannelId channelId = DataModelUtils.parsePayChannelId(payChannelId);
				DataModelUtils.ProductRulerId rulerId = DataModelUtils.ProductRulerId.parseObject(payRulerId);

				String money = "";
				String price = "";
				// Without a rule, the order amount and the unit price are both the product price,
				// so "10" gives "10.00" for each. With a rule, the order amount comes from
				// calculatePrice while the unit price stays the product price.
				if (TextUtils.isEmpty(rulerId.rulerId)) {
					double pPrice = XulUtils.tryParseDouble(productId.price, 0);
					money = String.format("%.2f", pPrice);
					price = money;
				} else {
					try {
						double pPrice = XulUtils.tryParseDouble(productId.price, 0);
						money = String.format("%.2f", rulerId.calculatePrice(productId));
						price = String.format("%.2f", pPrice);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				// Clearing productId.productId also empties the product id in the tracking event
				// and in the request below.
				if(isCharge){ //如果为兑换金额，则不需要传产品id
					productId.productId = "";
				}

				//埋点上报需要使用。
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("p_name", productId.name));
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("p_id", productId.productId));
				// The tracked full price is the unit price times the rule count, with the count
				// defaulting to 1 when missing or non-numeric, so "10" and "" give 10.0.
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("price", String.valueOf(XulUtils.tryParseDouble(productId.price, 0) * XulUtils.tryParseDouble(rulerId.amount, 1))));
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("dis_price",money));
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("video_id", TextUtils.isEmpty(videoId.videoId) ? cpVideoId.cpVideoId : videoId.videoId));// 如果媒资id为空，则使用cp媒资id
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("video_name", TextUtils.isEmpty(videoName) ? cpVideoName : videoName));

				// money fills the amount, order price and total price alike. The rule's count is
				// sent as the product count and the rule id as given, so both are empty without a
				// rule.
				XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n60_a_1")
						.addQuery("nns_partner_id", channelId.partnerId)
						.addQuery("nns_channel_id", channelId.channelId)
						.addQuery("nns_mode_id", channelId.modeId)
						.addQuery("nns_name", productId.name)
						.addQuery("nns_from_id", "")
						.addQuery("nns_money", money)
						.addQuery("nns_currency_type", "CNY") // 人民币
						.addQuery("nns_order_type", orderType)
						.addQuery("nns_order_price", money)
						.addQuery("nns_order_total_price", money)
						.addQuery("nns_product_num", rulerId.amount)
						.addQuery("nns_product_price", price) //人民币
						.addQuery("nns_product_id", productId.productId)
						.addQuery("nns_product_name", productId.name)
						.addQuery("nns_product_fee_id", productId.productFeeId)
						.addQuery("nns_product_fee_name", productId.productFeeName)
						.addQuery("nns_video_type", "vod".equals(videoId.videoType) ? "0" : "1")
						.addQuery("nns_price_unit", productId.priceUnit)
						.addQuery("nns_rule_id", rulerId.rulerId)
						.addQuery("nns_assists_id", categoryIdObj.assetId)
						.addQuery("nns_category_id", categoryIdObj.categoryId)
					;
				// The extend parameter is sent only when createExtend returned a non-empty string.
				if(!TextUtils.isEmpty(extend)) {
					task.addQuery("nns_extend", extend);
				}

				// The order is tagged CMS and carries the platform media ids only when all three
				// cp parts are empty; otherwise it is tagged cp and carries the cp ids.
				if (TextUtils.isEmpty(cpVideoId.cpVideoId) && TextUtils.isEmpty(cpVideoId.cpIndexId) && TextUtils.isEmpty(cpVideoId.cpMediaId)){
					task.addQuery("nns_from_type", "CMS")
						.addQuery("nns_video_id", videoId.videoId)
						.addQuery("nns_video_index_id", videoIndexId)
						.addQuery("nns_media_id", videoSourceId)
						.addQuery("nns_playbill_id", 	playbillId);
				} else {
					task.addQuery("nns_from_type", "cp")
						.addQuery("nns_cp_id", cpId)
						.addQuery("nns_cp_video_id", cpVideoId.cpVideoId)
						.addQuery("nns_cp_video_index_id", cpVideoId.cpIndexId)
						.addQuery("nns_cp_video_media_id", cpVideoId.cpMediaId);
				}
				// For single products with a cp video name, nns_name is added a second time with
				// that name.
				if("single".equals(productId.productType) && !TextUtils.isEmpty(cpVideoName)){ // 单点产品，使用cp视频名称
					task.addQuery("nns_name", cpVideoName);
				}
				task.get(new XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
						if (rsp.code == 200 && rsp.data != null) {
							try {
								XulDataNode data = XulDataNode.obtainDataNode("result");

								XulDataNode epg = XulDataNode.build(rsp.data);
								XulDataNode payOrder = epg.getChildNode("pay_order");
								XulDataNode buyOrder = epg.getChildNode("buy_order");
								XulDataNode result = epg.getChildNode("result");
								String orderId = "";

								// Without a pay_order node the order id stays "" and no id child
								// is added.
								if(payOrder != null){
									orderId = payOrder.getChildNodeValue("id");
									BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("order_id", orderId));
									BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("pay_status", "pay_create"));
									BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("order_create_time", String.valueOf(XulTime.currentTimeMillis())));
									data.appendChild("id", orderId);
								}

								if(buyOrder != null){
									String money = buyOrder.getChildNodeValue("order_total_price");
									data.appendChild("price", money);
								}
								String code = "";
								if(result != null){
									code = result.getChildNodeValue("state");
									data.appendChild("code", code);
									data.appendChild("boss_state", result.getChildNodeValue("boss_state"));
								}

								ctx.deliverResult(callback, clause, data);
								XulLog.d(TAG, "createPayOder queryPayState:" + queryPayState);
								// 创建订单成功，开启查询
								if(TextUtils.equals("1", queryPayState) && TextUtils.equals("0", code)){
									XulLog.d(TAG, "query orderId:" + orderId);
									// A poller already running for this id is stopped and removed
									// before the new one is stored; put would also stop a replaced
									// value through entryRemoved.
									PayStateHelper payStateHelper = queryMap.get(orderId);
									XulLog.d(TAG, "query payStateHelper:" + payStateHelper);
									if(payStateHelper != null){
										payStateHelper.stop();
										queryMap.remove(orderId);
									}
									// The timeout is the clause's "timeout" if it parses,
									// otherwise the persisted count-down string, otherwise
									// TIME_QUERY_PURCHASE_RESULT. A timeout of "90" gives 90, and
									// with neither value set it is 600.
									queryMap.put(orderId, new PayStateHelper(orderId, payProductId, isRecharge, payChannelId)
											.setTimeout(XulUtils.tryParseInt(timeout, XulUtils.tryParseInt(ProviderCacheManager.loadPersistentString("weixin_qrcode_count_down"), TIME_QUERY_PURCHASE_RESULT)))
											.query());
								}


							} catch (Exception e) {
								XulLog.e(TAG, e);
								clause.setError(-1, "返回订单信息解析失败");
								ctx.deliverError(callback, clause);
							}
						} else {
							clause.setError(-1, "创建订单失败");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};

		return xulDataOperation;
	}

	/**
	 * Returns null when no saleChannel is given. Otherwise it returns a JSON object with that
	 * single key, so "tv" becomes {"saleChannel":"tv"}; if put throws, "" is returned.
	 */
	private String createExtend(final XulClauseInfo clauseInfo) {
		String saleChannel = clauseInfo.getConditionValue("saleChannel");
		if(TextUtils.isEmpty(saleChannel)){
			return null;
		}
		JSONObject extendJo = new JSONObject();
		String extend ="";
		try {
			extendJo.put("saleChannel", saleChannel);
			extend = extendJo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extend;
	}

	/**
	 * Creates an order for a third-party purchase. The product's own price, to two decimals, fills
	 * every price field, and the buy order, cp pay and cp ids come straight from the conditions.
	 * The reply is delivered the same way as in createPayOrder, and a poller is then started for
	 * the returned order id.
	 */
	private XulDataOperation createThirdPayOder(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation xulDataOperation = new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {

				final  Clause clause = clauseInfo.getClause();
				final String payChannelId = clauseInfo.getConditionValue("payChannelId");
				final String payProductId = clauseInfo.getConditionValue("payProductId");
				String nns_cp_id = clauseInfo.getConditionValue("cp_id");
				String nns_cp_pay_id = clauseInfo.getConditionValue("cp_pay_id");
				String nns_buy_order_id = clauseInfo.getConditionValue("buy_order_id");
				clauseInfo.getConditionValue( "original_price");
				String mediaId = clauseInfo.getConditionValue( "media_id");
				String mediaName = clauseInfo.getConditionValue( "cpVideoName");

				final DataModelUtils.ProductId productId = DataModelUtils.parseProductId(payProductId);
				final String isRecharge = clauseInfo.getConditionValue("isRecharge");
				final String timeout = clauseInfo.getConditionValue("timeout");
				final DataModelUtils.PayChannelId channelId = DataModelUtils.parsePayChannelId(payChannelId);
				final DataModelUtils.MediaId mediaIdObj = DataModelUtils.parseMediaId(mediaId);


				String price = "";
				double pPrice = XulUtils.tryParseDouble(productId.price, 0);
				price = String.format("%.2f", pPrice);

				//埋点上报需要使用。
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("p_name", productId.name));
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("p_id", productId.productId));
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("price", price));
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("dis_price",price));
				XulHttpStack.XulHttpTask task = XulHttpStack.newTask("n60_a_20")
						.addQuery("nns_partner_id", channelId.partnerId)
						.addQuery("nns_pay_channel_id", channelId.channelId)
						.addQuery("nns_pay_mode_id", channelId.modeId)
						.addQuery("nns_name", productId.name)
						.addQuery("nns_from_id", "")
						.addQuery("nns_money", price)
						.addQuery("nns_currency_type", "CNY") // 人民币
						.addQuery("nns_buy_order_id", nns_buy_order_id)
						.addQuery("nns_order_price", price)
						.addQuery("nns_order_total_price",price)
						.addQuery("nns_original_price", price)
						.addQuery("nns_cp_pay_id", nns_cp_pay_id)
						.addQuery("nns_cp_id", nns_cp_id)
						.addQuery("nns_cp_product_id", productId.productId)
						.addQuery("nns_cp_video_id", mediaIdObj.videoId)
						.addQuery("nns_cp_video_name", mediaName)
						;


				task.get(new XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
						if (rsp.code == 200 && rsp.data != null) {
							try {
								XulDataNode data = XulDataNode.obtainDataNode("result");

								XulDataNode epg = XulDataNode.build(rsp.data);

								XulDataNode payOrder = epg.getChildNode("pay_order");
								XulDataNode buyOrder = epg.getChildNode("buy_order");
								XulDataNode result = epg.getChildNode("result");
								String orderId = "";
								if(payOrder != null){
									orderId = payOrder.getChildNodeValue("id");
									BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("order_id", orderId));
									BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("pay_status", "pay_create"));
									BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("order_create_time", String.valueOf(XulTime.currentTimeMillis())));
									data.appendChild("id", orderId);
								}

								if(buyOrder != null){
									String money = buyOrder.getChildNodeValue("order_total_price");
									data.appendChild("price", money);
								}
								if(result != null){
									String state = result.getChildNodeValue("state");
									String bossState = result.getChildNodeValue("boss_state");
									XulLog.d(TAG, "n60_a_20 state:" + state + " bossState:" + bossState);
									data.appendChild("code", state);
									data.appendChild("boss_state", bossState);
								}

								ctx.deliverResult(callback, clause, data);

								XulLog.d(TAG, "createThirdPayOder query orderId:" + orderId);
								// This runs for every parsed reply, whatever its state; a reply
								// without pay_order uses the empty string as the key.
								PayStateHelper payStateHelper = queryMap.get(orderId);
								XulLog.d(TAG, "query payStateHelper:" + payStateHelper);
								if(payStateHelper != null){
									payStateHelper.stop();
									queryMap.remove(orderId);
								}
								queryMap.put(orderId, new PayStateHelper(orderId, payProductId, isRecharge, payChannelId)
										.setTimeout(XulUtils.tryParseInt(timeout, XulUtils.tryParseInt(ProviderCacheManager.loadPersistentString("weixin_qrcode_count_down"), TIME_QUERY_PURCHASE_RESULT)))
										.query());

							} catch (Exception e) {
								XulLog.e(TAG, e);
								clause.setError(-1, "返回订单信息解析失败");
								ctx.deliverError(callback, clause);
							}
						} else {
							clause.setError(-1, "创建三方订单失败");
							ctx.deliverError(callback, clause);
						}
						return 0;
					}
				});
				return true;
			}
		};
		return xulDataOperation;
	}

	/**
	 * Sends the order id for a state query; a non-200 status or an empty body reports a clause
	 * error.
	 */
	private XulDataOperation queryOrderState(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation xulDataOperation = new XulDataOperation(){

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();
				String orderId = clauseInfo.getConditionValue( "orderId");
				XulHttpStack.newTask("n60_a_2")
						.addQuery("nns_order_id", orderId)
						.get(new XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								if (rsp.code != 200 || rsp.data == null) {
									clause.setError(-1, "查询支付结果失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				return true;
			}
		};

		return xulDataOperation;
	}

	/**
	 * Requests a payment QR code for an order. "initiatePayment" equal to "true" and the unionpay
	 * platform both use the request that also sends partner id, notify url and video id. alipay
	 * uses its own dispatch name, and weixin_pay shares one with any other platform. The common
	 * order, channel and product parameters are added afterwards.
	 */
	private XulDataOperation requestPayQrcode(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation xulDataOperation = new XulDataOperation(){

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();
				final String orderId = clauseInfo.getConditionValue("orderId");
				final String payChannelId = clauseInfo.getConditionValue("payChannelId");
				final String payProductId = clauseInfo.getConditionValue("payProductId");
				final String isRecharge = clauseInfo.getConditionValue("isRecharge");
				String notifyUrl = clauseInfo.getConditionValue("notifyUrl");
				String mediaId = clauseInfo.getConditionValue("mediaId");
				String initiatePayment = clauseInfo.getConditionValue("initiatePayment");
				final String timeout = clauseInfo.getConditionValue("timeout");
				final DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(payChannelId);
				final DataModelUtils.ProductId payProduct = DataModelUtils.parseProductId(payProductId);
				final DataModelUtils.MediaId mediaIdobj = DataModelUtils.parseMediaId(mediaId);

				XulHttpTask task = null;
				if("true".equals(initiatePayment)){
					task =  XulHttpStack.newTask("n60_a_21")
								.addQuery("nns_partner_id", payChannel.partnerId)
								.addQuery("nns_notify_url", notifyUrl)
								.addQuery("nns_video_id", mediaIdobj.videoId);
				}else{
					if ("weixin_pay".equals(payChannel.platformId)) {
						task = XulHttpStack.newTask("n60_a_9");
					} else if ("alipay".equals(payChannel.platformId)) {
						task = XulHttpStack.newTask("n60_a_6");
					} else if ("unionpay".equals(payChannel.platformId)){
						task = XulHttpStack.newTask("n60_a_21")
								.addQuery("nns_partner_id", payChannel.partnerId)
								.addQuery("nns_notify_url", notifyUrl)
								.addQuery("nns_video_id", mediaIdobj.videoId);
					}else {
						task = XulHttpStack.newTask("n60_a_9");
					}
				}

				task.addQuery("nns_order_id", orderId)
						.addQuery("nns_channel_id", payChannel.channelId)
						.addQuery("nns_mode_id", payChannel.modeId)
						.addQuery("nns_body", payProduct.name)
						.addQuery("nns_attach","")
						.addQuery("nns_goods_tag","")
						.addQuery("nns_product_id", payProduct.productId)
						.get(new XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								// A reply with a result node delivers code, url and an optional
								// expire_time, and restarts polling for the order. A reply without
								// one, or one that throws, is still delivered as a result with
								// code "1" and an empty url rather than as an error.
								if (rsp.code == 200 && rsp.data != null) {
									XulDataNode dataNode = null;
									try {

										XulDataNode epg = XulDataNode.build(rsp.data);
										String url = epg.getChildNodeValue("qrcode_url");
										String expireTime = epg.getChildNodeValue("expire_time");
										XulDataNode result = epg.getChildNode("result");
										if(result != null) {
											String state = result.getChildNodeValue("state");//eg:"300000",
											String reason = result.getChildNodeValue("reason"); //eg:"OK",
											XulLog.i(TAG, "requestPayQrcode state: " + state + ",reason --> " + reason);

											dataNode = XulDataNode.obtainDataNode("result");
											dataNode.appendChild("code", state);
											dataNode.appendChild("url", url);
											if(!TextUtils.isEmpty(expireTime)){
												dataNode.appendChild("expire_time", expireTime);
											}
											ctx.deliverResult(callback, clause, dataNode);

											XulLog.d(TAG, "query orderId:" + orderId);
											// Uses the same replacement and timeout rules as
											// createPayOrder.
											PayStateHelper payStateHelper = queryMap.get(orderId);
											XulLog.d(TAG, "query payStateHelper:" + payStateHelper);
											if(payStateHelper != null){
												payStateHelper.stop();
												queryMap.remove(orderId);
											}
											queryMap.put(orderId, new PayStateHelper(orderId, payProductId, isRecharge, payChannelId)
													.setTimeout(XulUtils.tryParseInt(timeout, XulUtils.tryParseInt(ProviderCacheManager.loadPersistentString("weixin_qrcode_count_down"), TIME_QUERY_PURCHASE_RESULT)))
													.query());

											return 0;
										}
									} catch (Exception e) {
										XulLog.e(TAG, e);
									}
									dataNode = XulDataNode.obtainDataNode("result");
									dataNode.appendChild("code", "1");
									dataNode.appendChild("url", "");

									ctx.deliverResult(callback, clause, dataNode);
								} else {
									clause.setError(-1, "获取支付二维码失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				return true;
			}
		};

		return xulDataOperation;
	}

	/**
	 * Checks the business state of an order. The parsed reply, with orderId and productId added,
	 * is delivered first. Its data/status then decides the broadcast event: "310001" sends
	 * EVENT_PURCHASE_SUCCESS with isRecharge and stops this order's poller, and anything else
	 * sends EVENT_PURCHASE_FAILED.
	 */
	private XulDataOperation queryBusinessState(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation xulDataOperation = new XulDataOperation(){

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final Clause clause = clauseInfo.getClause();
				final String orderId = clauseInfo.getConditionValue( "orderId");
				final String payProductId = clauseInfo.getConditionValue( "payProductId");
				String queryAction = clauseInfo.getConditionValue("queryAction");

				final String isRecharge = clauseInfo.getConditionValue("isRecharge");
				final DataModelUtils.ProductId payProduct = DataModelUtils.parseProductId(payProductId);

				XulHttpTaskBarrier queryPayResult = new XulHttpTaskBarrier();
				XulHttpStack.newTask("n60_a_13")
						.addQuery("nns_business_id", orderId)
						.addQuery("nns_product_id", payProduct.productId)
						.addQuery("nns_action", queryAction)
						.get(queryPayResult.wrap(new XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								if (rsp.code == 200 && rsp.data != null) {
									XulDataNode dataNode = null;
									try {
										//处理结果
										dataNode = XulDataNode.build(rsp.data);

										//两个字段描述查询的产品信息
										dataNode.appendChild("orderId", orderId);
										dataNode.appendChild("productId", payProductId);
										ctx.deliverResult(callback, clause, dataNode);

										// A reply without a data child throws here, after the
										// result was already delivered. The catch block then sends
										// the failure event and a clause error.
										XulDataNode data = dataNode.getChildNode("data");
										String state = data.getChildNodeValue("status");
										// extInfo is appended to the same node that was already
										// delivered above.
										dataNode.appendChild("extInfo", data.getChildNodeValue("reason"));
										if ("310001".equals(state)) {// 支付成功
											dataNode.appendChild("isRecharge", isRecharge);
											notifyEvent(CommonMessage.EVENT_PURCHASE_SUCCESS, dataNode);

											//支付查询成功，停止该订单的定时轮询
											PayStateHelper payStateHelper = queryMap.get(orderId);
											if(payStateHelper != null){
												payStateHelper.stop();
												queryMap.remove(orderId);
											}

										} else {
											notifyEvent(CommonMessage.EVENT_PURCHASE_FAILED, dataNode);
										}

									} catch (Exception e) {
										XulLog.e(TAG, e);
										// The failure event carries a fresh "info" node with the
										// order and product ids and a fixed reason text, since the
										// reply itself could not be used.
										dataNode = XulDataNode.obtainDataNode("info");
										dataNode.appendChild("orderId", orderId);
										dataNode.appendChild("productId", payProductId);
										dataNode.appendChild("extInfo", "查询业务状态失败");
										notifyEvent(CommonMessage.EVENT_PURCHASE_FAILED, dataNode);

										clause.setError(-1, "查询业务状态失败");
										ctx.deliverError(callback, clause);
									}
								} else {
									clause.setError(-1, "查询业务状态失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						}));
				return true;
			}
		};
		return xulDataOperation;
	}

	/**
	 * Converts "yyyy-MM-dd HH:mm:ss" to "yyyy/MM/dd"; a string that does not parse is returned
	 * unchanged.
	 */
	private String parseServerTime(String time){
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
	 * Fetches recharge amounts. Success here requires the reply's result state to be "0", and any
	 * other state reports an error. An accepted reply yields the moneys list built by
	 * getPaySelectItems.
	 */
	private XulDataOperation getRechargeItems(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {

				XulHttpStack.newTask("n36_a_4")
						.addQuery("nns_type", "public_product_image")
						.get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								Clause clause = clauseInfo.getClause();
								if (rsp.code == 200 && rsp.data != null) {
									try {
										XulDataNode epg = XulDataNode.build(rsp.data);
										if(epg != null){
											String state = epg.getChildNode("result").getChildNodeValue("state");
											// A reply without a result node throws on
											// getChildNodeValue and is reported as a build
											// failure.
											if(!"0".equals(state)){
												clause.setError(-1, "获取订购列表图片失败");
												ctx.deliverError(callback, clause);
											}else{
												XulDataNode i = epg.getChildNode("il", "i");
												XulDataNode paySelectItemsNode = getPaySelectItems(i);
												ctx.deliverResult(callback, clause, paySelectItemsNode);
											}
										}
									} catch (Exception e) {
										clause.setError(-1, "构建充值金额失败");
										ctx.deliverError(callback, clause);
										e.printStackTrace();
									}
								} else {
									rsp.code = -1;
									clause.setError(-1, "获取订购列表图片失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				return true;
			}
		};
	}
	/**
	 * Walks the given node and its following siblings, keeping only those whose name starts with
	 * "rmb_", so "rmb_50" is kept and other names are skipped. Each kept one yields charge_image,
	 * charge_price and charge_id; the first two are read from the first nested l/il/i entry.
	 */
	private XulDataNode getPaySelectItems(XulDataNode i){
		XulDataNode moneysNode = XulDataNode.obtainDataNode("moneys");

		for(; i != null;){
			XulDataNode moneyNode = XulDataNode.obtainDataNode("money");
			String name = i.getChildNodeValue("name");
			if(!name.startsWith("rmb_")){
				i = i.getNext();
				continue;
			}
			String charge_price = i.getChildNodeValueEx("l", "il", "i", "description");

			String charge_id = i.getChildNodeValue("id");
			String charge_image = i.getChildNodeValueEx("l", "il", "i", "img_url");

			moneyNode.appendChild("charge_image", charge_image);
			moneyNode.appendChild("charge_price", charge_price);
			moneyNode.appendChild("charge_id", charge_id);

			moneyNode.appendChild("name", name);
			moneysNode.appendChild(moneyNode);
			i = i.getNext();
		}
		return moneysNode;
	}


	/**
	 * Lists the product background pictures as item nodes, each holding a name and the i value
	 * under that node's l/il path; a failed request reports an error.
	 */
	private XulDataOperation getProductsBackground(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.newTask("n36_a_3")
						.addQuery("nns_type", "public_product_image")
						.get(new XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								Clause clause = clauseInfo.getClause();
								if (rsp.code == 200 && rsp.data != null) {
									XulDataNode result = XulDataNode.obtainDataNode("result");  //最终返回结果
									XulDataNode node;
									try {
										XulDataNode epg = XulDataNode.build(rsp.data);
										if(epg != null){
											XulDataNode il = epg.getChildNode("il");

											for(node = il.getFirstChild(); node != null;node = node.getNext()){
												XulDataNode item = XulDataNode.obtainDataNode("item"); //封装成item结构
												result.appendChild(item);

												String name = node.getChildNodeValue("name");
												String url = node.getChildNode("l", "il").getChildNodeValue("i");
												item.appendChild("name", name);
												item.appendChild("url", url);
											}
										}
										ctx.deliverResult(callback,clause,result);

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									rsp.code = -1;
									clause.setError(-1, "获取订购列表图片失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				// The operation's return value comes from the base class exec rather than a fixed
				// true.
				return super.exec(callback);
			}
		};
	}


	//获取支持自动续费的支付渠道
	private XulDataOperation getAutoPayChannel(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo,final String productId,final  String cpId){
		// Fetches the pay channels of a product that support automatic ordering, with the 2 sent
		// as given. Each returned channel becomes an item holding its pay_platform_id node.
		// weixin_pay and alipay also get a display name.
		return new XulDataOperation(){
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.newTask("n60_a_3").addQuery("nns_product_id", productId)
						.addQuery("nns_cp_id",cpId)
						.addQuery("nns_enable_auto_order",2)
						.get(new XulHttpStack.XulHttpResponseHandler(){
							@Override
							public int onResult(XulHttpTask task, XulHttpRequest req, XulHttpResponse rsp) {
								Clause clause = clauseInfo.getClause();
								if(rsp.code == 200 && rsp.data != null){
									try{
										XulDataNode node = XulDataNode.build(rsp.data);
										XulDataNode result = XulDataNode.obtainDataNode("result");

										XulDataNode channel_list = node.getChildNode("channel_list");
										for(XulDataNode tmpNode = channel_list.getFirstChild(); tmpNode != null; tmpNode = tmpNode.getNext()){
											XulDataNode item = XulDataNode.obtainDataNode("item");
											result.appendChild(item);

											// The reply's own platform node is appended to the
											// item, and its value is then used to pick the display
											// name.
											XulDataNode platFormNode = tmpNode.getChildNode("pay_platform_id");
											item.appendChild(platFormNode);
											String pay_platform_id = platFormNode.getValue();

											if(pay_platform_id.equals("weixin_pay")){
												item.appendChild("pay_channel","微信");
											}else if(pay_platform_id.equals("alipay")){
												item.appendChild("pay_channel","支付宝");
											}
										}
										ctx.deliverResult(callback,clause,result);
									}catch (Exception e){
										e.printStackTrace();
									}
								}else {
									clause.setError(-1,"获取支付渠道失败");
									ctx.deliverError(callback, clause);
								}

								return 0;
							}
						});
				return super.exec(callback);
			}
		};
	}


}
