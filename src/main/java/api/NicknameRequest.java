package api;

import com.belbeza.okhttp.RequestParams;

import request.ProfileRequest;

/**
 * The name the nickname screen uses for ProfileRequest.
 */
public class NicknameRequest extends ProfileRequest {

    public NicknameRequest(String baseUrl, RequestParams clientInfo, String username, String nickname, String avatarUrl) {
        super(baseUrl, clientInfo, username, nickname, avatarUrl);
    }
}
