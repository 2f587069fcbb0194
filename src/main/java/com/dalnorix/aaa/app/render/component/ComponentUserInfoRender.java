/*
 * Drives a user-info panel area: it queries the user-info provider and fills the name, account,
 * balance and avatar views from the result, or resets them when the user is not online. The
 * constructor registers the render with the message center, so user-changed and purchase-success
 * events re-run the same query. startComponent stores the behavior, clears the release flag and
 * issues the first query. releaseComponent sets the flag and cancels pending queries through the
 * shared data service, so callbacks that still arrive return without touching views. Under the
 * NMGGD adaptation the balance area and recharge button are hidden and the whole area is disabled.
 */
package com.dalnorix.aaa.app.render.component;

import android.text.TextUtils;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.aaa.app.config.VersionAdaptation;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.provider.UserInfoProvider;
import com.dalnorix.aaa.app.utils.AppStringHelper;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulSliderAreaRender;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class ComponentUserInfoRender extends XulSliderAreaRender implements ComponentRenderIface{
	public ComponentUserInfoRender(XulRenderContext renderContext, XulArea area) {
		super(renderContext, area);
		// Registering here lets the methods marked with XulSubscriber at the end of the class
		// receive their events for this instance.
		XulMessageCenter.getDefault().register(this);
	}

	/**
	 * Key under which register maps areas to this render.
	 */
	public static final String RENDER_TYPE = "custom_user_info";
	public static final String TAG = ComponentUserInfoRender.class.getSimpleName();

	/**
	 * Latest query result, replaced on every callback, including with null.
	 */
	private XulDataNode userInfo;
	private XulUiBehavior baseBehavior;
	/**
	 * Checked by both callbacks and by updateUserInfo, so results that land after releaseComponent
	 * do nothing.
	 */
	private boolean isRelease = false;

	public static void register() {
		XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext renderContext, XulView view) {
				assert view instanceof XulArea;
				return new ComponentUserInfoRender(renderContext, (XulArea) view);
			}
		});
	}

	@Override
	public void startComponent(XulUiBehavior baseBehavior) {
		this.baseBehavior = baseBehavior;
		// Resetting the flag lets a component restarted after a release handle query results
		// again.
		isRelease = false;
		getUserInfo();

		//该版本个人中心隐藏余额和充值
		if (VersionAdaptation.match(VersionAdaptation.Adaptation.NMGGD)) {
			XulView user_balance_area = getView().findItemById("user_balance_area");
			user_balance_area.setStyle("display", "none");
			user_balance_area.resetRender();

			XulView rechargeView = getView().findItemById("recharge_btn");
			rechargeView.setStyle("display", "none");
			rechargeView.resetRender();
			//禁用整个区域
			getView().setEnabled(false);
		}
	}


	@Override
	public void releaseComponent() {
		baseBehavior = null;
		isRelease = true;
		// Cancels pending queries made through this render's service, which is the same service
		// getUserInfo uses.
		xulGetCancelDataService().cancelClause();
	}

	/**
	 * Created lazily and shared by getUserInfo and releaseComponent.
	 */
	private XulDataService _cancelDataService;

	private XulDataService xulGetCancelDataService() {
		if (_cancelDataService == null) {
			_cancelDataService = XulDataService.obtainDataService();
		}
		return _cancelDataService;
	}

	/**
	 * Each call, whether from startComponent or from an event, starts a new sync query.
	 */
	public void getUserInfo() {
		xulGetCancelDataService()
				.query(TestProvider.DP_USERINFO)
				.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_SYNC_USERINFO)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int clauseId, XulDataNode data) {
						if (isRelease) {
							return;
						}
						// A null result is stored but leads to no view change and no offline
						// notification.
						userInfo = data;
						if(userInfo != null) {
							String state = userInfo.getChildNodeValue("state");
							if("online".equals(state)) {
								updateUserInfo();
							}else {
								String boss_state = data.getChildNodeValue("boss_state");
								// With boss_state empty or "300000" the panel is reset as offline;
								// any other value, for example "1", opens page_boss_error and
								// finishes the activity.
								if(TextUtils.isEmpty(boss_state) || TextUtils.equals("300000", boss_state)){
									notifyUserOffline();
								}else {
									//跳转到BOSS错误页面
									UiManager.openUiPage("page_boss_error");
									// baseBehavior is set by startComponent and cleared on
									// release, and the release check at the top of this callback
									// returns before this line in that case.
									baseBehavior.xulFinishActivity();
								}
							}
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int errorCode) {
						if (isRelease) {
							return;
						}
						// A failed query is treated like an offline user before the error is
						// handed to the base callback.
						notifyUserOffline();
						super.onError(clause, errorCode);
					}
				});
	}

	private void updateUserInfo() {
		if (isRelease) {
			return;
		}
		// A null userInfo means no result is stored yet, so the views are reset instead.
		if (userInfo == null) {
			notifyUserOffline();
		} else {
			XulView xulView = getView();
			// If the result has no "userinfo" child, no view is updated.
			XulDataNode userinfo = userInfo.getChildNode("userinfo");
			if(userinfo != null) {
				XulView user_name = xulView.findItemById("user_name");
				// The name is written only when non-empty, so an empty value keeps whatever text
				// was shown before.
				if (user_name != null && !TextUtils.isEmpty(userinfo.getChildNodeValue("name"))) {
					user_name.setAttr("text", userinfo.getChildNodeValue("name"));
					user_name.resetRender();
				}
				XulView smart_card_id = xulView.findItemById("smart_card_id");
				// Defaults to the smart card id; it stays empty when there is none.
				String controlId = "";
				if(TextUtils.isEmpty(DeviceInfo.getSmartCardId())) {
					controlId = "";
				}else {
					controlId = DeviceInfo.getSmartCardId();
				}

				// Under this adaptation the device id replaces the smart card id, even when it is
				// empty.
				if (VersionAdaptation.match(VersionAdaptation.Adaptation.NMGGD)){
					if (TextUtils.isEmpty(DeviceInfo.getDeviceId())) {
						controlId = "";
					} else {
						controlId = DeviceInfo.getDeviceId();
					}
				}
				if(smart_card_id != null) {
					// The account text is the string with id 1001 followed directly by controlId;
					// with an empty controlId only the label remains.
					String account = AppStringHelper.getStringById(1001);
					XulLog.d(TAG, "account:" + account);
					smart_card_id.setAttr("text", account + controlId);
					smart_card_id.resetRender();
				}

				XulView user_balance = xulView.findItemById("user_balance");
				String balance = userinfo.getChildNodeValue("money");
				if(TextUtils.isEmpty(balance)) {
					balance = "";
				}
				if(user_balance != null) {
                    // For example, "1500" parses to 1500.0 and is shown as "*", while "12.5" is
                    // shown as is; text that does not parse counts as 0.0 and is also shown as is.
                    if (XulUtils.tryParseFloat(balance, 0.0f) >= 1000) {
                        user_balance.setAttr("text", "*");
                    } else {
                        user_balance.setAttr("text", balance);
                    }
					user_balance.resetRender();
				}
				
				XulView item_avatar = xulView.findItemById("item_avatar");
				if(item_avatar != null) {
					XulDataNode imageList = userinfo.getChildNode("image_list");
					// The avatar uses image_list/image first, then the cached default; if both are
					// empty the image attribute keeps its previous value.
					if(imageList != null && !TextUtils.isEmpty(imageList.getChildNodeValue("image"))) {
						item_avatar.setAttr("img.1", imageList.getChildNodeValue("image"));
					}
					else if (!TextUtils.isEmpty(ProviderCacheManager.getCachedString("user_avatar_default"))) {
						item_avatar.setAttr("img.1", ProviderCacheManager.getCachedString("user_avatar_default"));
					}
					item_avatar.resetRender();
				}

				//该版本个人中心隐藏余额和充值
				if (VersionAdaptation.match(VersionAdaptation.Adaptation.NMGGD)) {
					XulView user_balance_area = xulView.findItemById("user_balance_area");
					user_balance_area.setStyle("display", "none");
					user_balance_area.resetRender();

					XulView rechargeView = xulView.findItemById("recharge_btn");
					rechargeView.setStyle("display", "none");
					rechargeView.resetRender();
					xulView.setEnabled(false);
				}
			}
			
		}
	}

	/**
	 * Clears the name and balance, shows only the account label, sets the default avatar or an
	 * empty one, then tells UserInfoProvider.
	 */
	private void notifyUserOffline() {
		XulLog.d(TAG, "notifyUserOffline");
		XulView user_name = getView().findItemById("user_name");
		if(user_name != null) {
			user_name.setAttr("text", "");
			user_name.resetRender();
		}
		
		XulView smart_card_id = getView().findItemById("smart_card_id");
		if(smart_card_id != null) {
		    String account = AppStringHelper.getStringById(1001);
		    XulLog.d(TAG, "account:" + account);
			smart_card_id.setAttr("text", account);
			smart_card_id.resetRender();
		}
		
		XulView user_balance = getView().findItemById("user_balance");
		if(user_balance != null) {
			user_balance.setAttr("text", "");
			user_balance.resetRender();
		}
		
		XulView item_avatar = getView().findItemById("item_avatar");
		if(item_avatar != null) {
			if(!TextUtils.isEmpty(ProviderCacheManager.getCachedString("user_avatar_default"))) {
				item_avatar.setAttr("img.1", ProviderCacheManager.getCachedString("user_avatar_default"));
			}
			else {
				item_avatar.setAttr("img.1", "");
			}
			item_avatar.resetRender();
		}

		UserInfoProvider.notifyUserOffline();
	}

	/**
	 * Both subscribers simply query again, so the panel reflects a new login or a purchase.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
	public void onLoginSuccess(Object data) {
		getUserInfo();
	}
	@XulSubscriber(tag = CommonMessage.EVENT_PURCHASE_SUCCESS)
	private void handlePusrchaseSuccess(XulDataNode message) {
		getUserInfo();
	}
}
