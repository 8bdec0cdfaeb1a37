package com.mibevel.PrimaryClassPhone.main;

/**
 * Path conventions under the name the math reader uses; see AppConstants.
 */
public class AppConfig {

    public static String getBookPrefix() {
        return AppConstants.getSeparator();
    }
}
