package com.dalnorix.aaa.app.helper.preview;

import com.dalnorix.aaa.app.provider.DataModelUtils;

import java.util.HashMap;

/**
 * Keeps previews in memory, keyed by the videoId parsed from each channel id, so ids sharing a
 * videoId count as one channel. The time is stored, but this check ignores it.
 */
public class LivePreviewModeBase implements LivePreviewMode {

	protected HashMap<String, Long> previewedChannel = new HashMap<String, Long>();

	@Override
	public void addPreviewChannel(String channelId, long time) {
		DataModelUtils.MediaId channelIdObject = DataModelUtils.parseMediaId(channelId);
		previewedChannel.put(channelIdObject.videoId, time);
	}

	@Override
	public boolean isPreviewedChannel(String channelId) {
		return previewedChannel.containsKey(DataModelUtils.parseMediaId(channelId).videoId);
	}
}
