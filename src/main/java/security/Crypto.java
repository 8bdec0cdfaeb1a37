package security;

/**
 * The request signature under the name app/selnonex and exam use; crypto.Crypto computes it.
 */
public class Crypto {

    public static String digest(String text) {
        return crypto.Crypto.digest(text);
    }

    public static String hash(String text) {
        return crypto.Crypto.hash(text);
    }
}
