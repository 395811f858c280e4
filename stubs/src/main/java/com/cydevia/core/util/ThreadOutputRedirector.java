// Stand-in for the host's per-thread redirection of System.out and System.err: once installed, what the current thread prints goes to the given streams, other threads print as before.
package com.cydevia.core.util;

import java.io.OutputStream;
import java.io.PrintStream;

public final class ThreadOutputRedirector {

    private static final ThreadOutputRedirector INSTANCE = new ThreadOutputRedirector();

    private final ThreadLocal<PrintStream> threadOut = new ThreadLocal<>();
    private final ThreadLocal<PrintStream> threadErr = new ThreadLocal<>();
    private PrintStream originalOut;
    private PrintStream originalErr;

    private ThreadOutputRedirector() {
    }

    public static ThreadOutputRedirector getInstance() {
        return INSTANCE;
    }

    public synchronized void install(OutputStream out, OutputStream err) {
        if (originalOut == null) {
            originalOut = System.out;
            originalErr = System.err;
            System.setOut(new PrintStream(new Switch(threadOut, originalOut), true));
            System.setErr(new PrintStream(new Switch(threadErr, originalErr), true));
        }
        threadOut.set(new PrintStream(out, true));
        threadErr.set(new PrintStream(err, true));
    }

    public void uninstall() {
        PrintStream out = threadOut.get();
        PrintStream err = threadErr.get();
        if (out != null) {
            out.flush();
        }
        if (err != null) {
            err.flush();
        }
        threadOut.remove();
        threadErr.remove();
    }

    /** Writes to the current thread's stream when it has one, otherwise to the original. */
    private static final class Switch extends OutputStream {
        private final ThreadLocal<PrintStream> target;
        private final PrintStream original;

        Switch(ThreadLocal<PrintStream> target, PrintStream original) {
            this.target = target;
            this.original = original;
        }

        private PrintStream current() {
            PrintStream stream = target.get();
            return stream != null ? stream : original;
        }

        @Override
        public void write(int b) {
            current().write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            current().write(b, off, len);
        }

        @Override
        public void flush() {
            current().flush();
        }
    }
}
