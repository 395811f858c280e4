// Stand-in for the host's input stream that can be read again from its start (it keeps what was read until restarting is disabled).
package com.cydevia.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RestartableInputStream extends InputStream {

    private final InputStream in;
    private ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private byte[] replay;
    private int replayPos;

    public RestartableInputStream(InputStream in) {
        this.in = in;
    }

    /** Reading starts again at the first byte. */
    public void restart() {
        if (recorded == null) {
            throw new IllegalStateException("restarting is disabled");
        }
        replay = recorded.toByteArray();
        replayPos = 0;
    }

    /** What is read from now on is no longer kept; restart() is no longer possible. */
    public void disableRestarting() {
        recorded = null;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (replay != null && replayPos < replay.length) {
            int n = Math.min(len, replay.length - replayPos);
            System.arraycopy(replay, replayPos, b, off, n);
            replayPos += n;
            return n;
        }
        int n = in.read(b, off, len);
        if (n > 0 && recorded != null) {
            recorded.write(b, off, n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
