/*
 * Computes MD5 and HMAC-SHA1 digests as lower-case hex strings through one lazily created shared
 * instance, and both methods hand their raw digest bytes to hex.
 */
package cn.com.daltator.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private CryptoUtil() {
    }

    // 静态内部类，线程安全
    private static class SingletonHolder {
        /**
         * The JVM runs this initializer only when getInstance first touches the holder class, and
         * it runs it once, so the instance is created lazily without any locking.
         */
        static final CryptoUtil INSTANCE = new CryptoUtil();
    }

    public static CryptoUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * MD5 of the bytes, as lower-case hex.
     */
    public String md5(byte[] data) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("MD5").digest(data));
    }

    /**
     * HMAC-SHA1 of the data's UTF-8 bytes with the key's UTF-8 bytes, as lower-case hex.
     */
    public String hmacSHA1(String data, String key) throws InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return hex(mac.doFinal(data.getBytes("UTF-8")));
    }

    private String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a byte as unsigned with a leading zero: -1 gives ff and 10 gives 0a, so
            // each byte yields exactly two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
