package com.util;

import com.utils.NicknameUtils;

public class UserUtil {

    /** An account as shown to the other users in the room: a mobile number with its middle hidden. */
    public static String formatAccount(String account) {
        return NicknameUtils.maskNickname(account);
    }
}
