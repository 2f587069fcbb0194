/*
 * Runs the discounted product order page. On start-up the user-info sync runs first, and only its
 * result starts product loading from the launch bundle. Product loading runs two purchase queries,
 * one for discounted products and one for past purchases, then one image query, then processes the
 * response: it reshapes buy methods and binds them to the "products" list. Clicking a product
 * rebinds pay channels, the pay tip and the background. Clicking a channel schedules a cancellable
 * order that either opens the balance-pay dialog or renders a QR code, which a one-second tick
 * refreshes. Most state sits in fields that these asynchronous callbacks share.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.provider.UserInfoProvider;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.aaa.app.utils.CancellableRunnable;
import com.dalnorix.aaa.app.utils.NetTools;
import com.dalnorix.aaa.app.utils.QRCodeUtils;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Behavior bound to the order page. Its many fields are written by one callback and read by later
 * ones, so a new flow must respect the load, click and order sequence described on the methods
 * below.
 */
public class ProductDiscountListBehavior extends BaseBehavior {
	public final static String NAME = "ProductDiscountListBehavior";
	public final static String PAGE_ID = "page_usercenter_discount_list";

	/**
	 * The %s slot takes the price string as given, and the markup enlarges and colours it inside
	 * the tip text.
	 */
	private static final String TIP_FORMAT = "微信/支付宝扫码支付<big><big><font color=\"#e36248\">%s</font></big></big>元";
	/**
	 * getAutoPayChannel prefixes this with the "/"-joined channel names returned by the server
	 * before formatting in the price.
	 */
	private static final String TIP_FORMAT_AUTO = "扫码支付<big><big><font color=\"#e36248\">%s</font></big></big>元";

	/**
	 * categoryId and the other media fields that follow are filled from the behavior bundle on
	 * start-up and passed unchanged into order creation and the balance-pay dialog.
	 */
	private String categoryId;
	/**
	 * Starts as the bundle's product id; createOrder overwrites it with the product_id of the
	 * chosen buy method, and later order callbacks compare against that new value.
	 */
	private String productId;
	private String orderId;
	private String channelId;
	/**
	 * May be filled later by changeCpId when the bundle has none; image keys are built from it, so
	 * an empty value skips the image query entirely.
	 */
	private String cpId;
	private String cpMediaId;
	private String cpVideoName;
	private String mediaId;
	private String videoIndexId;
	private String videoSourceId;
	private String playbillId;
	/**
	 * Ruler id of the buy method used for the current order; requestPayQrcode reads it when
	 * building the QR URL.
	 */
	private String rulerId;
	/**
	 * Concatenation of product_id and buy-method id from the last product click, for example "p1"
	 * + "r2" = "p1r2". Repeated clicks are ignored by comparing against it, and order callbacks
	 * whose product and ruler no longer match it are dropped.
	 */
	private String lastSelectItem;
	/**
	 * Id of the last pay channel clicked; it is cleared on each product change so the same channel
	 * can create a new order for the new product.
	 */
	private String lastSelectChannel;
	/**
	 * auto_renew flag of the selected buy method ("1" means auto renew); it is forwarded to the
	 * balance-pay dialog.
	 */
	private String autoRenew;

	/**
	 * Pending order-creation task. It is kept so that a newer channel click can cancel it before
	 * it runs.
	 */
	private CancellableRunnable createOrder;
	/**
	 * Balance from the user's "money" field, 0 when missing or unparsable; it is compared with the
	 * product price when the balance-pay channel gains focus.
	 */
	private double userBalance = 0;
	/**
	 * Set when user_level is "10". Such users buying a "single" product through balance pay are
	 * charged price "0" and never sent to recharge.
	 */
	private boolean isWhiteList = false;
	/**
	 * Set when user_level is "-1"; refreshChannels then removes channels whose mode is
	 * boss_payment.
	 */
	private boolean isBlackList = false;

	/**
	 * Seconds left before the QR code is regenerated; decremented by updateCountDown.
	 */
	private int countDown = 0;

	/**
	 * True only between a successful QR image load and either the countdown expiring or an image
	 * load failure.
	 */
	private boolean startTiming = false;
	/**
	 * Set in handleQRPay from the platform id "unionpay"; it switches loadCountDownTime to
	 * unionPayCountDown and stops automatic QR refresh.
	 */
	private boolean isUnionPay = false;
	/**
	 * Used as the countdown instead of the persisted value while isUnionPay is true; at -1 the
	 * countdown is non-positive, so timing stays off.
	 */
	private int unionPayCountDown = -1;

	public ProductDiscountListBehavior(XulPresenter xulPresenter) {
		super(xulPresenter);
	}

	/**
	 * Registers a factory under NAME, so each presenter that asks for this behavior gets its own
	 * new instance.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new ProductDiscountListBehavior(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return ProductDiscountListBehavior.class;
			}

		});
	}

	/**
	 * Calls the base render-ready handling first, then the page's own view set-up.
	 */
	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();
		initView();
	}

	private void initView() {
	}

	/**
	 * Shows loading, then chains the user-info query into the product flow. The countdown is reset
	 * and reloaded right away, without waiting for either query, so a previous session's timer
	 * does not carry over.
	 */
	@Override
	protected void appOnStartUp(boolean newSession) {
		showLoadingView();

		XulQueryScheduler runAfterUserInfoReady = XulQueryScheduler.create(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
				super.onResult(clause, status, result);
				// The do/while(false) lets break skip the rest of the flow when the bundle is
				// missing.
				do {
					Bundle bundle = xulGetBehaviorParams();
					if (bundle == null) {
						dismissLoadingView();
						break;
					}

					productId = bundle.getString("productId");
					cpId = bundle.getString("cpId");
					cpMediaId = bundle.getString("cpMediaId");
					cpVideoName = bundle.getString("cpVideoName");
					mediaId = bundle.getString("mediaId");
					videoIndexId = bundle.getString("videoIndexId");
					videoSourceId = bundle.getString("videoSourceId");
					playbillId = bundle.getString("playbillId");
					categoryId = bundle.getString("categoryId");
					// showView carries the two purchase queries, refreshUI carries the image
					// query, and dimissLoadingView hides loading. They are chained in that order
					// below, so the images are applied only after the products are bound.
					XulQueryScheduler showView = XulQueryScheduler.create();
					XulQueryScheduler dimissLoadingView = XulQueryScheduler.create(new XulDataCallback() {
						@Override
						public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
							super.onResult(clause, status, result);
							dismissLoadingView();
						}

						@Override
						public void onError(XulDataService.Clause clause, int status) {
							super.onError(clause, status);
							// A failure anywhere in the chain ends here: loading is hidden and the
							// empty-list view is shown.
							XulLog.i(TAG, "kai ---- onError " + "可订购产品包加载完毕 失败" + " ----> " + clause);
							dismissLoadingView();
							notifyNoProductList();
						}
					});
					XulQueryScheduler refreshUI = XulQueryScheduler.create();
					// Registers the image query with the refreshUI scheduler; when cpId is empty
					// nothing is registered and the scheduler is returned as is.
					refreshUI(refreshUI);
					DataModelUtils.ProductId pid = DataModelUtils.parseProductId(productId);
					// The parsed product id is sent as productIds and the raw bundle value as pid,
					// so the provider gets both forms.
					getProductList(pid.productId, productId, cpId, bundle.getString("auto_renew"), showView);
					showView.schedule(refreshUI, 2);
					refreshUI.schedule(dimissLoadingView, 2);
					// Starts the chain; none of the three schedulers' callbacks run before this
					// call.
					showView.exec();

					// Reports the page view for the bundle's product whether or not the later
					// product load succeeds.
					sendPurchaseViewEvent(buildPurchaseData(DataModelUtils.parseProductId(productId)));
				} while (false);
			}

			@Override
			public void onError(XulDataService.Clause clause, int status) {
				super.onError(clause, status);
				dismissLoadingView();
			}
		});
		// The product flow inside runAfterUserInfoReady starts only after this query reports back,
		// so the balance and list flags are set before channels are evaluated.
		getUserInfo(runAfterUserInfoReady).exec();

		countDown = 0;
		startTiming = false;
		loadCountDownTime();
	}

	/**
	 * Loads the "public_terminal_icon" image set, caches it in imagesNode, and applies
	 * "<cpId>_product_img" to product tiles (for example cpId "abc" gives "abc_product_img") and
	 * the per-channel images. It returns the scheduler it was given.
	 */
	private XulQueryScheduler refreshUI(XulQueryScheduler scheduler) {
		if (!TextUtils.isEmpty(cpId)) {
			XulDataService ds = XulDataService.obtainDataService();
			ds.query(TestProvider.DP_COMMON)
					.where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_IMAGES)
					.where(TestProvider.DK_NNS_TYPE).is("public_terminal_icon")
					.exec(scheduler.wrap(new XulDataCallback() {
						@Override
						public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
							super.onResult(clause, status, result);
							do {
								if (result != null) {
									imagesNode = result;
									// When there is no product image, channel images are still
									// refreshed.
									XulDataNode imageNode = findImage(cpId + "_product_img");
									if (imageNode != null) {
										refresProductUI(imageNode);
									}

									refreshChannelUI();
								}
							} while (false);
						}

						@Override
						public void onError(XulDataService.Clause clause, int status) {
							super.onError(clause, status);
						}
					}));
		}
		return scheduler;
	}

	/**
	 * Cached image-set result. It stays null until the image query returns, so findImage finds
	 * nothing before that.
	 */
	private XulDataNode imagesNode;

	/**
	 * Linear scan over the direct children comparing each one's "name" child; the first match
	 * wins, and null means the images are not loaded or the name is absent.
	 */
	private XulDataNode findImage(String name) {
		if (imagesNode != null) {
			XulDataNode imageNode = imagesNode.getFirstChild();
			while (imageNode != null) {
				if (TextUtils.equals(name, imageNode.getChildNodeValue("name"))) {
					return imageNode;
				}
				imageNode = imageNode.getNext();
			}
		}
		return null;
	}

	/**
	 * Takes the "url" of up to three successive "item" nodes under "list": the first goes to
	 * img.0, the second to img.1 and the third to img.2. Missing or empty URLs leave the layout's
	 * default image in place.
	 */
	private void refresProductUI(XulDataNode imageNode) {
		XulDataNode listNode = imageNode.getChildNode("list", "item");
		String topLeftImage = "";
		String centerImage = "";
		String bottomRightImage = "";
		if (listNode != null) {
			topLeftImage = listNode.getChildNodeValue("url");
			listNode = listNode.getNext();
			if (listNode != null) {
				centerImage = listNode.getChildNodeValue("url");
				listNode = listNode.getNext();
				if (listNode != null) {
					bottomRightImage = listNode.getChildNodeValue("url");
				}
			}
		}

		// Every view with class "product" gets the same images.
		XulArrayList<XulView> products = xulGetRenderContext().findItemsByClass("product");
		if (products != null && !products.isEmpty()) {
			for (XulView product : products) {
				XulView productBg = product.findItemById("product_bg");
				XulView focusBorder = product.findItemById("product_focus_border");
				if (!TextUtils.isEmpty(topLeftImage)) {
					productBg.setAttr("img.0", topLeftImage);
				}
				if (!TextUtils.isEmpty(centerImage)) {
					productBg.setAttr("img.1", centerImage);
				}
				if (!TextUtils.isEmpty(bottomRightImage)) {
					productBg.setAttr("img.2", bottomRightImage);
					// A third image replaces the default focus border, so its class is removed
					// from the border view.
					focusBorder.removeClass("product_focus_border");
				}
				productBg.resetRender();
			}
		}
	}

	/**
	 * Syncs user info. When the state is "online" it records balance and list flags. Otherwise a
	 * non-empty boss_state other than "300000" opens the boss error page and finishes; any other
	 * offline case marks the clause with error -1 and reports the user offline.
	 */
	private XulQueryScheduler getUserInfo(XulQueryScheduler scheduler) {
		XulDataService xulDataService = XulDataService.obtainDataService();
		xulDataService.query(TestProvider.DP_USERINFO)
				.where(TestProvider.DK_TYPE)
				.is(TestProvider.DKV_TYPE_SYNC_USERINFO)
				.exec(scheduler.wrap(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
						String state = result.getChildNodeValue("state");
						if ("online".equals(state)) {
							XulDataNode userInfo = result.getChildNode("userinfo");
							if (userInfo != null) {
								userBalance = XulUtils.tryParseDouble(userInfo.getChildNodeValue("money"), 0);
							}

							// The user_level checks only ever set the flags to true, so they are
							// never cleared during this behavior's lifetime.
							if (userInfo != null && "10".equals(userInfo.getChildNodeValue("user_level"))) {
								isWhiteList = true;
							}

							if (userInfo != null && "-1".equals(userInfo.getChildNodeValue("user_level"))) {
								isBlackList = true;
							}
						} else {
							String boss_state = result.getChildNodeValue("boss_state");
							if (!TextUtils.isEmpty(boss_state) && !TextUtils.equals("300000", boss_state)) {
								UiManager.openUiPage("page_boss_error");
								finish();
							} else {
								// Marks this query's clause with error -1 before reporting the
								// user offline.
								clause.setError(-1);
								UserInfoProvider.notifyUserOffline();
							}
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int status) {
						super.onError(clause, status);
						UserInfoProvider.notifyUserOffline();
					}
				}));
		return scheduler;
	}

	/**
	 * Loads the QR refresh interval in seconds from the persisted "weixin_qrcode_count_down"
	 * value, for example "300" gives 300 ticks. A non-positive result turns timing off.
	 */
	private void loadCountDownTime() {
		String countDownTime = ProviderCacheManager.loadPersistentString("weixin_qrcode_count_down");
		try {
			// Union pay uses its own countdown instead of the persisted value.
			if (isUnionPay) {
				countDown = unionPayCountDown;
			} else {
				countDown = XulUtils.tryParseInt(countDownTime);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		XulLog.d(TAG, "countDown:" + countDown);
		if (countDown <= 0) {
			startTiming = false;
		}
	}

	/**
	 * Formats seconds as text, rounding up. A negative count gives "". At or above 3600 it gives
	 * whole hours: 3601 gives 2小时 and 7200 gives 2小时. From 121 to 3599 it gives minutes: 121 gives
	 * 3分钟 and 180 gives 3分钟. At or below 120 it gives seconds as is, for example 90 gives 90秒.
	 */
	private String dealCountDown(int count) {
		String countDown;
		if (count < 0) {
			countDown = "";
		} else {
			int hour = count / 3600;
			if (hour > 0) {
				countDown = ((count % 3600) > 0 ? hour + 1 : hour) + "小时";
			} else {
				int min = count / 60;
				if (count > 120) {
					countDown = ((count % 60) > 0 ? min + 1 : min) + "分钟";
				} else {
					countDown = count + "秒";
				}
			}
		}
		return countDown;
	}

	/**
	 * Queries discounted products and past purchases under showFirstView and keeps their raw
	 * results. Processing runs in showEntityView, which is scheduled after both queries. The
	 * caller must exec the returned scheduler for anything to happen.
	 */
	private XulQueryScheduler getProductList(String productIds, final String pids, final String cpId, String autoRenew, XulQueryScheduler showFirstView) {
		showLoadingView();

		// One-element arrays let the query callbacks store results that the later showEntityView
		// callback reads.
		final XulDataNode[] purchasedList = new XulDataNode[1];
		final XulDataNode[] response = new XulDataNode[1];
		XulQueryScheduler showEntityView = XulQueryScheduler.create(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
				super.onResult(clause, status, result);
				// A null response means the product query failed or came back empty.
				if (response[0] == null) {
					notifyNoProductList();
				} else {
					String state = response[0].getAttributeValue("state");
					String subState = response[0].getAttributeValue("sub_state");
					String bossState = response[0].getAttributeValue("boss_state");
					String reason = response[0].getAttributeValue("reason");
					XulLog.d(TAG, "state:" + state + " subState:" + subState + " bossState:" + bossState + " reason:" + reason);
					do {
						// Only a non-"300000" state is checked. A non-empty boss_state other than
						// "300000" opens the boss error page. State "300500" with sub-state
						// "300231" shows an error dialog. Every other state falls through to
						// normal processing.
						if (!TextUtils.equals("300000", state)) {
							String boss_state = bossState;
							if (!TextUtils.isEmpty(boss_state) && !TextUtils.equals("300000", boss_state)) {
								UiManager.openUiPage("page_boss_error");
								notifyNoProductList();
								break;
							} else if (TextUtils.equals("300500", state) && TextUtils.equals("300231", subState)) {
								showErrorDialog(subState, reason, true);
								break;
							}
						}
						XulDataNode productNode = response[0].getFirstChild();
						XulDataNode product;
						XulDataNode productlist;
						XulDataNode method;
						// Reshapes buy methods in place, but only for products with at least one
						// buy method whose auto_renew is "1". Contract products
						// (auto_renew_contract "1") are removed. Otherwise the method with
						// enjoy_billing_rule_times "1" is pulled out and cloned as a "first_month"
						// child into every remaining method, unless the user already bought the
						// product.
						while (productNode != null) {
							product = productNode.getChildNode("product_list");
							if (product != null){
								XulDataNode curProduct = product.getFirstChild();
								while (curProduct != null) {
									String cpName = curProduct.getChildNodeValue("id");
									DataModelUtils.ProductId pid = DataModelUtils.parseProductId(cpName);
									// The first product whose id yields a cp id sets cpId when the
									// bundle gave none; later products do not override it.
									changeCpId(pid.cpId);
									method = curProduct.getChildNode("buy_methods");
									if (method != null) {
										String canAutoRenew = "";
										XulDataNode buyway = method.getFirstChild();
										while (buyway != null) {
											String autoRenew = buyway.getChildNodeValue("auto_renew");
											if (TextUtils.equals("1", autoRenew)) {
												canAutoRenew = autoRenew;
											}
											buyway = buyway.getNext();
										}

										if (TextUtils.equals("1", canAutoRenew)) {
											//去除连续包产品
											String auto_renew_contract = curProduct.getChildNodeValue("auto_renew_contract");
											if (TextUtils.equals("1", auto_renew_contract)) {
												// The next sibling is read before removal so the
												// scan continues at the right node.
												XulDataNode tempNode = curProduct;
												curProduct = curProduct.getNext();
												product.removeChild(tempNode);
												continue;
											} else {
												// Reads the same buy_methods node already checked
												// above; a product without it is skipped.
												productlist = curProduct.getChildNode("buy_methods");
												if (productlist == null) {
													curProduct = curProduct.getNext();
													continue;
												}
												method = productlist.getFirstChild();
												XulDataNode firstMonth = null;
												while (method != null) {
													String desc = method.getChildNodeValue("enjoy_billing_rule_times");
													if (TextUtils.equals("1", desc)) {
														// Only the first matching method is taken out.
														firstMonth = productlist.removeChild(method);
														break;
													}
													method = method.getNext();
												}
												// If the first-month method was the only one, it is
												// put back so the product still has a buy method,
												// and it is not cloned into itself. Example: one
												// method with enjoy 1 is removed, size becomes 0, it
												// is re-appended and firstMonth becomes null.
												if(productlist.size() <= 0){
													productlist.appendChild(firstMonth);
													firstMonth = null;
												}
												// Compares the product id parsed from the product's
												// "id" with each past purchase's product_id.
												boolean alreayPurcased = false;
												if (purchasedList[0] != null) {
													XulDataNode purchasedItem = purchasedList[0].getFirstChild();
													while (purchasedItem != null) {
														String pidd = curProduct.getChildNodeValue("id");
														pidd = DataModelUtils.parseProductId(pidd).productId;
														String purchasedPid = purchasedItem.getChildNodeValue("product_id");
														if (TextUtils.equals(pidd, purchasedPid)) {
															alreayPurcased = true;
															break;
														}
														purchasedItem = purchasedItem.getNext();
													}
												}
												// Example: methods A (enjoy 1), B and C for a
												// product not yet bought. B and C each get a
												// first_month copy of A, and A is no longer listed.
												// Clicking B then orders A's terms (see
												// product_click).
												if (firstMonth != null && !alreayPurcased) {
													method = productlist.getFirstChild();
													while (method != null) {
														method.appendChild(firstMonth.makeClone("first_month"));
														method = method.getNext();
													}
												}
											}
										}
									}
									curProduct = curProduct.getNext();
								}
							}
							productNode = productNode.getNext();

						}

						// This list is kept for refreshChannels and refreshBackground, which look
						// up products by id in it.
						productListNode = DataModelUtils.getProductList(response[0], true);
						if (productListNode == null) {
							notifyNoProductList();
						}else{
							// The flattened buy methods are decorated with show_name and
							// show_original_price, then bound as the "products" list.
							XulDataNode xulDataNode = DataModelUtils.getBuyMethodList(productListNode);
							if (xulDataNode != null && xulDataNode.size() > 0) {
								method = xulDataNode.getFirstChild();
								while (method != null) {
									String selectableProductId = method.getChildNodeValue("product_id");
									DataModelUtils.ProductId pid = DataModelUtils.parseProductId(selectableProductId);
									String name;
									// A "single" product with a video name shows that name.
									// Otherwise the method name is used, falling back to the name
									// of the product whose id equals the method's product_id.
									if ("single".equals(pid.productType) && !TextUtils.isEmpty(cpVideoName)) {
										name = cpVideoName;
									} else {
										name = method.getChildNodeValue("name");
										if(TextUtils.isEmpty(name)){
											XulDataNode productNodee = productListNode.getFirstChild();
											while (productNodee != null) {
												String selectableProductIdd = productNodee.getChildNodeValue("id");
												if(TextUtils.equals(selectableProductId, selectableProductIdd)){
													name = productNodee.getChildNodeValue("name");
													break;
												}
												productNodee = productNodee.getNext();
											}
										}
									}
									method.appendChild("show_name", name);

									double price = XulUtils.tryParseDouble(method.getChildNodeValue("price"), 0);
									double originalPrice = XulUtils.tryParseDouble(method.getChildNodeValue("original_price"), 0);
									String moneyDifference = "";
									DataModelUtils.ProductRulerId discountRuleId = DataModelUtils.ProductRulerId.parseObject(method.getChildNodeValue("id"));
									// Only discount rules whose original price is above the price
									// show it. For example, price 15 and original 30 give
									// "（原价30.0元）", because the double is concatenated as 30.0.
									if (TextUtils.equals("discount", discountRuleId.discountName)) {
										if (originalPrice <= price) {
											moneyDifference = "";
										} else {
											moneyDifference = "（原价" + originalPrice + "元）";
										}
									}
									method.appendChild("show_original_price", moneyDifference);
									method = method.getNext();
								}
								refreshBinding("products", xulDataNode);
							}else{
								notifyNoProductList();
							}
						}
					} while (false);
				}
			}

			@Override
			public void onError(XulDataService.Clause clause, int status) {
				super.onError(clause, status);
				XulLog.i(TAG, "resultScheduler " + "失败" + " ----> " + clause);
			}
		});
		// showEntityView runs only after both queries below are done.
		showFirstView.schedule(showEntityView, 2);
		XulDataService ds = XulDataService.obtainDataService();
		ds.query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT_WITH_DISCOUNT)
				.where("productIds").is(productIds)
				.where("pid").is(pids)
				.where("cpId").is(cpId)
				.where("fill").is("true")
				.where("auto_renew").is(autoRenew)
				.exec(showFirstView.wrap(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
						do {
							// An empty result leaves response[0] null, so showEntityView shows the
							// empty view as well.
							if (result == null || result.getFirstChild() == null) {
								notifyNoProductList();
							} else {
								response[0] = result;
							}
						} while (false);
					}

					@Override
					public void onError(XulDataService.Clause clause, int status) {
						dismissLoadingView();
						notifyNoProductList();
						// The error dialog appears only when there is no network connection at
						// all.
						if (!NetTools.isConnected()) {
							showErrorDialog("101200404");
						}
					}
				}));
		// A failed past-purchase query is ignored. purchasedList then stays null and every product
		// keeps its first-month offer.
		ds.query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_ACTION).is(TestProvider.DKV_MY_CONSUMPTION)
				.exec(showFirstView.wrap(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
						if (result != null) {
							purchasedList[0] = result;
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int status) {
					}
				}));
		return showFirstView;
	}

	/**
	 * Switches the page to its empty state: it hides the QR area and the agreement, shows the
	 * no-data view, and stops focus checking. It can run several times for one load.
	 */
	private void notifyNoProductList(){
		dismissLoadingView();
		XulView qrArea = xulGetRenderContext().findItemById("qr_area");
		if (qrArea != null) {
			qrArea.setStyle("display", "none");
			qrArea.resetRender();
		}
		XulView autoRenewAgreement = xulGetRenderContext().findItemById("auto_renew_agreement");
		if (autoRenewAgreement != null) {
			autoRenewAgreement.setStyle("display", "none");
			autoRenewAgreement.resetRender();
		}

		//显示没有可购买产品包
		XulView noProductView = xulGetRenderContext().findItemById("id_no_data");
		// Re-rendered only when removeClass returns true.
		if (noProductView != null && noProductView.removeClass("hide")) {
			noProductView.resetRender();
		}
		// Returned by isNeedCheckFocus, so the empty page is not put through a focus check.
		isNeedCheckFocus = false;
	}

	/**
	 * Both fields are "page_product_order", not PAGE_ID.
	 */
	@Override
	protected XulDataNode prepareBigDataParams() {
		XulDataNode dataNode = XulDataNode.obtainDataNode("bigDataParams");
		dataNode.appendChild("page_id", "page_product_order");
		dataNode.appendChild("page_type", "page_product_order");
		return dataNode;
	}

	/**
	 * Buy method picked by the last product click, or its first_month child. It is null until the
	 * first click; createOrder, payChannelFocused and showPurchaseSuccess read it.
	 */
	private XulDataNode selectMethodNode;

	/**
	 * Dispatches user commands. Product clicks update the selection and the views that depend on
	 * it. Channel clicks are debounced by 800 ms and the newest one wins. Balance-pay clicks
	 * create the order at once. Focus tracks the channel for balance checks. QR image load results
	 * start or stop the countdown.
	 */
	@Override
	public void xulDoAction(XulView source, String action, String type, String command, Object arg3) {
		XulLog.d(TAG, String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, arg3));
		super.xulDoAction(source, action, type, command, arg3);
		do {
			if ("click".equals(action)) {
				if ("usr_cmd".equals(type)) {
					XulLog.i(TAG, "view is null " + (source == null));
					if ("product_click".equals(command)) {
						selectMethodNode = source.getBindingData(0);
						// When a first-month clone exists, the order uses its terms rather than
						// the clicked method's.
						XulDataNode firstMonth = selectMethodNode.getChildNode("first_month");
						if(firstMonth != null){
							selectMethodNode = firstMonth;
						}
						String selectedProduct = selectMethodNode.getChildNodeValue("product_id");
						String id = selectMethodNode.getChildNodeValue("id");
						String price = selectMethodNode.getChildNodeValue("price");
						autoRenew = selectMethodNode.getChildNodeValue("auto_renew");
						// Dependent views are rebuilt only when product_id+id changes; clicking
						// the same tile again does nothing.
						if (!TextUtils.equals(lastSelectItem, selectedProduct + id)) {
							// Clearing the channel lets any channel click after a product change
							// create a new order.
							lastSelectChannel = "";
							refreshChannels(selectedProduct, autoRenew);
							refreshPayTip(price, autoRenew);
							refreshAutoRenewAgreement(autoRenew);
							refreshBackground(selectedProduct);
							refreshChannelUI();
						}
						lastSelectItem = selectedProduct + id;
					} else if ("pay_channel_click".equals(command)) {
						// Clicking the channel already used for the current product does not
						// create another order.
						String selectedChannel = getSelectedChannelId(source);
						if (!TextUtils.equals(selectedChannel, lastSelectChannel)) {
							lastSelectChannel = selectedChannel;

							// Cancelling the pending task means that of several clicks within 800
							// ms only the last creates an order.
							if (createOrder != null) {
								createOrder.cancel();
							}
							createOrder = createOrder(source);
							App.getAppInstance().postDelayToMainLooper(createOrder, 800);
						}
					} else if ("boss_pay_click".equals(command)) {
						gotoBossPay(source);
					} else if ("agreement_click".equals(command)) {
						XulDataNode extra = XulDataNode.obtainDataNode("extInfo");
						extra.appendChild("enter", "agreement");
						UiManager.openUiPage("page_auto_renew_agreement", extra);
					} else if ("cancel_click".equals(command)) {
						XulDataNode extra = XulDataNode.obtainDataNode("extInfo");
						extra.appendChild("enter", "cancel");
						UiManager.openUiPage("page_auto_renew_agreement", extra);
					}
				}
			} else if ("focus".equals(action)) {
				if ("usr_cmd".equals(type)) {
					if ("pay_channel_focus".equals(command)) {
						payChannelFocused(source);
						// Kept so that a recharge success can re-check the balance for this
						// channel.
						focusedPayChannelView = source;
					} else {
						break;
					}
				} else {
					break;
				}
			} else if ("blur".equals(action)) {
				if ("usr_cmd".equals(type)) {
				} else {
					break;
				}
			} else if ("loadImageSuccess".equals(action)) {
				if ("usr_cmd".equals(type)) {
					if ("qr_code_load_success".equals(command)) {
						// The countdown runs only once the QR image is actually shown.
						startTiming = true;
					}
				} else {
					break;
				}
			} else if ("loadImageFailed".equals(action)) {
				if ("usr_cmd".equals(type)) {
					if ("qr_code_load_failed".equals(command)) {
						startTiming = false;
					}
				} else {
					break;
				}
			} else {
				break;
			}
		} while (false);
	}

	/**
	 * A balance-pay button without binding data means the product offers no balance pay; otherwise
	 * the order is posted without the click delay.
	 */
	private void gotoBossPay(XulView item) {
		XulDataNode bossPay = item.getBindingData(0);
		if (bossPay == null) {
			showToast("该产品包暂不支持余额支付");
		} else {
			createOrder = createOrder(item);
			App.getAppInstance().postToMainLooper(createOrder);
		}
	}

	/**
	 * OK or Enter on a checked product goes straight to balance pay through the boss_pay_btn view,
	 * taking auto_renew from the focused item's binding first.
	 */
	@Override
	public boolean xulOnDispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (KeyEvent.KEYCODE_DPAD_CENTER == event.getKeyCode() || KeyEvent.KEYCODE_ENTER == event.getKeyCode()){
				XulView focus = xulGetRenderContext().getLayout().getFocus();
				if(focus != null && focus.hasClass("product_checked_class")){
					XulView bossPay = xulGetRenderContext().findItemById("boss_pay_btn");
					XulDataNode bindingData = focus.getBindingData(0);
					if(bindingData != null) {
						autoRenew = bindingData.getChildNodeValue("auto_renew");
					}
					gotoBossPay(bossPay);
					return true;
				}
			}
		}
		return super.xulOnDispatchKeyEvent(event);
	}

	private void refreshChannelUI() {
		// Runs after layout so the pay_channel views bound by refreshChannels exist. Each channel
		// looks up "<cpId>_<platformId>_<modeId>" in the image set and applies up to three URLs as
		// the product tiles do.
		xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
			@Override
			public void run() {
				XulArrayList<XulView> channels = xulGetRenderContext().findItemsByClass("pay_channel");
				if (channels != null && !channels.isEmpty()) {
					for (XulView channel : channels) {
						String selectedChannel = getSelectedChannelId(channel);
						DataModelUtils.PayChannelId pc = DataModelUtils.parsePayChannelId(selectedChannel);
						String serverImageKey = cpId + "_" + pc.platformId + "_" + pc.modeId;
						XulDataNode imageNode = findImage(serverImageKey);
						if (imageNode != null) {
							XulDataNode listNode = imageNode.getChildNode("list", "item");
							String topLeftImage = "";
							String centerImage = "";
							String bottomRightImage = "";
							if (listNode != null) {
								topLeftImage = listNode.getChildNodeValue("url");
								listNode = listNode.getNext();
								if (listNode != null) {
									centerImage = listNode.getChildNodeValue("url");
									listNode = listNode.getNext();
									if (listNode != null) {
										bottomRightImage = listNode.getChildNodeValue("url");
									}
								}
							}
							if (!TextUtils.isEmpty(topLeftImage)) {
								channel.setAttr("img.0", topLeftImage);
							}
							if (!TextUtils.isEmpty(centerImage)) {
								channel.setAttr("img.1", centerImage);
							}
							if (!TextUtils.isEmpty(bottomRightImage)) {
								channel.setAttr("img.2", bottomRightImage);
							}

							channel.resetRender();
						}
					}
					// The boss pay tip is refreshed only when at least one channel view exists.
					refreshBossPayTip();
				}
			}
		});
	}

	/**
	 * Shows the tip only when the balance-pay button exists and has binding data; otherwise hides
	 * it.
	 */
	private void refreshBossPayTip() {
		final XulView bossPayTip = xulGetRenderContext().findItemById("boss_pay_tip");
		final XulView bossPayBtn = xulGetRenderContext().findItemById("boss_pay_btn");
		if(bossPayBtn != null){
			XulDataNode bindingData = bossPayBtn.getBindingData(0);
			if(bindingData == null){
				bossPayTip.addClass("hide");
			}else{
				bossPayTip.removeClass("hide");
			}
		}else{
			bossPayTip.addClass("hide");
		}
		bossPayTip.resetRender();
	}

	/**
	 * Finds the selected product by id and sets the page background from its poster image whose
	 * type is "bg".
	 */
	private void refreshBackground(String selectedProduct) {
		if (productListNode == null || TextUtils.isEmpty(selectedProduct)) {
			return;
		}
		XulDataNode node = productListNode.getFirstChild();
		while (node != null) {
			if (TextUtils.equals(selectedProduct, node.getChildNodeValue("id"))) {
				XulDataNode posters = node.getChildNode("posters");
				XulQuery.XulQueryContext queryContext = XulQuery.compile("image", "[type=bg]");
				String imgUrl = queryContext.selectValue(posters);
				setBackground(imgUrl);
				break;
			}
			node = node.getNext();
		}
	}

	private void setBackground(String imgUrl) {
		XulView root = xulGetRenderContext().findItemById("root");
		// Without a bg poster the skin's default background is restored.
		if (TextUtils.isEmpty(imgUrl)) {
			root.setStyle("background-image", "file:///.app/skins/background");
		} else {
			root.setStyle("background-image", imgUrl);
		}
		root.resetRender();
	}

	private void refreshAutoRenewAgreement(String autoRenew){
	}

	/**
	 * An auto-renew method ("1") fetches its channel names before writing the tip. Any other
	 * method gets the fixed tip with the price formatted into %s at once.
	 */
	private void refreshPayTip(String price, String autoRenew) {
		XulView payTip = xulGetRenderContext().findItemById("pay_tip");
		if (payTip != null) {
			if (TextUtils.equals(autoRenew, "1")) {
				getAutoPayChannel(payTip, price);
			} else {
				String tipFormat = "微信/支付宝扫码支付<big><big><font color=\"#e36248\">%s</font></big></big>元";
				String tip = String.format(tipFormat, price);
				payTip.setAttr(XulPropNameCache.TagId.TEXT, tip);
				payTip.resetRender();
			}
		}
	}

	/**
	 * Queries the channels usable for auto pay and builds a tip such as "A/B" + TIP_FORMAT_AUTO
	 * from their pay_channel names. When balance pay is not possible it also unbinds the
	 * balance-pay button and hides its tip.
	 */
	private void getAutoPayChannel(final XulView payTip, final String price) {
		DataModelUtils.ProductId pid = DataModelUtils.parseProductId(productId);
		XulDataService ds = XulDataService.obtainDataService();
		ds.query(TestProvider.DP_PURCHASE).where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_AUTO_PAY_CHANNEL)
				.where("productId").is(pid.productId).where("cpId").is(cpId).exec(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
				StringBuilder desc = new StringBuilder();
				boolean canBossPay = false;
				if (result != null) {
					XulDataNode channel = result.getFirstChild();
					while (channel != null) {
						String pay_platform_id = channel.getChildNodeValue("pay_platform_id");
						// Any platform other than weixin_pay or alipay counts as balance-capable.
						if (TextUtils.equals(pay_platform_id, "weixin_pay") || TextUtils.equals(pay_platform_id, "alipay")) {

						} else {
							canBossPay = true;
						}
						String pay_channel = channel.getChildNodeValue("pay_channel");
						if (!TextUtils.isEmpty(pay_channel)) {
							desc.append(pay_channel).append("/");
						}
						channel = channel.getNext();
					}
					// A single returned channel never allows balance pay, even when it is not one
					// of those two platforms.
					if (result.size() == 1) {
						canBossPay = false;
					}
				}
				// Drops the trailing "/" left by the join; with no names, only the format remains.
				StringBuilder tipFormat = new StringBuilder((desc.length() > 0 ? desc.substring(0, desc.length() - 1) : "") + TIP_FORMAT_AUTO);
				String tip = String.format(tipFormat.toString(), price);
				payTip.setAttr(XulPropNameCache.TagId.TEXT, tip);
				payTip.resetRender();

				if (!canBossPay) {
					clearBossPayBtnBinding();
					refreshBossPayTip();
				}
				super.onResult(clause, status, result);
			}
		});
	}

	/**
	 * Unbinding the button makes refreshBossPayTip and gotoBossPay treat balance pay as
	 * unavailable.
	 */
	private void clearBossPayBtnBinding() {
		XulView bossPayBtn = xulGetRenderContext().findItemById("boss_pay_btn");
		if (bossPayBtn != null) {
			bossPayBtn.cleanBindingCtx();
			bossPayBtn.resetRender();
		}
	}

	private XulDataNode productListNode;

	/**
	 * Binds the selected product's channel_list as "payments". Unknown products and a missing
	 * product list leave the channels unchanged.
	 */
	private void refreshChannels(String selectedProduct, String autoRenew) {
		if (productListNode == null || TextUtils.isEmpty(selectedProduct)) {
			return;
		}
		XulDataNode node = productListNode.getFirstChild();
		XulDataNode channelListNode = null;
		while (node != null) {
			if (TextUtils.equals(selectedProduct, node.getChildNodeValue("id"))) {
				channelListNode = node.getChildNode("channel_list");
				break;
			}
			node = node.getNext();
		}
		if (channelListNode != null) {
			// Works on a copy so removing channels does not change the cached product list.
			channelListNode = channelListNode.makeClone();
			if(isBlackList){
				XulDataNode channel = channelListNode.getFirstChild();
				while (channel != null) {
					String attributeValue = channel.getAttributeValue("mode");
					if(TextUtils.equals("boss_payment", attributeValue)){
						XulDataNode tempNode = channel;
						channel = channel.getNext();
						channelListNode.removeChild(tempNode);
					}else{
						channel = channel.getNext();
					}
				}
			}
			XulView bossPayBtn = xulGetRenderContext().findItemById("boss_pay_btn");
			if (bossPayBtn != null) {
				// Unbinding first keeps an earlier product's balance-pay binding from surviving
				// the rebind.
				bossPayBtn.cleanBindingCtx();
			}
			refreshBinding("payments", channelListNode);
		}
	}

	/**
	 * Hides the channel's tip label; a null channel is ignored.
	 */
	private void payChannelBlured(XulView channel) {
		do {
			if (channel == null) {
				break;
			}
			XulView tip = channel.findItemById("pay_item_tip_label");
			tip.setStyle("display", "none");
			tip.resetRender();
		} while (false);
	}

	private XulView focusedPayChannelView;

	/**
	 * Only the balance-pay channel (boss_pay/boss_payment) is checked. Its "click" attribute is
	 * set to "recharge" when the first checked product costs more than the balance, and cleared
	 * otherwise. createOrder reads that attribute to decide between recharging and paying.
	 */
	private void payChannelFocused(XulView channel) {
		do {
			if (channel == null) {
				break;
			}

			String selectedChannel = getSelectedChannelId(channel);
			DataModelUtils.PayChannelId pc = DataModelUtils.parsePayChannelId(selectedChannel);
			if ("boss_pay".equals(pc.platformId) && "boss_payment".equals(pc.modeId)) {
				XulArea container = (XulArea) (xulGetRenderContext().findItemById("product_list"));
				// Without a checked product there is nothing to compare, so the attribute is left
				// as it was.
				XulArrayList<XulView> checked = container.findItemsByClass("product_checked_class");
				if (checked == null || checked.size() <= 0) {
					break;
				}
				XulView selectedProduct = checked.get(0);
				XulDataNode selectedProductNode = selectedProduct.getBindingData(0);
				double productPrice = XulUtils.tryParseDouble(selectedProductNode.getChildNodeValue("price"), 0);

				DataModelUtils.ProductId productObject = DataModelUtils.parseProductId(selectMethodNode.getChildNodeValue("product_id"));
				if (productPrice > userBalance) {
					// Whitelisted users buying a "single" product are never sent to recharge,
					// because handleBossPurchase charges them "0".
					if (isWhiteList && "single".equals(productObject.productType)) {
						channel.setAttr("click", "");
						channel.resetRender();
						break;
					}
					// Example: price 30 and balance 12.5 give 17.5, shown as "17.50"; price 30 and
					// balance 10 give 20, shown as "20".
					double value = productPrice - userBalance;
					String balanceLess;
					if (0 == (value - (int)value)){
						balanceLess = "" + (int) value;
					} else {
						balanceLess = String.format("%.2f", value);
					}
					String moneyLess = "余额不足,还需充值" + balanceLess + "元，点击进行充值";
					channel.setAttr("click", "recharge");
					channel.resetRender();
				} else {
					channel.setAttr("click", "");
					channel.resetRender();
				}
			}
		} while (false);
	}

	/**
	 * Builds the deferred order task. A channel marked "recharge" opens the recharge page.
	 * Otherwise the QR view shows its loading image, the chosen method sets productId and rulerId,
	 * and balance pay opens its dialog while every other channel creates an order.
	 */
	private CancellableRunnable createOrder(XulView channel) {
		return new CancellableRunnable() {

			@Override
			protected void doRun() {
				do {
					if (channel == null) {
						break;
					}
					String click = channel.getAttrString("click");
					if("recharge".equals(click)){
						UiManager.openUiPage("page_my_recharge");
						break;
					}

					// img.1 shows while the order is being created; img.0 becomes visible again
					// once the QR image is set or the dialog opens.
					XulView qrImg = xulGetRenderContext().findItemById("qr_img");
					if (qrImg != null) {
						qrImg.setAttr("img.0.visible", "false");
						qrImg.setAttr("img.1.visible", "true");
						qrImg.resetRender();
					}
					channelId = getSelectedChannelId(channel);
					XulDataNode product_checked = selectMethodNode;
					if (product_checked == null) {
						XulLog.e(TAG, "product_checked null");
						break;
					}
					// These field writes are what handlePurchase's callbacks and requestPayQrcode
					// read later.
					productId = product_checked.getChildNodeValue("product_id");
					DataModelUtils.ProductId pid = DataModelUtils.parseProductId(productId);
					DataModelUtils.PayChannelId pc = DataModelUtils.parsePayChannelId(channelId);
					rulerId = product_checked.getChildNodeValue("id");
					do {
						if (handleBossPurchase(pc, pid, rulerId)) {
							dismissLoadingView();

							if (qrImg != null) {
								qrImg.setAttr("img.0.visible", "true");
								qrImg.setAttr("img.1.visible", "false");
								qrImg.resetRender();
							}
							break;
						}

						// The purchase-start event is reported only for non-balance channels.
						sendPurchaseStartEvent(buildPurchaseData(pid));
						handlePurchase(channelId, productId, cpMediaId,rulerId);
					} while (false);
				} while (false);
			}
		};
	}

	/**
	 * Creates a "product_buy" order carrying every launch parameter. Results are used only while
	 * lastSelectItem still equals productId + rulerId, so replies for a product the user has left
	 * are dropped. Code "0" with a QR, alipay or weixin payment mode continues to the QR code.
	 */
	protected void handlePurchase(final String selectedChannel, final String selectedProduct, String cpMediaId,final String rulerId) {
		XulDataService ds = XulDataService.obtainDataService();
		ds.query(TestProvider.DP_PURCHASE).where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_PURCHASE)
				.where("payChannelId").is(selectedChannel).where("payProductId").is(selectedProduct)
				.where(TestProvider.DK_MEDIA_ID).is(mediaId).where("videoIndexId").is(videoIndexId)
				.where("videoSourceId").is(videoSourceId).where("playbillId").is(playbillId)
				.where(TestProvider.DK_CPMEDIA_ID).is(cpMediaId).where("cpVideoName").is(cpVideoName)
				.where("cpId").is(cpId).where("rulerId").is(rulerId).where("orderType").is("product_buy")
				.where("categoryId").is(categoryId)
				.where("queryPayState").is("1")
				.where("isRecharge").is("false")
				.exec(new XulDataCallback() {
					@Override
					public void onError(XulDataService.Clause clause, int status) {
						if (TextUtils.equals(lastSelectItem, productId + rulerId)) {
							dismissLoadingView();
							showToast("创建订单失败");
						}
					}

					@Override
					public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
						if (TextUtils.equals(lastSelectItem, productId + rulerId)) {
							do {
								if (result == null) {
									dismissLoadingView();
									showToast("订单创建异常");
									break;
								}

								final String code = result.getChildNodeValue("code");
								// On failure, a non-empty boss_state other than "300000" opens the
								// boss error page; otherwise code "6" shows an error dialog.
								if (!"0".equals(code)) {//not success
									String boss_state = result.getChildNodeValue("boss_state");
									if (!TextUtils.isEmpty(boss_state) && !TextUtils.equals("300000", boss_state)){
										UiManager.openUiPage("page_boss_error");
									}else if ("6".equals(code)) {
										showErrorDialog("103300310");
									}
								} else {
									do {
										DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(selectedChannel);
										orderId = result.getChildNodeValue("id");
										if ("qr_payment".equals(payChannel.modeId) || "alipay_payment".equals(payChannel.modeId) || "weixin_payment".equals(payChannel.modeId)) {
											BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("event_target", "page_payment"));
											BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CREATE_ORDER, null);
											handleQRPay(orderId, selectedChannel,selectedProduct,cpMediaId,rulerId);
											break;
										}
										// Successful orders on other payment modes only hide
										// loading here.
										dismissLoadingView();
									} while (false);
								}
							} while (false);
						}
					}
				});
	}

	/**
	 * Prices the order from the ruler id. A price of 0 posts a purchase-success message at once,
	 * which handlePusrchaseSuccess handles like a real payment. Any other price requests the QR
	 * code. Any exception hides loading and is logged.
	 */
	private void handleQRPay(String orderId, final String selectedChannel, final String selectedProduct,String cpMediaId,final String rulerId) {
		try {
			DataModelUtils.PayChannelId pc;
			pc = DataModelUtils.parsePayChannelId(selectedChannel);
			// Recorded here so that later countdown reloads pick the union pay interval.
			isUnionPay = "unionpay".equals(pc.platformId);
			DataModelUtils.ProductRulerId pruler = DataModelUtils.ProductRulerId.parseObject(rulerId);
			double priceDouble = pruler.calculatePrice(selectedProduct);
			if (0 == priceDouble) {
				XulDataNode node = XulDataNode.obtainDataNode("info");
				node.appendChild("orderId", orderId);
				node.appendChild("productId", selectedProduct);
				node.appendChild("payChannel", selectedChannel);
				node.appendChild("extInfo", "价格为0，成功");
				node.appendChild("isRecharge","false");
				XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_PURCHASE_SUCCESS).setData(node).post();
				dismissLoadingView();
			} else {
				requestPayQrcode(orderId, selectedChannel, selectedProduct);
			}
		} catch (Exception e) {
			dismissLoadingView();
			XulLog.e(TAG, e);
		}
	}

	/**
	 * Builds the pay URL from the persisted "unipay_host": a "?" is added when missing, then
	 * parameters starting with "&" follow, so host "h/pay" gives "h/pay?&userId=…". Price and unit
	 * come from the parsed product id, and the ruler id from the rulerId field.
	 */
	private void requestPayQrcode(String orderId, String payChannelId, String payProductId) {
		String url = ProviderCacheManager.loadPersistentString("unipay_host");
		XulLog.d(TAG, "url:" + url);
		if (!TextUtils.isEmpty(url)) {
			if (!url.contains("?")) {
				url = url + "?";
			}
			String userId = "";
			XulDataNode userInfo = ProviderCacheManager.loadUserInfo();
			if (userInfo != null) {
				userId = userInfo.getChildNodeValue("id");
			}
			DataModelUtils.ProductId productId = DataModelUtils.parseProductId(payProductId);
			DataModelUtils.ProductRulerId pruler = DataModelUtils.ProductRulerId.parseObject(rulerId);
			url = url + String.format("&userId=%s&orderId=%s&price=%s&unit=%s&productId=%s&rulerId=%s", userId, orderId, productId.price, productId.priceUnit, productId.productId, pruler.rulerId);
		}
		// With no persisted host the URL stays empty but is still passed on.
		showQrCodeImage(url);
		dismissLoadingView();
	}

	private void showQrCodeImage(String imageUrl) {
		// The timestamp makes each refresh a distinct URL and cache key, so a regenerated code is
		// not served from the cache.
		imageUrl = imageUrl + "&t=" + XulUtils.timestamp();
		XulLog.i(TAG, "imageUrl is : " + imageUrl);
		final XulView qrImg = xulGetRenderContext().findItemById("qr_img");
		if (qrImg == null) {
			return;
		}
		String img0_width = qrImg.getAttrString("img.0.width");
		float imgWidth = XulUtils.tryParseFloat(img0_width, 0.0f);
		// The QR size is the layout's img.0.width scaled to screen, for example 300 × 1.5 = 450
		// pixels on each side; a missing width gives 0.
		int qrwidth = (int) (imgWidth * XulManager.getGlobalXScalar());
		XulLog.d(TAG, "qrwidth:" + qrwidth);
		Bitmap bitmap = QRCodeUtils.createQRImage(imageUrl, qrwidth, qrwidth);
		if (bitmap == null) {
			XulLog.e(TAG, "setQRCode bitmap is null!!");
			showToast("二维码生成失败");
			return;
		}

		XulDrawable drawable = XulDrawable.fromBitmap(bitmap, imageUrl, "");
		// The drawable is cached under the same URL that is then set as img.0, so the view loads
		// the generated bitmap and no network fetch is made.
		XulWorker.addDrawableToCache(imageUrl, drawable, 1000 * 10);
		qrImg.setStyle("display", "block");
		qrImg.setStyle("img.0.visible", "true");
		qrImg.setAttr("img.0", imageUrl);
		qrImg.resetRender();
	}

	/**
	 * Runs on each one-second tick while timing is on. At zero it reloads the interval and, except
	 * for union pay, regenerates the QR code. Timing restarts only when the new image reports a
	 * successful load. With countDown 3 the ticks go 3→2→1→0, and the refresh comes on the fourth
	 * tick.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
	public void updateCountDown(Object object) {
		if (startTiming) {
			if (countDown <= 0) {
				startTiming = false;
				loadCountDownTime();
				if (!isUnionPay) {
					requestPayQrcode(orderId, channelId, productId);
				}
			} else {
				countDown--;
			}
		}
	}

	/**
	 * Opens the balance-pay dialog with all order details when the channel is
	 * boss_pay/boss_payment and returns true; for any other channel it returns false and does
	 * nothing.
	 */
	private boolean handleBossPurchase(DataModelUtils.PayChannelId payChannel, DataModelUtils.ProductId productId, String rulerId) {
		XulLog.e(TAG, "booss pay");
		do {
			if ("boss_pay".equals(payChannel.platformId) && "boss_payment".equals(payChannel.modeId)) {
				if (isWhiteList && "single".equals(productId.productType)) {
					// Setting the price before toString makes the dialog receive a zero-priced
					// product id.
					productId.price = "0";
				}
				XulDataNode extra = XulDataNode.obtainDataNode("ext_info");
				extra.appendChild("product_id", productId.toString());
				extra.appendChild("channel_id", payChannel.toString());
				extra.appendChild("media_id", mediaId);
				extra.appendChild("video_index_id", videoIndexId);
				extra.appendChild("video_source_id", videoSourceId);
				extra.appendChild("playbill_id", playbillId);
				extra.appendChild("cp_media_id", cpMediaId);
				extra.appendChild("cp_id", cpId);
				extra.appendChild("is_sp_purchase", "true");
				extra.appendChild("ruler_id", rulerId);
				extra.appendChild("categoryId", categoryId);
				extra.appendChild("order_id", orderId);
				extra.appendChild("auto_renew", autoRenew);
				UiManager.openUiPage("page_pay_dialog", extra);

				return true;
			}
		} while (false);

		return false;
	}

	/**
	 * The channel id is the "id" of the view's first binding.
	 */
	private String getSelectedChannelId(XulView channel) {
		XulDataNode method = channel.getBindingData(0);
		String id = method.getChildNodeValue("id");
		return id;
	}

	private void sendPurchaseViewEvent(XulDataNode node) {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_VIEW).setData(node).post();
	}

	/**
	 * Product and fee ids come from the parsed id, and the page id is the current page.
	 */
	private XulDataNode buildPurchaseData(DataModelUtils.ProductId pid) {
		XulDataNode node = XulDataNode.obtainDataNode("purchase");
		node.appendChild("productId", pid.productId);
		node.appendChild("productFeeId", pid.productFeeId);
		node.appendChild("pageId", xulGetCurPageId());
		return node;
	}

	private void showToast(String conent) {
		CustomToast.showToast(_presenter.xulGetContext(), conent);
	}

	private void sendPurchaseStartEvent(XulDataNode node) {
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_START).setData(node).post();
	}

	/**
	 * Optionally opens the pay_states page as failed, then passes the details to onPurchaseFailed,
	 * which broadcasts them.
	 */
	private void purchaseError(String productId, String reason, String payChannel, boolean pageback) {
		if (pageback) {
			XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
			extInfo.appendChild("pay_state", "pay_failed");
			extInfo.appendChild("product_id", productId);
			UiManager.openUiPage("pay_states", extInfo);
		}
		XulDataNode node = XulDataNode.obtainDataNode("info");
		node.appendChild("productId", productId);
		node.appendChild("extInfo", reason);
		node.appendChild("payChannel", payChannel);
		onPurchaseFailed(node);
	}

	private void purchaseError(String productId, String reason, String payChannel) {
		purchaseError(productId, reason, payChannel, true);
	}

	/**
	 * A recharge success reloads user info and re-runs the balance check for the last focused
	 * channel. Any other success reports the event, shows the result page, broadcasts to the
	 * caller and finishes.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
	private void handlePusrchaseSuccess(XulDataNode node) {
		if ("true".equals(node.getChildNodeValue("isRecharge"))){
			XulQueryScheduler scheduler = XulQueryScheduler.create(new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int status, XulDataNode result) {
					super.onResult(clause, status, result);
					payChannelFocused(focusedPayChannelView);
				}

				@Override
				public void onError(XulDataService.Clause clause, int status) {
					super.onError(clause, status);
				}
			});
			getUserInfo(scheduler).exec();
		}else{
			XulLog.d(TAG, "支付成功");
			sendPurchaseSuccessEvent(DataModelUtils.parsePayChannelId(node.getChildNodeValue("payChannel")), DataModelUtils.parseProductId(node.getChildNodeValue("productId")));
			showPurchaseSuccess(node);
			onPurchaseSuccess(node);
			finish();
		}
	}

	/**
	 * Broadcasts success state "0" only when a caller is held and either verification is off, the
	 * caller listed no products, or its list contains this product id as a substring.
	 */
	public void onPurchaseSuccess(XulDataNode node) {
		XulLog.d(TAG, "onPurchaseSuccess");
		String productId = node.getChildNodeValue("productId");
		final String payChannel = node.getChildNodeValue("payChannel");
		if (PaymentBroadcastReceiver.cpHolder != null) {
			DataModelUtils.ProductId pid = DataModelUtils.parseProductId(productId);
			XulLog.d(TAG, "onPurchaseSuccess productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
			XulLog.d(TAG, "onPurchaseSuccess:" + (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(pid.productId)));
			if (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID || TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(pid.productId)) {
				sendBroadcastToCp("0", "", payChannel);
			}
		}
	}

	/**
	 * The ruler id and price come from selectMethodNode, which createOrder needs to be set before
	 * any order exists.
	 */
	private void showPurchaseSuccess(XulDataNode node) {
		XulDataNode ext_info = XulDataNode.obtainDataNode("ext_info");
		ext_info.appendChild("pay_state", "pay_success");
		String productId = node.getChildNodeValue("productId");
		ext_info.appendChild("product_id", productId);
		ext_info.appendChild("is_recharge", "false");
		String rulerId = selectMethodNode.getChildNodeValue("id");
		ext_info.appendChild("ruler_id",rulerId);
		DataModelUtils.ProductRulerId pruler = DataModelUtils.ProductRulerId.parseObject(rulerId);
		double price = pruler.calculatePrice(productId);
		ext_info.appendChild("price", String.valueOf(price));
		UiManager.openUiPage("pay_states", ext_info);
		finish();
	}

	private void sendPurchaseSuccessEvent(DataModelUtils.PayChannelId pc, DataModelUtils.ProductId ppid) {
		XulDataNode purchaseNode = XulDataNode.obtainDataNode("purchase");
		purchaseNode.appendChild("payChannel", pc.channelId);
		purchaseNode.appendChild("productId", ppid.productId);
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS).setData(purchaseNode).post();
	}

	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
	private void handlePusrchaseFailed(XulDataNode node) {
	}

	/**
	 * While products are shown (the no-data view is hidden), back notifies the caller, records a
	 * cancel and destroys the presenter; on the empty page it defers to the default handling.
	 */
	@Override
	public boolean xulOnBackPressed() {
		boolean handled;
		XulView noProductView = xulGetRenderContext().findItemById("id_no_data");
		if (noProductView != null && noProductView.hasClass("hide")) {
			PaymentBroadcastReceiver.backToCp();
			BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("pay_status","pay_cancel"));
			String targetPage = "page_product_order";
			BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("event_target", targetPage));
			BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CANCEL, null);
			_presenter.xulDestroy();
			handled = true;
		} else{
			handled = super.xulOnBackPressed();
		}
		return handled;
	}

	/**
	 * Replaces any open dialog. Confirming has the same effect as pressing back on a loaded page,
	 * and the negative button keeps the user on the page.
	 */
	public void showCancelPayDialog() {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		XulDataNode content = XulDataNode.obtainDataNode("lines");
		content.appendChild("line", "您还没有支付成功，确定要放弃购买吗？").setAttribute("type", "label");

		// The three flags are passed to XulTipsDialog as shown, together with the content lines.
		errorDialog = new XulTipsDialog(_presenter.xulGetContext(), content, true, false, true) {
			@Override
			protected void onPositiveButtonClick() {
				super.onPositiveButtonClick();
				PaymentBroadcastReceiver.backToCp();
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("pay_status","pay_cancel"));
				String targetPage = "page_product_order";
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("event_target", targetPage));
				BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CANCEL, null);
				_presenter.xulDestroy();
			}
		};
		errorDialog.setPositiveButtonText("放弃购买");
		errorDialog.setNegativeButtonText("继续购买");
		errorDialog.show();
	}

	/**
	 * Sends the pay result to the caller held in cpHolder, which the callers here check for null
	 * first. The intent is limited to the caller's package when one is known, and pay_time uses
	 * the yyyyMMddHHmmss format.
	 */
	private void sendBroadcastToCp(String s, String reason, String channel) {
		XulLog.d(TAG, "s:" + s + " reason:" + reason + "channel:" + channel);
		Intent intent = new Intent("com.dalnorix.aaa.app.authorities.pay.result");
		intent.putExtra("state", s);
		intent.putExtra("session_id", PaymentBroadcastReceiver.cpHolder.sessionId);
		intent.putExtra("reason", reason);
		intent.putExtra("ex_data", PaymentBroadcastReceiver.cpHolder.exData);
		intent.putExtra("pay_platform_id", DataModelUtils.parsePayChannelId(channel).platformId);
		if (!TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.packageName)) {
			intent.setPackage(PaymentBroadcastReceiver.cpHolder.packageName);
		}
		try {
			// A formatting failure only omits pay_time; the broadcast still goes out.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date d = new Date(XulTime.currentTimeMillis());
			String payTime = sdf.format(d);
			intent.putExtra("pay_time", payTime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		XulLog.d(TAG, "sendBroadcastToCp intent:" + intent);
		App.getAppContext().sendBroadcast(intent);
	}

	/**
	 * Same gating as onPurchaseSuccess, but with state "-1" and the failure reason from extInfo.
	 */
	public void onPurchaseFailed(XulDataNode node) {
		XulLog.d(TAG, "onPurchaseFailed");
		if (node != null) {
			String productId = node.getChildNodeValue("productId");
			String reason = node.getChildNodeValue("extInfo");
			String payChannel = node.getChildNodeValue("payChannel");
			if (PaymentBroadcastReceiver.cpHolder != null) {
				DataModelUtils.ProductId pid = DataModelUtils.parseProductId(productId);
				XulLog.i(TAG, "onPurchaseFailed productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
				XulLog.i(TAG, "onPurchaseFailed:" + (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(pid.productId)));
				if (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID || TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(pid.productId)) {
					sendBroadcastToCp("-1", reason, payChannel);
				}
			}
		}
	}

	/**
	 * Starts true and is switched off only by notifyNoProductList.
	 */
	private boolean isNeedCheckFocus = true;
	@Override
	public boolean isNeedCheckFocus() {
		return isNeedCheckFocus;
	}

	/**
	 * Fills cpId only while it is still null, so an id from the bundle or an earlier product is
	 * kept.
	 */
	private void changeCpId(String cp_id){
		if (cpId == null){
			cpId = cp_id;
		}
	}
}
