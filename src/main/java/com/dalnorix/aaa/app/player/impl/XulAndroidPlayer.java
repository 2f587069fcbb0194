/*
 * Wraps one MediaPlayer behind the XulMediaPlayer interface and keeps three flags (_preparing,
 * _prepared, _playOnPrepared) that gate every call. Seek, pause, track and position calls do
 * nothing, or return 0 or false, until onPrepared sets _prepared. init() must run before open(),
 * since open() needs the Context and the surface callback is what attaches the display. The static
 * _activeSinglePlayer is shared by all instances and records which single player owns playback;
 * stop() and destroy() clear it when the owner releases it.
 */
package com.dalnorix.aaa.app.player.impl;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dalnorix.aaa.app.player.XulMediaPlayer;

/**
 * Plays through android.media.MediaPlayer onto a SurfaceView put into the container given to
 * init(). Events arrive on the main thread.
 * <p>
 * A single player stops whichever other single player was playing when it opens a stream. A
 * disposable player releases its MediaPlayer on stop and makes a new one on the next open.
 */
public class XulAndroidPlayer extends XulMediaPlayer {
	/**
	 * Shared across all instances; only players constructed with singlePlayer true are ever stored
	 * here.
	 */
	private static XulAndroidPlayer _activeSinglePlayer;

	private final boolean _singlePlayer;
	private final boolean _disposablePlayer;
	/**
	 * Bound to the main looper, so an error from open() reaches the listener on the main thread
	 * after open() has already returned false.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private Context _ctx;
	private SurfaceView _surfaceView;
	/**
	 * The current surface, or null between surfaceDestroyed and the next surfaceCreated; open()
	 * attaches it only when it is present.
	 */
	private SurfaceHolder _surface;
	private MediaPlayer _mp;
	private XulMediaPlayerEvents _listener;
	private boolean _preparing = false;
	private boolean _prepared = false;
	private boolean _playOnPrepared = false;

	public XulAndroidPlayer(boolean singlePlayer, boolean disposablePlayer) {
		_singlePlayer = singlePlayer;
		_disposablePlayer = disposablePlayer;
	}

	@Override
	public View init(Context ctx, ViewGroup containerView) {
		_ctx = ctx;
		_surfaceView = new SurfaceView(ctx);
		_surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// If the surface appears after open(), the display is attached here instead.
				_surface = holder;
				if (_mp != null) {
					_mp.setDisplay(holder);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				_surface = null;
				if (_mp != null) {
					// Detaching stops the player from drawing to a surface that is going away.
					_mp.setDisplay(null);
				}
			}
		});
		containerView.addView(_surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return _surfaceView;
	}

	/**
	 * Starts preparing url. False, with onError posted, when the stream cannot be opened.
	 */
	@Override
	public boolean open(String url) {
		if (_singlePlayer) {
			// Stopping the other instance also clears its hold on _activeSinglePlayer before this
			// one takes it over.
			if (_activeSinglePlayer != null && _activeSinglePlayer != this) {
				_activeSinglePlayer.stop();
			}
			_activeSinglePlayer = this;
		}
		// The first open, or the first after a disposable stop() or destroy() nulled _mp, creates
		// a fresh player. Otherwise reset() returns the existing player to idle, the state in
		// which setDataSource() is allowed.
		if (_mp == null) {
			_mp = createMediaPlayer();
		} else {
			_mp.reset();
		}
		// All three flags are cleared before the new source is set, so a play() request still
		// pending from the previous stream cannot start this one.
		_prepared = false;
		_playOnPrepared = false;
		_preparing = false;
		try {
			_mp.setDataSource(_ctx, Uri.parse(url));
			if (_surface != null) {
				_mp.setDisplay(_surface);
			}
			// prepareAsync returns at once; onPrepared or onError reports the outcome later.
			_mp.prepareAsync();
			_preparing = true;
			return true;
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null", so the listener always
			// gets a non-null string.
			final String message = String.valueOf(e.getMessage());
			// The call is posted rather than made directly, so the listener sees the error after
			// open() returns, and on the main thread.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if (_listener != null) {
						_listener.onError(XulAndroidPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, message);
					}
				}
			});
			return false;
		}
	}

	private MediaPlayer createMediaPlayer() {
		final MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				// The flags are set first, then the listener runs, then the queued start; a
				// listener that calls play() here sees _prepared true and starts playback
				// directly.
				_preparing = false;
				_prepared = true;
				if (_listener != null) {
					_listener.onPrepared(XulAndroidPlayer.this);
				}
				if (_playOnPrepared) {
					player.start();
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				if (_listener != null) {
					_listener.onComplete(XulAndroidPlayer.this);
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				_preparing = false;
				_prepared = false;
				if (_listener != null) {
					_listener.onError(XulAndroidPlayer.this, what, "extra=" + extra);
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion.
				return true;
			}
		});
		mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer player, int what, int extra) {
				// Buffering start is reported as 0 percent and buffering end as 100; all other
				// info codes are ignored.
				if (_listener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					_listener.onBuffering(XulAndroidPlayer.this, true, 0);
				} else if (_listener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					_listener.onBuffering(XulAndroidPlayer.this, false, 100);
				}
				return false;
			}
		});
		mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer player) {
				if (_listener != null) {
					_listener.onSeekComplete(XulAndroidPlayer.this, player.getCurrentPosition());
				}
			}
		});
		return mp;
	}

	@Override
	public long getDuration() {
		// Returns 0 before prepare and after stop instead of querying a player that is not in a
		// valid state.
		return _prepared ? _mp.getDuration() : 0;
	}

	@Override
	public long getCurrentPosition() {
		return _prepared ? _mp.getCurrentPosition() : 0;
	}

	@Override
	public boolean seekTo(long seekMs) {
		if (!_prepared) {
			return false;
		}
		// MediaPlayer takes milliseconds as an int, so the cast keeps only the low 32 bits of
		// larger values.
		_mp.seekTo((int) seekMs);
		return true;
	}

	@Override
	public boolean stop() {
		return stop(false);
	}

	/**
	 * With keepLastFrame the stream stops where it is and its last picture stays on the surface.
	 */
	@Override
	public boolean stop(boolean keepLastFrame) {
		// Returns false if the player was never opened, or after a disposable stop or destroy.
		if (_mp == null) {
			return false;
		}
		_playOnPrepared = false;
		_preparing = false;
		// With keepLastFrame, MediaPlayer.stop() runs only if the stream is prepared, and the
		// player is kept, so a later open() resets it. Otherwise a disposable player is released
		// and nulled, and a reusable one is reset to idle.
		if (keepLastFrame) {
			if (_prepared) {
				_mp.stop();
			}
		} else if (_disposablePlayer) {
			_mp.release();
			_mp = null;
		} else {
			_mp.reset();
		}
		// After any stop, both _prepared and _preparing are false, so play() returns false until
		// open() is called again.
		_prepared = false;
		// Only the owner releases ownership; stopping a player that is not active leaves the
		// active one untouched.
		if (_activeSinglePlayer == this) {
			_activeSinglePlayer = null;
		}
		return true;
	}

	@Override
	public boolean pause() {
		if (!_prepared) {
			return false;
		}
		_mp.pause();
		return true;
	}

	/**
	 * While the stream is still being prepared, playing starts once it is ready.
	 */
	@Override
	public boolean play() {
		// Three cases: a prepared stream starts now, a stream still preparing has its start queued
		// for onPrepared, and an idle player returns false.
		if (_prepared) {
			_mp.start();
		} else if (_preparing) {
			_playOnPrepared = true;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void destroy() {
		if (_mp != null) {
			_mp.release();
			_mp = null;
		}
		_preparing = false;
		_prepared = false;
		if (_activeSinglePlayer == this) {
			_activeSinglePlayer = null;
		}
		// Removes the view that init() added, if it is still attached to a parent.
		if (_surfaceView != null && _surfaceView.getParent() instanceof ViewGroup) {
			((ViewGroup) _surfaceView.getParent()).removeView(_surfaceView);
		}
		// The listener is kept after destroy and receives onDestroy as the last step.
		if (_listener != null) {
			_listener.onDestroy(this);
		}
	}

	@Override
	public void updateProgress() {
		if (_prepared && _listener != null) {
			_listener.onProgress(this, _mp.getCurrentPosition());
		}
	}

	@Override
	public TrackInfo[] getTrackInfo() {
		if (!_prepared) {
			// Returns an empty array, not null, before prepare.
			return new TrackInfo[0];
		}
		MediaPlayer.TrackInfo[] tracks = _mp.getTrackInfo();
		TrackInfo[] ret = new TrackInfo[tracks.length];
		for (int i = 0; i < tracks.length; i++) {
			// Only the type and language are copied from each platform track; index i here matches
			// selectTrack(i).
			ret[i] = new TrackInfo(tracks[i].getTrackType(), tracks[i].getLanguage());
		}
		return ret;
	}

	@Override
	public void selectTrack(int index) {
		if (_prepared) {
			_mp.selectTrack(index);
		}
	}

	@Override
	public void setEventListener(XulMediaPlayerEvents onEvent) {
		_listener = onEvent;
	}

	@Override
	public boolean isPlaying() {
		// _prepared is checked first, so _mp is never touched while the stream is not prepared.
		return _prepared && _mp.isPlaying();
	}
}
