package com.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.mibevel.PrimaryClassPhone.R;

/**
 * The app's one preference store. PreferenceUtil, SpUtil, AppPreferences and PreferenceStore are
 * the same store under the names their callers use. A missing string reads "", a missing number 0.
 */
public class AppConfig {

    private static final String FILE_NAME = "primaryclass_config";

    private static AppConfig instance;

    private final Context context;
    private final SharedPreferences preferences;

    protected AppConfig() {
        context = BaseApplication.getAppContext();
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The request-signing value every request hashes in.
        if (!preferences.contains("sign")) {
            preferences.edit().putString("sign", context.getString(R.string.request_sign)).apply();
        }
    }

    public static synchronized AppConfig getInstance() {
        // A new application (a new process) gets the store of its own context.
        if (instance == null || instance.context != BaseApplication.getAppContext()) {
            instance = new AppConfig();
        }
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String get(String key) {
        return getString(key);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    /** Stores a boolean or a number as such, anything else as its text. */
    public void putValue(String key, Object value) {
        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            putInt(key, (Integer) value);
        } else {
            putString(key, String.valueOf(value));
        }
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /** The page a book was last left at. */
    public int getPage(String bookId) {
        return getInt("page_" + bookId);
    }

    public void savePage(String bookId, int page) {
        putInt("page_" + bookId, page);
    }

    /** Where the playing of a book was last left, in milliseconds. */
    public int getPlayPosition(String bookId) {
        return getInt("play_position_" + bookId);
    }

    public void savePlayPosition(String bookId, int position) {
        putInt("play_position_" + bookId, position);
    }
}
