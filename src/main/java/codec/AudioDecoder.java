/*
 * Runs a MediaCodec decode loop that feeds compressed samples from a MediaExtractor and writes 16
 * kHz mono 16-bit little-endian PCM to a file. Each pass queues at most one input buffer and
 * drains at most one output buffer. The caller must configure the codec for track 0 beforehand,
 * and both objects are released whatever the outcome.
 */
package codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes an audio track to PCM in the dub's recording format: 16 kHz, mono, 16-bit little-endian.
 */
public class AudioDecoder {

    public static final int OUT_SAMPLE_RATE = 16000;

    private static final long TIMEOUT_US = 10000;

    /**
     * Decodes track 0 of the configured extractor and codec from startUs to endUs (0 or less: to
     * the end) into dst, mixing the channels down and resampling. Releases both when done.
     * Returns false when decoding or writing fails.
     */
    public static boolean decodeToPcm(MediaExtractor extractor, MediaCodec codec, String dst, int sampleRate,
                                   int channels, long startUs, long endUs) {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
            extractor.selectTrack(0);
            if (startUs > 0) {
                // Seeking to the previous sync frame can start decoding a little before startUs,
                // and those earlier frames are written too, because output is never trimmed by
                // time.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            long frames = 0;      // input frames seen so far
            double next = 0;      // input frame of the next output sample
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                        long time = extractor.getSampleTime();
                        // A negative size means the extractor is out of data, and a sample past
                        // endUs ends the input early. Either way an empty buffer carrying the
                        // end-of-stream flag tells the codec to flush.
                        if (size < 0 || (endUs > 0 && time > endUs)) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(index, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // The decoder's real rate and channel count replace the caller's values for all
                // buffers read after this.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    // Each 16-bit sample is two bytes, so the array holds size / 2 shorts. The
                    // buffer is limited to offset..offset+size and sliced first, so get reads only
                    // this buffer's valid data.
                    short[] samples = new short[info.size / 2];
                    buffer.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                    codec.releaseOutputBuffer(index, false);
                    int count = samples.length / channels;
                    double step = (double) sampleRate / OUT_SAMPLE_RATE;
                    // next counts input frames across all buffers, and frames is the index of this
                    // buffer's first frame. Example: 44100 Hz input gives step 2.75625, so output
                    // takes input frames 0, 2, 5, 8 and so on.
                    while (next < frames + count) {
                        int frame = (int) (next - frames);
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += samples[frame * channels + c];
                        }
                        // Integer division averages the channels: left 1000 and right -3 give 498.
                        // The result is then written low byte first.
                        int sample = sum / channels;
                        out.write(sample & 0xFF);
                        out.write((sample >> 8) & 0xFF);
                        next += step;
                    }
                    frames += count;
                    // Only the end-of-stream flag on an output buffer ends the loop, so the codec
                    // must receive the flag queued above.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            codec.stop();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // This runs in finally, so after success or an exception the caller must not reuse the
            // codec or the extractor.
            codec.release();
            extractor.release();
        }
    }
}
