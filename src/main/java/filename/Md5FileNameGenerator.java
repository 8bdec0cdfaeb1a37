/*
 * Turns a URI into a cache file name for Universal Image Loader by hashing the URI's bytes with
 * MD5 and writing the hash as a base-36 number. The resulting names use only digits and lowercase
 * letters.
 */
package filename;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5FileNameGenerator implements FileNameGenerator {

    private static final String HASH_ALGORITHM = "MD5";

    private static final int RADIX = 10 + 26; // 10 digits + 26 letters

    private byte[] md5(byte[] data) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            digest.update(data);
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            com.nostra13.universalimageloader.utils.L.e("Md5FileNameGenerator", e.toString());
        }

        return hash;
    }

    /**
     * MD5加密后的36进制字符串
     */
    @Override
    public String generate(String imageUri) {
        byte[] md5 = md5(imageUri.getBytes());
        // The 16 digest bytes are read as a signed two's-complement value; abs() makes it
        // non-negative, so no minus sign appears in the name.
        BigInteger bi = new BigInteger(md5);
        return bi.abs().toString(RADIX);
    }
}
