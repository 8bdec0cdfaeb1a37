package app.crypto;

/**
 * The request signature under the name app/fm uses; crypto.Crypto computes it.
 */
public class Crypto {

    public static String sign(String text) {
        return crypto.Crypto.hash(text);
    }
}
