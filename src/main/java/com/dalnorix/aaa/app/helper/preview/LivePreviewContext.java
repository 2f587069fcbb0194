/*
 * Process-wide holder of the active preview mode; it passes preview records, stamped with the
 * current time, to that mode. setMode must be called before either call, because mode starts out
 * null.
 */
package com.dalnorix.aaa.app.helper.preview;

import com.dalnorix.xulapp.utils.XulTime;

public class LivePreviewContext {

	private static final LivePreviewContext context = new LivePreviewContext();
	private LivePreviewMode mode;

	private LivePreviewContext() {
	}

	public static LivePreviewContext getInstance() {
		return context;
	}

	public LivePreviewMode getMode() {
		return mode;
	}

	public void setMode(LivePreviewMode mode) {
		this.mode = mode;
	}

	public void addPreviewChannel(String channelId) {
		mode.addPreviewChannel(channelId, XulTime.currentTimeMillis());
	}

	public boolean isPreviewedChannel(String channelId) {
		return mode.isPreviewedChannel(channelId);
	}
}
