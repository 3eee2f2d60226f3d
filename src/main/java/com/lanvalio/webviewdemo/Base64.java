/*
 * Encodes bytes as standard Base64 on one line through the platform encoder.
 */
package com.lanvalio.webviewdemo;

public class Base64 {

    /**
     * 标准Base64编码，单行输出（用于HTTP Basic认证头）
     */
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
