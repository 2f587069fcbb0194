/*
 * Wraps a XulAndroidPlayer and, when the OTT proxy feature is enabled, routes non-.m3u8 URLs
 * through OTTTVHelper, which answers later through the observer's doRun. The player then opens the
 * converted URL, or falls back to the original. Only the request held in _pendingOttTask may act
 * on its answer. Stop, destroy, error, completion and any new open clear it and release the stream
 * held by _ottUrlTask.
 */
package com.dalnorix.aaa.app.player.impl;

import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.player.XulMediaPlayer;
import com.dalnorix.aaa.app.utils.CancellableRunnable;
import com.dalnorix.aaa.app.utils.OTTTVHelper;
import com.dalnorix.xulapp.utils.XulLog;

public class OttTvPlayer extends ProxyPlayer {
	private static final String TAG = OttTvPlayer.class.getSimpleName();
	CancellableRunnable _ottUrlTask;
	/**
	 * The conversion request still awaiting its callback; cleared when it is answered or dropped.
	 */
	private OTTTVHelper.LocationObserve _pendingOttTask;

	public OttTvPlayer(boolean singlePlayer, boolean disposablePlayer) {
		super(new XulAndroidPlayer(singlePlayer, disposablePlayer));
	}

	public OttTvPlayer(boolean singlePlayer) {
		this(singlePlayer, false);
	}

	public OttTvPlayer() {
		this(false);
	}

	@Override
	protected XulMediaPlayerEvents createEventFilter() {
		return new MediaPlayerEventFilter() {
			@Override
			public boolean onError(XulMediaPlayer xmp, int errorCode, String errorMessage) {
				cancelOttStream();
				return super.onError(xmp, errorCode, errorMessage);
			}

			@Override
			public boolean onComplete(XulMediaPlayer xmp) {
				cancelOttStream();
				return super.onComplete(xmp);
			}

			@Override
			public void onDestroy(XulMediaPlayer xmp) {
				cancelOttStream();
				super.onDestroy(xmp);
			}
		};
	}

	@Override
	public boolean stop() {
		return stop(false);
	}

	@Override
	public boolean stop(boolean keepLastFrame) {
		cancelOttStream();
		return super.stop(keepLastFrame);
	}

	private void cancelOttStream() {
		_pendingOttTask = null;
		if (_ottUrlTask != null) {
			_ottUrlTask.cancel();
			_ottUrlTask = null;

		}
	}

	@Override
	public boolean open(String url) {
		boolean ret = true;
		if (!AppFunction.FUNCTION_ENABLE_OTTTV_PROXY || isM3u8Url(url)) {
			ret = super.open(url);
		} else {
			cancelOttStream();
			OTTTVHelper.getLocationUrl(url, "", _pendingOttTask = new OTTTVHelper.LocationObserve() {
				@Override
				protected void doRun() {
					// Identity check rejects stale answers: if open(A) is followed by open(B)
					// before A answers, _pendingOttTask points at B's observer, so A returns here.
					if (_pendingOttTask != this) {
						// The player was stopped or reopened meanwhile; release any converted stream.
						if (_success && _streamUrl != null) {
							cancel();
						}
						return;
					}
					// Clears the pending marker and stops any previously converted stream before
					// this one becomes _ottUrlTask.
					cancelOttStream();
					if (_success && _streamUrl != null) {
						_ottUrlTask = this;
						XulLog.i(TAG, "playTaskDoReturn 播放地址 转换成功 / 新地址  = " + _streamUrl);
						superOpen(_streamUrl);
					} else {
						XulLog.e(TAG, "playTaskDoReturn  播放地址 转换失败 !/ 继续使用原有播放pInfo.playUrl： " + url);
						superOpen(url);
					}
				}

				@Override
				public void cancel() {
					OTTTVHelper.stopStream(_streamIndex);
					super.cancel();
				}
			});
		}
		// On the proxy path this is true without waiting for the conversion; the later open's
		// result is not reported.
		return ret;
	}

	/**
	 * Gives the anonymous observer a route to ProxyPlayer.open, which a bare super call inside it
	 * would not reach.
	 */
	private void superOpen(String url) {
		super.open(url);
	}

	@Override
	public void destroy() {
		cancelOttStream();
		super.destroy();
	}

	private boolean isM3u8Url(String playUrl) {
		// A null URL counts as not .m3u8, and the suffix match is case-sensitive.
		return playUrl != null && playUrl.endsWith(".m3u8");
	}
}
