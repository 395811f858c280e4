// Stand-in for the host's stream helpers.
package com.cydevia.core.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public static byte[] suckStreamThenClose(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No stream to read");
        }
        try {
            return in.readAllBytes();
        } finally {
            safeClose(in);
        }
    }

    public static byte[] suckStream(InputStream in, boolean close) throws IOException {
        return suckStream(in, close, Integer.MAX_VALUE);
    }

    /** Reads at most max bytes. */
    public static byte[] suckStream(InputStream in, boolean close, int max) throws IOException {
        try {
            return in.readNBytes(max);
        } finally {
            if (close) {
                safeClose(in);
            }
        }
    }

    /** Copies everything and closes the input. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            in.transferTo(out);
        } finally {
            safeClose(in);
        }
    }

    /** Whether both streams hold the same bytes; both are read to their end and closed. */
    public static boolean equalStreams(InputStream a, InputStream b) throws IOException {
        try {
            return java.util.Arrays.equals(suckStream(a, false), suckStream(b, false));
        } finally {
            safeClose(a);
            safeClose(b);
        }
    }
}
