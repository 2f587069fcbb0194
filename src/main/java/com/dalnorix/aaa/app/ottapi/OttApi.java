/*
 * Keeps a registry of API endpoint descriptions keyed by name, seeded from OttApiMap's definitions
 * when the class loads and then rewritten from server configuration streams. ApiInfo splits a URL
 * into schema, host, non-default port, encoded path and query pairs, and update changes only the
 * parts chosen by the UPDATE_API_* bit mask. syncN1A1Data and syncN3A2Data parse XML and push URLs
 * into the registry, either by exact name or by name prefix. Other parameter groups go to handlers
 * that persist values, toggle logging or set playback switches. syncN3A2Data and syncMgtvLicense
 * also store values in a config cache domain, which getEnvString reads.
 */
package com.dalnorix.aaa.app.ottapi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.CommonCacheId;
import com.dalnorix.aaa.app.CommonMessage;
import com.dalnorix.aaa.app.helper.CollectHelper;
import com.dalnorix.aaa.app.helper.MediaQualityHelper;
import com.dalnorix.aaa.app.helper.UIDataHandlerHelper;
import com.dalnorix.aaa.app.logger.LoggerHelper;
import com.dalnorix.aaa.app.provider.PlayAuthProvider;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.report.DataCollector;
import com.dalnorix.aaa.app.utils.BigDataUtils;
import com.dalnorix.data.acquisition.STCBigDataConfig;
import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class OttApi {
	/**
	 * Each flag is a distinct power of two (1, 2, 4 … 64), so callers OR several into one
	 * updateFlags mask that hasFlags tests bit by bit.
	 */
	public static final int UPDATE_API_HOST = 1;
	public static final int UPDATE_API_PORT = UPDATE_API_HOST << 1;
	public static final int UPDATE_API_SCHEMA = UPDATE_API_PORT << 1;
	public static final int UPDATE_API_PATH = UPDATE_API_SCHEMA << 1;
	public static final int UPDATE_API_QUERY = UPDATE_API_PATH << 1;
	public static final int UPDATE_API_QUERY_APPEND = UPDATE_API_QUERY << 1;
	public static final int UPDATE_API_TRANSFORM = UPDATE_API_QUERY_APPEND << 1;

	private static final String TAG = OttApi.class.getSimpleName();

	public static class ApiInfo {
		public String id;
		public String schema = "http";
		// -1 when the schema's default port (80/443) is used
		public int port = -1;
		public String host;
		public String path;
		public String outputType;
		public ArrayList<Pair<String, String>> queryStr;
		public boolean transform = true;

		public String toString() {
			return schema + "://" +
					host + ((port > 0) ? ":" + port : "") +
					path;
		}

		public static ApiInfo build(String id, String apiInitUrl, boolean transform) {
			ApiInfo apiInfo = new ApiInfo();

			Uri uri = Uri.parse(apiInitUrl);
			apiInfo.id = id;
			apiInfo.transform = transform;
			apiInfo.schema = uri.getScheme();
			apiInfo.host = uri.getHost();

			// Any schema other than "https", including null, is judged against port 80.
			int schemaPort = "https".equals(apiInfo.schema) ? 443 : 80;

			int port = uri.getPort();
			if (port == -1) {
				port = schemaPort;
			}

			if (port != schemaPort) {
				apiInfo.port = port;
			} else {
				apiInfo.port = -1;
			}

			Set<String> queryParameterNames = uri.getQueryParameterNames();
			if (!queryParameterNames.isEmpty()) {
				apiInfo.queryStr = new ArrayList<>();
				for (String queryName : queryParameterNames) {
					apiInfo.queryStr.add(Pair.create(queryName, uri.getQueryParameter(queryName)));
				}
			}

			apiInfo.path = uri.getEncodedPath();
			return apiInfo;
		}

		/**
		 * Mutates this instance in place and returns it, so every holder of the same ApiInfo sees
		 * the change. The transform argument is ignored unless UPDATE_API_TRANSFORM is in the
		 * mask.
		 */
		public ApiInfo update(String apiInitUrl, boolean transform, int updateFlags) {
			Uri uri = Uri.parse(apiInitUrl);

			if (hasFlags(updateFlags, UPDATE_API_TRANSFORM)) {
				this.transform = transform;
			}

			if (hasFlags(updateFlags, UPDATE_API_SCHEMA)) {
				this.schema = uri.getScheme();
			}

			if (hasFlags(updateFlags, UPDATE_API_HOST)) {
				this.host = uri.getHost();
			}

			if (hasFlags(updateFlags, UPDATE_API_PORT)) {
				// This uses this.schema after the schema step above, so the default port is judged
				// against the new schema when UPDATE_API_SCHEMA is also set, and against the
				// existing one otherwise.
				int schemaPort = "https".equals(schema) ? 443 : 80;
				int port = uri.getPort();
				if (port == -1) {
					port = schemaPort;
				}

				if (port != schemaPort) {
					this.port = port;
				} else {
					this.port = -1;
				}
			}

			if (hasFlags(updateFlags, UPDATE_API_QUERY)) {
				Set<String> queryParameterNames = uri.getQueryParameterNames();
				// A URL without query parameters leaves the current list untouched, even without
				// the append flag.
				if (!queryParameterNames.isEmpty()) {
					ArrayList<Pair<String, String>> queryStr = null;
					// With append, new pairs are added to the existing list, and a name already
					// present is kept twice. Without it, a fresh list replaces the old one.
					if (hasFlags(updateFlags, UPDATE_API_QUERY_APPEND)) {
						queryStr = this.queryStr;
					}

					if (queryStr == null) {
						queryStr = new ArrayList<>();
						this.queryStr = queryStr;
					}

					for (String queryName : queryParameterNames) {
						queryStr.add(Pair.create(queryName, uri.getQueryParameter(queryName)));
					}
				}
			}

			if (hasFlags(updateFlags, UPDATE_API_PATH)) {
				this.path = uri.getEncodedPath();
			}
			return this;
		}

		/**
		 * True only when every bit of flags is set in value, so passing a combined mask requires
		 * all of its bits.
		 */
		protected boolean hasFlags(int value, int flags) {
			return (value & flags) == flags;
		}

		/**
		 * Unlike the URL form, the port is taken as given: a port equal to the schema default
		 * leaves the field at -1. A non-empty func becomes a single nns_func query pair.
		 */
		public static ApiInfo build(String id, String schema, String host, int port, String path, String func, boolean transform) {
			ApiInfo apiInfo = new ApiInfo();

			apiInfo.id = id;
			apiInfo.transform = transform;
			apiInfo.schema = schema;
			apiInfo.host = host;

			int schemaPort = "https".equals(apiInfo.schema) ? 443 : 80;

			if (port != schemaPort) {
				apiInfo.port = port;
			}

			if (!TextUtils.isEmpty(func)) {
				apiInfo.queryStr = new ArrayList<>();
				apiInfo.queryStr.add(Pair.create("nns_func", func));
			}

			apiInfo.path = path;
			return apiInfo;
		}
	}

	public static final String ENV_NNS_TAG = "query_params.nns_tag";
	public static final String ENV_MGTV_LICENSE = "mgtv.license";

	/**
	 * Registry keyed by API name. It is filled by the static block and mutated by the add and
	 * update methods below.
	 */
	static HashMap<String, ApiInfo> _allApiInfo = new HashMap<>();

	static {
		// Definitions without an initUrl become func-only entries: http schema, no host and no
		// path, to be filled in later by the sync methods.
		for (OttApiMap.ApiDefinition ad : OttApiMap.getApiDefinitions()) {
			if (TextUtils.isEmpty(ad.initUrl)) {
				addApiFunc(ad.name, ad.func, ad.transform);
				continue;
			}

			addApiInfo(ad.name, ad.initUrl, ad.transform);
		}
	}

	public static ApiInfo addApiInfo(String name, String initUrl, boolean encode) {
		// HashMap.put returns the entry that was replaced, or null, not the newly built ApiInfo.
		return _allApiInfo.put(name, ApiInfo.build(name, initUrl, encode));
	}

	public static ApiInfo addApiFunc(String name, String func) {
		return addApiFunc(name, func, false);
	}

	private static ApiInfo addApiFunc(String name, String func, boolean encode) {
		return _allApiInfo.put(name, ApiInfo.build(name, "http", null, -1, null, func, encode));
	}

	public static ApiInfo updateApiInfo(String name, String initUrl, boolean encode, int updateFlags) {
		// An unknown name returns null and creates no entry.
		ApiInfo apiInfo = _allApiInfo.get(name);
		if (apiInfo != null) {
			apiInfo = apiInfo.update(initUrl, encode, updateFlags);
		}
		return apiInfo;
	}

	public static void updateApiClassInfo(String names, String initUrl, boolean encode, int updateFlags) {
		for (Map.Entry<String, ApiInfo> api : _allApiInfo.entrySet()) {
			String name = api.getKey();

			// Prefix match: names "abc" updates both "abc" and "abc_1". An empty prefix matches
			// every registered API.
			if (name.startsWith(names)) {
				api.getValue().update(initUrl, encode, updateFlags);
			}
		}
	}

	public static ApiInfo getApiInfo(String name) {
		return _allApiInfo.get(name);
	}

	public static XulCacheDomain getEnvCache() {
		// The domain is built lazily on first use and reused afterwards.
		XulCacheDomain envCache = XulCacheCenter.getCacheDomain(CommonCacheId.CACHE_ID_OTT_CONFIG);
		if (envCache == null) {
			envCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_OTT_CONFIG)
					.setDomainFlags(131088)
					.build();
		}
		return envCache;
	}

	public static String getEnvString(String key) {
		return getEnvCache().getAsString(key);
	}

	/**
	 * Stores the root's nns_tag, then scans only the n3_a children. Each entry's node name is used
	 * as a prefix to update a class of APIs. The schema is not in the mask, so it is kept, and
	 * ports are judged against it.
	 */
	public static void syncN3A2Data(InputStream inputStream) {
		try {
			XulDataNode dataNode = XulDataNode.build(inputStream);

			String nnsTag = dataNode.getAttributeValue("nns_tag");

			getEnvCache().put(ENV_NNS_TAG, nnsTag);

			dataNode = dataNode.getFirstChild();
			for (; dataNode != null; dataNode = dataNode.getNext()) {
				String name = dataNode.getName();

				if (!"n3_a".equals(name)) {
					continue;
				}

				XulDataNode apiNode = dataNode.getFirstChild();
				for (; apiNode != null; apiNode = apiNode.getNext()) {
					name = apiNode.getName();
					String initUrl = apiNode.getAttributeValue("url");
					updateApiClassInfo(name, initUrl, false,
							UPDATE_API_HOST | UPDATE_API_PORT | UPDATE_API_PATH | UPDATE_API_QUERY | UPDATE_API_QUERY_APPEND);
				}
			}

		} catch (Exception e) {
			// Any exception stops processing of the rest of the stream and is only logged.
			XulLog.e(TAG, e);
		}
	}


	/**
	 * Top-level parameter_list entries are key/value pairs, routed by the key's group attribute.
	 * Any other top-level node that has a url attribute updates every API whose name starts with
	 * that node's name.
	 */
	public static void syncN1A1Data(InputStream inputStream) {
		try {
			XulDataNode dataNode = XulDataNode.build(inputStream);

			for (XulDataNode temp = dataNode.getFirstChild(); temp != null; temp = temp.getNext()) {
				String name = temp.getName();

				if ("parameter_list".equals(name)) {
					for (XulDataNode nn = temp.getFirstChild(); nn != null; nn = nn.getNext()) {
						XulDataNode key = nn.getChildNode("key");
						XulDataNode value = nn.getChildNode("value");

						// Entries missing either child are skipped, not treated as an error.
						if (key == null || value == null) {
							continue;
						}

						String _group = key.getAttributeValue("group");
						if ("CDN".equals(_group)) { // Api url config
							String apiName = key.getValue();
							String apiInitUrl = value.getValue();
							if (!TextUtils.isEmpty(apiName)) {
								// Names are lowercased to match registry keys. Schema, host and
								// port change and transform is set to true, while path and query
								// are kept.
								updateApiInfo(apiName.toLowerCase(), apiInitUrl, true,
										UPDATE_API_SCHEMA | UPDATE_API_HOST | UPDATE_API_PORT | UPDATE_API_TRANSFORM);
							}
						} else if (TextUtils.isEmpty(_group)) {
							String paramName = key.getValue();
							String paramVal = value.getValue();
						} else if ("API_HOST".equals(_group)) {
							String apiName = key.getValue();
							String apiHost = value.getValue();
							if (!TextUtils.isEmpty(apiName)) {
								final String prefix = "API_HOST_";
								if (apiName.startsWith(prefix)) {
									// "API_HOST_FOO" becomes "foo". Transform is not in the mask,
									// so it keeps its current value.
									apiName = apiName.substring(prefix.length()).toString().toLowerCase();
									updateApiInfo(apiName, apiHost, false,
											UPDATE_API_SCHEMA | UPDATE_API_HOST | UPDATE_API_PORT);
								}
							}
						} else if ("ad".equals(_group)) { // 广告

						} else if ("report".equals(_group)) { // 日志上报
							String configName = key.getValue();
							String configData = value.getValue();
							updateReportParams(configName, configData);

						} else if ("terminal".equals(_group)) { // 客户端相关
							String configName = key.getValue();
							String configData = value.getValue();
							updateTerminalParams(configName, configData);

						} else if ("weixin".equals(_group)) { // 微信统计
							String configName = key.getValue();
							String configData = value.getValue();
							updateWeiXinParams(configName, configData);

						} else {
							String configName = key.getValue();
							String configData = value.getValue();
							// Every group not matched above, including unknown ones, falls through
							// to updateUnsupportParams.
							updateUnsupportParams(configName, configData);
						}
					}
				} else {
					String initUrl = temp.getAttributeValue("url");
					if (!TextUtils.isEmpty(initUrl)) {
						// Replaces everything except transform, and appends rather than replaces
						// query pairs.
						updateApiClassInfo(name, initUrl, false,
								UPDATE_API_SCHEMA | UPDATE_API_HOST | UPDATE_API_PORT | UPDATE_API_PATH | UPDATE_API_QUERY | UPDATE_API_QUERY_APPEND);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so callers cannot tell whether the sync
			// completed.
			XulLog.e(TAG, e);
		}
	}

	private static void updateReportParams(String paramName, String paramData) {
		if ("report_statistic_report_url".equals(paramName)) {
			updateApiInfo("n602_a_1", paramData, false,
					UPDATE_API_SCHEMA | UPDATE_API_HOST | UPDATE_API_PORT | UPDATE_API_PATH | UPDATE_API_QUERY | UPDATE_API_QUERY_APPEND);
		} else if ("is_need_log".equals(paramName)) {
			// Any value other than "1", including null, ends the logger.
			if (!"1".equals(paramData)) {
				LoggerHelper.getInstance().end();
			} else {
				LoggerHelper.getInstance().start(App.getAppInstance());
			}
			XulLog.i(TAG, "LOG:switch get " + paramData);
		} else if ("report_log_url".equals(paramName)) {
			if (!TextUtils.isEmpty(paramData)) {
				ProviderCacheManager.persistentString("log_upload_url", paramData);
				LoggerHelper.getInstance().initReportURL();
			}
			XulLog.i(TAG, "LOG:URL get " + paramData);
		} else if ("report_log_percent".equals(paramName)) {
			if (!TextUtils.isEmpty(paramData) && TextUtils.isDigitsOnly(paramData)) {
				// When Logger.trySample returns false for the parsed percentage, the logger is
				// ended; otherwise its state is left alone.
				if (!Logger.trySample(XulUtils.tryParseInt(paramData))) {
					LoggerHelper.getInstance().end();
				}
			}
			XulLog.i(TAG, "LOG:percent get " + paramData);
		} else if ("report_log_mode".equals(paramName)) {
			if (!TextUtils.isEmpty(paramData)) {
				LoggerHelper.getInstance().setMode(paramData);
			}
		} else if ("big_data_interface".equals(paramName)) {
			// Posts the URL with a COLLECT_DATA event, then a separate report-URL action with no
			// payload.
			BigDataUtils.postEvent("", CommonMessage.COLLECT_DATA, new Pair<>("report_url", paramData));
			BigDataUtils.postEvent("", CommonMessage.COLLECT_ACTION_SDK_REPORT_URL, null);
		}
	}

	/**
	 * 客户端相关配置
	 */
	private static void updateTerminalParams(String paramName, String paramData) {
		// The value is lowercased and persisted before MediaQualityHelper.prepareData is called.
		if ("terminal_media_mode_value".equals(paramName)) {
			XulDataNode node = XulDataNode.obtainDataNode("qualityInfo");
			node.setValue(!TextUtils.isEmpty(paramData) ? paramData.toLowerCase() : paramData);
			ProviderCacheManager.persistentXulDataNode("media_quality_map", node);
			MediaQualityHelper.prepareData();
		} else if ("main_page_refresh_time".equals(paramName)) {
			try {
				// Long.parseLong throws NumberFormatException for null or non-numeric text, which
				// is caught, so the current interval is left unchanged.
				long mainPageRefreshTime = Long.parseLong(paramData);
				UIDataHandlerHelper.setRefreshInterval(mainPageRefreshTime);
			} catch (NumberFormatException e) {

			}
		} else if ("recharge_money_scope".equals(paramName)) {
			if (!TextUtils.isEmpty(paramData)) {
				// "1000,2000" yields two money_item nodes, for example money "1000" with
				// money_show "10.00元".
				String[] rawData = paramData.split(",");
				if (rawData.length >= 1) {
					XulDataNode node = XulDataNode.obtainDataNode("recharge_money_scope");
					for (String item : rawData) {
						XulDataNode itemNode = XulDataNode.obtainDataNode("money_item");
						itemNode.appendChild("money", item);
						itemNode.appendChild("money_show", getFormatPrice(item));
						node.appendChild(itemNode);
					}
					ProviderCacheManager.persistentXulDataNode("recharge_money_scope", node);
				}
			}
		} else if ("terminal_get_catch_time_delay".equals(paramName)) {
			CollectHelper.getInstance().setCheckTimeLen(XulUtils.tryParseInt(paramData));
		} else if ("terminal_video_player_timeout".equals(paramName)) {
			ProviderCacheManager.persistentString("video_player_timeout", paramData);
		} else if ("terminal_default_channel_asset_id".equals(paramName)) {
			ProviderCacheManager.persistentString("terminal_default_channel_asset_id", paramData);
		} else if ("terminal_check_app_update_rate_time".equals(paramName)) {
			ProviderCacheManager.persistentString("terminal_check_app_update_rate_time", paramData);
		} else if ("big_data_interface".equals(paramName)) {
			STCBigDataConfig.setReportUrl(paramData);
			DataCollector.setNeedReport(true);
		} else if ("check_epg_status_interval".equals(paramName)) {
			// Only a digits-only interval is persisted, but the received value is logged either
			// way.
			if (!TextUtils.isEmpty(paramData) && TextUtils.isDigitsOnly(paramData)) {
				ProviderCacheManager.persistentString("spare_check_interval", paramData);
			}
			XulLog.i(TAG, "EPG:interval get " + paramData);
		} else if ("check_epg_status_url".equals(paramName)) {
			if (!TextUtils.isEmpty(paramData)) {
				ProviderCacheManager.persistentString("spare_check_url", paramData);
			}
			XulLog.i(TAG, "EPG:URL get " + paramData);
		} else if ("terminal_base_product_id".equals(paramName)) {
			ProviderCacheManager.persistentString("base_product_id", paramData);
		} else if ("terminal_unipay_host".equals(paramName)) {
			ProviderCacheManager.persistentString("unipay_host", paramData);
		} else if ("terminal_boss_recharge_host".equals(paramName)) {
			ProviderCacheManager.persistentString("boss_recharge_host", paramData);
		}
	}

	/**
	 * The price is read in hundredths: "1550" becomes "15.50元". Text that tryParseDouble cannot
	 * read falls back to its default 0, giving "0.00元". String.format uses the default locale, so
	 * the decimal separator can vary.
	 */
	private static String getFormatPrice(String price) {
		String formatPrice;
		try {
			double moneyd = XulUtils.tryParseDouble(price, 0);
			formatPrice = String.format("%.2f元", moneyd * 1.0f / 100);
		} catch (NumberFormatException e) {
			formatPrice = price + "元";
		}
		return formatPrice;
	}

	/**
	 * 微信统计信息
	 */
	private static void updateWeiXinParams(String paramName, String paramData) {
		if ("weixin_qrcode_count_down".equals(paramName)) {
			ProviderCacheManager.persistentString("weixin_qrcode_count_down", paramData);
		}
	}

	private static void updateUnsupportParams(String paramName, String paramData) {
		// The guard is needed because a switch on a null String throws NullPointerException.
		if (paramName == null) {
			return;
		}
		switch (paramName) {
			case "m3u8_tstv_enable":
				// Each switch becomes true only for exactly "1"; any other value turns it off.
				PlayAuthProvider.FUNCTION_ENABLE_TSTV_M3U8 = "1".equals(paramData);
				break;
			case "m3u8_playbill_enable":
				PlayAuthProvider.FUNCTION_ENABLE_PLAYBACK_M3U8 = "1".equals(paramData);
				break;
			case "m3u8_live_enable":
				PlayAuthProvider.FUNCTION_ENABLE_LIVE_M3U8 = "1".equals(paramData);
				break;
			case "m3u8_vod_enable":
				PlayAuthProvider.FUNCTION_ENABLE_VOD_M3U8 = "1".equals(paramData);
				break;
		}
	}

	/**
	 * Reads a JSON reply. The first child must carry err 0, and a missing or non-numeric err
	 * parses as -1, so it throws with the msg attribute as the message. The license is read from
	 * the child node msg. Unlike the sync methods, failures propagate to the caller.
	 */
	public static void syncMgtvLicense(InputStream inputStream) throws Exception {
		XulDataNode dataNode = XulDataNode.buildFromJson(inputStream);

		String state = dataNode.getAttributeValue("state");

		XulDataNode queryLicenseResult = dataNode.getFirstChild();

		int err = XulUtils.tryParseInt(queryLicenseResult.getAttributeValue("err"), -1);
		String status = queryLicenseResult.getAttributeValue("status");
		if (err != 0) {
			String msg = queryLicenseResult.getAttributeValue("msg");
			throw new Exception(msg);
		}

		queryLicenseResult = queryLicenseResult.getChildNode("msg");

		String license = queryLicenseResult.getAttributeValue("license");

		getEnvCache().put(ENV_MGTV_LICENSE, license);
	}
}
