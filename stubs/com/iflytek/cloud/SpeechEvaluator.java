// Stand-in for the iFlytek MSC speech evaluator (ISE, not served here): there is no microphone, so a
// session hears silence, writes it to the ise_audio_path file as a WAV of the session's length and
// ends with a result in the SDK's plain XML format (FinalResult), scored SCORE.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechEvaluator {

    /** The total score (0 to 5) of every session. */
    public static final String SCORE = "4.200000";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private EvaluatorListener listener;
    private long startTime;

    public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public boolean isEvaluating() {
        return listener != null;
    }

    /** 0 means the session started; it runs until stopEvaluating or the speech timeout. */
    public int startEvaluating(String text, String params, final EvaluatorListener listener) {
        this.listener = listener;
        startTime = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        String timeout = parameters.get(SpeechConstant.KEY_SPEECH_TIMEOUT);
        if (timeout != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopEvaluating();
                }
            }, Long.parseLong(timeout));
        }
        return 0;
    }

    /** Ends the session: the recording is written and the result follows on the main thread. */
    public void stopEvaluating() {
        final EvaluatorListener session = listener;
        if (session == null) {
            return;
        }
        cancel();
        try {
            writeSilence(parameters.get(SpeechConstant.ISE_AUDIO_PATH), SystemClock.uptimeMillis() - startTime);
        } catch (IOException e) {
            e.printStackTrace();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                session.onEndOfSpeech();
                session.onResult(new EvaluatorResult("<?xml version=\"1.0\" ?><FinalResult><ret value=\"0\"/><total_score value=\""
                        + SCORE + "\"/></FinalResult>"), true);
            }
        });
    }

    public void cancel() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    /** A 16-bit mono PCM WAV (44-byte header) of millis of silence at the session's sample rate. */
    private void writeSilence(String path, long millis) throws IOException {
        if (path == null) {
            return;
        }
        String rate = parameters.get(SpeechConstant.SAMPLE_RATE);
        int sampleRate = rate == null ? 16000 : Integer.parseInt(rate);
        int size = (int) (sampleRate * millis / 1000) * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(sampleRate));
            out.writeInt(Integer.reverseBytes(sampleRate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(size));
            out.write(new byte[size]);
        }
    }
}
