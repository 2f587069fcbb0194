/*
 * Runs a payment page for an amount that a third-party content provider (CP) passes in at launch.
 * It draws a QR code for the pay channel the user picks. At startup the price is checked, then
 * user info, the enabled-product lookup and the pay-channel list run in that order through chained
 * XulQueryScheduler callbacks. A channel click goes createOrder → handlePurchase → handleQRPay →
 * requestPayQrcode → showQrCodeImage, and a one-second message refreshes the code when its
 * countdown runs out. Fields such as userBalance, isWhiteList, isBlackList and productType are
 * filled by async callbacks and read later by focus and channel logic. Purchase success and
 * failure end in a broadcast back to the CP app.
 */
package com.dalnorix.aaa.app.behavior;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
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
import com.dalnorix.aaa.app.utils.QRCodeUtils;
import com.dalnorix.aaa.app.utils.XulDataNodeUtils;
import com.dalnorix.aaa.app.widget.CustomToast;
import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThirdRechargeBehavior extends BaseBehavior {
	public static final String PAGE_ID = "page_third_recharge_union";
	/**
	 * Keys added to the ext_info node passed to page_payment and page_pay_dialog, so those pages
	 * know the order came from this flow and where to notify.
	 */
	public static final String IS_THIRD_RECHARGE = "is_third_recharge";
	public static final String NOTIFY_URL = "notify_url";
	private String TAG = getClass().getSimpleName();

	/**
	 * HTML template filled by refreshPayTip through String.format: the price replaces %s inside
	 * two big tags and a coloured font tag.
	 */
	private static final String TIP_FORMAT = "\u5fae\u4fe1/\u652f\u4ed8\u5b9d\u626b\u7801\u652f\u4ed8<big><big><font color=\"#e36248\">%s</font></big></big>\u5143";
	private String productId;
	private String productName;

	private String currencyType;
	private String productDesc;

	//CP，用户输入金额，
	private String cp_name;
	private String cp_id;
	private String cp_pay_id;
	/**
	 * Price string from the launch params; it must pass isMoney at startup and is read again from
	 * the params on product_click.
	 */
	private String order_price;
	/**
	 * Plain "%s" format, so setOrderPrice passes the price through unchanged before Html.fromHtml.
	 */
	private String orderPriceSpan = "%s";

	private String cpVideoId;
	private String cpVideoName;
	private String notifyUrl;
	private String channelId;
	/**
	 * Copied from the focused item's auto_renew value on an Enter press, then forwarded to
	 * page_pay_dialog.
	 */
	private String autoRenew;

	private XulView order_from_label;
	private XulView order_price_label;

	/**
	 * Last pay channel that got focus; after a recharge succeeds, its balance tip is worked out
	 * again.
	 */
	private XulView focusedPayChannelView;
	/**
	 * Id of the order from the last successful purchase result; updateCountDown reuses it to
	 * request a fresh QR code for the same order.
	 */
	private String orderId;
	private String cpOrderId;
	private String cpMediaId;
	private String rulerId;
	/**
	 * Balance from the user info "money" value, 0 when missing or unparsable; payChannelFocused
	 * compares it with the price.
	 */
	private double userBalance = 0.0;
	/**
	 * Set from user_level "10" and "-1" in getUserInfo; they change which channels getPayChannels
	 * keeps.
	 */
	private boolean isWhiteList = false;
	private boolean isBlackList = false;
	/**
	 * Type parsed from the first enabled product's id; "single" together with the whitelist limits
	 * the shown channels to balance payment.
	 */
	private String productType;
	/**
	 * Seconds left before the QR code is regenerated; updateCountDown only counts down while
	 * startTiming is true, and that turns on when the QR image loads.
	 */
	private int countDown = 0;
	private boolean startTiming = false;
	/**
	 * When isUnionPay is true, loadCountDownTime takes the countdown from unionPayCountDown
	 * instead of the persisted value, and expiry does not request a new code.
	 */
	private boolean isUnionPay = false;
	private int unionPayCountDown = -1;
	/**
	 * Gate for pay_channel_click: an order is created only while this is true. createOrder and a
	 * successful QR load clear it; a failed load or a redirect to recharge sets it again.
	 */
	private boolean refreshQRImg = true;
	/**
	 * Set only by gotoBossPay; when true, handlePurchase also opens page_payment or
	 * page_pay_dialog after the order is created.
	 */
	private boolean showBossPay = false;

	public static final String NAME = "ThirdRechargeBehavior";
	private boolean isNeedCheckFocus = true;

	/**
	 * Registers a factory under NAME so the behavior manager builds a new ThirdRechargeBehavior
	 * for each presenter that asks for it.
	 */
	static public void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new ThirdRechargeBehavior(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return ThirdRechargeBehavior.class;
			}
		});
	}

	public ThirdRechargeBehavior(XulPresenter presenter) {
		super(presenter);
	}

	@Override
	protected void appOnStartUp(boolean isFirstStartUp) {
		showLoadingView();
		XulLog.d(TAG, NAME);
		Bundle extraData = xulGetBehaviorParams();
		this.cp_name = extraData.getString("cpName");
		this.cp_id = extraData.getString("cpId");
		this.cp_pay_id = extraData.getString("cp_pay_id");
		this.order_price = extraData.getString("order_price");
		this.cpOrderId = extraData.getString("cp_order_id");
		this.productId = extraData.getString("product_id");
		this.productName = extraData.getString("product_name");
		this.currencyType = extraData.getString("currency_type");
		this.productDesc = extraData.getString("product_desc");
		this.cpVideoId = extraData.getString("cp_video_id");
		this.cpVideoName = extraData.getString("cp_video_name");
		this.notifyUrl = extraData.getString("notify_url");

		// These five values are only logged and reported as analytics; they are not kept in
		// fields.
		String cpOrderSource = extraData.getString("cp_order_source");
		String cpActivityId = extraData.getString("cp_activity_id");
		String cpActivityName = extraData.getString("cp_activity_name");
		String cpAssetId = extraData.getString("cp_asset_id");
		String cpCategoryId = extraData.getString("cp_category_id");

		XulLog.i(TAG, "cp_name:" + cp_name + " cp_id:" + cp_id + " cp_pay_id:"
				+ cp_pay_id + " order_price:" + order_price
				+ " cpOrderId:" + cpOrderId + " productId:" + productId
				+ " productName:" + productName + " currencyType:" + currencyType
				+ "productDesc:" + productDesc + " cpVideoId:" + cpVideoId
				+ " cpVideoName:" + cpVideoName + " notifyUrl:" + notifyUrl
				+ " cpOrderSource:" + cpOrderSource + " cpActivityId:" + cpActivityId
				+ " cpActivityName" + cpActivityName + " cpAssetId:" + cpAssetId
				+ " cpCategoryId:" + cpCategoryId
		);
		// Each call reports a single key/value pair under COLLECT_DATA.
		BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("source_page", cpOrderSource));
		BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("activity_id", cpActivityId));
		BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("activity_name", cpActivityName));
		BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("asset_id", cpAssetId));
		BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("category_id", cpCategoryId));
		XulLog.i(TAG, "setOrderFrom" + String.valueOf(isMoney(this.order_price)));
		// The price must match isMoney and parse to a number that is not negative. For example
		// "12.5" passes, while "12.345" fails the two-decimal rule and leads to the error dialog.
		if (isMoney(this.order_price) && !(XulUtils.tryParseDouble(this.order_price, -1d) < 0)) {
			initViews();
			setOrderFrom(cp_name);
			setOrderPrice(order_price);
			showBackground();
			// Whether the enabled-product query succeeds or fails, its callback goes on to load
			// pay channels, so the channel list appears either way.
			final XulQueryScheduler enabledProductScheduler = XulQueryScheduler.create(new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int dataCode, final XulDataNode data) {
					super.onResult(clause, dataCode, data);
					getPayChannels();
				}

				@Override
				public void onError(XulDataService.Clause clause, int errorCode) {
					super.onError(clause, errorCode);
					getPayChannels();
				}
			});
			// enabledProductList.exec() is called only from the user-info success callback below.
			// If user info fails, neither the product check nor the channel list runs.
			final XulQueryScheduler enabledProductList = getEnabledProductList(productId, cp_id, enabledProductScheduler);
			XulQueryScheduler userInfoScheduler = XulQueryScheduler.create(new XulDataCallback() {
						@Override
						public void onResult(XulDataService.Clause clause, int dataCode, XulDataNode data) {
							super.onResult(clause, dataCode, data);
							enabledProductList.exec();
						}

						@Override
						public void onError(XulDataService.Clause clause, int errorCode) {
							super.onError(clause, errorCode);
						}
					}
			);
			getUserInfo(userInfoScheduler).exec();
			// Reset on each startup so the first channel click is allowed to create an order.
			refreshQRImg = true;
			showBossPay = false;
			XulLog.i(TAG, "refreshQRImg apponstartup:" + refreshQRImg);
			//二维码倒计时初始化
			countDown = 0;
			startTiming = false;
			// Loads the QR refresh interval; timing itself starts only once an image has loaded.
			loadCountDownTime();
		} else {
			showErrorDialog("102300308", true);
			dismissLoadingView();
		}
	}

	/**
	 * Syncs user info and stores balance and whitelist/blacklist flags before the scheduler's own
	 * callback runs. It returns the same scheduler so the caller can exec it.
	 * handlePusrchaseSuccess reuses it to refresh the balance after a recharge.
	 */
	private XulQueryScheduler getUserInfo(final XulQueryScheduler userInfoScheduler) {
		XulDataService ds = XulDataService.obtainDataService();
		ds
				.query(TestProvider.DP_USERINFO)
				.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SYNC_USERINFO)
				.exec(userInfoScheduler.wrap(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
						//处理结果
						String state = data.getChildNode("state").getValue();
						Bundle extraData = xulGetBehaviorParams();
						// Offline user: a non-empty boss_state other than "300000" opens the boss
						// error page and closes this one; otherwise the app is told the user is
						// offline.
						if (!"online".equals(state)) {
							String bossState = data.getChildNodeValue("boss_state");
							if (!TextUtils.isEmpty(bossState) && !TextUtils.equals("300000", bossState)) {
								UiManager.openUiPage("page_boss_error");
								finish();
							} else {
								// 用户未登录
								dismissLoadingView();
								UserInfoProvider.notifyUserOffline();
							}
						} else {
							if (null == extraData) {
								dismissLoadingView();
								return;
							}
							XulDataNode userNode = data.getChildNode("userinfo");
							if (null != userNode) {
								// Balance defaults to 0 when money is absent or unparsable.
								userBalance = XulUtils.tryParseDouble(userNode.getChildNodeValue("money"), 0d);
							}
							// The flags are only ever set to true here; nothing in this class
							// clears them.
							if (null != userNode && "10".equals(userNode.getChildNodeValue("user_level"))) {//白名单
								isWhiteList = true;
							}
							if (null != userNode && "-1".equals(userNode.getChildNodeValue("user_level"))) {//黑名单
								isBlackList = true;
							}
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errorCode) {
						super.onError(clause, errorCode);
						dismissLoadingView();
						UserInfoProvider.notifyUserOffline();
					}
				}));
		return userInfoScheduler;
	}

	/**
	 * Loads the configured background images and uses the first entry whose name is cp_id plus
	 * "_productlist_background_image". For cp_id "abc" that name is
	 * "abc_productlist_background_image".
	 */
	private void showBackground() {
		XulDataService.obtainDataService().query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT_BACKGROUND)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int dataCode, XulDataNode data) {
						if (data == null || data.getFirstChild() == null) {
							return;
						}
						for (XulDataNode imgNode = data.getFirstChild(); imgNode != null; imgNode = imgNode.getNext()) {
							if (imgNode.getChildNodeValue("name").equals(cp_id + "_productlist_background_image")) {
								String imgUrl = imgNode.getChildNodeValue("url");
								setBackground(imgUrl);
								break;
							}
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errorCode) {
						dismissLoadingView();
					}
				});
	}

	/**
	 * An empty URL falls back to the built-in skin background; resetRender makes the new style
	 * draw.
	 */
	private void setBackground(String imgUrl) {
		XulView root = xulGetRenderContext().findItemById("root");
		if (TextUtils.isEmpty(imgUrl)) {
			root.setStyle("background-image", "file:///.app/skins/background");
		} else {
			root.setStyle("background-image", imgUrl);
		}
		root.resetRender();
	}

	/**
	 * Reads the refresh interval in seconds from the persistent cache. A value of 0 or less leaves
	 * startTiming false, so updateCountDown does nothing.
	 */
	private void loadCountDownTime() {
		String count = ProviderCacheManager.loadPersistentString("weixin_qrcode_count_down");
		try {
			if (isUnionPay) {
				countDown = unionPayCountDown;
			} else {
				countDown = XulUtils.tryParseInt(count);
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
	 * Turns seconds into a rounded-up count with a unit suffix. 3601 gives hour 1 plus a
	 * remainder, so 2 hours; 150 gives 2 minutes plus a remainder, so 3 minutes; 120 and below
	 * stay in seconds; negative input gives "".
	 */
	private String dealCountDown(int countDownTime) {
		if (countDownTime < 0) return "";
		int hour = countDownTime / 60 / 60;
		String dealtime = "";
		if (hour > 0) {
			int res = countDownTime % (60 * 60) > 0 ? 1 : 0;
			dealtime += (hour + res) + "\u5c0f\u65f6";
		} else {
			int min = countDownTime / 60;
			if (countDownTime > 120) {
				int res = countDownTime % 60 > 0 ? 1 : 0;
				dealtime += (min + res) + "\u5206\u949f";
			} else {
				dealtime += countDownTime + "\u79d2";
			}
		}
		return dealtime;
	}

	//获取已开通包月的产品列表
	private XulQueryScheduler getEnabledProductList(final String products, String cpId, final XulQueryScheduler enabledProductScheduler) {
		showLoadingView();
		XulDataService ds = XulDataService.obtainDataService();
		ds.query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_PRODUCT)
				.where("productIds").is(products)
				.where("cpId").is(cpId)
				.exec(enabledProductScheduler.wrap(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
						// Null data returns early, which leaves productType unchanged.
						if (null == data)
							return;
						String state = data.getAttributeValue("state");
						String subState = data.getAttributeValue("sub_state");
						String bossState = data.getAttributeValue("boss_state");
						String reason = data.getAttributeValue("reason");

						XulLog.d(TAG, "state:" + state + " subState:" + subState + " bossState:" + bossState + " reason:" + reason);
						// Any state other than "300000" is checked: a boss failure closes the
						// page, and state "300500" with sub-state "300231" shows the server
						// reason. Other non-success states fall through to product parsing.
						if (!TextUtils.equals("300000", state)) {
							if (!TextUtils.isEmpty(bossState) && !TextUtils.equals("300000", bossState)) {
								UiManager.openUiPage("page_boss_error");
								finish();
								return;
							} else if (TextUtils.equals("300500", state) && TextUtils.equals("300231", subState)) {
								showErrorDialog(subState, reason, true);
								return;
							}
						}
						XulDataNode productNode = data.getFirstChild();
						if (null == productNode) {
							return;
						}
						// Only the first child of the first product node is read.
						XulDataNode temp = productNode.getFirstChild();
						if (null == temp)
							return;
						String id = temp.getChildNodeValue("id");

						DataModelUtils.ProductId pid = DataModelUtils.parseProductId(id);
						productType = pid.productType;
					}

					@Override
					public void onError(XulDataService.Clause clause, int errorCode) {
					}
				}));
		return enabledProductScheduler;
	}

	@Override
	public void xulOnRenderIsReady() {
		super.xulOnRenderIsReady();
	}

	/**
	 * Caches the two label views; setOrderFrom and setOrderPrice skip their update when these are
	 * still null, so this must run first.
	 */
	private void initViews() {
		order_from_label = _xulRenderContext.findItemById("product_name");
		order_price_label = _xulRenderContext.findItemById("product_price");
	}

	@Override
	public void xulDoAction(XulView source, String action, String type, String command, Object refObj) {
		XulLog.i(TAG, "action is : " + action + " type is : " + type + " command is : " + command + " userdata is : " + refObj);
		// After the channel list is rebound, focus moves to the first pay_item_layer so the remote
		// can select a channel at once.
		if ("PayChannelBindingUpdated".equals(command)) {
			XulArrayList<XulView> pay_item_layers = _xulRenderContext.findItemsByClass("pay_item_layer");
			if (pay_item_layers != null && pay_item_layers.size() > 0) {
				XulView pay_item_layer = pay_item_layers.get(0);
				XulLayout rootLayout = _xulRenderContext.getLayout();
				rootLayout.requestFocus(pay_item_layer);
			}
		}
		if ("click".equals(action)) {
			if ("usr_cmd".equals(type)) {
				if ("product_click".equals(command)) {
					// Reads the price from the launch params again, replacing the in-memory value,
					// then redraws the tip.
					Bundle extraData = xulGetBehaviorParams();
					order_price = extraData.getString("order_price");
					refreshPayTip(order_price);
				} else if ("agreement_click".equals(command)) {
					//查看自动扣费说明
					XulDataNode data = XulDataNode.obtainDataNode("extInfo");
					data.appendChild("enter", "agreement");
					UiManager.openUiPage("page_auto_renew_agreement", data);
				} else if ("cancel_click".equals(command)) {
					//取消自动续费
					XulDataNode data = XulDataNode.obtainDataNode("extInfo");
					data.appendChild("enter", "cancel");
					UiManager.openUiPage("page_auto_renew_agreement", data);
				} else if ("pay_channel_click".equals(command)) {
					XulLog.i(TAG, "refreshQRImg pay_channel_clickstart:" + refreshQRImg);
					// A click while refreshQRImg is false, meaning an order is in progress or a QR
					// code is already shown, is ignored.
					if (refreshQRImg) {
						createOrder(source);
					}
					XulLog.i(TAG, "refreshQRImg pay_channel_clickend:" + refreshQRImg);
				} else if ("boss_pay_click".equals(command)) {
					gotoBossPay(source);
				}
			}
		} else if ("focus".equals(action)) {
			if ("usr_cmd".equals(type)) {
				if ("pay_channel_focus".equals(command)) {
					payChannelFocused(source);
					focusedPayChannelView = source;
				}
			}
		} else if ("blur".equals(action)) {
			if ("usr_cmd".equals(type)) {
			}
		} else if ("loadImageSuccess".equals(action)) {
			if ("usr_cmd".equals(type)) {
				// Once the QR image loads, the countdown starts and further channel clicks stop
				// creating orders until a load fails.
				if ("qr_code_load_success".equals(command)) {
					startTiming = true;
					refreshQRImg = false;
					XulLog.i(TAG, "refreshQRImg qr_code_load_success:" + refreshQRImg);
				}
			}
		} else if ("loadImageFailed".equals(action)) {
			if ("usr_cmd".equals(type)) {
				if ("qr_code_load_failed".equals(command)) {
					startTiming = false;
					refreshQRImg = true;
					XulLog.i(TAG, "refreshQRImg qr_code_load_failed:" + refreshQRImg);
				}
			}
		}
		super.xulDoAction(source, action, type, command, refObj);
	}

	/**
	 * A boss-pay button with no binding data means the product has no balance payment, so a toast
	 * is shown. Otherwise the order is created with showBossPay set, so the result opens the
	 * payment dialog.
	 */
	private void gotoBossPay(XulView source) {
		Object data = source.getBindingData(0);
		if (null == data) {
			showToast("\u8be5\u4ea7\u54c1\u5305\u6682\u4e0d\u652f\u6301\u4f59\u989d\u652f\u4ed8");
			return;
		}
		showBossPay = true;
		createOrder(source);
	}

	@Override
	public boolean xulOnDispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					XulView btnlay = xulGetRenderContext().getLayout().getFocus();
					if (null != btnlay && btnlay.hasClass("product_checked_class")) {
						XulView boss_pay_btn = xulGetRenderContext().findItemById("boss_pay_btn");
						if (null != boss_pay_btn) {
							XulDataNode item = btnlay.getBindingData(0);
							if (null != item)
								autoRenew = item.getChildNodeValue("auto_renew");
							gotoBossPay(boss_pay_btn);
						}
						return true;
					}
			}
		}
		return super.xulOnDispatchKeyEvent(event);
	}

	/**
	 * Deferred until layout finishes so the check reads boss_pay_btn's binding after
	 * refreshBinding. The tip is shown only when that button has data bound.
	 */
	private void refreshChannelUI() {
		xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
			@Override
			public void run() {
				XulView item = xulGetRenderContext().findItemById("boss_pay_tip");
				XulView boss_pay_btn = xulGetRenderContext().findItemById("boss_pay_btn");
				if (null != boss_pay_btn && null != boss_pay_btn.getBindingData(0)) {
					item.removeClass("hide");
				} else {
					item.addClass("hide");
				}
				item.resetRender();
			}
		});
	}

	/**
	 * Fills TIP_FORMAT with the given price, for example "9.9" placed in the enlarged coloured
	 * span. Nothing happens when pay_tip is missing.
	 */
	private void refreshPayTip(String price) {
		XulView pay_tip = xulGetRenderContext().findItemById("pay_tip");
		if (null != pay_tip) {
			String format = TIP_FORMAT;
			String tip = String.format(format, price);
			pay_tip.setAttr(XulPropNameCache.TagId.TEXT, tip);
			pay_tip.resetRender();
		}
	}

	@Override
	protected XulDataNode prepareBigDataParams() {
		BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_ON_EVENT_PAY, null);
		XulDataNode data = XulDataNode.obtainDataNode("bigDataParams");
		data.appendChild("page_id", "page_third_recharge");
		data.appendChild("page_type", "page_third_recharge");
		return data;
	}

	/**
	 * The product id of the CP's charge: its product, type and name at the charged price, one unit.
	 */
	private String buildChargeProductId() {
		return DataModelUtils.buildProductId(productId, productType, cp_name, order_price, "", "", "1", "", "");
	}

	/**
	 * Fetches every pay channel for the charge product with no server-side filtering, then filters
	 * on the client by list membership. It rebinds the "payments" data and refreshes the boss-pay
	 * tip. A null result or an error shows an error dialog.
	 */
	private void getPayChannels() {
		String pid = buildChargeProductId();
		XulDataService ds = XulDataService.obtainDataService();
		//获取全部支付方式，不过滤
		ds
				.query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_CHANNEL)
				.where("productId").is(pid)
				.where("filter").is("none")
				.where(TestProvider.DK_CP_ID).is(cp_id)//传递cp_id
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int errcode, XulDataNode data) {
						dismissLoadingView();
						if (data == null) {
							showErrorDialog("102300304");
							XulLog.i(TAG, "refreshBinding = null:" + data);
							return;
						} else {
							XulLog.i(TAG, "--[\u8fc7\u6ee4\u652f\u4ed8\u65b9\u5f0f] onResult isWhiteList --> " + isWhiteList);
							XulLog.i(TAG, "--[\u8fc7\u6ee4\u652f\u4ed8\u65b9\u5f0f] onResult productType --> " + productType);
							// Whitelisted users buying a "single" product keep only channels whose
							// id contains "boss_pay"; channels with an empty id are kept.
							if (isWhiteList && "single".equals(productType)) {
								XulDataNode payItem = data.getFirstChild();
								XulDataNode tempItem;
								while (null != payItem) {
									// The next sibling is saved before removeChild so the walk
									// goes on from the right node.
									tempItem = payItem.getNext();
									String combine_boss_pay_id = payItem.getChildNodeValue("id");
									if (!TextUtils.isEmpty(combine_boss_pay_id) && !combine_boss_pay_id.contains("boss_pay")) {
										data.removeChild(payItem);
									}
									payItem = tempItem;
								}
							}
							// Blacklisted users lose every channel whose mode_id is
							// "boss_payment".
							if (isBlackList) {
								XulDataNode payItem = data.getFirstChild();
								while (null != payItem) {
									String mode = payItem.getAttributeValue("mode_id");
									if (TextUtils.equals("boss_payment", mode)) {
										XulDataNode tempItem = payItem;
										payItem = payItem.getNext();
										data.removeChild(tempItem);
									} else {
										payItem = payItem.getNext();
									}
								}
							}
							XulView boss_pay_btn = xulGetRenderContext().findItemById("boss_pay_btn");
							if (null != boss_pay_btn) {
								// The button's old binding is cleared before rebinding so
								// refreshChannelUI sees only data from this response.
								boss_pay_btn.cleanBindingCtx();
							}
							XulDataNodeUtils.printXulDataNode("payments", data);
							XulLog.e(TAG, "refreshBinding");
							refreshBinding("payments", data);
							XulLog.i(TAG, "refreshBinding:" + data);
							refreshChannelUI();
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errcode) {
						dismissLoadingView();
						showErrorDialog("102300304");
					}
				});
	}

	/**
	 * Returns the "id" of the view's first bound data node. The view must have binding data.
	 */
	private String getSelectedChannelId(XulView source) {
		XulLog.e(TAG, "getSelectedChannelId");
		return source.getBindingData(0).getChildNodeValue("id");

	}

	/**
	 * For the balance-payment channel, it shows how much balance is missing and sets the view's
	 * click attribute to "recharge", which createOrder reads. For example, price 30 and balance
	 * 12.5 leave 17.5, shown as "17.50"; price 30 and balance 10 show "20". Other channels are
	 * left unchanged.
	 */
	private void payChannelFocused(XulView source) {
		if (null != source) {
			String combine_boss_pay_id = getSelectedChannelId(source);
			DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(combine_boss_pay_id);
			//余额支付增加提示文字
			if ("boss_pay".equals(payChannelId.platformId) && "boss_payment".equals(payChannelId.modeId)) {
				// An unparsable price counts as 0, so it never exceeds the balance and the tip
				// stays hidden.
				double price = XulUtils.tryParseDouble(order_price, 0d);
				if (price > userBalance) {
					// Whitelisted "single" purchases hide the shortfall tip and clear the click
					// attribute instead of sending the user to recharge.
					if (isWhiteList && "single".equals(productType)) {
						//隐藏提示
						XulView pay_item_tip_one = source.findItemById("pay_item_tip_label");
						pay_item_tip_one.setStyle("display", "none");//隐藏
						pay_item_tip_one.resetRender();
						//取消跳转充值
						source.setAttr("click", "");
						source.resetRender();
					} else {
						double lack = price - userBalance;
						String lack_str = "" + lack;
						int lack_int = (int) lack;
						// Whole shortfalls print without decimals; others are formatted to two
						// places.
						if (0 == (lack - lack_int)) {
							lack_str = lack_int + "";
						} else {
							lack_str = String.format("%.2f", lack);
						}
						String tip = "\u4f59\u989d\u4e0d\u8db3,\u8fd8\u9700\u5145\u503c" + lack_str + "\u5143\uff0c\u70b9\u51fb\u8fdb\u884c\u5145\u503c";
						//显示提示
						XulView pay_item_tip = source.findItemById("pay_item_tip_label");
						pay_item_tip.setAttr("text", tip);
						pay_item_tip.setStyle("display", "block");//显示
						pay_item_tip.resetRender();

						//点击跳转充值
						source.setAttr("click", "recharge");
						source.resetRender();
					}
				} else {
					//隐藏提示
					XulView pay_item_tip = source.findItemById("pay_item_tip_label");
					pay_item_tip.setStyle("display", "none");//隐藏
					pay_item_tip.resetRender();

					//取消跳转充值
					source.setAttr("click", "");
					source.resetRender();
				}
			}
		}
	}

	/**
	 * Hides the balance tip inside the given channel view.
	 */
	private void payChannelBlured(XulView source) {
		if (null != source) {
			//隐藏提示
			XulView pay_item_tip = source.findItemById("pay_item_tip_label");
			pay_item_tip.setStyle("display", "none");//隐藏
			pay_item_tip.resetRender();
		}
	}

	/**
	 * Clears refreshQRImg first to block repeated clicks. A view marked "recharge" opens the
	 * recharge page and re-enables clicks; any other view starts an order for the selected
	 * channel.
	 */
	private void createOrder(XulView source) {
		XulLog.e(TAG, "createOrder");
		if (source != null) {
			XulLog.i(TAG, "refreshQRImg createOrder:" + refreshQRImg);
			refreshQRImg = false;
			XulLog.i(TAG, "refreshQRImg createOrder:" + refreshQRImg);
			String click = source.getAttrString("click");
			if ("recharge".equals(click)) {
				UiManager.openUiPage("page_my_recharge");
				refreshQRImg = true;
			} else {
				showLoadingView();
				XulView qr_img = xulGetRenderContext().findItemById("qr_img");
				if (qr_img != null) {
					// Hides image slot 0 and shows slot 1 until a new QR code is drawn into slot
					// 0.
					qr_img.setAttr("img.0.visible", "false");
					qr_img.setAttr("img.1.visible", "true");
					qr_img.resetRender();
				}
				String selectedChannel = getSelectedChannelId(source);
				// Stored so updateCountDown can request a new QR code for the same channel.
				channelId = selectedChannel;
				DataModelUtils.parsePayChannelId(selectedChannel);
				String selectedProduct = buildChargeProductId();
				DataModelUtils.ProductId payProductId = DataModelUtils.parseProductId(selectedProduct);
				sendPurchaseStartEvent(buildPurchaseData(payProductId));
				XulLog.i(TAG, "selectedChannel is :" + selectedChannel);
				handlePurchase(selectedChannel, selectedProduct);
			}
		}
	}

	/**
	 * Creates the third-party order on the server with the CP's order, pay and media ids. Only
	 * when the server returns code "0" does it go on to the QR code and, for boss payment, the
	 * payment page. Most failure paths report the failure and close this page.
	 */
	protected void handlePurchase(final String selectedChannel, final String selectedProduct) {
		// The media id is built from the CP video id with "0".
		final String mediaId = DataModelUtils.buildMediaId(cpVideoId, "0");
		final DataModelUtils.PayChannelId payChannelId = DataModelUtils.parsePayChannelId(selectedChannel);
		DataModelUtils.parseProductId(selectedProduct);
		XulDataService.obtainDataService().query(TestProvider.DP_PURCHASE)
				.where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_THIRD_PURCHASE)
				.where("payChannelId").is(selectedChannel)
				.where("payProductId").is(selectedProduct)
				.where("third_platform").is("true")
				.where("is_charge").is("true")
				.where("buy_order_id").is(cpOrderId)
				.where("cp_id").is(cp_id)
				.where("cp_pay_id").is(cp_pay_id)
				.where("media_id").is(mediaId)
				.where("cpVideoName").is(cpVideoName)
				.exec(new XulDataCallback() {
					@Override
					public void onError(XulDataService.Clause clause, int errorCode) {
						dismissLoadingView();
						purchaseError(selectedProduct, "\u7cfb\u7edf\u5185\u90e8\u9519\u8bef", selectedChannel);
						XulLog.e(TAG, "purchaseError \u7cfb\u7edf\u5185\u90e8\u9519\u8bef");
						finish();
					}

					@Override
					public void onResult(XulDataService.Clause clause, int errorCode, XulDataNode data) {
						dismissLoadingView();
						if (null == data) {
							purchaseError(selectedProduct, "\u521b\u5efa\u8ba2\u5355\u6570\u636e\u5f02\u5e38", selectedChannel);
							XulLog.e(TAG, "purchaseError null == data");
							finish();
						} else {
							XulLog.e(TAG, "purchaseError \u6b63\u5e38");
							String aaaCode = data.getChildNodeValue("code");
							//aaa返回失败
							if (!"0".equals(aaaCode)) {
								String bossState = data.getChildNodeValue("boss_state");
								// boss鉴权不成功,进入报错页面
								if (!TextUtils.isEmpty(bossState) && !TextUtils.equals("300000", bossState)) {
									UiManager.openUiPage("page_boss_error");
									finish();
								} else if ("6".equals(aaaCode)) {
									// Code "6" shows a dialog and reports the failure without
									// opening pay_states; this page stays open.
									showErrorDialog("103300310"); // 黑名单用户
									purchaseError(selectedProduct, "\u9ed1\u540d\u5355\u7528\u6237", selectedChannel, false);
									XulLog.e(TAG, "purchaseError \u9ed1\u540d\u5355\u7528\u6237");
								} else {
									purchaseError(selectedProduct, "\u521b\u5efa\u8ba2\u5355\u6570\u636e\u5f02\u5e38", selectedChannel);
									XulLog.e(TAG, "purchaseError \u521b\u5efa\u8ba2\u5355\u6570\u636e\u5f02\u5e38");
									finish();
								}
								return;
							}
							orderId = data.getChildNodeValue("id");
							// aaa返回成功后生成支付二维码
							handleQRPay(orderId, selectedChannel, selectedProduct, cpMediaId, rulerId);

							String orderId = data.getChildNodeValue("id");
							// Only the boss-pay path opens a follow-up page: qr_payment modes go
							// to page_payment, and the boss_pay/boss_payment channel goes to
							// page_pay_dialog with the CP id and auto-renew flag.
							if (showBossPay) {
								if ("qr_payment".equals(payChannelId.modeId)) {
									BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA,
											new Pair<String, String>("event_target", "page_payment"));
									BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CREATE_ORDER, null);
									XulDataNode dataNode = XulDataNode.obtainDataNode("ext_info");
									dataNode.appendChild("order_id", orderId);
									dataNode.appendChild("channel_id", selectedChannel);
									XulLog.i(TAG, "selectedChannel is :" + selectedChannel);
									dataNode.appendChild("product_id", selectedProduct);
									dataNode.appendChild("is_recharge", "false");
									dataNode.appendChild(IS_THIRD_RECHARGE, "true");
									dataNode.appendChild(NOTIFY_URL, notifyUrl);
									dataNode.appendChild("media_id", mediaId);
									UiManager.openUiPage("page_payment", dataNode);
								} else if ("boss_pay".equals(payChannelId.platformId) && "boss_payment".equals(payChannelId.modeId)) {
									BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA,
											new Pair<String, String>("event_target", "page_payment"));
									BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CREATE_ORDER, null);
									XulDataNode dataNode = XulDataNode.obtainDataNode("ext_info");
									dataNode.appendChild("order_id", orderId);
									dataNode.appendChild("channel_id", selectedChannel);
									dataNode.appendChild("product_id", selectedProduct);
									dataNode.appendChild("is_recharge", "false");
									dataNode.appendChild(IS_THIRD_RECHARGE, "true");
									dataNode.appendChild(NOTIFY_URL, notifyUrl);
									dataNode.appendChild("media_id", mediaId);
									dataNode.appendChild("cp_id", cp_id);
									dataNode.appendChild("auto_renew", autoRenew);
									UiManager.openUiPage("page_pay_dialog", dataNode);
								}
							}
						}
					}
				});
	}


	/**
	 * Works out the price from the ruler id and product. A price of 0 posts EVENT_PURCHASE_SUCCESS
	 * at once with isRecharge "false", which handlePusrchaseSuccess receives; any other price
	 * requests a QR code. An exception only hides the loading view and logs it.
	 */
	private void handleQRPay(String orderId, String selectedChannel, String selectedProduct, String cpMediaId, String rulerId) {
		try {
			DataModelUtils.parsePayChannelId(selectedChannel); // 解析支付渠道，判断支付渠道是否正确
			DataModelUtils.ProductRulerId payRulerId = DataModelUtils.ProductRulerId.parseObject(rulerId); //解析定价码
			double priceDouble = payRulerId.calculatePrice(selectedProduct);
			if (0 == priceDouble) {
				XulDataNode dataNode = XulDataNode.obtainDataNode("info");
				dataNode.appendChild("orderId", orderId);
				dataNode.appendChild("productId", selectedProduct);
				dataNode.appendChild("payChannel", selectedChannel);
				dataNode.appendChild("extInfo", "\u4ef7\u683c\u4e3a0\uff0c\u6210\u529f");
				dataNode.appendChild("isRecharge", "false");
				XulMessageCenter.buildMessage()
						.setTag(CommonMessage.EVENT_PURCHASE_SUCCESS)
						.setData(dataNode)
						.post();
				dismissLoadingView();
			} else {
				//生成二维码
				requestPayQrcode(orderId, selectedChannel, selectedProduct);
				XulLog.d(TAG, "orderId:" + orderId + "selectedProduct:" + selectedProduct);
			}
		} catch (Exception e) {
			dismissLoadingView();
			XulLog.e(TAG, e);
		}
	}

	/**
	 * Builds the payment URL from the persisted "unipay_host" and adds a "?" when it has none. For
	 * example, host "h/pay" becomes "h/pay?&userId=…&orderId=…". cp_name and notifyUrl are
	 * URL-encoded; the other values are inserted as they are, and String.format writes a null
	 * argument as "null".
	 */
	private void requestPayQrcode(String orderId, String payChannelId, String payProductId) {
		String url = ProviderCacheManager.loadPersistentString("unipay_host");
		XulLog.d(TAG, "url:" + url);
		if (!TextUtils.isEmpty(url)) {
			if (!url.contains("?")) {
				url = url + "?";
			}
			String userId = "";
			XulDataNode userinfoNode = ProviderCacheManager.loadUserInfo();
			if (null != userinfoNode) {
				userId = userinfoNode.getChildNodeValue("id");
			}
			DataModelUtils.ProductId productId = DataModelUtils.parseProductId(payProductId);
			url = url + String.format("&userId=%s&orderId=%s&price=%s&unit=%s&productId=%s&productName=%s&notifyUrl=%s&xnb=1",
					userId, orderId, productId.price, productId.priceUnit, productId.productId, encodeParam(cp_name), encodeParam(notifyUrl));
		}
		showQrCodeImage(url);
		XulLog.d(TAG, "url:" + url);
		dismissLoadingView();
	}

	/**
	 * Encodes as UTF-8 form data, so a space becomes "+"; null returns null, and an
	 * unsupported-encoding error returns the raw value.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Encodes the URL plus a timestamp as a QR bitmap, caches it under that URL and points image
	 * slot 0 at it. The timestamp makes every refresh use a new cache key.
	 */
	private void showQrCodeImage(String imageUrl) {
		String url = imageUrl + "&t=" + XulUtils.timestamp();
		XulLog.i(TAG, "imageUrl is : " + url);
		XulView qr_img = xulGetRenderContext().findItemById("qr_img");
		if (qr_img != null) {
			// Width is the layout's img.0.width times the global X scale; for example 300 × 1.5
			// gives a 450-pixel square code.
			int qrwidth = (int) (XulUtils.tryParseFloat(qr_img.getAttrString("img.0.width"), 0) * XulManager.getGlobalXScalar());
			XulLog.d(TAG, "qrwidth:" + qrwidth);
			Bitmap imgBitmap = QRCodeUtils.createQRImage(url, qrwidth, qrwidth);
			if (imgBitmap != null) {
				XulDrawable value_drawable = XulDrawable.fromBitmap(imgBitmap, url, "");
				XulWorker.addDrawableToCache(url, value_drawable, 10000);

				qr_img.setStyle("display", "block");
				qr_img.setStyle("img.0.visible", "true");
				qr_img.setAttr("img.0", url);
				qr_img.resetRender();
			} else {
				XulLog.e(TAG, "setQRCode bitmap is null!!");
				showToast("\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25");
			}
		}
	}

	/**
	 * Called once per second by the message center. While timing, it counts countDown down to 0;
	 * on the next tick it stops timing, reloads the interval and, unless isUnionPay is set,
	 * regenerates the QR code for the stored order and channel. With an interval of 60, the
	 * refresh comes on the 61st tick.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
	public void updateCountDown(Object object) {
		if (startTiming) {
			if (countDown <= 0) {
				startTiming = false;
				loadCountDownTime();
				if (!isUnionPay) {
					requestPayQrcode(orderId, channelId, buildChargeProductId());
				}
			} else {
				countDown--;
			}
		}
	}


	/**
	 * For the boss_pay/boss_payment channel it opens balance_pay_dialog with the product and
	 * channel ids and returns true; otherwise it returns false and does nothing.
	 */
	private boolean handleBossPurchase(DataModelUtils.PayChannelId payChannelId, DataModelUtils.ProductId payProductId) {
		if ("boss_pay".equals(payChannelId.platformId)
				&& "boss_payment".equals(payChannelId.modeId)) {
			XulDataNode dataNode = XulDataNode.obtainDataNode("ext_info");
			dataNode.appendChild("product_id", payProductId.toString());
			dataNode.appendChild("channel_id", payChannelId.toString());
			UiManager.openUiPage("balance_pay_dialog", dataNode);
			return true;
		}
		return false;
	}


	/**
	 * Accepts "0", "0." with one or two decimals, or a 1–13 digit integer with no leading zero and
	 * up to two decimals. "100", "0.5" and "9.99" match; "01", "1.234", "-1" and "1e3" do not.
	 * Empty input is rejected before the regex.
	 */
	private boolean isMoney(String money) {
		boolean flag = false;
		if (TextUtils.isEmpty(money)) {
			return flag;
		} else {
			String regex = "^((([1-9][0-9]{0,12})((\\.[0-9]{1,2})?))|((0\\.[0-9]{1,2})?)|0)$";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(money);
			flag = matcher.matches();
		}

		return flag;
	}

	/**
	 * Shows the CP name as the order source; nothing happens until initViews has found the label.
	 */
	private void setOrderFrom(String order_from) {
		XulLog.i(TAG, "setOrderFrom : " + order_from);
		if (order_from_label != null) {
			order_from_label.setAttr("text", order_from);
			order_from_label.resetRender();
		}
	}

	/**
	 * Runs the price through orderPriceSpan and Html.fromHtml, then shows the plain text. For
	 * example "9.90" comes out unchanged; an empty price is only logged.
	 */
	private void setOrderPrice(String order_price) {
		XulLog.i(TAG, "setOrderPrice : " + order_price);
		if (TextUtils.isEmpty(order_price)) {
			XulLog.e(TAG, "orderPrice is empty");
		} else {
			String format = orderPriceSpan;
			String price = String.format(format, order_price);
			String order_price_span = Html.fromHtml(price).toString();
			if (order_price_label != null) {
				order_price_label.setAttr("text", order_price_span);
				order_price_label.resetRender();
			}
		}
	}


	/**
	 * Builds the purchase-start report from the parsed product and fee ids and the current page
	 * id.
	 */
	private XulDataNode buildPurchaseData(DataModelUtils.ProductId payProductId) {
		XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
		purchaseData.appendChild("productId", payProductId.productId);
		purchaseData.appendChild("productFeeId", payProductId.productFeeId);
		purchaseData.appendChild("pageId", xulGetCurPageId());
		return purchaseData;
	}

	private void showToast(String content) {
		CustomToast.showToast(_presenter.xulGetContext(), content);
	}

	/**
	 * Posts the purchase-start report that createOrder sends before the order request.
	 */
	private void sendPurchaseStartEvent(XulDataNode purchaseData) {
		XulMessageCenter.buildMessage()
				.setTag(CommonMessage.EVENT_REPORT_PURCHASE_START)
				.setData(purchaseData)
				.post();
	}

	/**
	 * Builds the failure details under both "product_id" and "productId", since onPurchaseFailed
	 * reads "productId", "extInfo" and "payChannel". isFailed decides whether the pay_states page
	 * opens; the CP broadcast path runs either way.
	 */
	private void purchaseError(String selectedProduct, String extInfo, String selectedChannel, boolean isFailed) {
		XulDataNode extraData = XulDataNode.obtainDataNode("ext_info");
		extraData.appendChild("pay_state", "pay_failed");
		extraData.appendChild("product_id", selectedProduct);
		extraData.appendChild("productId", selectedProduct);
		extraData.appendChild("extInfo", extInfo);
		extraData.appendChild("payChannel", selectedChannel);
		if (isFailed) {
			UiManager.openUiPage("pay_states", extraData);
		}

		onPurchaseFailed(extraData);
	}

	private void purchaseError(String selectedProduct, String extInfo, String selectedChannel) {
		purchaseError(selectedProduct, extInfo, selectedChannel, true);
	}

	/**
	 * A recharge success reloads user info and then redraws the focused channel's balance tip. Any
	 * other success reports it, shows pay_states, notifies the CP and closes this page.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
	private void handlePusrchaseSuccess(XulDataNode purchaseData) {
		if ("true".equals(purchaseData.getChildNodeValue("isRecharge"))) {
			XulQueryScheduler userInfoScheduler = XulQueryScheduler.create(new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int dataCode, XulDataNode data) {
					super.onResult(clause, dataCode, data);
					payChannelFocused(focusedPayChannelView);
				}

				@Override
				public void onError(XulDataService.Clause clause, int errorCode) {
					super.onError(clause, errorCode);
				}
			});
			getUserInfo(userInfoScheduler).exec();
		} else {
			XulLog.d(TAG, "\u652f\u4ed8\u6210\u529f");
			DataModelUtils.PayChannelId payChannel = DataModelUtils.parsePayChannelId(purchaseData.getChildNodeValue("payChannel"));
			DataModelUtils.ProductId productId = DataModelUtils.parseProductId(purchaseData.getChildNodeValue("productId"));
			sendPurchaseSuccessEvent(payChannel, productId);
			showPurchaseSuccess(purchaseData);//成功时界面
			onPurchaseSuccess(purchaseData);
			finish();
		}
	}

	/**
	 * Tells the CP app about success when a CP holder exists and product verification is off, the
	 * holder lists no products, or its list contains this product id.
	 */
	public void onPurchaseSuccess(XulDataNode purchaseData) {
		XulLog.d(TAG, "onPurchaseSuccess");
		String productId = purchaseData.getChildNodeValue("productId");
		String payChannelId = purchaseData.getChildNodeValue("payChannel");
		if (null != PaymentBroadcastReceiver.cpHolder) {
			DataModelUtils.ProductId pid = DataModelUtils.parseProductId(productId);
			XulLog.d(TAG, "onPurchaseSuccess productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
			XulLog.d(TAG, "onPurchaseSuccess:" + (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(pid.productId)));
			if (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID || TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(pid.productId)) {
				// send broadcast to app
				sendBroadcastToCp("0", "", payChannelId);
			}
		}
	}

	/**
	 * Opens pay_states with a success state for the purchased product and closes this page.
	 */
	private void showPurchaseSuccess(XulDataNode purchaseData) {
		XulDataNode extraData = XulDataNode.obtainDataNode("ext_info");
		extraData.appendChild("pay_state", "pay_success");
		String productId = purchaseData.getChildNodeValue("productId");
		extraData.appendChild("product_id", productId);
		extraData.appendChild("is_recharge", "false");
		UiManager.openUiPage("pay_states", extraData);
		finish();
	}

	/**
	 * Posts the purchase-success report with the channel id and product id.
	 */
	private void sendPurchaseSuccessEvent(DataModelUtils.PayChannelId payChannel, DataModelUtils.ProductId productId) {
		XulDataNode purchaseData = XulDataNode.obtainDataNode("purchase");
		purchaseData.appendChild("payChannel", payChannel.channelId);
		purchaseData.appendChild("productId", productId.productId);
		XulMessageCenter.buildMessage()
				.setTag(CommonMessage.EVENT_REPORT_PURCHASE_SUCCESS)
				.setData(purchaseData)
				.post();
	}

	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_FAILED)
	private void handlePusrchaseFailed(XulDataNode extraData) {
	}

	@Override
	public boolean xulOnBackPressed() {
		XulView pid_no_data = xulGetRenderContext().findItemById("id_no_data");
		if (pid_no_data != null && pid_no_data.hasClass("hide")) {
			PaymentBroadcastReceiver.backToCp();
			// 上报取消订单的状态
			BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("pay_status", "pay_cancel"));
			String page = "page_product_order";
			BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("event_target", page));
			BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CANCEL, null);
			_presenter.xulDestroy();
			return true;
		}
		return super.xulOnBackPressed();
	}

	/**
	 * Closes any open error dialog so only one dialog shows. The positive button does the same
	 * cancel steps as Back; the negative button only closes the dialog.
	 */
	public void showCancelPayDialog() {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		XulDataNode dataNode = XulDataNode.obtainDataNode("lines");
		dataNode.appendChild("line", "\u60a8\u8fd8\u6ca1\u6709\u652f\u4ed8\u6210\u529f\uff0c\u786e\u5b9a\u8981\u653e\u5f03\u8d2d\u4e70\u5417\uff1f")
				.setAttribute("type", "label");
		errorDialog = new XulTipsDialog(_presenter.xulGetContext(), dataNode, true, false, true) {
			@Override
			protected void onPositiveButtonClick() {
				super.onPositiveButtonClick();
				PaymentBroadcastReceiver.backToCp();
				// 上报取消订单的状态
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("pay_status", "pay_cancel"));
				String page = "page_product_order";
				BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<String, String>("event_target", page));
				BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_PAY_CANCEL, null);
				_presenter.xulDestroy();
			}
		};
		errorDialog.setPositiveButtonText("\u653e\u5f03\u8d2d\u4e70");
		errorDialog.setNegativeButtonText("\u7ee7\u7eed\u8d2d\u4e70");
		errorDialog.show();
	}

	/**
	 * Sends the result intent with the CP holder's session id and extra data, plus the platform
	 * parsed from the channel. It is limited to the CP package when one is known. The caller must
	 * make sure cpHolder is not null.
	 */
	private void sendBroadcastToCp(String state, String reason, String selectedChannel) {
		XulLog.d(TAG, "s:" + state + " reason:" + reason + "channel:" + selectedChannel);
		Intent intent = new Intent("com.dalnorix.aaa.app.authorities.pay.result");
		intent.putExtra("state", state);
		intent.putExtra("session_id", PaymentBroadcastReceiver.cpHolder.sessionId);
		intent.putExtra("reason", reason);
		intent.putExtra("ex_data", PaymentBroadcastReceiver.cpHolder.exData);
		intent.putExtra("pay_platform_id", DataModelUtils.parsePayChannelId(selectedChannel).platformId);

		if (!TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.packageName)) {
			intent.setPackage(PaymentBroadcastReceiver.cpHolder.packageName);
		}
		try {
			// pay_time is the current time as a 14-digit yyyyMMddHHmmss string; a formatting error
			// only leaves the extra out.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date dt = new Date(XulTime.currentTimeMillis());
			String time = sdf.format(dt);
			intent.putExtra("pay_time", time);
		} catch (Exception e) {
			e.printStackTrace();
		}

		XulLog.d(TAG, "sendBroadcastToCp intent:" + intent);
		App.getAppContext().sendBroadcast(intent);
	}


	/**
	 * Sends state "-1" with the failure reason to the CP app under the same holder and product-id
	 * rules as onPurchaseSuccess; null data does nothing.
	 */
	public void onPurchaseFailed(XulDataNode purchaseData) {
		XulLog.d(TAG, "onPurchaseFailed");
		if (purchaseData != null) {
			String productId = purchaseData.getChildNodeValue("productId");
			String reason = purchaseData.getChildNodeValue("extInfo");
			String payChannelId = purchaseData.getChildNodeValue("payChannel");

			if (null != PaymentBroadcastReceiver.cpHolder) {
				DataModelUtils.ProductId pid = DataModelUtils.parseProductId(productId);
				XulLog.i(TAG, "onPurchaseFailed productId:" + productId + " products" + PaymentBroadcastReceiver.cpHolder.products);
				XulLog.i(TAG, "onPurchaseFailed:" + (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID) + ";" + (TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(pid.productId)));
				if (!AppFunction.FUNCTION_BROADCAST_VERIFY_PRODUCT_ID || TextUtils.isEmpty(PaymentBroadcastReceiver.cpHolder.products) || PaymentBroadcastReceiver.cpHolder.products.contains(pid.productId)) {
					// send broadcast to app
					XulLog.d(TAG, "sendBroadcastToCp");
					sendBroadcastToCp("-1", reason, payChannelId);
				}
			}
		}
	}

	@Override
	public boolean isNeedCheckFocus() {
		return isNeedCheckFocus;
	}
}
