/*
 * Contract for recording channel previews and checking them later.
 */
package com.dalnorix.aaa.app.helper.preview;

public interface LivePreviewMode {
	void addPreviewChannel(String channelId, long time);

	boolean isPreviewedChannel(String channelId);
}
