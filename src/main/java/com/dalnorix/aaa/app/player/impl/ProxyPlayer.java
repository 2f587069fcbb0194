/*
 * Forwards every player call to a wrapped host player, and does nothing or returns null, 0 or
 * false when there is none, as after destroy. Events are not handed straight to the host: the host
 * gets _eventFilter, whose MediaPlayerEventFilter methods relay each event to whatever
 * _eventHandler holds at that moment. Subclasses override createEventFilter to intercept events,
 * and override single calls such as open to change what reaches the host.
 */
package com.dalnorix.aaa.app.player.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalnorix.aaa.app.player.XulMediaPlayer;

public class ProxyPlayer extends XulMediaPlayer {
	/**
	 * Null after destroy; every forwarding method checks it first.
	 */
	protected XulMediaPlayer _hostPlayer;
	protected XulMediaPlayerEvents _eventHandler;
	private XulMediaPlayerEvents _eventFilter;

	public ProxyPlayer(XulMediaPlayer hostPlayer) {
		// The filter is built before the host is assigned, while the subclass constructor has not
		// yet run.
		_eventFilter = createEventFilter();
		_hostPlayer = hostPlayer;
	}

	protected XulMediaPlayerEvents createEventFilter() {
		return new MediaPlayerEventFilter();
	}

	@Override
	public View init(Context ctx, ViewGroup containerView) {
		return _hostPlayer == null ? null : _hostPlayer.init(ctx, containerView);
	}

	@Override
	public boolean setScaleMode(int scaleMode) {
		return _hostPlayer == null ? false : _hostPlayer.setScaleMode(scaleMode);
	}

	@Override
	public long getDuration() {
		return _hostPlayer == null ? 0 : _hostPlayer.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		return _hostPlayer == null ? 0 : _hostPlayer.getCurrentPosition();
	}

	@Override
	public boolean seekTo(long seekMs) {
		return _hostPlayer == null ? false : _hostPlayer.seekTo(seekMs);
	}

	@Override
	public boolean stop() {
		return stop(false);
	}

	@Override
	public boolean stop(boolean keepLastFrame) {
		return _hostPlayer == null ? false : _hostPlayer.stop(keepLastFrame);
	}

	@Override
	public boolean pause() {
		return _hostPlayer == null ? false : _hostPlayer.pause();
	}

	@Override
	public boolean play() {
		return _hostPlayer == null ? false : _hostPlayer.play();
	}

	@Override
	public boolean open(String url) {
		return _hostPlayer == null ? false : _hostPlayer.open(url);
	}

	@Override
	public void destroy() {
		// Safe to call more than once or with no host player.
		if (_hostPlayer != null) {
			_hostPlayer.destroy();
		}
		// Clearing all three references after the host is destroyed makes later calls fall back to
		// defaults, and makes the filter stop relaying because it finds _eventHandler null.
		_hostPlayer = null;
		_eventHandler = null;
		_eventFilter = null;

	}

	@Override
	public void updateProgress() {
		if (_hostPlayer != null) {
			_hostPlayer.updateProgress();
		}
	}

	@Override
	public TrackInfo[] getTrackInfo() {
		return _hostPlayer == null ? null : _hostPlayer.getTrackInfo();
	}

	@Override
	public void selectTrack(int index) {
		if (_hostPlayer != null) {
			_hostPlayer.selectTrack(index);
		}
	}

	@Override
	public boolean sendCommand(String commandText, Bundle extParams) {
		return _hostPlayer == null ? false : _hostPlayer.sendCommand(commandText, extParams);
	}

	@Override
	public void setEventListener(XulMediaPlayerEvents onEvent) {
		// Stores the handler for the filter to read. Passing null detaches the filter from the
		// host, while a non-null handler reinstalls the same filter, so swapping handlers needs no
		// new filter.
		_eventHandler = onEvent;
		if (_hostPlayer != null) {
			_hostPlayer.setEventListener(onEvent == null ? null : _eventFilter);
		}
	}

	@Override
	public boolean isPlaying() {
		return _hostPlayer == null ? false : _hostPlayer.isPlaying();
	}

	/**
	 * Non-static inner class, so it reads the enclosing proxy's _eventHandler on each event; with
	 * no handler the boolean methods return false.
	 */
	public class MediaPlayerEventFilter implements XulMediaPlayerEvents {
		@Override
		public boolean onError(XulMediaPlayer xmp, int errorCode, String errorMessage) {
			return _eventHandler == null ? false : _eventHandler.onError(xmp, errorCode, errorMessage);
		}

		@Override
		public boolean onPrepared(XulMediaPlayer xmp) {
			return _eventHandler == null ? false : _eventHandler.onPrepared(xmp);
		}

		@Override
		public boolean onSeekComplete(XulMediaPlayer xmp, long position) {
			return _eventHandler == null ? false : _eventHandler.onSeekComplete(xmp, position);
		}

		@Override
		public boolean onComplete(XulMediaPlayer xmp) {
			return _eventHandler == null ? false : _eventHandler.onComplete(xmp);
		}

		@Override
		public boolean onBuffering(XulMediaPlayer xmp, boolean bufferShowStart, float bufferPercent) {
			return _eventHandler == null ? false : _eventHandler.onBuffering(xmp, bufferShowStart, bufferPercent);
		}

		@Override
		public boolean onProgress(XulMediaPlayer xmp, long position) {
			return _eventHandler == null ? false : _eventHandler.onProgress(xmp, position);
		}

		@Override
		public void onDestroy(XulMediaPlayer xmp) {
			if (_eventHandler != null) {
				_eventHandler.onDestroy(xmp);
			}
		}
	}
}
