/*
 * Converts between dp and px with the display density, taken either from the system resources or
 * from a Context; getDensity and dpToPx each cache the first density they read in their own static
 * field.
 */
package com.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DensityUtils {


    /**
     * -1 means not yet read; getDensity returns it unchanged when called with a null context
     * before caching, and dpToPxScaled and pxToDpRounded then compute with -1.
     */
    private static float density = -1;

    public static int dpToPxStatic(float dpVal) {
        return (int) (dpVal * Resources.getSystem().getDisplayMetrics().density
                + 0.5f);
    }

    public static int dpToPxScaled(Context context,int dp){
        return Math.round(getDensity(context)*dp);
    }





    public static float getDensity(Context context) {
        if(null != context && density < 0){
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        }

        return density;
    }
    private static float scaleDensity;

    public static int dpToPx(Context context, float dpVal) {
        if (scaleDensity == 0){
            scaleDensity = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dpVal *scaleDensity + 0.5f);
    }

    /**
     * 得到屏幕宽度减去固定边距和给定dp宽度后的可用宽度
     * @param parent 上下文
     * @param paddingDips 需要扣除的宽度(dp)
     * @return
     */
    public static int getAvailableWidth(Context parent, float paddingDips) {
        // Subtracts a fixed 66 px and the padding converted to px: 1080 px wide at density 3 with
        // 20 dp padding gives 1080 - 66 - 60 = 954.
        int avaliableWidth = parent.getResources().getDisplayMetrics().widthPixels - 66 - dpToPx(parent, paddingDips);

        return avaliableWidth;
    }


    public static int dpToPxByDpi(Context context, float dpVal) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // densityDpi / 160 is the scale factor, so 10 dp at 480 dpi gives 30 px.
        return Math.round(dpVal * dm.densityDpi/160f);
    }

    public static int pxToDp(Context context, float pxVal) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxVal / scale + 0.5f);
    }

    public static int pxToDpRounded(Context context, int px){
        return Math.round(px/getDensity(context));
    }
}
