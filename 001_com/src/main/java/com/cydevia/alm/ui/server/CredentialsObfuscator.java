package com.cydevia.alm.ui.server;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

public final class CredentialsObfuscator {

    private static final Logger log = Logger.getLogger(CredentialsObfuscator.class);

    /**
     * SHA1PRNG is requested by name. If the platform lacks it, class initialization fails with
     * ExceptionInInitializerError, and every later use of the class fails too.
     */
    private static final SecureRandom RANDOM;

    static {
        try {
            RANDOM = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException nsae) {
            throw new ExceptionInInitializerError(nsae);
        }
    }

    private CredentialsObfuscator() {
    }

    /**
     * A null password throws NullPointerException, and an empty one gives two empty strings.
     */
    public static String[] obfuscatePassword(String password) {
        try {
            byte[] passBytes = password.getBytes("UTF-8");
            byte[] hashBytes = new byte[passBytes.length];
            RANDOM.nextBytes(hashBytes);
            byte[] fileBytes = xorArrays(passBytes, hashBytes);
            return new String[] { bytesToHex(fileBytes), bytesToHex(hashBytes) };
        } catch (UnsupportedEncodingException e) {
            CredentialsObfuscator.log.error(e);
        }
        return null;
    }

    public static String reconstructPassword(String[] obfuscatedPassword) {
        // Element 0 holds the XOR-ed bytes and element 1 the pad. Any other array length, or a
        // null element, gives null.
        if (obfuscatedPassword.length != 2) {
            return null;
        }
        String filePart = obfuscatedPassword[0];
        if (filePart == null) {
            return null;
        }
        String hash = obfuscatedPassword[1];
        if (hash == null) {
            return null;
        }
        byte[] hashBytes = hexToBytes(hash);
        byte[] fileBytes = hexToBytes(filePart);
        byte[] passBytes = xorArrays(hashBytes, fileBytes);
        int length = passBytes.length;
        try {
            return new String(passBytes, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CredentialsObfuscator.log.error(e);
        }
        return null;
    }

    /**
     * The result length follows the first array, so the second must be at least as long or the
     * loop throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] xorArrays(byte[] bytes1, byte[] bytes2) {
        byte[] result = new byte[bytes1.length];
        for (int i = 0; i < bytes1.length; i++) {
            result[i] = (byte) (bytes1[i] ^ bytes2[i]);
        }
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (byte b : bytes) {
            // toHexString widens the signed byte to an int, so -1 becomes "ffffffff" and only its
            // last two digits are kept. 5 becomes "5" and gets a leading zero, giving "05".
            String hex = Integer.toHexString(b);
            if (hex.length() < 2) {
                result.append('0');
            }
            if (hex.length() > 2) {
                result.append(hex.substring(hex.length() - 2, hex.length()));
            } else {
                result.append(hex);
            }
        }
        return result.toString();
    }

    private static byte[] hexToBytes(String str) {
        // An odd-length string drops its final character. Values above 127 are shifted down, so
        // "ff" parses to 255 and becomes -1, the same byte bytesToHex started from.
        byte[] result = new byte[str.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(str.substring(index, index + 2), 16);
            if (v > 127) {
                v = v - 256;
            }
            result[i] = (byte) v;
        }
        return result;
    }
}
