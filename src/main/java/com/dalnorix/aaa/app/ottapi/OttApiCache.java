/*
 * Acts as an HTTP filter that caches successful API responses in memory, in a domain with a
 * 30-minute lifetime and a 4 MiB memory cap, keyed by the full request string. doRequest answers
 * from the cache before the network step, and handleResponse stores each 200 body. NO-CACHE and
 * CACHE-ONLY query markers steer single requests, and APIs marked noCache in OttApiMap bypass the
 * filter entirely.
 */
package com.dalnorix.aaa.app.ottapi;

import com.dalnorix.aaa.app.CommonCacheId;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class OttApiCache extends XulHttpFilter {
	private static String TAG = OttApiCache.class.getSimpleName();

	private XulCacheDomain _apiCacheDomain;

	private static long CACHE_DOMAIN_LIFE_TIME = TimeUnit.MINUTES.toMillis(30);

	public OttApiCache() {
		_apiCacheDomain = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_API)
				.setDomainFlags(131072)
				.setLifeTime(CACHE_DOMAIN_LIFE_TIME)
				.setMaxMemorySize(4 * 1024 * 1024L)
				.build();
	}

	@Override
	public String name() {
		return "OTT Api cache";
	}

	@Override
	public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
		String apiName = ctx.getInitialRequest().path;
		if (!isFiltered(apiName)) {
			if (request.hasQueryKey("NO-CACHE")) {
				// 直接忽略查询
				request.removeQueryString("NO-CACHE");
			} else if (request.hasQueryKey("CACHE-ONLY")) {
				// 直接返回缓存数据
				request.removeQueryString("CACHE-ONLY");
				// A CACHE-ONLY miss answers 404 "No Cache" and stops without any network call.
				if (fetchCacheItem(ctx, request) == 0) {
					replyResponse(ctx, 404, "No Cache", null);
					return -1;
				}
				return -1;
			} else {
				if (fetchCacheItem(ctx, request) == 0) {
					// no data, enter next step to get response
					return 0;
				}
				return -1;
			}
		}
		return 0;
	}

	protected void replyResponse(XulHttpStack.XulHttpCtx ctx, int code, String msg, InputStream data) {
		XulHttpResponse response = new XulHttpResponse();
		response.code = code;
		response.message = msg;
		response.data = data;

		ctx.postResponse(response);
	}

	/**
	 * Returns -1 on a hit after posting a 200 response, and 0 on a miss. The key is
	 * request.toString(), so it differs whenever the query differs.
	 */
	protected int fetchCacheItem(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
		// check cache
		String api = request.toString();
		byte[] data = _apiCacheDomain.getAsBinary(api);
		if (data != null) {
			// data exist, reply cached data
			XulLog.d(TAG, "Cache hit, api=", api);
			replyResponse(ctx, 200, "Cache hit", new ByteArrayInputStream(data));
			return -1;
		}
		return 0;
	}

	@Override
	public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse response) {
		String apiName = ctx.getInitialRequest().path;
		XulHttpRequest request = ctx.getRequest();
		if (!isFiltered(apiName)) {
			do {
				if (response.data == null || response.code != 200) {
					break;
				}

				byte[] data = getDataBytes(response.data);
				if (data == null) {
					break;
				}

				// save response data
				if (_apiCacheDomain != null) {
					// save data cache
					String api = request.toString();
					_apiCacheDomain.put(api, data);

					// fix response
					response.data = new ByteArrayInputStream(data);

					XulLog.d(TAG, "Save data to cache, api=", api);
				}
			} while (false);
		}
		return 0;
	}

	/**
	 * True means the cache is skipped, either because the domain is missing or because the API's
	 * definition sets noCache. An API with no definition is cached.
	 */
	private boolean isFiltered(String apiName) {
		if (_apiCacheDomain == null) {
			XulLog.w(TAG, "Api cache is null!");
			return true;
		}

		OttApiMap.ApiDefinition apiDef = OttApiMap.getApiDefinition(apiName);

		if (apiDef != null && apiDef.noCache) {
			// current api no cache
			return true;
		}
		return false;
	}

	private byte[] getDataBytes(InputStream input) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int len;
		try {
			// Reads until read returns 0 or -1. An IOException discards the partial data and
			// returns null, and handleResponse then skips caching.
			while ((len = input.read(bytes)) > 0) {
				buf.write(bytes, 0, len);
			}
		} catch (IOException e) {
			XulLog.w(TAG, "Get data bytes from input stream failed.", e);
			return null;
		}
		return buf.toByteArray();
	}
}
