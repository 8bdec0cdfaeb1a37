/*
 * Single callback that receives a result text together with its language and timestamp strings.
 */
package com.mibevel.PrimaryClassPhone.book.english;

public interface OnResultListener {
    void onResult(String resultText, String language, String timestamp);
}
