package com.util;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SdkUtil {

    /** Frees what the libraries hold in memory for a screen: the image loader's bitmap cache. */
    public static void release(Application application) {
        ImageLoader.getInstance().clearMemoryCache();
    }
}
