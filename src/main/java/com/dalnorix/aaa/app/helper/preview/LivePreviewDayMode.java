/*
 * Keeps previewed channels in a persistent cache domain, so a preview counts only on the calendar
 * day it happened.
 */
package com.dalnorix.aaa.app.helper.preview;

import com.dalnorix.aaa.app.CommonCacheId;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;
import com.dalnorix.xulapp.utils.XulTime;

import java.util.Calendar;
import java.util.HashMap;

public class LivePreviewDayMode extends LivePreviewModeBase {
	private XulCacheDomain channelCache;
	private static final String CACHE_KEY = "preview_channel";

	@SuppressWarnings("unchecked")
	public LivePreviewDayMode() {
		super();
		if (channelCache == null) {
			channelCache = XulCacheCenter.buildCacheDomain(CommonCacheId.CACHE_ID_PREVIEW_CHANNEL)
					.setDomainFlags(262162)
					.build();
		}
		try {
			previewedChannel = (HashMap<String, Long>) channelCache.getAsObject(CACHE_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previewedChannel == null) {
			previewedChannel = new HashMap<String, Long>();
		}
	}

	@Override
	public void addPreviewChannel(String channelId, long time) {
		// Writes the whole map back after each addition, so the cache always holds every entry.
		super.addPreviewChannel(channelId, time);
		if (channelCache != null) {
			channelCache.put(CACHE_KEY, previewedChannel);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isPreviewedChannel(String channelId) {
		DataModelUtils.MediaId channelIdObject = DataModelUtils.parseMediaId(channelId);
		String videoId = channelIdObject.videoId;
		if (channelCache != null) {
			HashMap<String, Long> channelMap = null;
			try {
				channelMap = (HashMap<String, Long>) channelCache.getAsObject(CACHE_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (channelMap != null) {
				if (channelMap.size() > 0 && channelMap.containsKey(videoId)) {
					long previewTime = channelMap.get(videoId);
					long currentTime = XulTime.currentTimeMillis();
					Calendar startCalendar = Calendar.getInstance();
					Calendar endCalendar = Calendar.getInstance();
					startCalendar.setTimeInMillis(previewTime);
					endCalendar.setTimeInMillis(currentTime);
					int startYear = startCalendar.get(Calendar.YEAR);
					int endYear = endCalendar.get(Calendar.YEAR);
					int startMonth = startCalendar.get(Calendar.MONTH);
					int endMonth = endCalendar.get(Calendar.MONTH);
					int startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
					int endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
					return startYear == endYear && startMonth == endMonth && startDay == endDay;
				}
			}
		}
		return false;
	}
}
