// Stand-in for the UDRM library's Aout: the Java audio output the native player writes decoded
// 16-bit PCM to, through an AudioTrack.
package com.quarolix.udrm.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class Aout {
    private AudioTrack audioTrack;

    public void init(int sampleRateInHz, int channels, int samples, int channelLayout) {
        release();
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = Math.max(minBufferSize, samples * channels * 2 * 2);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public void playBuffer(byte[] audioData, int bufferSize) {
        if (audioTrack != null) {
            audioTrack.write(audioData, 0, bufferSize);
        }
    }

    public void release() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
