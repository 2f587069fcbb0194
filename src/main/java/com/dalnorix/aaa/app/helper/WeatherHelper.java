/*
 * Shows weather in three views looked up by id and keeps the last received data in a static field,
 * so a new instance's init can show it at once. The constructor subscribes to weather-update
 * messages through the message center, and release unsubscribes. init must run once the render
 * context has the views, because it looks them up there. The nested Companion singleton answers
 * query messages by asking the data provider, posting the result as an update and scheduling the
 * next query.
 */
package com.dalnorix.aaa.app.helper;

import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.behavior.BaseBehavior;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

public class WeatherHelper {
	/**
	 * Shared by all instances; it is only replaced when updateWeather runs.
	 */
	private static Object weather;
	private XulView _itemSeparator;
	private XulView _itemWeather;
	private XulView _itemTemperature;
	private BaseBehavior behavior;

	public WeatherHelper(BaseBehavior behavior) {
		this.behavior = behavior;
		XulMessageCenter.getDefault().register(this);
	}

	/**
	 * Data that is not a XulDataNode, including null, clears the icon and shows "N/A". For
	 * example, low "3" and high "10" give the text "3℃~10℃".
	 */
	public void updateWeather(Object data) {
		weather = data;
		if (data != null && data instanceof XulDataNode) {
			XulDataNode dataNode = (XulDataNode) data;
			if (_itemSeparator != null) {
			}
			if (_itemWeather != null) {
				String imageUrl = dataNode.getChildNodeValue("img_url2");
				_itemWeather.setAttr(XulPropNameCache.TagId.IMAGE_0_VISIBLE, "true");
				_itemWeather.setAttr(XulPropNameCache.TagId.IMAGE_0, imageUrl);
				_itemWeather.resetRender();
			}
			if (_itemTemperature != null) {
				_itemTemperature.setAttr(XulPropNameCache.TagId.TEXT, dataNode.getChildNodeValue("low") +
						"℃~" + dataNode.getChildNodeValue("high") + "℃");
				_itemTemperature.resetRender();
			}
		} else {
			if (_itemSeparator != null) {
			}
			if (_itemWeather != null) {
				_itemWeather.setAttr(XulPropNameCache.TagId.IMAGE_0, "");
				_itemWeather.resetRender();
			}
			if (_itemTemperature != null) {
				_itemTemperature.setAttr("text", "N/A");
				_itemTemperature.resetRender();
			}
		}
	}

	/**
	 * Fields stay null until this runs, so earlier updateWeather or setWeatherVisible calls change
	 * no view.
	 */
	public void init() {
		_itemSeparator = behavior.xulGetRenderContext().findItemById("item_separator");
		_itemWeather = behavior.xulGetRenderContext().findItemById("item_weather");
		_itemTemperature = behavior.xulGetRenderContext().findItemById("item_temperature");
		updateWeather(weather);
	}

	@XulSubscriber(tag = CommonMessage.EVENT_UPDATE_WEATHER)
	public void onUpdateWeather(Object data) {
		XulRenderContext xulRenderContext = behavior.xulGetRenderContext();
		// Updates that arrive while the page is gone or suspended are dropped without being
		// stored, so a later init shows the older data.
		if (xulRenderContext == null || xulRenderContext.isDestroyed() || xulRenderContext.isSuspended()) {
			return;
		}
		updateWeather(data);
	}


	public void release() {
		XulMessageCenter.getDefault().unregister(this);
	}

	/**
	 * Switches the display style of each view found by init between "block" and "none".
	 */
	public void setWeatherVisible(boolean isVisible) {
		if (_itemSeparator != null) {
			_itemSeparator.setStyle(XulPropNameCache.TagId.DISPLAY, isVisible ? "block" : "none");
			_itemSeparator.resetRender();
		}
		if (_itemTemperature != null) {
			_itemTemperature.setStyle(XulPropNameCache.TagId.DISPLAY, isVisible ? "block" : "none");
			_itemTemperature.resetRender();
		}
		if (_itemWeather != null) {
			_itemWeather.setStyle(XulPropNameCache.TagId.DISPLAY, isVisible ? "block" : "none");
			_itemWeather.resetRender();
		}
	}

	public static class Companion {
		private static final Companion instance = new Companion();

		private Companion() {
			// Registration happens when the class first builds its instance, which is the first
			// getInstance call.
			XulMessageCenter.getDefault().register(this);
		}

		public static Companion getInstance() {
			return instance;
		}

		@XulSubscriber(tag = CommonMessage.EVENT_QUERY_WEATHER)
		public void queryWeather(Object data) {
			XulDataService.obtainDataService().query(TestProvider.DP_WEATHER).where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_GET_WEATHER).exec(new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int result, XulDataNode sync_data) {
					XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_UPDATE_WEATHER).setData(sync_data).post();
					//2 Hour
					XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_QUERY_WEATHER).setDelay(2 * 60 * 60 * 1000).setRepeat(1).setData(null).post();
				}

				@Override
				public void onError(XulDataService.Clause clause, int result) {
					// On failure, an update with null data makes helpers show "N/A", and the query
					// is retried in 60,000 ms.
					XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_UPDATE_WEATHER).setData(null).post();
					//1 Min
					XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_QUERY_WEATHER).setDelay(60 * 1000).setRepeat(1).setData(null).post();
				}
			});
		}

		public void release() {
			XulMessageCenter.getDefault().unregister(this);
		}
	}

}
