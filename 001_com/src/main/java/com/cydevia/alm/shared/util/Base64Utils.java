package com.cydevia.alm.shared.util;

import org.jetbrains.annotations.NotNull;

/**
 * Base64 (RFC 4648, with padding) written out by hand so that client code can use it too.
 */
public final class Base64Utils {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64Utils() {
    }

    @NotNull
    public static String toBase64(@NotNull byte[] data) {
        // Every 3 input bytes, or the 1 or 2 left over at the end, give 4 characters. For example,
        // 5 bytes reserve (5 + 2) / 3 * 4 = 8 characters.
        StringBuilder result = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            result.append(ALPHABET[b0 >> 2]);
            result.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            // Missing trailing bytes are read as 0 and their characters are replaced by '='. For
            // example, the single byte 0x4D gives "TQ==".
            result.append(i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            result.append(i + 2 < data.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return result.toString();
    }

    /**
     * Decodes Base64 text; characters outside the alphabet (e.g. line breaks) are skipped.
     */
    @NotNull
    public static byte[] fromBase64(@NotNull String text) {
        int[] values = new int[text.length()];
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = decode(text.charAt(i));
            if (value >= 0) {
                values[count++] = value;
            }
        }
        // '=' is skipped above, so "TQ==" leaves count 2 and reserves 2 * 3 / 4 = 1 byte.
        byte[] result = new byte[count * 3 / 4];
        int out = 0;
        // A group needs at least two values to form a byte. A single value left over at the end is
        // dropped.
        for (int i = 0; i + 1 < count; i += 4) {
            int v2 = i + 2 < count ? values[i + 2] : 0;
            int v3 = i + 3 < count ? values[i + 3] : 0;
            result[out++] = (byte) ((values[i] << 2) | (values[i + 1] >> 4));
            if (i + 2 < count && out < result.length) {
                result[out++] = (byte) (((values[i + 1] & 0x0f) << 4) | (v2 >> 2));
            }
            if (i + 3 < count && out < result.length) {
                result[out++] = (byte) (((v2 & 0x03) << 6) | v3);
            }
        }
        if (out == result.length) {
            return result;
        }
        byte[] trimmed = new byte[out];
        System.arraycopy(result, 0, trimmed, 0, out);
        return trimmed;
    }

    private static int decode(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        return -1;
    }
}
