package com.mibevel.PrimaryClassPhone.dub.audio.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PCM helpers for composing a dub; samples are 16-bit little-endian.
 */
public class AudioUtil {

    /** The first count bytes as samples. */
    public static short[] bytesToShorts(byte[] bytes, int count) {
        short[] shorts = new short[count / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return shorts;
    }

    /** The byte offset of a time in seconds, on a whole frame. */
    public static long pcmOffset(float seconds, int sampleRate, int channels, int bits) {
        return (long) (seconds * sampleRate) * channels * bits / 8;
    }

    /** Copies up to length bytes from src's position to dst's position, ending early at src's end. */
    public static void copyPcm(RandomAccessFile src, RandomAccessFile dst, int length) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while (length > 0 && (count = src.read(buffer, 0, Math.min(buffer.length, length))) > 0) {
            dst.write(buffer, 0, count);
            length -= count;
        }
    }

    /** Mixes two PCM files into out with AudioMixer's sum; false when a file can't be read or written. */
    public static boolean mixPcm(String first, String second, String out) {
        final boolean[] failed = {false};
        try (final FileOutputStream output = new FileOutputStream(out)) {
            AudioMixer mixer = AudioMixer.createDefaultMixer();
            mixer.setListener(new AudioMixer.MixListener() {
                @Override
                public void onData(byte[] data) throws IOException {
                    output.write(data);
                }

                @Override
                public void onError(int error) {
                    failed[0] = true;
                }

                @Override
                public void onComplete() {
                }
            });
            mixer.mixFiles(new String[]{first, second});
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return !failed[0];
    }
}
