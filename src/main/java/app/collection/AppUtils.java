/*
 * Turns user fields into UTF-8 Base64 text and back, hashes text to lowercase hex MD5, and draws
 * 16-character random strings from letters and digits; every member is static and they share one
 * SecureRandom.
 */
package app.collection;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * @desc 用户信息的编码、还原与摘要
 * encode 为发送给服务器的编码（UTF-8 字节的 Base64），decode 把服务器返回的编码还原。
 */

public class AppUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int RANDOM_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 编码：发送前的用户字段 */
    public static String encode(String plain) {
        if (plain == null) {
            return null;
        }
        // NO_WRAP keeps the output on a single line with no line breaks.
        return Base64.encodeToString(plain.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /** 还原：服务器返回的编码字段 */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
        // is not caught here.
        return new String(Base64.decode(encoded, Base64.NO_WRAP), UTF_8);
    }

    /** 小写十六进制的 MD5 */
    public static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns each signed byte into 0 to 255, so every byte gives
                // exactly two hex digits, 32 in all for MD5.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 随机字符串（盐） */
    public static String randomString() {
        StringBuilder builder = new StringBuilder(RANDOM_LENGTH);
        for (int i = 0; i < RANDOM_LENGTH; i++) {
            // Each character is picked uniformly from the 62 letters and digits.
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
