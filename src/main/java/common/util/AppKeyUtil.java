package common.util;

import android.content.Context;

import com.mibevel.PrimaryClassPhone.R;

public class AppKeyUtil {

    /** The app key of the OCR service (res/values/util.xml). */
    public static String getAppKey(Context context) {
        return context.getString(R.string.ocr_app_key);
    }
}
