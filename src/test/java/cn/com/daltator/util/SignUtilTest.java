/*
 * Pins SignUtil.sign and CryptoUtil.md5 to fixed expected strings, so any change in either output
 * fails here.
 */
package cn.com.daltator.util;

import static org.junit.Assert.assertEquals;

import java.util.TreeMap;

import org.junit.Test;

public class SignUtilTest {
    @Test
    public void signsSortedParamsWithHmacHexInBase64() throws Exception {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        // b goes in before a, but the TreeMap still iterates a then b, so insertion order cannot
        // affect the signature.
        params.put("b", 2);
        params.put("a", 1);
        assertEquals("YzUxZmU3Y2IwMWU3OTdkMjM3ZjY0YzgwNWU2ZDMxY2U1OWZkNTBmZA==", SignUtil.getInstance().sign(params));
    }

    @Test
    public void md5IsLowerCaseHex() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.getInstance().md5("abc".getBytes("UTF-8")));
    }
}
