// Stand-in for the host's SHA-1 helper, handing on to the JDK's MessageDigest.
package com.cydevia.core.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA1 {

    private SHA1() {
    }

    /** The SHA-1 of the text's bytes in the encoding (null: UTF-8) as 40 upper-case hexadecimal digits. */
    public static String checksum(String text, String encoding) throws UnsupportedEncodingException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(encoding == null ? "UTF-8" : encoding));
            StringBuilder sb = new StringBuilder(40);
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
