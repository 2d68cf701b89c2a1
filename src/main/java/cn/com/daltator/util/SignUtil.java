/*
 * Builds signatures through one shared instance: sign renders a key-sorted map as text and passes
 * it, with a key read from the SECURITY_KEY environment variable, to CryptoUtil's hmacSHA1, then
 * Base64-encodes the UTF-8 bytes of the string it returns.
 */
package cn.com.daltator.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.TreeMap;

public class SignUtil {
    // security key, set by the SECURITY_KEY environment variable
    private final String securityKey = System.getenv().getOrDefault("SECURITY_KEY", "YOUR_SECURITY_KEY");

    private SignUtil() {
    }

    // 静态内部类，线程安全
    private static class SingletonHolder {
        /**
         * The JVM creates this only when getInstance first touches the holder class, so the key is
         * read once per class loader.
         */
        static final SignUtil INSTANCE = new SignUtil();
    }

    public static SignUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * create sign
     * 
     * @param params
     *            sign params
     * @return string sign
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public String sign(TreeMap<String, Object> params) throws InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException {
        Base64.Encoder base64 = Base64.getEncoder();
        System.out.println("params:" + params.toString());
        // TreeMap's toString lists entries in key order, for example {a=1, b=2}, so the same
        // entries always give the same signed text whatever their insertion order.
        String sign = base64.encodeToString(CryptoUtil.getInstance().hmacSHA1(params.toString(), securityKey).getBytes("UTF-8"));
        System.out.println("sign:" + sign);
        return sign;
    }
}
