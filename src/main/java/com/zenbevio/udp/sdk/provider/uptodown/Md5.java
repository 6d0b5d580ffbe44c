/*
 * Turns text into a 32-character lowercase hex MD5 string. Each of the 16 digest bytes is
 * formatted with %02x, which prints a negative byte as its unsigned value, so -1 gives "ff".
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    /**
     * Returns the lowercase hex MD5 of the text's UTF-8 bytes.
     */
    public static String toMd5(String text) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
