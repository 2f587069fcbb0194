/*
 * Exposes three purchase operations (coupon exchange for a video, listing a user's cards, listing
 * products with their buy methods) that take a JSON string and return a JSON string. Each public
 * method parses its input into shared fields, records which operation is running in methodType,
 * and calls init(), which waits for app creation and then a startup query before starting the
 * matching data-service query. The caller's thread then goes into lockThread(); every query
 * callback ends in notifyResult, which stores the reply in result and calls notifyUnlock. Product
 * listing chains a product query, one discount query per product and a scheduler callback that
 * assembles the final JSON.
 */
package com.dalnorix.aaa.app.thirdprovider;

import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseProvider extends BaseProvider {
	/**
	 * Selects which query checkStartUp dispatches to and which error createLockOutResult reports;
	 * set by the public entry points before init().
	 */
	private enum MethodType {
		EXCHANGE_MEDIA,
		GET_USER_CARDS,
		GET_PRODUCT_LIST,
	}

	/**
	 * Written just before init() so the startup callback, which may run later on another path,
	 * knows which operation to continue.
	 */
	private MethodType methodType;
	private String videoId;
	private String videoName;
	private String videoType;
	private String orderType;
	private String productId;
	private String cpId;
	private String cpVideoId;
	private String cardSN;
	private String useState;
	private String productGroupId;
	private String productType;
	private String cardTypeIds;

	/**
	 * Product group tree from the product query, kept until the discount scheduler finishes and
	 * buildProductGroupInfo reads it.
	 */
	private XulDataNode productsNode;
	/**
	 * Discount reply per product, keyed by the product node's "id" child; filled by per-product
	 * callbacks and read by buildDiscountInfo.
	 */
	private HashMap<String, XulDataNode> productDiscountMap = new HashMap<String, XulDataNode>();
	private String info = "";

	public String exchangeMedia(String info) {
		XulLog.d(TAG, "exchangeMedia info:" + info);

		this.info = info;
		if (TextUtils.isEmpty(info)) {
			result = createErrParamResult();
			return result;
		}

		// A malformed string makes the constructor throw, leaving infojson null so the check below
		// returns the parameter error instead of querying.
		JSONObject infojson = null;
		try {
			infojson = new JSONObject(info);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (infojson == null) {
			result = createErrParamResult();
			return result;
		}
		// Fills every field from the JSON; keys not present become empty strings via optString, so
		// later queries still receive non-null values.
		parseParam(infojson);

		methodType = MethodType.EXCHANGE_MEDIA;

		init();
		// Control stays here until a callback calls notifyResult, or the base class produces the
		// lock-out result, so result below holds the reply from this call.
		lockThread();

		return result;
	}

	public String getUserCards(String info) {
		XulLog.d(TAG, "getUserCards info:" + info);

		this.info = info;
		if (TextUtils.isEmpty(info)) {
			result = createErrParamResult();
			return result;
		}

		JSONObject infojson = null;
		try {
			infojson = new JSONObject(info);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (infojson == null) {
			result = createErrParamResult();
			return result;
		}
		parseParam(infojson);

		methodType = MethodType.GET_USER_CARDS;

		init();
		lockThread();

		return result;
	}

	public String getProductList(String info) {
		XulLog.d(TAG, "getProductList info:" + info);

		this.info = info;
		if (TextUtils.isEmpty(info)) {
			result = createErrParamResult();
			return result;
		}

		JSONObject infojson = null;
		try {
			infojson = new JSONObject(info);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (infojson == null) {
			result = createErrParamResult();
			return result;
		}

		// Callers pass the product list under "products", but parseParam reads "product_id";
		// copying it across lets the shared parser fill productId unchanged, e.g.
		// {"products":"p1"} gives productId "p1".
		try {
			infojson.put("product_id", infojson.optString("products"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parseParam(infojson);

		methodType = MethodType.GET_PRODUCT_LIST;

		init();
		lockThread();

		return result;
	}

	/**
	 * Null input leaves every field as it was.
	 */
	private void parseParam(JSONObject infoJson) {
		if (infoJson == null) {
			return;
		}
		videoId = infoJson.optString("video_id");
		videoName = infoJson.optString("video_name");
		videoType = infoJson.optString("video_type");
		orderType = infoJson.optString("order_type");
		productId = infoJson.optString("product_id");
		cpId = infoJson.optString("cp_id");
		cpVideoId = infoJson.optString("cp_video_id");
		cardSN = infoJson.optString("card_sn");
		useState = infoJson.optString("use_state");
		productGroupId = infoJson.optString("group_id");
		productType = infoJson.optString("product_type");
	}

	/**
	 * If the app is not yet created, the startup check is deferred to the init listener, so the
	 * query chain starts only once creation has happened.
	 */
	private void init() {
		if (App.isAppCreated) {
			checkStartUp();
		} else {
			App.setAppInitListener(new App.AppInitListener() {
				@Override
				public void onCreated() {
					checkStartUp();
				}
			});
		}
	}

	/**
	 * Runs the startup query with restart=true; any successful result, whatever its status or
	 * data, continues with the operation chosen by methodType, while an error ends the call at
	 * once with that error code.
	 */
	private void checkStartUp() {
		XulDataService ds = XulDataService.obtainDataService();
		ds.query(TestProvider.DP_STARTUP)
				.where("restart").is("true")
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
						switch (methodType) {
							case EXCHANGE_MEDIA:
								exchangeMedia();
								break;
							case GET_USER_CARDS:
								getUserCards();
								break;
							case GET_PRODUCT_LIST:
								getProductList();
								break;
						}
					}

					// Failure of the startup step is reported in the same state/reason/cp_id shape
					// as the operation errors, so callers handle one format.
					@Override
					public void onError(XulDataService.Clause clause, int error) {
						XulLog.d(TAG, "clause:" + clause.getMessage() + " code:" + error);
						JSONObject result = new JSONObject();
						try {
							result.put("state", String.valueOf(error));
							result.put("reason", clause.getMessage());
							result.put("cp_id", cpId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifyResult(result.toString());
					}
				});
	}

	/**
	 * Builds the media and CP media ids from the parsed fields and asks the purchase provider to
	 * exchange a video coupon with the given card.
	 */
	private void exchangeMedia() {
		String mediaId = DataModelUtils.buildMediaId(videoId,
				videoType);
		String cpMediaId = DataModelUtils.buildCPMediaId(cpId, cpVideoId, "", "", "");

		XulDataService.obtainDataService().query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_EXCHANGE_VIDEO_COUPON)
				.where("mediaId").is(mediaId)
				.where(TestProvider.DK_CPMEDIA_ID).is(cpMediaId)
				.where("mediaName").is(videoName)
				.where("productId").is(productId)
				.where(TestProvider.DK_CARD_SN).is(cardSN)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
						// state and reason sit under a "result" child and default to "" when
						// absent; the other fields are direct children, also defaulting to "".
						String state = data.getChildNodeValueExWithDefaultValue("", "result", "state");
						String reason = data.getChildNodeValueExWithDefaultValue("", "result", "reason");
						String orderId = data.getChildNodeValue("order_id", "");
						String authLen = data.getChildNodeValue("auth_len", "");
						String orderName = data.getChildNodeValue("order_name", "");
						String orderType = data.getChildNodeValue("order_type", "");
						String cardSn = data.getChildNodeValue("card_sn", "");
						// These locals shadow the fields, so the reply's cp_id and order_type come
						// from the server data, not from the request.
						String cpId = data.getChildNodeValue("cp_id", "");

						JSONObject result = new JSONObject();
						try {
							result.put("state", state);
							result.put("reason", reason);
							result.put("order_id", orderId);
							result.put("auth_len", authLen);
							result.put("order_name", orderName);
							result.put("order_type", orderType);
							result.put("card_sn", cardSn);
							result.put("cp_id", cpId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifyResult(result.toString());
					}

					@Override
					public void onError(XulDataService.Clause clause, int error) {
						JSONObject result = new JSONObject();
						try {
							result.put("state", String.valueOf(error));
							result.put("reason", clause.getMessage());
							result.put("cp_id", cpId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifyResult(result.toString());
					}
				});
	}

	/**
	 * Queries the user's cards filtered by use state, card type ids and card serial, and flattens
	 * each card node into a JSON object.
	 */
	private void getUserCards() {
		XulDataService.obtainDataService().query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_USER_CARDS)
				.where("use_state").is(useState)
				.where("card_type_ids").is(cardTypeIds)
				.where(TestProvider.DK_CARD_SN).is(cardSN)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
						JSONObject result = new JSONObject();
						try {
							String state = data.getChildNodeValue("state");
							String reason = data.getChildNodeValue("reason");
							result.put("state", state);
							result.put("reason", reason);

							// If card_list is missing, the null dereference in the loop is caught
							// below and the reply is sent with only the fields already put, state
							// and reason.
							XulDataNode cardList = data.getChildNode("card_list");
							JSONArray cardListArray = new JSONArray();
							for (XulDataNode card = cardList.getFirstChild(); card != null; card = card.getNext()) {
								JSONObject cardInfo = new JSONObject();
								String id = card.getChildNodeValue("id");
								String cardTypeId = card.getChildNodeValue("card_type_id");
								String cardBatchId = card.getChildNodeValue("card_batch_id");
								String assetCardSn = card.getChildNodeValue("card_sn");
								String from = card.getChildNodeValue("from");
								String userState = card.getChildNodeValue("use_state");
								String beginDate = card.getChildNodeValue("begin_date");
								String expireDate = card.getChildNodeValue("expire_date");
								String createTime = card.getChildNodeValue("create_time");
								String assetCpId = card.getChildNodeValue("cp_id");
								String cpName = card.getChildNodeValue("cp_name");
								String startTime = card.getChildNodeValue("start_time");
								String endTime = card.getChildNodeValue("end_time");
								cardInfo.put("id", id);
								cardInfo.put("card_type_id", cardTypeId);
								cardInfo.put("card_batch_id", cardBatchId);
								cardInfo.put("card_sn", assetCardSn);
								cardInfo.put("from", from);
								cardInfo.put("use_state", userState);
								cardInfo.put("begin_date", beginDate);
								cardInfo.put("expire_date", expireDate);
								cardInfo.put("create_time", createTime);
								cardInfo.put("cp_id", assetCpId);
								cardInfo.put("cp_name", cpName);
								cardInfo.put("start_time", startTime);
								cardInfo.put("end_time", endTime);
								cardListArray.put(cardInfo);
							}
							// The request's cp_id is echoed back, unlike in exchangeMedia where
							// the server's value is used.
							result.put("card_list", cardListArray);
							result.put("cp_id", cpId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifyResult(result.toString());
					}

					@Override
					public void onError(XulDataService.Clause clause, int error) {
						JSONObject result = new JSONObject();
						try {
							result.put("state", String.valueOf(error));
							result.put("reason", clause.getMessage());
							result.put("cp_id", cpId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifyResult(result.toString());
					}
				});
	}

	/**
	 * Two stages: the product query fills productsNode, then one discount query per product runs
	 * through discountScheduler, whose callback builds and sends the final reply.
	 */
	private void getProductList() {
		// Cleared first so discounts left from an earlier call cannot be attached to this call's
		// products.
		productDiscountMap.clear();
		final XulQueryScheduler discountScheduler = XulQueryScheduler.create(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
				super.onResult(clause, status, data);
				XulLog.d(TAG, "discountScheduler onResult");
				// buildProductGroupInfo returns null only when productsNode is unset; otherwise
				// the groups are built even if some discount queries failed.
				JSONObject result = buildProductGroupInfo();
				if (result != null) {
					notifyResult(result.toString());
				} else {
					XulLog.d(TAG, "discountScheduler build result is null");
					JSONObject result2 = new JSONObject();
					try {
						result2.put("state", String.valueOf(status));
						result2.put("reason", "计费策略获取失败");
						result2.put("cp_id", cpId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					notifyResult(result2.toString());
				}
			}

			@Override
			public void onError(XulDataService.Clause clause, int error) {
				super.onError(clause, error);
				XulLog.d(TAG, "discountScheduler onError");
				JSONObject result = new JSONObject();
				try {
					result.put("state", String.valueOf(error));
					result.put("reason", "计费策略获取失败");
					result.put("cp_id", cpId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				notifyResult(result.toString());
			}
		});
		XulDataService.obtainDataService().query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT)
				.where("productIds").is(productId)
				.where("cpId").is(cpId)
				.where("groupIds").is(productGroupId)
				.where("productType").is(productType)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {

						// A missing reply or one with no groups ends the call here with the query
						// status and an empty-list reason, and no discount queries are started.
						if (data == null || data.getFirstChild() == null) {
							JSONObject result = new JSONObject();
							try {
								result.put("state", String.valueOf(status));
								result.put("reason", "产品列表为空");
								result.put("cp_id", cpId);
							} catch (Exception e) {
								e.printStackTrace();
							}
							notifyResult(result.toString());
							return;
						}

						productsNode = data;
						// Registers all discount queries on the scheduler first and only then
						// calls exec on it.
						getAllProductDiscount(data, discountScheduler).exec();
					}

					@Override
					public void onError(XulDataService.Clause clause, int error) {
						JSONObject result = new JSONObject();
						try {
							result.put("state", String.valueOf(error));
							result.put("reason", clause.getMessage());
							result.put("cp_id", cpId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifyResult(result.toString());
					}
				});
	}

	/**
	 * Walks the two-level tree (groups, then products) and starts a discount query for each
	 * product, wrapping each callback with the scheduler so their outcomes feed its completion
	 * callback; the scheduler is returned so the caller can exec it.
	 */
	private XulQueryScheduler getAllProductDiscount(XulDataNode data, final XulQueryScheduler discountScheduler) {
		for (XulDataNode group = data.getFirstChild(); group != null; group = group.getNext()) {
			for (XulDataNode product = group.getFirstChild(); product != null; product = product.getNext()) {
				// Final so the inner callback can use it as the map key; the same "id" child is
				// later used by buildDiscountInfo to look up the discount.
				final String id = product.getChildNodeValue("id");
				XulDataService.obtainDataService().query(TestProvider.DP_PURCHASE)
						.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT_DISCOUNT)
						.where("productId").is(id)
						.where("cpId").is(cpId)
						.exec(discountScheduler.wrap(new XulDataCallback() {
							@Override
							public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
								super.onResult(clause, status, data);
								XulLog.d(TAG, "get discount success id:" + id);
								productDiscountMap.put(id, data);
							}

							@Override
							public void onError(XulDataService.Clause clause, int error) {
								// A failed discount leaves no map entry, so buildDiscountInfo
								// falls back to one buy method derived from the product id.
								super.onError(clause, error);
								XulLog.d(TAG, "get discount error id:" + id);
							}
						}));
			}
		}
		return discountScheduler;
	}

	/**
	 * Produces the success reply with state "0": one object per group carrying its id, name and
	 * desc attributes and its product_list.
	 */
	private JSONObject buildProductGroupInfo() {
		if (productsNode == null) {
			return null;
		}
		JSONObject result = new JSONObject();
		try {
			result.put("state", "0");
			result.put("reason", "");
			result.put("cp_id", this.cpId);
			JSONArray groupArray = new JSONArray();
			for (XulDataNode group = productsNode.getFirstChild(); group != null; group = group.getNext()) {
				JSONObject groupInfo = new JSONObject();
				String id = group.getAttributeValue("id");
				String name = group.getAttributeValue("name");
				String desc = group.getAttributeValue("desc");
				groupInfo.put("id", id);
				groupInfo.put("name", name);
				groupInfo.put("desc", desc);
				JSONArray productArray = buildProductInfo(group);
				groupInfo.put("product_list", productArray);
				groupArray.put(groupInfo);
			}
			result.put("product_group", groupArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Output "id" is the product's "productId" child, while the internal "id" child is used only
	 * to find its discounts; type comes from an attribute, not a child node.
	 */
	private JSONArray buildProductInfo(XulDataNode group) throws JSONException {
		JSONArray productArray = new JSONArray();
		for (XulDataNode product = group.getFirstChild(); product != null; product = product.getNext()) {
			JSONObject productInfo = new JSONObject();
			String id = product.getChildNodeValue("id");
			String productId = product.getChildNodeValue("productId");
			String productName = product.getChildNodeValue("name");
			String productDesc = product.getChildNodeValue("desc");
			String productType = product.getAttributeValue("productType");
			productInfo.put("id", productId);
			productInfo.put("name", productName);
			productInfo.put("desc", productDesc);
			productInfo.put("type", productType);
			JSONArray discountArray = buildDiscountInfo(id);
			productInfo.put("buy_methods", discountArray);
			productArray.put(productInfo);
		}
		return productArray;
	}

	/**
	 * Returns the buy methods for one product: one entry per discount node when a non-empty
	 * discount reply was stored, otherwise a single entry priced from the product id itself.
	 */
	private JSONArray buildDiscountInfo(String id) throws JSONException {
		JSONArray discountArray = new JSONArray();
		XulDataNode discountListNode = productDiscountMap.get(id);
		if (discountListNode != null && discountListNode.size() > 0) {
			for (XulDataNode discount = discountListNode.getFirstChild(); discount != null; discount = discount.getNext()) {
				JSONObject discountInfo = new JSONObject();
				String rId = discount.getChildNodeValue("ruler_id");
				String rulerName = discount.getChildNodeValue("ruler_name_chn");
				String payProductId = discount.getChildNodeValue("productId");
				String payRulerId = discount.getChildNodeValue("id");
				DataModelUtils.ProductId productId = DataModelUtils.parseProductId(payProductId);

				DataModelUtils.ProductRulerId rulerId = DataModelUtils.ProductRulerId.parseObject(payRulerId);
				String price = "";
				String originalPrice = "";
				// With no ruler id the price is the product price unchanged, so price and
				// original_price match, e.g. "12.5" gives "12.50" for both.
				if (TextUtils.isEmpty(rulerId.rulerId)) {
					double pPrice = XulUtils.tryParseDouble(productId.price, 0.0);
					price = String.format("%.2f", pPrice);
					originalPrice = price;
				} else {
					// If calculatePrice throws NumberFormatException, price stays "" and
					// originalPrice, not yet set, stays "" as well.
					try {
						price = String.format("%.2f", rulerId.calculatePrice(productId));
						originalPrice = String.format("%.2f", XulUtils.tryParseDouble(productId.price, 0.0));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
				String currencyType = discount.getChildNodeValue("curreny");
				int amount = XulUtils.tryParseInt(productId.amount);
				int rulerAmount = XulUtils.tryParseInt(rulerId.amount);
				// Duration is the product amount times the ruler amount, e.g. amount 3 and ruler
				// amount 2 give time_len "6", in the product's price unit.
				String timeLen = String.valueOf(amount * rulerAmount);
				String timeLenUnit = productId.priceUnit;

				discountInfo.put("id", rId);
				discountInfo.put("name", rulerName);
				discountInfo.put("price", price);
				discountInfo.put("original_price", originalPrice);
				discountInfo.put("currency_type", currencyType);
				discountInfo.put("time_len", timeLen);
				discountInfo.put("time_len_unit", timeLenUnit);
				discountArray.put(discountInfo);
			}
		} else {
			// Fallback entry: price parsed from the id (0.00 if unparseable), no name, id or
			// currency, and time_len stored as an int rather than a string.
			JSONObject discountInfo = new JSONObject();
			DataModelUtils.ProductId productId = DataModelUtils.parseProductId(id);
			double pPrice = XulUtils.tryParseDouble(productId.price, 0.0);
			String price = String.format("%.2f", pPrice);
			String originalPrice = price;

			int amount = XulUtils.tryParseInt(productId.amount);

			discountInfo.put("id", "");
			discountInfo.put("name", "");
			discountInfo.put("price", price);
			discountInfo.put("original_price", originalPrice);
			discountInfo.put("currency_type", "");
			discountInfo.put("time_len", amount);
			discountInfo.put("time_len_unit", productId.priceUnit);
			discountArray.put(discountInfo);
		}
		return discountArray;
	}

	/**
	 * Single exit for every callback: stores the JSON reply in the shared result field and then
	 * releases the thread waiting in lockThread.
	 */
	private void notifyResult(String info) {
		this.result = info;
		notifyUnlock();
	}

	/**
	 * Sets the error reply used when the wait ends without a callback result; GET_PRODUCT_LIST has
	 * no case, so its reply carries only cp_id, after which the base handling runs with result
	 * already set.
	 */
	@Override
	protected void createLockOutResult() {
		JSONObject result = new JSONObject();
		try {
			switch (methodType) {
				case EXCHANGE_MEDIA:
					result.put("state", "101300306");
					result.put("reason", ApplicationException.getErrorInfo("101300306"));
					break;
				case GET_USER_CARDS:
					result.put("state", "101300309");
					result.put("reason", ApplicationException.getErrorInfo("101300309"));
					break;
			}
			result.put("cp_id", cpId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		XulLog.d(TAG, "lock out result:" + result);
		this.result = result.toString();
		super.createLockOutResult();
	}
}
