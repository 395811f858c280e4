// Stand-in for the host's Base64 encoder.
package com.cydevia.core.util;

public final class Base64 {

    private Base64() {
    }

    /** The bytes in Base64, without line breaks. */
    public static String encodeBytes(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** The bytes of the Base64 text (line breaks and other MIME whitespace allowed). */
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
