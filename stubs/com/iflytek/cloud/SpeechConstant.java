// Stand-in for the iFlytek MSC parameter names (not served here), with the SDK's values.
package com.iflytek.cloud;

/**
 * Only a few of the SDK's parameter names are defined here; the SDK's class has many more.
 */
public class SpeechConstant {
    public static final String PARAMS = "params";
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    public static final String DOMAIN = "domain";
    public static final String ENGINE_TYPE = "engine_type";
    public static final String TYPE_CLOUD = "cloud";
    public static final String VOICE_NAME = "voice_name";
    public static final String SPEED = "speed";
    public static final String VOLUME = "volume";
    public static final String VAD_BOS = "vad_bos";
    public static final String VAD_EOS = "vad_eos";
    public static final String SAMPLE_RATE = "sample_rate";
    public static final String TEXT_ENCODING = "text_encoding";
    public static final String AUDIO_FORMAT = "audio_format";
    public static final String KEY_SPEECH_TIMEOUT = "speech_timeout";
    public static final String ISE_AUDIO_PATH = "ise_audio_path";
    public static final String ISE_RESULT_LEVEL = "result_level";
    public static final String ISE_CATEGORY = "category";
}
