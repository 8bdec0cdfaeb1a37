/*
 * Builds the form fields for the OCR service from a photo on disk: the image as single-line Base64
 * with the appKey, a random salt and a signature, read fresh on each call.
 */
package com.mibevel.PrimaryClassPhone.search.request;

import android.util.Base64;

import com.base.AppConfig;
import com.utils.FileUtils;

import crypto.Crypto;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** 拍照搜题识别: the photo, Base64, for the OCR service, signed over appKey, image and salt. */
public class OcrRequest {
    private String appKey;
    private String imagePath;

    public OcrRequest(String appKey, String imagePath) {
        this.appKey = appKey;
        this.imagePath = imagePath;
    }

    public Map<String, String> getParams() {
        byte[] image = FileUtils.readFileBytes(new File(imagePath));
        // When the file can't be read (null bytes), an empty image is sent, so img is the empty
        // string.
        String img = Base64.encodeToString(image == null ? new byte[0] : image, Base64.NO_WRAP);
        // A new UUID on each call makes two calls on the same photo produce different signatures.
        String salt = UUID.randomUUID().toString();
        Map<String, String> params = new HashMap<>();
        params.put("appKey", appKey);
        params.put("img", img);
        params.put("salt", salt);
        // The signature covers appKey, image and salt in that order, followed by the configured
        // "sign" value; changing the order or a field's value changes the hash the service checks.
        params.put("sign", Crypto.hash(appKey + img + salt + AppConfig.getInstance().getString("sign")));
        params.put("type", "1");
        return params;
    }
}
