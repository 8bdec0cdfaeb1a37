package com.base;

/**
 * The app's one preference store under the name its callers use; see AppConfig.
 */
public class AppPreferences extends AppConfig {

    private AppPreferences() {
    }
}
