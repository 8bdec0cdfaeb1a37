package com.base;

/**
 * The app's one preference store under the name its callers use; see AppConfig.
 */
public class SpUtil extends AppConfig {

    private SpUtil() {
    }
}
