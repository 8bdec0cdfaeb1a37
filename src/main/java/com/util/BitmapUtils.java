/*
 * Delegates to com.utils.BitmapUtils; decodeFile and loadBitmap are the same call, with size
 * passed on as the sample size.
 */
package com.util;

import android.graphics.Bitmap;

public class BitmapUtils {

    public static Bitmap decodeFile(String path, int size) {
        return com.utils.BitmapUtils.decodeFile(path, size);
    }

    public static Bitmap loadBitmap(String path, int size) {
        return com.utils.BitmapUtils.decodeFile(path, size);
    }

    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        return com.utils.BitmapUtils.toRoundBitmap(bitmap);
    }
}
