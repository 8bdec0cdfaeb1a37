/*
 * Mixes several raw 16-bit little-endian PCM files into one stream, 1024 bytes per step. mixFiles
 * opens every file and reads one block from each per pass. Files that have ended contribute
 * zero-filled blocks. The pass's blocks go to the subclass's mixFrames, and the result is pushed
 * to the listener set by setListener. The static factories choose the mixing rule: clamped sum,
 * average, or weighted clamped sum. The listener hears onData once per mixed block, then either
 * onComplete or onError(1).
 */
package com.mibevel.PrimaryClassPhone.dub.audio.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * 混音器
 */

public abstract class AudioMixer {
    /**
     * Optional; when null, mixFiles still reads and mixes every block but the results go nowhere
     * and neither completion nor errors are reported.
     */
    private MixListener listener;


    /***********************接口部分****************************/

    public interface MixListener{
        /**
         * An IOException thrown from here aborts mixFiles and is reported through onError(1),
         * after which onComplete is not called.
         */
        void onData(byte[] data) throws IOException;
        void onError(int error);
        void onComplete();
    }


    /*********************实现部分********************************/
    public static AudioMixer createSumMixer() {
        // Sum of 16-bit samples, clamped to the short range.
        return new SumAudioMixer();
    }

    public static AudioMixer createAverageMixer() {
        return new AverageAudioMixer();
    }

    /**
     * The default rule is the clamped sum.
     */
    public static AudioMixer createDefaultMixer() {
        return createSumMixer();
    }

    /**
     * 创建加权混音器
     * @param weight 权重数组，需要与音频文件数量一致
     */
    public static AudioMixer createWeightedMixer(float[] weight) {
        // The array is kept as given, so its length must equal the number of files on every mix,
        // otherwise each mixFrames call returns null and no data is emitted.
        return new WeightedAudioMixer(weight);
    }

    /**
     * 混音方法
     * @param audioFiles 文件集
     */
    public void mixFiles(final String[] audioFiles){
        // Three parallel arrays indexed by the file's position in audioFiles.
        FileInputStream[] inputStreams = new FileInputStream[audioFiles.length];
        byte[][] audioFrames = new byte[audioFiles.length][];
        boolean[] streamEnded = new boolean[audioFiles.length];
        // 每次读取的音频字节数
        final int minBufferSize = 1024;
        byte[] buffer = new byte[minBufferSize];
        try {
            // 打开音频流
            for (int i = 0; i < inputStreams.length; i++) {
                // If any file cannot be opened, the IOException goes straight to the catch block,
                // and the finally block closes only the streams opened so far.
                inputStreams[i] = new FileInputStream(audioFiles[i]);
            }

            boolean allEnded;
            do {
                // 读取音频数据
                for (int i = 0; i < inputStreams.length; i++) {
                    FileInputStream inputStream = inputStreams[i];
                    Arrays.fill(buffer, (byte) 0); // a short read leaves silence, not the last frame
                    // Once a stream has returned -1, streamEnded short-circuits the check, so that
                    // stream is not read again and only gets silent frames.
                    if (!streamEnded[i] && inputStream.read(buffer) != -1) {
                        // A copy is needed because buffer is reused for the next file, and
                        // mixFrames writes its result into the first frame's array.
                        audioFrames[i] = Arrays.copyOf(buffer, minBufferSize);
                    } else { // 该流已读取完毕，用静音帧补齐
                        streamEnded[i] = true;
                        audioFrames[i] = new byte[minBufferSize];
                    }
                }

                // The loop ends only after every stream has returned -1. With an empty audioFiles
                // this holds after the first pass, and only onComplete is called.
                allEnded = true;
                for (boolean ended : streamEnded) {
                    if (!ended) {
                        allEnded = false;
                        break;
                    }
                }
                if (allEnded) {
                    break;
                }

                // When some streams are still live, the ended ones contribute silence. The pass in
                // which the last stream ends breaks out above, so no block is emitted for that
                // pass.
                byte[] mixedAudio = mixFrames(audioFrames);
                // 将混合后的音频数据交给监听器
                if (mixedAudio!= null && listener!= null) {
                    listener.onData(mixedAudio);
                }
            } while (!allEnded);

            if (listener != null) {
                // Reached only when the loop ends normally, so a caller gets onComplete or
                // onError(1), not both.
                listener.onComplete();
            }
        } catch (IOException e) {
            e.printStackTrace();

            if (listener != null) {
                listener.onError(1);
            }
        }finally {
            // 关闭流
            for (int i = 0; i < inputStreams.length; i++) {
                try {
                    FileInputStream inputStream = inputStreams[i];
                    if (inputStream!= null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public void setListener(MixListener listener) {
        this.listener = listener;
    }

    /**
     * 混音核心算法
     */
    public abstract byte[] mixFrames(final byte[][] frames);

    /**
     * 简单求和实现
     */
    private static class SumAudioMixer extends AudioMixer {
        @Override
        public byte[] mixFrames(final byte[][] frames) {
            if (frames == null || frames.length == 0) {
                return null;
            }

            // The mix is written back into frames[0] itself, so the returned array is the caller's
            // first frame, overwritten.
            byte[] mixedSample = frames[0];
            if (frames.length == 1) {
                return mixedSample;
            }

            // 检查字节数组长度
            for (byte[] frame : frames) {
                // A length mismatch yields null; mixFiles then skips onData for that pass but
                // keeps going.
                if (frame.length != mixedSample.length) {
                    return null;
                }
            }

            // 将字节数组转换为 short 数组
            short[][] shortAudioFrames = new short[frames.length][mixedSample.length / 2];
            for (int i = 0; i < shortAudioFrames.length; i++) {
                for (int j = 0; j < shortAudioFrames[i].length; j++) {
                    // Decodes a little-endian signed sample, low byte first; for example, bytes
                    // 0x34, 0x12 give 0x1234 = 4660. An odd trailing byte is left out because the
                    // length is halved.
                    shortAudioFrames[i][j] = (short) ((frames[i][2 * j] & 0xFF) | (frames[i][2 * j + 1] & 0xFF) << 8);
                }
            }

            // 简单求和操作
            short[] mixedShort = new short[shortAudioFrames[0].length];
            for (int i = 0; i < shortAudioFrames[0].length; i++) {
                int sum = 0;
                for (int j = 0; j < shortAudioFrames.length; j++) {
                    sum += shortAudioFrames[j][i];
                }
                // Summing into an int first and then clamping avoids wraparound; for example,
                // 30000 + 10000 = 40000 becomes 32767.
                mixedShort[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            }

            // 将混合后的 short 数组转换回字节数组
            for (int i = 0; i < mixedShort.length; i++) {
                mixedSample[2 * i] = (byte) (mixedShort[i] & 0xFF);
                // mixedShort is sign-extended to int, and the mask keeps bits 8–15; for example,
                // -2 (0xFFFE) is written as 0xFE, 0xFF.
                mixedSample[2 * i + 1] = (byte) ((mixedShort[i] & 0xFF00) >> 8);
            }

            return mixedSample;
        }
    }

    /**
     * 平均算法实现
     */
    private static class AverageAudioMixer extends AudioMixer {

        @Override
        public byte[] mixFrames(final byte[][] frames) {
            if (frames == null || frames.length == 0) {
                return null;
            }
            byte[] mixedSample = frames[0];
            if (frames.length == 1) {
                return mixedSample;
            }

            // 检查字节数组长度
            for (byte[] frame : frames) {
                if (frame.length != mixedSample.length) {
                    return null;
                }
            }

            // 将字节数组转换为 short 数组
            short[][] shortAudioFrames = new short[frames.length][mixedSample.length / 2];
            for (int i = 0; i < shortAudioFrames.length; i++) {
                for (int j = 0; j < shortAudioFrames[i].length; j++) {
                    shortAudioFrames[i][j] = (short) ((frames[i][2 * j] & 0xFF) | (frames[i][2 * j + 1] & 0xFF) << 8);
                }
            }

            // 简单平均算法
            short[] mixedShort = new short[shortAudioFrames[0].length];
            for (int i = 0; i < shortAudioFrames[0].length; i++) {
                int sum = 0;
                for (int j = 0; j < shortAudioFrames.length; j++) {
                    sum += shortAudioFrames[j][i];
                }
                // Integer division truncates toward zero, so samples 3 and -6 average to -3/2 =
                // -1. An average of shorts always fits in a short, so no clamp is needed.
                mixedShort[i] = (short) (sum / shortAudioFrames.length);
            }

            // 将混合后的 short 数组转换回字节数组
            for (int i = 0; i < mixedShort.length; i++) {
                mixedSample[2 * i] = (byte) (mixedShort[i] & 0xFF);
                mixedSample[2 * i + 1] = (byte) ((mixedShort[i] & 0xFF00) >> 8);
            }

            return mixedSample;
        }
    }

    /**
     * 加权算法实现
     */
    private static class WeightedAudioMixer extends AudioMixer {
        private float[] weights; // 每个音频流的权重数组

        public WeightedAudioMixer(float[] weights) {
            this.weights = weights;
        }

        @Override
        public byte[] mixFrames(final byte[][] frames) {
            // Unlike the other mixers, this one also returns null when the weight count differs
            // from the frame count, checked on every call.
            if (frames == null || frames.length == 0 || weights == null || weights.length!= frames.length) {
                return null;
            }
            byte[] mixedSample = frames[0];
            if (frames.length == 1) {
                return mixedSample;
            }

            // 检查字节数组长度
            for (byte[] frame : frames) {
                if (frame.length!= mixedSample.length) {
                    return null;
                }
            }

            // 将字节数组转换为 short 数组
            short[][] shortAudioFrames = new short[frames.length][mixedSample.length / 2];
            for (int i = 0; i < shortAudioFrames.length; i++) {
                for (int j = 0; j < shortAudioFrames[i].length; j++) {
                    shortAudioFrames[i][j] = (short) ((frames[i][2 * j] & 0xFF) | (frames[i][2 * j + 1] & 0xFF) << 8);
                }
            }

            // 加权求和算法
            short[] mixedShort = new short[shortAudioFrames[0].length];
            for (int i = 0; i < shortAudioFrames[0].length; i++) {
                int sum = 0;
                for (int j = 0; j < shortAudioFrames.length; j++) {
                    // The compound assignment casts back to int after each addition. With weights
                    // 0.5 and 0.5 and samples 1001 and 1000, this gives (int)500.5 = 500, then
                    // (int)(500 + 500.0) = 1000.
                    sum += shortAudioFrames[j][i] * weights[j];
                }
                // Weights above 1 can push the sum past the short range, so it is clamped like the
                // sum mixer.
                mixedShort[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            }

            // 将混合后的 short 数组转换回字节数组
            for (int i = 0; i < mixedShort.length; i++) {
                mixedSample[2 * i] = (byte) (mixedShort[i] & 0xFF);
                mixedSample[2 * i + 1] = (byte) ((mixedShort[i] & 0xFF00) >> 8);
            }

            return mixedSample;
        }
    }
}
