package crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The request signature: the lower-case MD5 hex of the text, sent as pkey. The server checks it
 * the same way. encode, encrypt, hash and digest are its names at the callers.
 */
public class Crypto {

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String text) {
        return hash(text);
    }

    public static String encrypt(String text) {
        return hash(text);
    }

    public static String digest(String text) {
        return hash(text);
    }
}
