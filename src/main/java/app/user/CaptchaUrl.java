/*
 * Appends a fixed PHP path to the base URL to form the captcha address.
 */
package app.user;

/**
 * 验证码获取
 */

public class CaptchaUrl {
    private String baseUrl;

    public CaptchaUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUrl(){
        return baseUrl + "/include/code_math.php";
    }
}
