/*
 * Defines the contract every player here implements: a subclass builds its view in init, loads a
 * source with open, and is driven with play, pause, seekTo and stop until destroy. Playback events
 * come back through the XulMediaPlayerEvents listener given to setEventListener. Optional features
 * such as setScaleMode, sendCommand and refreshSurface have default bodies that do nothing or
 * report no support, so a subclass overrides only what it handles.
 */
package com.dalnorix.aaa.app.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public abstract class XulMediaPlayer {
	public static interface XulMediaPlayerEvents {
		public boolean onError(XulMediaPlayer xmp, int errorCode, String errorMessage);

		public boolean onPrepared(XulMediaPlayer xmp);

		public boolean onSeekComplete(XulMediaPlayer xmp, long position);

		public boolean onComplete(XulMediaPlayer xmp);

		public boolean onBuffering(XulMediaPlayer xmp, boolean bufferShowStart, float bufferPercent);

		public boolean onProgress(XulMediaPlayer xmp, long position);

		public void onDestroy(XulMediaPlayer xmp);
	}

	public abstract View init(Context ctx, ViewGroup containerView);

	public abstract boolean open(String url);

	/**
	 * Returns false by default, meaning the scale mode was not applied; players that support
	 * scaling override this.
	 */
	public boolean setScaleMode(int scaleMode) {
		return false;
	}

	public abstract long getDuration();

	public abstract long getCurrentPosition();

	public abstract boolean seekTo(long seekMs);

	public abstract boolean stop();

	public abstract boolean stop(boolean keepLastFrame);

	public abstract boolean pause();

	public abstract boolean play();

	public abstract void destroy();

	public void refreshSurface(boolean forceRefresh) {
	}

	public abstract void updateProgress();

	public abstract TrackInfo[] getTrackInfo();

	public abstract void selectTrack(int index);

	public boolean sendCommand(String commandText, Bundle extParams) {
		return false;
	}

	public abstract void setEventListener(XulMediaPlayerEvents onEvent);

	/**
	 * Non-static inner class, so each instance is tied to an enclosing player and has to be
	 * created through one.
	 */
	public class TrackInfo {

		public final int trackType;
		public final String language;

		public TrackInfo(int trackType, String language) {
			this.trackType = trackType;
			this.language = language;
		}

		@Override
		public String toString() {
			return "TrackInfo{" +
					"trackType=" + trackType +
					", language='" + language + '\'' +
					'}';
		}
	}

	public abstract boolean isPlaying();
}
