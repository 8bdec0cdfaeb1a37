// Stand-in for RNCryptorNative (rncryptor-native), whose native library a JVM cannot load:
// decrypt hands on to jncryptor, which reads the same RNCryptor data format.
package tgio.rncryptor;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RNCryptorNative {

    /** The text of a Base64 RNCryptor message under the password; null when it does not decrypt. */
    public String decrypt(String encrypted, String password) {
        try {
            byte[] data = new AES256JNCryptor().decryptData(Base64.getMimeDecoder().decode(encrypted), password.toCharArray());
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
