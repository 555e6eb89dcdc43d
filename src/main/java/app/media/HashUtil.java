/*
 * Turns any text into a fixed-length MD5 hex string, so arbitrary text maps to a stable name.
 */
package app.media;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
    /**
     * MD5 of the text as 32 lower-case hex digits, usable as a file name.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as two unsigned hex digits with a leading zero, so byte -1
                // gives ff, 10 gives 0a, and 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on the Java platform, so this unchecked error is not
            // expected.
            throw new IllegalStateException(e);
        }
    }
}
