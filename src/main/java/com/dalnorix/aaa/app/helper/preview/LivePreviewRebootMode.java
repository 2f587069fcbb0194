package com.dalnorix.aaa.app.helper.preview;

/**
 * Adds nothing to the base, so preview records last only as long as this in-memory instance.
 */
public class LivePreviewRebootMode extends LivePreviewModeBase {
	@Override
	public void addPreviewChannel(String channelId, long time) {
		super.addPreviewChannel(channelId, time);
	}

	@Override
	public boolean isPreviewedChannel(String channelId) {
		return super.isPreviewedChannel(channelId);
	}
}
