// Stand-in for jiangdg's LameMp3, the JNI wrapper of the LAME MP3 encoder (not served here): hands
// on to jump3r's LameEncoder, LAME ported to Java.
package com.jiangdg.lametomp3;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class LameMp3 {

    private static LameEncoder encoder;

    /** Opens the encoder for 16-bit stereo input at inSampleRate. */
    public static void lameInit(int inSampleRate, int outChannel, int outSampleRate, int outBitRate, int quality) {
        int mode = outChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO;
        encoder = new LameEncoder(new AudioFormat(inSampleRate, 16, 2, true, false), outBitRate, mode, quality, false);
    }

    /** Encodes samples 0..samples-1 of both channels; the number of MP3 bytes put in mp3Buffer. */
    public static int lameEncode(short[] left, short[] right, int samples, byte[] mp3Buffer) {
        byte[] pcm = new byte[samples * 4];
        for (int i = 0; i < samples; i++) {
            pcm[4 * i] = (byte) left[i];
            pcm[4 * i + 1] = (byte) (left[i] >> 8);
            pcm[4 * i + 2] = (byte) right[i];
            pcm[4 * i + 3] = (byte) (right[i] >> 8);
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3Buffer);
    }

    /** Encodes what the encoder still holds; the number of MP3 bytes put in mp3Buffer. */
    public static int lameFlush(byte[] mp3Buffer) {
        return encoder.encodeFinish(mp3Buffer);
    }

    public static void lameClose() {
        if (encoder != null) {
            encoder.close();
        }
        encoder = null;
    }
}
