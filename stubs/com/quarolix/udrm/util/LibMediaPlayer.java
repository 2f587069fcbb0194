// Stand-in for the UDRM library's LibMediaPlayer: plays the agent's OTT stream with
// android.media.MediaPlayer and reports LibUDRM's play states (0 nothing, 1 opening, 2 buffering,
// 3 playing, 4 paused, 5 stopped, 6 ended, 7 error).
package com.quarolix.udrm.util;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public class LibMediaPlayer {
    private MediaPlayer player;
    private SurfaceHolder holder;
    private volatile int state = 0;
    private volatile int bufferPercent = 0;
    private long initialTime = 0;

    public void setDisplay(SurfaceHolder sh) {
        holder = sh;
        if (player != null) {
            player.setDisplay(sh);
        }
    }

    /**
     * Opens url and starts at playTimeMs (or the initial playback time when that is 0) once prepared.
     */
    public void UDRMAgentOTTStart(String accountName, String accountPassword, String macAddr, String deviceName,
                                  String url, String authorizationUrl, int playTimeMs) {
        UDRMAgentOTTStop();
        final int startMs = playTimeMs > 0 ? playTimeMs : (int) initialTime;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        state = 1;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                if (startMs > 0) {
                    p.seekTo(startMs);
                }
                p.start();
                state = 3;
            }
        });
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer p, int percent) {
                bufferPercent = percent;
            }
        });
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer p, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    state = 2;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    state = 3;
                }
                return false;
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                state = 6;
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                state = 7;
                return true;
            }
        });
        try {
            mp.setDataSource(url);
            if (holder != null) {
                mp.setDisplay(holder);
            }
            mp.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            state = 7;
        }
    }

    public void UDRMAgentOTTStop() {
        if (player != null) {
            player.release();
            player = null;
            state = 5;
        }
        bufferPercent = 0;
    }

    /**
     * Pauses while playing and resumes while paused.
     */
    public void UDRMAgentOTTPause() {
        if (player == null) {
            return;
        }
        if (state == 3) {
            player.pause();
            state = 4;
        } else if (state == 4) {
            player.start();
            state = 3;
        }
    }

    public int UDRMAgentOTTGetPlayState() {
        return state;
    }

    public long UDRMClientOTTGetCurrentPlaybackTime() {
        return isStarted() ? player.getCurrentPosition() : 0;
    }

    public void UDRMClientOTTSetCurrentPlaybackTime(long timeMs) {
        if (isStarted()) {
            player.seekTo((int) timeMs);
        }
    }

    public int UDRMClientOTTSetInitialPlaybackTime(long timeMs) {
        initialTime = timeMs;
        return 0;
    }

    public long UDRMClientOTTGetDuration() {
        return isStarted() ? player.getDuration() : 0;
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public int getVideoWidth() {
        return isStarted() ? player.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return isStarted() ? player.getVideoHeight() : 0;
    }

    private boolean isStarted() {
        return player != null && state >= 2 && state <= 4;
    }
}
