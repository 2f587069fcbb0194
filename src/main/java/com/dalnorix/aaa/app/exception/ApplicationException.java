/*
 * Maps nine-digit error-code strings to user-facing Chinese messages, and sorts each code into a
 * coarse category by one of its digits. Both static tables start empty. They are filled only by
 * initExceptionMap and initExceptionTypeMap, so those must run before any lookup can return more
 * than its fallback. The three lookup methods only read the tables. Null, empty or unknown codes
 * come back as the code itself or as an empty string, except that getErrorType needs a code of at
 * least four characters.
 */
package com.dalnorix.aaa.app.exception;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Every member is static, so callers reach it through the class name, and the two tables are
 * shared by all callers.
 */
public class ApplicationException {

	/**
	 * The fourth character of each code picks the category that getErrorType reports; here it is
	 * 4, so this code classifies as VIDEO_ERROR.
	 */
	public static final String EXCEPTION_FILE_SOURCE_ERROR = "101400604";
	public static final String EXCEPTION_MULTICAST_URL_INVALID = "101400605";
	public static final String EXCEPTION_UNICAST_URL_INVALID = "101400606";
	public static final String EXCEPTION_REQUEST_URL_FAILED = "101400608";
	/**
	 * A fourth digit of 2 puts this code, and EXCEPTION_NET_DISCONNECT below, under NETWORK_ERROR.
	 */
	public static final String EXCEPTION_CONNECT_SERVER_ERROR = "101200402";
	public static final String EXCEPTION_NET_DISCONNECT = "101200404";
	/**
	 * Codes shaped 1013xxxxx and 1023xxxxx carry 3 as their fourth digit, so getErrorType reports
	 * them as APPLICATION_ERROR.
	 */
	public static final String EXCEPTION_AUTH_FAILED = "101300201";
	public static final String EXCEPTION_AUTH_PARAMS_ERROR = "101300202";
	public static final String EXCEPTION_GET_WECHAT_QRCODE_ERROR = "101300203";
	public static final String EXCEPTION_GET_USER_INFO_ERROR = "101300203";
	public static final String EXCEPTION_ACCOUNT_INVALID = "102301601";
	public static final String EXCEPTION_FILM_OFFLINE = "102301506";
	public static final String EXCEPTION_PLAY_AUTH_FAILED = "101300607";
	public static final String EXCEPTION_SMART_CARD_ERROR = "101300205";
	public static final String EXCEPTION_USER_OFFLINE = "101300204";
	public static final String EXCEPTION_BLACKLIST_USER = "103300310";
	public static final String EXCEPTION_AUTH_TIME_OUT = "101300206";

	/*
	 * 媒资包数据异常
	 */
	public static final String EXCEPTION_GET_ASSET_ERROR = "101300609";
	/*
	 * 媒资包内容频道数据异常
	 */
	public static final String EXCEPTION_GET_CHANNEL_ERROR = "101300610";

	/*
	 * 获取播放串数据异常
	 */
	public static final String EXCEPTION_GET_PLAY_BILL_ERROR = "101300604";
	/*
	 * 直播推荐数据异常
	 */
	public static final String EXCEPTION_GET_PLAYBILL_RECOM_ERROR = "103300806";

	/*
	 * 点播推荐数据异常
	 */
	public static final String EXCEPTION_GET_VOD_RECOM_ERROR = "103301405";

	/*
	 * 搜索数据异常
	 */
	public static final String EXCEPTION_SEARCH_ERROR = "101301406";

	/*
	 * 热词数据异常
	 */
	public static final String EXCEPTION_HOT_WORD_ERROR = "101301407";

	/*
	 * 鉴权异常
	 */
	public static final String EXCEPTION_GET_URL_FAILED = "101300605";

	/*
	 * 栏目鉴权失败
	 */
	public static final String EXCEPTION_VIDEO_LIST_AUTH_FAILED = "101301601";

	/*
	 * 接口异常错误码
	 */
	public static final String EXCEPTION_INTERFACE_ACCESS_ERROR = "101501401";

	/*
	 * 未知异常
	 */
	public static final String EXCEPTION_VIDEO_UNKNOWN = "101400101";

	/*
	 * 信号异常
	 */
	public static final String EXCEPTION_VIDEO_URL_EMPTY = "101401403";

	/*
	 * 数据异常
	 */
	public static final String EXCEPTION_CMS_ERROR = "101300606";

	/*
	 * 播放鉴权失败
	 */
	public static final String EXCEPTION_DETAIL_MEDIA_AUTH_ERROR = "101301508";
	/*
	 * 剧集数据异常
	 */
	public static final String EXCEPTION_DETAIL_MEDIA_INDEX_ERROR = "101301507";

	/*
	 * 点播播放剧集id异常
	 */
	public static final String EXCEPTION_DETAIL_MEDIA_ID_ERROR = "101301501";

	/*
	 * 点播播放剧集info信息异常
	 */
	public static final String EXCEPTION_DETAIL_MEDIA_INFO_ERROR = "101301502";

	/*
	 * 播放记录异常
	 */
	public static final String EXCEPTION_DETAIL_MEDIA_PLAY_LIST_ERROR = "102301509";

	/*
	 * 点播cpid异常
	 */
	public static final String EXCEPTION_DETAIL_MEDIA_CP_ID_ERROR = "103301503";

	/*
	 * 点播收藏信息异常
	 */
	public static final String EXCEPTION_DETAIL_MEDIA_COLLECT_QUERY_ERROR = "103301504";

	/*
	 * 点播取消收藏异常
	 */
	public static final String EXCEPTION_DETAIL_MEDIA_COLLECT_DELETE_ERROR = "102301506";

	/*
	 * 点播添加收藏异常
	 */
	public static final String EXCEPTION_DETAIL_MEDIA_COLLECT_INSERT_ERROR = "102301505";

	/*
	 * 点播取到的视频列表异常null
	 */
	public static final String EXCEPTION_GET_VIDEO_LIST_ERROR = "101501403";

	/*
	 * 点播取到的视频列表为0条数据
	 */
	public static final String EXCEPTION_GET_MORE_VIDEO_ERROR = "101501404";

	/*
	 * 专题特殊异常
	 */
	public static final String EXCEPTION_SPECIAL_ID_ERROR = "101301001";

	/**
	 * Gets its own message in initExceptionMap, while EXCEPTION_SPECIAL_ID_ERROR gets the generic
	 * data-error text.
	 */
	public static final String EXCEPTION_SPECIAL_ONLINE_ERROR = "101301002";

	public static final String EXCEPTION_SPECIAL_ITEM_LIST_ERROR = "101301003";

	/*
	 * 一级目录异常错误码
	 */
	public static final String EXCEPTION_NO_CATEGORY = "101300608";

	/*
	 * 二级网络加速列表异常错误码
	 */
	public static final String EXCEPTION_NET_OPTIMIZE_ERROR = "101301404";

	/*
	 * 获取产品包价格失败错误码
	 */
	public static final String EXCEPTION_GET_FEE_RULE_FAILED = "102300306";
	/*
	 * 产品包列表为空
	 */
	public static final String EXCEPTION_PRODUCT_LIST_EMPTY = "102300303";

	/*
	 * 获取产品包列表失败错误码
	 */
	public static final String EXCEPTION_GET_PRODUCT_LIST_FAILED = "102300301";

	/*
	 * 获取可支付通道错误码
	 */
	public static final String EXCEPTION_GET_PAY_CHANNEL_FAILED = "102300304";

	/*
	 * 兑换点券有误
	 */
	public static final String EXCEPTION_EXCHANGE_VIDEO_COUPON_FAILED = "101300306";

	/*
	 * 可订购产品包异常
	 */
	public static final String EXCEPTION_GET_ORDER_PRODUCT = "102300302";

	/*
	 * 第三方充值金额错误码
	 */
	public static final String EXCEPTION_THIRD_RECHARGE_MONEY_ERROR = "102300308";

	/*
	 * 获取用户下的卡券列表失败
	 */
	public static final String EXCEPTION_GET_USER_CARDS_FAILED = "101300309";

	/*
	 * 充值金额配置有误
	 */
	public static final String EXCEPTION_RECHARGE_MONEY_ERROR = "102300307";

	// EXCEPTION CODE TYPE
	public static final String EXCEPTION_TYPE_SYSTEM_ERROR = "1";
	/**
	 * These single-character keys are matched against the fourth character of a code, so only the
	 * digits 1 to 5 yield a category name.
	 */
	public static final String EXCEPTION_TYPE_NETWORK_ERROR = "2";
	public static final String EXCEPTION_TYPE_APPLICATION_ERROR = "3";
	public static final String EXCEPTION_TYPE_VIDEO_ERROR = "4";
	public static final String EXCEPTION_TYPE_EXTERNAL_API_ERROR = "5";

	/**
	 * Its fourth digit is 1, which makes it the only code here that getErrorType reports as
	 * SYSTEM_ERROR.
	 */
	public static final String EXCEPTION_DEVICE_AUTH_FAILED = "101100202";

	/**
	 * Maps each code to its message; initExceptionMap fills it, and getErrorInfo and
	 * getErrorInfoWithErrorCode read it. Running the init again just puts the same entries back.
	 */
	private static final HashMap<String, String> exceptionMap = new HashMap<String, String>();
	/**
	 * Maps a category digit to its category name; initExceptionTypeMap fills it and only
	 * getErrorType reads it.
	 */
	private static final HashMap<String, String> exceptionTypeMap = new HashMap<String, String>();

	/**
	 * Returns the message with the code appended. For example, after initExceptionMap, "101200404"
	 * gives the network-disconnected text followed by "[101200404]".
	 */
	public static final String getErrorInfoWithErrorCode(String code) {
		// TextUtils.isEmpty is true for both null and "", so either one is returned unchanged,
		// null included.
		if (!TextUtils.isEmpty(code)) {
			String value = exceptionMap.get(code);
			if (value != null) {
				// The format only wraps the code in square brackets and adds no separator, so the
				// result is the message text directly followed by "[code]".
				return value + String.format("[%s]", code);
			} else {
				// An unmapped code, or any code looked up before initExceptionMap has run, comes
				// back bare, without brackets.
				return code;
			}
		} else {
			return code;
		}
	}

	/**
	 * Does the same lookup as getErrorInfoWithErrorCode but returns the message alone. Many codes
	 * share the text "数据异常，请稍候再试。", so the result by itself does not identify which code occurred.
	 */
	public static final String getErrorInfo(String code) {
		if (!TextUtils.isEmpty(code)) {
			String value = exceptionMap.get(code);
			if (value != null) {
				return value;
			} else {
				return code;
			}
		} else {
			return code;
		}
	}

	/**
	 * Returns a category name such as VIDEO_ERROR, or an empty string when the code is null, empty
	 * or not classified.
	 */
	public static final String getErrorType(String code) {
		if (!TextUtils.isEmpty(code)) {
			// the fourth digit of the code holds the error type
			String key = code.substring(3, 4);
			// For example, "101501401" gives the key "5" and so EXTERNAL_API_ERROR. A non-empty
			// code shorter than four characters makes substring throw
			// StringIndexOutOfBoundsException before this lookup is reached.
			String value = exceptionTypeMap.get(key);
			if (value != null) {
				return value;
			} else {
				// Reached when the fourth character is outside 1 to 5, such as 0, or whenever
				// initExceptionTypeMap has not run yet.
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Until this runs, getErrorType returns an empty string for every code. The names stored here
	 * are fixed identifiers, not localized text.
	 */
	public static final void initExceptionTypeMap() {
		exceptionTypeMap.put(EXCEPTION_TYPE_SYSTEM_ERROR, "SYSTEM_ERROR");
		exceptionTypeMap.put(EXCEPTION_TYPE_NETWORK_ERROR, "NETWORK_ERROR");
		exceptionTypeMap.put(EXCEPTION_TYPE_APPLICATION_ERROR,
				"APPLICATION_ERROR");
		exceptionTypeMap.put(EXCEPTION_TYPE_VIDEO_ERROR, "VIDEO_ERROR");
		exceptionTypeMap
				.put(EXCEPTION_TYPE_EXTERNAL_API_ERROR, "EXTERNAL_API_ERROR");

	}

	/**
	 * Registers a message for each error-code constant above. A code that is never put here falls
	 * back to the raw code in both message lookups.
	 */
	public static final void initExceptionMap() {

		// --- System Error ----

		exceptionMap.put(EXCEPTION_AUTH_FAILED, "智能卡认证失败");
		// Several codes share one text, so only the bracketed suffix from
		// getErrorInfoWithErrorCode tells them apart on screen.
		exceptionMap.put(EXCEPTION_AUTH_PARAMS_ERROR, "认证失败，请重启机顶盒后再试。");
		exceptionMap.put(EXCEPTION_GET_WECHAT_QRCODE_ERROR, "获取微信微信登录二维码失败，请稍后重试。");
		exceptionMap.put(EXCEPTION_CONNECT_SERVER_ERROR, "连接服务器失败，请稍候再试。");
		// 媒资包列表，详情专用
		exceptionMap.put(EXCEPTION_DETAIL_MEDIA_ID_ERROR, "数据异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_DETAIL_MEDIA_INFO_ERROR, "详情数据异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_DETAIL_MEDIA_CP_ID_ERROR, "数据异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_DETAIL_MEDIA_COLLECT_QUERY_ERROR,
				"收藏数据异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_DETAIL_MEDIA_COLLECT_INSERT_ERROR,
				"添加收藏异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_DETAIL_MEDIA_COLLECT_DELETE_ERROR,
				"取消收藏异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_DETAIL_MEDIA_INDEX_ERROR, "剧集数据异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_DETAIL_MEDIA_AUTH_ERROR, "鉴权数据异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_DETAIL_MEDIA_PLAY_LIST_ERROR,
				"播放记录数据异常，请稍候再试。");
		// 专题
		exceptionMap.put(EXCEPTION_SPECIAL_ID_ERROR, "数据异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_SPECIAL_ONLINE_ERROR, "专题投放数据异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_SPECIAL_ITEM_LIST_ERROR,
				"专题包内容列表数据异常，请稍后再试。");

		// 部分接口异常错误码
		exceptionMap.put(EXCEPTION_INTERFACE_ACCESS_ERROR, "系统正忙，请稍候再试。");

		// -----------------------

		// --- Video Error ----
		// 未知异常
		exceptionMap.put(EXCEPTION_VIDEO_UNKNOWN, "未知异常，请稍候再试。");
		// 信号异常
		exceptionMap.put(EXCEPTION_VIDEO_URL_EMPTY, "信号异常，请稍候再试。");
		// 频道异常，同媒资包异常
		exceptionMap.put(EXCEPTION_GET_CHANNEL_ERROR, "频道数据异常，请稍后再试。");
		exceptionMap.put(EXCEPTION_CMS_ERROR, "鉴权失败，请稍候再试。");
		// Although this sits in the video block, the fourth digit of 103300310 is 3, so
		// getErrorType reports it as APPLICATION_ERROR; the grouping here does not affect
		// classification.
		exceptionMap.put(EXCEPTION_BLACKLIST_USER, "您还不能购买该产品，请联系运营商");
		// -----------------------

		// 一级目录异常
		exceptionMap.put(EXCEPTION_NO_CATEGORY, "数据异常，请稍候再试。");
		// 网络优化数据异常
		exceptionMap.put(EXCEPTION_NET_OPTIMIZE_ERROR, "网络优化数据异常，请稍后再试。");

		// 点播列表数据为空
		exceptionMap.put(EXCEPTION_GET_VIDEO_LIST_ERROR, "数据异常，请稍候再试。");
		// The empty-list and zero-item video codes share one message, but their fourth digit 5
		// classifies both as EXTERNAL_API_ERROR.
		exceptionMap.put(EXCEPTION_GET_MORE_VIDEO_ERROR, "数据异常，请稍候再试。");

		// 直播播放串异常
		exceptionMap.put(EXCEPTION_GET_PLAY_BILL_ERROR, "数据异常，请稍候再试。");

		// 媒资包数据异常
		exceptionMap.put(EXCEPTION_GET_ASSET_ERROR, "媒资包数据异常，请稍后再试。");

		// 直播推荐数据异常
		exceptionMap
				.put(EXCEPTION_GET_PLAYBILL_RECOM_ERROR, "数据异常，请稍候再试。");

		// 点播推荐数据异常
		exceptionMap.put(EXCEPTION_GET_VOD_RECOM_ERROR, "数据异常，请稍候再试。");
		// 搜索，热词数据异常
		exceptionMap.put(EXCEPTION_SEARCH_ERROR, "搜索数据异常，请稍候再试。");
		exceptionMap.put(EXCEPTION_HOT_WORD_ERROR, "热词数据异常，请稍候再试。");

		// 用户信息获取失败
		exceptionMap.put(EXCEPTION_GET_USER_INFO_ERROR, "获取用户信息失败，请稍候再试。");
		// 充值金额配置有误
		exceptionMap.put(EXCEPTION_RECHARGE_MONEY_ERROR, "充值金额配置有误");
		// 第三方充值金额错误码
		exceptionMap.put(EXCEPTION_THIRD_RECHARGE_MONEY_ERROR, "充值金额有误");
		// 用户下的卡券列表失败
		exceptionMap.put(EXCEPTION_GET_USER_CARDS_FAILED, "获取用户卡券失败");
		// 账号欠费
		exceptionMap.put(EXCEPTION_ACCOUNT_INVALID, "您的账号已欠费，请到个人中心充值。");
		// 无网络，未接入互联网
		exceptionMap.put(EXCEPTION_NET_DISCONNECT, "网络未连接，请检查网络连接是否正常。");
		// 媒资包，栏目鉴权失败
		exceptionMap.put(EXCEPTION_VIDEO_LIST_AUTH_FAILED, "栏目鉴权失败。");
		// 产品包列表
		exceptionMap.put(EXCEPTION_GET_PRODUCT_LIST_FAILED, "获取产品包失败。");
		// 产品包列表为空
		exceptionMap.put(EXCEPTION_PRODUCT_LIST_EMPTY, "数据异常，请稍候再试。");
		// 产品包价格获取失败
		exceptionMap.put(EXCEPTION_GET_FEE_RULE_FAILED, "获取产品包价格失败。");
		// 可订购产品包列表
		exceptionMap.put(EXCEPTION_GET_ORDER_PRODUCT, "获取可订购产品包失败。");
		// 获取可支付通道失败
		exceptionMap.put(EXCEPTION_GET_PAY_CHANNEL_FAILED, "数据异常，请稍候再试。");

		// 媒资包影片拉取失败
		exceptionMap.put(EXCEPTION_FILM_OFFLINE, "该影片已经下线，请尝试其他影片");
		// 播放鉴权失败
		exceptionMap.put(EXCEPTION_PLAY_AUTH_FAILED, "系统正忙，请稍候再试");
		// 播放地址请求鉴权失败
		exceptionMap.put(EXCEPTION_REQUEST_URL_FAILED, "鉴权失败，请稍后再试。");
		// Reuses the generic data-error text, while the neighbouring EXCEPTION_REQUEST_URL_FAILED
		// shows an authentication message.
		exceptionMap.put(EXCEPTION_GET_URL_FAILED, "数据异常，请稍候再试。");
		// 视频源异常
		exceptionMap.put(EXCEPTION_FILE_SOURCE_ERROR, "信号异常，请稍后再试。");
		// The three invalid-source codes show the same signal message. Each has 4 as its fourth
		// digit, so all three classify as VIDEO_ERROR.
		exceptionMap.put(EXCEPTION_MULTICAST_URL_INVALID, "信号异常，请稍后再试。");
		exceptionMap.put(EXCEPTION_UNICAST_URL_INVALID, "信号异常，请稍后再试。");
		// 智能卡移除
		exceptionMap.put(EXCEPTION_SMART_CARD_ERROR, "智能卡已被移除");
		exceptionMap.put(EXCEPTION_AUTH_TIME_OUT, "系统正忙，请稍候再试");
		// This is the only registered code whose fourth digit is 1, so it is the only one reported
		// as SYSTEM_ERROR.
		exceptionMap.put(EXCEPTION_DEVICE_AUTH_FAILED, "设备ID认证异常");
		// 兑换点券失败
		exceptionMap.put(EXCEPTION_EXCHANGE_VIDEO_COUPON_FAILED, "兑换失败，请稍候再试");
		// 用户已失效
		exceptionMap.put(EXCEPTION_USER_OFFLINE, "用户已失效");

	}

}
