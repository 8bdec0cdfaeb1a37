package com.utils;

import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Text checks and the request URL builders. The builders make no call: they return the GET URL
 * ("url?name=value&..."), which the callers hand to HttpHelper.get.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** 6 to 15 digits or letters. */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("[0-9A-Za-z]{6,15}");
    }

    /** Drops punctuation, symbols and spaces, e.g. from a speech result "你好。" gives "你好". */
    public static String filterText(String text) {
        return text.replaceAll("[\\p{P}\\p{S}\\s]", "");
    }

    /** Percent-encodes, as UTF-8, every character of the URL that is not printable ASCII. */
    public static String encodeUrl(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            if (b > 0x20 && b < 0x7f) {
                out.append((char) b);
            } else {
                out.append(String.format("%%%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    public static String toSafeUrl(String url) {
        return encodeUrl(url);
    }

    /** The word without the punctuation around it, e.g. "Hello," gives "Hello". */
    public static String toFileName(String word) {
        return word.replaceAll("[^\\w'-]", "");
    }

    /** The words of a sentence as split at white space, punctuation kept. */
    public static List<String> splitToWords(String sentence) {
        if (sentence == null) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(sentence.trim().split("\\s+")));
    }

    /** The width the view takes for its text, padding included. */
    public static int measureWidth(TextView textView) {
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return textView.getMeasuredWidth();
    }

    /** SHA-256 as lower-case hex (the Youdao v3 signature). */
    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Youdao v3 input: the text itself up to 20 characters, else first 10 + length + last 10. */
    public static String signInput(String q) {
        if (q == null || q.length() <= 20) {
            return q;
        }
        return q.substring(0, 10) + q.length() + q.substring(q.length() - 10);
    }

    /** The GET URL: url, then the parameters in the map's order, values encoded in charset. */
    public static String buildUrl(String url, Map<String, String> params, String charset) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=');
                if (param.getValue() != null) {
                    query.append(URLEncoder.encode(param.getValue(), charset));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }

    public static String buildUrl(String url, Map<String, String> params) {
        return buildUrl(url, params, "UTF-8");
    }

    public static String request(String url, Map<String, String> params) {
        return buildUrl(url, params);
    }

    public static String buildQueryUrl(String url, Map<String, String> params) {
        return buildUrl(url, params);
    }

    public static String doRequest(String url, Map<String, String> params) {
        return buildUrl(url, params);
    }

    public static String httpGet(String url, Map<String, String> params) {
        return buildUrl(url, params);
    }

    public static String post(String url, Map<String, String> params) {
        return buildUrl(url, params);
    }

    public static String doRequestWithCharset(String url, Map<String, String> params, String charset) {
        return buildUrl(url, params, charset);
    }

    public static String sendRequest(String url, Map<String, String> params, String charset) {
        return buildUrl(url, params, charset);
    }

    public static String requestWithCharset(String url, Map<String, String> params, String charset) {
        return buildUrl(url, params, charset);
    }
}
